/*
 * Removes or resets collectors from the admin server side. It contacts each collector's
 * distributed servlet over HTTP and cleans up local data. handleDelete() deletes synced data,
 * notifies each collector with "del", removes domain devices, then deletes the Collectors rows.
 * handleReset() sends "rPtr" and, when a collector answers "cleared", deletes that collector's
 * synced data and restarts its task. The HTTP path goes postRequestToDistr, then sendData, then
 * either login or processResponse/processError, with DCManager recording the status at each
 * outcome.
 */
package com.calvodex.ela.server.enterprise.dc;

import EDU.oswego.cs.dl.util.concurrent.ClockDaemon;

import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.distributed.device.DeviceAllocationUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.ela.server.enterprise.HTTPUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

public class DeleteCollectorDetails {
	/**
	 * Lazily created singleton; getInstance() builds it on first call and returns the same object
	 * afterwards.
	 */
	private static DeleteCollectorDetails myObj=null;
	/**
	 * Web context placed after host:port in collector URLs, taken from the "Context" system
	 * property and "fw" if unset.
	 */
	private String applicationContext = System.getProperty("Context","fw");
	private DataSync dataSynchronizer	= null;
	private DCManager dcManager = null;
	private HTTPUtil hUtil = null;
	
	private ClockDaemon scheduler = null;
	
	private DeleteCollectorDetails()throws EnterpriseException{
		dcManager = DCManager.getInstance();
		hUtil = HTTPUtil.getInstance();
		dataSynchronizer=DataHandlerUtil.getInstance().getHandlerForDataSyncing();
		scheduler = new ClockDaemon();
	}
	
	public static DeleteCollectorDetails getInstance()throws EnterpriseException{
		if(myObj == null){
			myObj=new DeleteCollectorDetails();
		}
		return myObj;
	}
	
	/**
	 * Synced data is deleted while the Collectors rows still exist, because both the delete
	 * criteria and the URL lookup read those rows. A failure for one CID is printed and the loop
	 * moves on to the next; the rows are deleted last, with errors printed rather than thrown.
	 */
	public void handleDelete(String[] cidArr)throws EnterpriseException{
		dataSynchronizer.deleteSyncData(cidArr);
		for(int i=0; i<cidArr.length; i++){
			AdminServerUtil.getInstance().clearCollectorCache(new Long(cidArr[i]));
			
			try{
				postRequestToDistr(new Long(cidArr[i]),"del",false);
				DeviceAllocationUtil.deleteSyncedDomainDevicesAndOUs( Long.valueOf(cidArr[i]), null );
			}catch(Exception ee){
				ee.printStackTrace();
			}
			
		}
		try{
			// 8 = IN comparator
			Criteria crit = new Criteria(new Column("Collectors","CID"), cidArr, 8);

			PersistenceDBUtil.getPersistence(new boolean[]{false}).delete(crit);
		}catch(Exception e){e.printStackTrace();}
	}
		
	/**
	 * Each CID is reset in turn. An exception stops the loop, so later CIDs in the array are not
	 * reset.
	 */
	public void handleReset(String[] cidArr)throws EnterpriseException{
		for(int i=0; i<cidArr.length; i++){
			String cid = cidArr[i];
			postRequestToDistr(new Long(cid),"rPtr",true);
		}
	}
	
	
	// sends the given process request to the collector's distributed servlet
	private void postRequestToDistr(final Long cid, final String process, final boolean processContent) throws EnterpriseException{
			
			try{
				SelectQueryImpl select = new SelectQueryImpl(new Table("Collectors"));
				select.addSelectColumn(new Column("Collectors","*"));
				// 0 = EQUAL comparator
				Criteria crit = new Criteria(new Column("Collectors","CID"),cid,0);
				select.setCriteria(crit);
				DataObject dobj = DataAccess.get(select);
				Row row     = dobj.getFirstRow("Collectors");
				String serverToContact = (String) row.get("HOSTNAME");
				int webServerPort = ((Integer)row.get("WEBSERVERPORT")).intValue();
				String user = (String)row.get("USERNAME");
				String displayName =(String)row.get("DISPLAYNAME");
				String accessKey = (String)row.get("ACCESS_KEY");
				boolean useHttps = ((Boolean)row.get("USEHTTPS")).booleanValue();
				String baseURL = (useHttps?"https://":"http://")+serverToContact+":"+webServerPort+"/"+applicationContext;
				String completeURL = baseURL+"/servlet/distributed/sendData?process="+process;
				sendData(cid,baseURL,completeURL,user,accessKey,processContent);
				DistributedSystemProperties.LOGGER.info(displayName+" has been successfully deleted ");
				
			} catch (Exception e) {
				throw new EnterpriseException(e);
			}

	}
	
	
	
	
	
	private void sendData(Long cid,String baseURL,String completeURL, String user, String accessKey, boolean processContent)  throws EnterpriseException{
		ProductBundle.getInstance().getBundle();
		
		NVPair nvpair1 = new NVPair("Pragma", "no-cache");
		NVPair nvpair2 = new NVPair("Content-Type", "text/html");
		NVPair[] headers = {nvpair1, nvpair2};
		HTTPResponse rsp =null;
		
		try {
			// Unreachable or unknown servers mark the managed server down and record a connection
			// failure. Other errors record status 0; both return without throwing, so callers
			// carry on.
			rsp  = hUtil.Post(completeURL, new NVPair[0], headers);
		} catch(DistributedSystemException.UnknownManagedServerException 
				| DistributedSystemException.ManagedServerNotReachableException e){
		
			DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(cid, false);
			DistributedSystemUtil.log(e);
			DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(cid,DistributedSystemConstants.DataCollectionStatus.MS_CONNECTION_FAILURE,"Collector.Setting.Unable.Connect");
			return;
		}catch(Exception e){
			DistributedSystemUtil.log(e);
			dcManager.updateDataCollectionStatus(cid, 0, "Collector.Setting.Unable.Connect"); 
			return;
		}
		
		// reading data alone is not important for handle delete process, do its best effort.
		if(!processContent) {
			try {
				String isLoginPage = rsp.getHeader("isLoginPage");
				
				closeResponseStream(rsp);
				
				if("true".equals(isLoginPage)){
					hUtil.login(baseURL, user, accessKey);
				}
			} catch(DistributedSystemException.UnknownManagedServerException 
					| DistributedSystemException.ManagedServerNotReachableException e){
				DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(cid, false);
				e.printStackTrace();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			return;
		}
			
		// From here the reply must be a 200, must not be the login page, and must not carry status
		// "error" before the body is treated as the reset answer.
		dcManager.updateCollectorStatus(cid, true);
		try {
			int responseCode = rsp.getStatusCode();
			if(responseCode != 200){
				DistributedSystemProperties.LOGGER.warning("ERROR Unable to reterive the data from "+completeURL);
				return;
			}
			String isLoginPage = rsp.getHeader("isLoginPage");
			if("true".equals(isLoginPage)){
				// Logs in and processes the login response itself as the answer, instead of
				// sending the request again.
				login(cid,baseURL,completeURL,user,accessKey);
				return;
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getInputStream()));
			String status = rsp.getHeader("status");
			
			if("error".equals(status)){
				processError(cid, br);
				return;
			}
		
			processResponse(cid,br);
			dcManager.updateDataCollectionStatus(cid,1,"Collector.Setting.Collection.Succ");
			
		} catch (Exception e) {
			throw new EnterpriseException(e);
		}
	}
	
	/**
	 * Reads the error body line by line, then sets the collection status to FAILED with the
	 * delete-failed message key. Read errors are printed and leave the status unchanged.
	 */
	private void processError(Long cid, BufferedReader reader){
		try{
			String line = null;
			String start="stackTrace=Start";
			String end = "stackTrace=Completed";
			boolean startRecoding = false;
			
			StringBuffer sb = new StringBuffer();
			while((line = reader.readLine()) != null){
				if(startRecoding){
					sb.append(line);
				}else if (start.equals(line)){
					startRecoding =true;
				}else if(end.equals(line)){
					break;
				}
			}
			
			dcManager.updateDataCollectionStatus(cid, DistributedSystemConstants.DataCollectionStatus.FAILED,"Collector.Setting.Delete.Failed");
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**
	 * A first line of "cleared" means the collector reset its sync state. Its synced data here is
	 * then deleted and its task restarted; any other first line, including none, records status 0.
	 */
	private void processResponse(Long cid, BufferedReader br) throws EnterpriseException{
		ProductBundle.getInstance().getBundle();
		try{
			if("cleared".equals(br.readLine())){
				br.close();
				dataSynchronizer.deleteSyncData(new String[]{cid.toString()});
				dcManager.restartCollectorTask(cid, true);
				
			}else{
				dcManager.updateDataCollectionStatus(cid,0,"Collector.Setting.Collection.Error");
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new EnterpriseException(e);
		}
	}
	
	/**
	 * Login failures from unreachable or unknown servers mark the server down and are rethrown to
	 * sendData, which wraps them. A non-200 reply only logs a warning.
	 */
	private void login(Long cid,String baseURL,String completeURL, String user, String accessKey) throws Exception{
		ResourceBundle rb = ProductBundle.getInstance().getBundle();
		
		HTTPResponse rsp = null;
		try{
			rsp = hUtil.login(baseURL, user, accessKey);
		}catch(DistributedSystemException.UnknownManagedServerException 
				| DistributedSystemException.ManagedServerNotReachableException e){
			DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(cid, false);
			throw e;
		}
		
		int responseCode = rsp.getStatusCode();
		if(responseCode != 200){
			DistributedSystemProperties.LOGGER.warning("WARNING: ERROR WHILE reterving data from source ........ "+baseURL);
			return;
		}
		String isLoginPage = rsp.getHeader("isLoginPage");
		// Getting the login page again means the credentials were rejected, so the status is
		// FAILED with the localised message and the base URL.
		if("true".equals(isLoginPage)){
			dcManager.updateDataCollectionStatus(cid,DistributedSystemConstants.DataCollectionStatus.FAILED,">>"+rb.getString("Collector.Setting.Unable.Login")+" "+baseURL);
			return;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getInputStream()));
		
		// Process the data obtained from collector
		processResponse(cid, br);
		dcManager.updateDataCollectionStatus(cid,DistributedSystemConstants.DataCollectionStatus.SUCCESS,"Collector.Setting.Collection.Succ");
		closeResponseStream(rsp);
	}
	
	/**
	 * Closes the reply body; errors are printed and not thrown.
	 */
	private void closeResponseStream(HTTPResponse rsp){
		try{
			rsp.getInputStream().close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
