/*
 * Queues alert maps handed in by callers and drains them on a background thread that is started
 * when the singleton is built and wakes about every 300 milliseconds. For each queued alert it
 * reads the profile's settings and, if email is on, applies a per-profile mail threshold, resolves
 * user address tokens, fills in {{placeholder}} values from the event row and queues the mail. It
 * then runs the profile's script, if one is set, with event values as arguments. The constructor
 * loads the lookup maps once before the worker starts. Callers and the worker share the input
 * queue under its lock.
 */
package com.calvodex.dsp.fileaudit.component.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.profile.AlertProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.objects.alert.AlertMailThresholdObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;
import com.calvodex.dsp.framework.utils.DspResponseSecurityUtil;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AlertNotificationManager {

	private static Logger logger = Logger.getLogger("ReportLogger");

	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile AlertNotificationManager alertNotificationManager = null;

	/**
	 * Each entry needs PROFILE_ID and ALERT_ROW keys. addAlertRow and process lock on the current
	 * list object, and process replaces the list with a fresh one while holding that lock.
	 */
	private ArrayList<HashMap> inQ = new ArrayList<HashMap>();
	/**
	 * Maps UNIQUE_ID, as a string, to the event row column that holds it. Script parameter IDs are
	 * resolved through this map.
	 */
	private Hashtable<String, String> objectIDMap = new Hashtable<String, String>();
	/**
	 * Keys are the placeholder names written as {{key}} in the message and subject. Values are the
	 * event row columns substituted for them.
	 */
	private Hashtable<String, String> objectNameMap = new Hashtable<String, String>();
	/**
	 * Keys are resource bundle keys whose localized text stands as a token in TO_ADDRESS. Values
	 * are event row columns that hold a user's SID.
	 */
	private Hashtable<String, String> mailIDObjectMap = new Hashtable<String, String>();
	/**
	 * Live key views of the two maps, taken once they have been filled.
	 */
	private Set<String> keysName,mailIDKeys;
	/**
	 * Reassigned for every alert that has a script, so it holds only the current profile's
	 * parameter IDs.
	 */
	private ArrayList<Long> paramIDList;
	/**
	 * Per-profile mail counters. They are created lazily in process and refreshed from the
	 * profile's mail settings on each alert.
	 */
	private HashMap<Long, AlertMailThresholdObject> mailThresholdObjectMap = new HashMap<Long, AlertMailThresholdObject>();

	/**
	 * A failed query is printed and leaves its map empty. The matching placeholders or tokens are
	 * then simply never substituted.
	 */
	private void intializeObject() {

		SelectQuery mappingTable = new SelectQueryImpl(new Table("DspBatchFileParameterMapping"));
		mappingTable.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c = new Criteria();
		try{
			DataObject obj = CommonUtil.getPersistence().get(mappingTable);
			for (Iterator it = obj.getRows("DspBatchFileParameterMapping"); it.hasNext();) {
				Row r = (Row) it.next();
				objectIDMap.put(r.get("UNIQUE_ID").toString(),r.get("TRANSLATED_PARAMETER_NAME").toString());
				objectNameMap.put(r.get("PARAMETER_NAME").toString(),r.get("TRANSLATED_PARAMETER_NAME").toString());
			} 
		}catch (DataAccessException e) {
			e.printStackTrace();
		}
		keysName = objectNameMap.keySet();

		try {
			// Only mapping rows with a non-null OBJECT_ID become address tokens.
			Criteria criteria = new Criteria(Column.getColumn("DspMailIDParameterMapping", "OBJECT_ID"), null, QueryConstants.NOT_EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("DspMailIDParameterMapping", criteria);
			Iterator<Row> iterator = dataObj.getRows("DspMailIDParameterMapping");
			while(iterator.hasNext()) {
				Row r = iterator.next();
				mailIDObjectMap.put((String)r.get("OBJECT_NAME"), (String)r.get("TRANSLATED_PARAMETER_NAME"));
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		mailIDKeys = mailIDObjectMap.keySet();
	}


	private AlertNotificationManager() {
		// The maps are filled before the worker thread starts, so its first pass sees them.
		intializeObject();
		new Action().start();
	}

	/**
	 * Get a singleton instance of this class
	 * @return instance of this class
	 */
	public static AlertNotificationManager getInstance() {
		// This first check is unlocked, so once the instance exists later calls never synchronize.
		if(alertNotificationManager == null) {
			synchronized(AlertNotificationManager.class) {
				if(alertNotificationManager == null) {
					alertNotificationManager = new AlertNotificationManager();
				}
			}
		}
		return alertNotificationManager;
	}


	/**
	 * Duplicates are kept and each is processed. The whole list is picked up by the next process
	 * pass.
	 */
	public void addAlertRow(ArrayList<HashMap> alertRowList){
		synchronized(inQ){
			inQ.addAll(alertRowList);
		}
	}

	/**
	 * Drops a profile's counter, so its next alert builds a new threshold object from the current
	 * settings.
	 */
	public void removeFromMailThresholdObjectMap(Long alertProfileId){
		logger.log(Level.FINE, "removeFromMap: " + this.mailThresholdObjectMap.remove(alertProfileId));
	}

	public void process() {
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		ArrayList<HashMap> inQCopy = null;
		// Swapping under the lock lets producers keep adding while this batch runs. Taken alerts
		// are never seen again.
		synchronized(inQ){
			inQCopy = inQ;
			inQ = new ArrayList<HashMap>();
		}
		// One try covers the whole batch, so an exception on one alert skips every alert after it.
		try{
			if(inQCopy.size() > 0){
				for(Object object : inQCopy){
					ArrayList<HashMap> mailInQ = new ArrayList<HashMap>();
					HashMap map = (HashMap)object;
					Row alertConfigRow = AlertProfileConfigurationManager.getInstance().getAlertConfiguration(map.get("PROFILE_ID"));
					map.put("ALERT_CONFIG_ROW", alertConfigRow); 
					Row eventRow = (Row)map.get("ALERT_ROW");                  
					HashMap mailProperties = new HashMap();
					// Mail is considered only for a known profile whose IS_EMAIL_NOTIFY is true.
					if(alertConfigRow != null && (Boolean)alertConfigRow.get("IS_EMAIL_NOTIFY")){ 
						Row alertMailRow = AlertProfileConfigurationManager.getInstance().getAlertMailConfiguration(map.get("PROFILE_ID"));
						Boolean sendMail = false ;
						// On a profile's first limited alert, a counter is created with
						// NUMBER_OF_MAILS and TIME_PERIOD, and updateCtr's result decides whether
						// this mail goes out.
						if((mailThresholdObjectMap.get(map.get("PROFILE_ID"))== null) && (alertMailRow.get("NUMBER_OF_MAILS") != null)){
							AlertMailThresholdObject tempObj = new AlertMailThresholdObject();
							tempObj.setValues(Long.parseLong(alertMailRow.get("NUMBER_OF_MAILS").toString()), alertMailRow.get("TIME_PERIOD"));
							mailThresholdObjectMap.put((Long)map.get("PROFILE_ID"), tempObj);
							sendMail = tempObj.updateCtr();
						}else if(alertMailRow.get("NUMBER_OF_MAILS") != null){
							mailThresholdObjectMap.get(map.get("PROFILE_ID")).setValues(Long.parseLong(alertMailRow.get("NUMBER_OF_MAILS").toString()), alertMailRow.get("TIME_PERIOD"));
							sendMail = mailThresholdObjectMap.get(map.get("PROFILE_ID")).updateCtr();
						}else{
							sendMail = true;
						}
						if(sendMail){
							String tempAddress = (String) alertMailRow.get("TO_ADDRESS");
							// Every occurrence of a localized token in TO_ADDRESS is replaced by
							// the email of the user whose SID_STRING equals the mapped event
							// column.
							for (String key : mailIDKeys) {
								String customAddress = null;
								if(tempAddress.contains(rb.getString(key))) {
									
									Table table = Table.getTable("DspUserGeneralDetails");
									SelectQuery sq = new SelectQueryImpl(table);
									sq.addSelectColumn(Column.getColumn(null, "*"));
									Criteria criteria = new Criteria(Column.getColumn("DspUserGeneralDetails", "SID_STRING"),eventRow.get(mailIDObjectMap.get(key)), QueryConstants.EQUAL );
									sq.setCriteria(criteria);
									DataObject dObj = CommonUtil.getPersistence().get(sq);
									
									// If no user matches or the stored email is "-", the token
									// stays in the address list unchanged.
									if(!dObj.isEmpty()) {
										Row resultRow = dObj.getRow("DspUserGeneralDetails");
										if(!resultRow.get("EMAIL_ADDRESS").toString().equals("-")) {
											customAddress = resultRow.get("EMAIL_ADDRESS").toString();
											String replacedAddress = new String(tempAddress.replace(rb.getString(key), customAddress));
											tempAddress = new String(replacedAddress);
										}
									}
								}
							}
							// The split does not trim. Only a string made of commas gives length 0
							// and no mail: ",," gives an empty array.
							String[] toAddress = tempAddress.split(",");
							logger.log(Level.INFO, "Sending alert mail to "+tempAddress);
							if(toAddress.length > 0){
								String message = (String)alertMailRow.get("MESSAGE");
								String subject = (String)alertMailRow.get("SUBJECT");
								// Each {{key}} in the message and subject becomes the event value
								// of its mapped column. Missing or JSON-null values become "-".
								for (String key : keysName) {
									String eventRowVal ="";
									if(null == eventRow.get(objectNameMap.get(key)) || eventRow.get(objectNameMap.get(key)).equals(JSONObject.NULL)){
										logger.log(Level.INFO, "Cannot resolve value for  " + objectNameMap.get(key) + ".Hence replaced with Hypen string");
										eventRowVal = "-";
									}else{
										eventRowVal = (String)eventRow.get(objectNameMap.get(key)); 
									}
									
									String replacedMessage = new String(message.replace("{{"+key+"}}", eventRowVal));
									message = new String(replacedMessage);
									String replacedSubject = new String(subject.replace("{{"+key+"}}", eventRowVal ));
									subject = new String(replacedSubject);
								}
								// The substituted subject is used as a resource bundle key rather
								// than as literal text.
								mailProperties.put("subject", rb.getString(subject));
								// Alert details built from the event and config rows are appended
								// after the substituted message.
								mailProperties.put("message", message + AlertNotificationAPI.getInstance().getAlertMessage(eventRow, alertConfigRow) );
								mailProperties.put("toAddress", toAddress);
								// PRIORITY 2 marks the mail High. Any other value leaves priority
								// unset.
								if(Long.parseLong(alertMailRow.get("PRIORITY").toString()) == 2){
									mailProperties.put("priority", "High");
								}
								mailInQ.add(mailProperties);
							}
						}
					}
					// At most one mail is queued per alert. SendMailAPI does the sending.
					if(mailInQ.size() > 0){
						SendMailAPI.getInstance().addSendMailInQue(mailInQ);
					}

					// The script runs whether or not a mail was sent.
					if(alertConfigRow != null && alertConfigRow.get("SCRIPT_PATH") != null){
						BufferedReader br =null;
						InputStream stderr = null;
						InputStreamReader isr= null;
						try{
							paramIDList = AlertProfileConfigurationManager.getInstance().getAlertScriptParams(map.get("PROFILE_ID"));
							String[] batCommand;
							if(paramIDList !=null){
								// One slot for the script and one per parameter.
								batCommand =  new String[paramIDList.size() + 1];
							}else{
								batCommand =  new String[1];
							}
							int cmdIndex = 0;

							final String scriptPath = alertConfigRow.get("SCRIPT_PATH").toString();
							DspResponseSecurityUtil.isValidScript(scriptPath);
							batCommand[cmdIndex]=scriptPath; 

							// Scripts without an explicit interpreter are run through powershell or wscript
							if(scriptPath.contains(".ps1") && (!(scriptPath.contains("powershell.exe") || scriptPath.contains("powershell ")))){

								// Interpreter, -File and script take three slots. With 2
								// parameters that makes 5 slots, and cmdIndex ends at 1, so
								// parameters fill slots 2 to 4 after the increment in the loop.
								batCommand =  new String[(paramIDList != null ? paramIDList.size() : 0)+3];
								batCommand[cmdIndex]= "powershell.exe";
								cmdIndex++;	

								batCommand[cmdIndex]= "-File"; 
								cmdIndex++;
								batCommand[cmdIndex]= scriptPath;

							}else if((scriptPath.contains(".vbs") || scriptPath.contains(".vbscript")) && (!(scriptPath.contains("wscript.exe") || scriptPath.contains("wscript ")))){

								// Interpreter and script take two slots, plus one per parameter.
								batCommand =  new String[(paramIDList != null ? paramIDList.size() : 0)+2];
								batCommand[cmdIndex]= "wscript.exe";
								cmdIndex++;	  

								batCommand[cmdIndex]= scriptPath;

							}

							// cmdIndex is raised before each write, so parameters follow the
							// script slot. A .bat with two parameters becomes [script, p1, p2].
							if((Boolean)alertConfigRow.get("SCRIPT_PARAMS_USED") && (paramIDList!=null)){
								for(Long paramID : paramIDList){
									Object value = eventRow.get(objectIDMap.get(paramID.toString()));
									cmdIndex++;
									// "_" fills the slot for an unmapped parameter, a JSON null or
									// "-", which keeps later parameters in position.
									if(objectIDMap.get(paramID.toString()) == null ||value == JSONObject.NULL||value.toString().equals("-")){
										batCommand[cmdIndex]=new String("_");
									}else if(scriptPath.endsWith(".bat")){
										// Quoting follows the script's interpreter: cmd escaping
										// for .bat, backslash-escaped quotes for .exe and .ps1,
										// doubled quotes for VBScript.
										batCommand[cmdIndex]= EscapeUtil.escSplCharsForCmdArg(new String((String)eventRow.get(objectIDMap.get(paramID.toString()))));
									}else if(scriptPath.endsWith(".exe") || scriptPath.endsWith(".ps1")){
										batCommand[cmdIndex]= new String((String)eventRow.get(objectIDMap.get(paramID.toString()))).replace("\"","\\\"");
									}else if (scriptPath.endsWith(".vbs") || scriptPath.endsWith(".vbscript")){
										batCommand[cmdIndex]= new String ((String)eventRow.get(objectIDMap.get(paramID.toString()))).replace( "\"","\"\"");
									}
								}
							}
							// At the Normal log level the process is started without waiting.
							// Otherwise its stderr is logged line by line and its exit code is
							// awaited.
							String logLevel = FAPPersUtil.getCurrentLogLevel();
							StringBuilder sb = new StringBuilder();
							// The quoted, joined string is only for the log.
							for (String element : batCommand) {
								sb.append("\"" + element + "\"" + " ");
							}
							String result = sb.toString();
							logger.log(Level.SEVERE, "Executing command, command : " + result);
							if (logLevel != null && logLevel.equalsIgnoreCase("Normal")) {
								// exec with an array passes each element as one argument, with no
								// shell parsing.
								Runtime.getRuntime().exec(batCommand);
							}else{
								try {
									Runtime rt = Runtime.getRuntime();
									Process proc = rt.exec(batCommand);

									stderr = proc.getErrorStream();
									isr = new InputStreamReader(stderr);
									br = new BufferedReader(isr);
									String line = null;
									while ((line = br.readLine()) != null) {
										logger.log(Level.SEVERE, "Error in executng command  " + line);
									}
									int exitVal = proc.waitFor();

									logger.log(Level.INFO, "Process exitValue:" + exitVal);
								} catch (Exception e) {
									e.printStackTrace();
								}finally {                              
									// Each close has its own try, so one failure does not stop the
									// others.
									if(br!=null){ try{ br.close(); } catch (IOException e) { e.printStackTrace();} }
									if(stderr!=null){ try{ stderr.close(); } catch (IOException e) { e.printStackTrace();} }
									if(isr!=null){ try{ isr.close(); }catch (IOException e) { e.printStackTrace();} }
								}
							}
						} catch(Exception e) {
							// A failure here is logged and processing moves on to the next alert.
							logger.log(Level.SEVERE, "Cannot execute command",e);
						}
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Started by the constructor. It repeats wait-then-process until shutDown is called.
	 */
	class Action extends Thread{

		/**
		 * Checked only between cycles, so a cycle in progress finishes first.
		 */
		private boolean shutDown = false;

		public void run(){
			try{
				while(!shutDown){
					checkAndProcess();
				}
			}catch(Exception e){e.printStackTrace();}
		}

		public void shutDown(){
			shutDown = true;
		}

		public void checkAndProcess(){
			// Each cycle is timed by this wait rather than by new arrivals, so a queued alert
			// waits up to about 300 ms.
			waitForUpdate(300); 			
			process();

		}

		public synchronized void waitForUpdate(long t){
			try{
				// wait needs this thread object's monitor, which the synchronized method holds. An
				// interruption is printed and the loop carries on.
				super.wait(t);
			}catch(Exception e){e.printStackTrace();}
		}
	}

}
