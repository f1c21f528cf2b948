/*
 * Builds an inactive-users report. A request or a scheduled task supplies a day count, and a
 * background Action thread turns it into a cutoff time, queries each usable domain controller of
 * each selected domain, and stores each controller's GUIDs in dcVsGuidList. After a domain's
 * containers are done, updateResult keeps only the GUIDs that every queried controller returned,
 * caps their number by the ADReports license, and saves them as the report result. executeTask
 * blocks until isCompleted is true and then marks the generation record finished, while start
 * returns as soon as the thread runs.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.reports.ReportDomain;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class InActiveUsersListener extends MultiDCListener{

	/**
	 * Mode flag that start resets to true; Action keeps its own copy, which decides whether all
	 * controllers or only the first are used.
	 */
	private boolean multiDC = true;
	/**
	 * Maps each controller name to the GUIDs it returned for the domain being processed;
	 * Action.run replaces it per domain, so updateResult only intersects within one domain.
	 */
	private Hashtable dcVsGuidList = null; 
	private static Logger inactiveUserLogger = Logger.getLogger("InActiveUsersListener");
	
	/**
	 * Sets only a placeholder prefix; executeTask and start overwrite desc with the localized text
	 * that includes the day count.
	 */
	public void getDescription(){
		desc = "Users inactive since ";
	}
			
	/**
	 * Table settings handed to the queue; Action.run reapplies resultHandling no-update before
	 * every container anyway.
	 */
	@Override
	public Hashtable getQueueProps() {
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName",baseTableName);
		tableProps.put("resultTableName",resultTableName);
		tableProps.put("generationId",generationId);
		tableProps.put("resultHandling","no-update");
		return tableProps;
	}
	
	public void updateResult(){
		inactiveUserLogger.log(Level.INFO,"InActive List before sorting"+dcVsGuidList);
		// An empty table, when no controller answered, leaves guidList and the stored result
		// untouched.
		if(dcVsGuidList.size()>0){
			// keep only the GUIDs reported as inactive by every domain controller
			Enumeration e = dcVsGuidList.keys();
			// The first controller's list is the starting set and is trimmed in place, so the list
			// stored in the table changes too.
			String domainController = (String)e.nextElement();
			ArrayList guids = (ArrayList)dcVsGuidList.get(domainController);
			while(e.hasMoreElements()){
				String dc = (String)e.nextElement();
				ArrayList l = (ArrayList)dcVsGuidList.get(dc);
				for(int i=0;i<guids.size();i++){
					String guid = (String)guids.get(i);
					if(!l.contains(guid)){
						guids.remove(i);
						// Stepping i back after a removal keeps the loop from skipping the element
						// that shifts into slot i.
						i--;
					}
				}
			}
			// Zero means no cap; it stays zero for a missing, unlimited or unparsable license
			// value.
			int totalObjectCountFromLicense=0;
			String reportObjects = LicenseManager.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
			if(reportObjects != null && !reportObjects.equalsIgnoreCase("unlimited")) {
				try {
					totalObjectCountFromLicense = Integer.parseInt(reportObjects);
					// The cap is used as the last kept index, so a license of 100 gives 99 and the
					// loop below keeps indices 0 to 99, that is 100 GUIDs.
					totalObjectCountFromLicense = totalObjectCountFromLicense - 1;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// With a license of 1 the cap becomes 0, which this test treats the same as no cap.
			if(((guids.size() > totalObjectCountFromLicense) && (totalObjectCountFromLicense != 0))) {
					for(int i = guids.size() -1; totalObjectCountFromLicense < i; i--) {
						guids.remove(i);
					}
				}
			// Publishes the intersection in guidList and writes it to the result table under the
			// current generationId.
			guidList = guids;
			ReportHandler.addSIDReportResult(generationId,resultTableName,guids);
		}
	}

	/**
	 * No-op hook, so attribute lists pass through unchanged.
	 */
	protected void checkAttributeList(ArrayList attributeList) {
	}
		
	/**
	 * Left empty; Action.run only calls the overload that takes domain details and a cutoff time.
	 */
	public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener) throws Exception{
	}
	
	/**
	 * Runs the inactive-user search on one controller for one container; value is the cutoff
	 * timestamp computed in Action.run, and results go to the given listener.
	 */
	public void doAction(Properties domainDetails,String distinguishedName,String dcName,ArrayList attributeList,NativeListener listener,long value) throws Exception{

		inactiveUserLogger.log(Level.INFO,"Getting the InActive Users, DN : "+distinguishedName+" DC : "+dcName+", ATTB :  "+attributeList+", TIME : "+value);
		Properties searchFilters = new Properties();
		// dontInheritChildOus is set by executeTask when the task's domain is in the don't-inherit
		// list.
		if(dontInheritChildOus){
			searchFilters.setProperty("DONT_INHERIT_OUS", "true");
		}
		ADHandler.getInActiveUsers(domainDetails, distinguishedName, dcName, attributeList, listener , searchFilters , value);
	}
	
	/**
	 * Same search, but resolves domain details from name and login id and never adds the
	 * DONT_INHERIT_OUS filter.
	 */
	public void doAction(String domainName, long loginid, String distinguishedName,String dcName, ArrayList attributeList, NativeListener listener, long value) throws Exception {

		inactiveUserLogger.log(Level.INFO,"Getting the InActive Users, DN : "+distinguishedName+" DC : "+dcName+", ATTB :  "+attributeList+", TIME : "+value);
		Properties searchFilters = new Properties();
		ADHandler.getInActiveUsers(ADHandler.getDomainDetails(domainName, loginid), distinguishedName, dcName, attributeList, listener , searchFilters , value);
	}
	
	/**
	 * Scheduled entry point that runs synchronously: parses inputs, creates the generation record,
	 * starts Action and waits for it.
	 */
	public void executeTask(ArrayList containerList,JSONObject dnDomainNameMap,JSONObject inputs){
		try{
			// Stays seven days when inputs are null or carry no day key.
			int noOfDays=7;
			try{
				JSONArray dontInheritDomainlist = new JSONArray();
				if(inputs != null){
					String domainName = inputs.optString("DOMAIN_NAME","");
					Iterator it = inputs.keys();
					while(it.hasNext()){
						String key = (String)it.next();
						Object value = inputs.get(key);
						// noOfDays matches in any case, INACTIVE_NO_OF_DAYS only exactly.
						if(key.equalsIgnoreCase("noOfDays") || (key.equals("INACTIVE_NO_OF_DAYS"))){
							noOfDays = Integer.parseInt(value.toString());
						}
						else if(key.equalsIgnoreCase("DOMAIN_VS_DONT_INHERIT_OUS")){
							// Each matching array becomes one element, so only the first one is
							// checked below.
							dontInheritDomainlist.put((JSONArray)value);
						}
					}
					if(!dontInheritDomainlist.isEmpty()){
						if(JSONUtil.hasObject((JSONArray)dontInheritDomainlist.get(0), domainName))
						dontInheritChildOus = true;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			errorMessage = null;
			inactiveUserLogger.log(Level.INFO,"Execute Task Started ");
			isCompleted = false;
			// Duration in milliseconds: for 7 days, 7*24*60*60 is 604800 seconds, times 1000L
			// gives 604800000.
			long longValue = noOfDays*24*60*60*1000L;
			// Description and domain name use only the first container's domain.
			desc = MessageFormat.format(rb.getString("adssp.reports.adreport.inactive.report_desc"), noOfDays,dnDomainNameMap.get((String)containerList.get(0)));
			Hashtable reportProps = new Hashtable();
			reportProps.put("REPORT_ID",reportId);
			reportProps.put("LOGIN_ID",loginId);
			reportProps.put("DOMAIN_NAME",dnDomainNameMap.get((String)containerList.get(0)));
			reportProps.put("DESCRIPTION",title+"_"+desc);
			reportProps.put("STATUS",new Long(0));
			// generationId must exist before the thread starts, since getQueueProps and
			// updateResult use it.
			generationId = ReportHandler.addReportGenerationDetails(reportProps);
			ArrayList attributeList = super.getAttributeList();
			checkAttributeList(attributeList);
			Hashtable reportDomains = getReportDomains(loginId,containerList,dnDomainNameMap);
			Action action = new Action(loginId,reportDomains,attributeList,longValue,this,dnDomainNameMap,true);
			action.start();
			// Blocks the caller, waking every 200 ms, until isCompleted turns true.
			while(!isCompleted) {
				try {
					Thread.sleep(200);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Status 1 is written even when the worker recorded an errorMessage.
			ReportHandler.updateReportGenerationDetails(generationId,1,title+"_"+desc,loginId);
			inactiveUserLogger.log(Level.INFO,"Inactive Users - Execute Task Completed");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Interactive entry point: reads the login id from the session, builds domains from the
	 * request, starts Action and returns without waiting.
	 */
	public void start(ArrayList attributeList, HttpServletRequest request, JSONObject requestObj) {
		HttpSession session	= request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		try{
			checkAttributeList(attributeList);
			Map inputParams = new HashMap();
			Hashtable reportDomains = getReportDomains(request,requestObj,loginId);
 			inputParams.put("reportDomains", reportDomains);
 			multiDC = true;
 			inputParams.put("multiDC", "true");
 			JSONObject dnDomainNameMap = (JSONObject)requestObj.get("dnDomainNameMap");
			// NO_OF_DAYS defaults to 30, which gives time = 2592000000 ms.
			int day = requestObj.optInt("NO_OF_DAYS",30);
			inactiveUserLogger.log(Level.INFO,"The input day is : "+day);
			long time = day*24*60*60*1000L;
			String[] domainList = request.getParameterValues("DOMAINS");
 			inputParams.put("domain",StringUtil.getStringFromArray(domainList));
 			desc = getDescription("adssp.reports.adreport.inactive.report_desc", String.valueOf(day), domainList,dnDomainNameMap);
 			Action action = new Action(loginId,reportDomains,attributeList,time,this,dnDomainNameMap,multiDC);
			action.start();
			// inputParams reaches the session only after the thread has started, and not at all if
			// an earlier step throws.
			session.setAttribute("inputParams",inputParams);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Worker thread holding its own copies of the inputs; it writes results and progress into the
	 * enclosing listener's fields.
	 */
	private class Action extends Thread {
		private Hashtable reportDomains = null;
		private ArrayList attributeList = null;
		private long value = 0;
		private NativeListener listener = null;
		private JSONObject dnDomainNameMap = null;
		private Long loginId = null;
		private boolean multiDC = true;
		
		public Action(Long loginId,Hashtable hash,ArrayList attributeList,long time,NativeListener li,JSONObject dnDomainNameMap,boolean multiDC){
			this.loginId = loginId;
			reportDomains = hash;
			this.attributeList = attributeList;
			value = time;
			listener = li;
			this.dnDomainNameMap = dnDomainNameMap;
			this.multiDC = multiDC;
		}
		
		public void run() {
			// Clears per-run state before any domain is processed.
			errorMessage = null;
			guidList = new ArrayList();
			Hashtable tableProps = getQueueProps();
			// Turns the duration into a cutoff: with 7 days and current time T, the searches use T
			// - 604800000.
			value = System.currentTimeMillis()-value;
			Enumeration e = reportDomains.keys();
			while(e.hasMoreElements()){
				try{
					domainName = (String)e.nextElement();
					Properties domainDetails = DomainHandler.getConfiguredValues(domainName,loginId);
					ReportDomain reportDomain = (ReportDomain)reportDomains.get(domainName);
					ArrayList containerList = reportDomain.getContainerList();
					// Fresh per domain, so GUIDs from one domain never mix into another's
					// intersection.
					dcVsGuidList = new Hashtable();
					ArrayList dcList = reportDomain.getDCList();
					// Publishes this domain's controller list so getDCStatus can report
					// per-controller progress.
					updateDCStatus(dcList);
					for(int i=0;i<containerList.size();i++){
						String dn = (String)containerList.get(i);
						tableProps.put("resultHandling","no-update");
						queue.setTableProps(tableProps);
						// Without multiDC the list is cut in place to its first controller, which
						// also changes the list held by the ReportDomain.
						if(!multiDC){
							Hashtable dcHash = (Hashtable)dcList.get(0);
							dcList.clear();
							dcList.add(dcHash);
						}
						boolean error=true;
						String errStr = null;
						for(int j=0;j<dcList.size();j++){
							Hashtable hash = (Hashtable)dcList.get(j);
							Integer status = (Integer)hash.get("status");
							// Only controllers with status 0 are queried; the rest are skipped.
							if(status != 0){
								continue;
							}
							// currentDCHash must point at this controller before the query,
							// because updateUI writes progress counts into it.
							currentDCHash = hash;
							dcName = (String)hash.get("dcName"); 
							try{
								updateStatus(hash);
								inactiveUserLogger.log(Level.INFO,"Getting the InActive Reports for the period "+value+" from the domain : "+domainName+", DN : "+dn+", domain controller name : "+dcName+", Attribute List : "+attributeList);
								ArrayList list = new ArrayList();
								// The first controller gets the full report attributes; later ones
								// get only the identity and logon attributes the GUID intersection
								// needs.
								if(j==0){
									list = attributeList;
								}
								else{
									list.add("objectGUID");
									list.add("objectSID");
									list.add("lastLogon");
									list.add("distinguishedName");
								}
								toBeExecutedAttributeList = list;
								if(multiDC){
									doAction(domainDetails,dn,dcName,list,listener,value);
								}
								updateCompletionStatus(hash);
								// error clears once any controller succeeds for this container.
								error=false;
								// Appends the GUIDs gathered in this query to the controller's
								// list, which spans all containers of the domain, then empties
								// guidList for the next query.
								ArrayList containerVsGuidList = (ArrayList)dcVsGuidList.get(dcName);
								if(containerVsGuidList == null){
									containerVsGuidList = new ArrayList();
								}
								containerVsGuidList.addAll(guidList);
								dcVsGuidList.put(dcName,containerVsGuidList);
								guidList = new ArrayList();
							}
							catch(NativeException ne){
								// Only the last error text is kept, and the loop moves on to the
								// next controller.
								errStr = ne.getExceptionMsg();
							}
							catch(Exception ex) {
								ex.printStackTrace();
								errStr = "Error while getting the Reports from the Domain "+domainName+". "+ex.getMessage();
							}
							status = new Integer(1);
							// Resets the count so the next controller's progress starts at zero.
							updatedCount = 0;
						}
						updateDCStatus(dcList);
						// If no controller succeeded, the remaining containers of this domain are
						// skipped and the last error is reported.
						if(error) {
							errorMessage = errStr;
							break;
						}
						updateQueue();
					}
					// The inherited updateDetails flag decides whether this domain's GUIDs are
					// intersected and saved.
					if(updateDetails) {
						updateResult();
					}
				}catch(Exception exp){
					exp.printStackTrace();
				}
			}
			completedAction();
			totalCount=0;
			completedAction();
		}
	}
}
