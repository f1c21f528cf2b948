/*
 * Pulls the fields of a Salesforce setup audit trail record into an indexed log entry. The file
 * reader calls init once, then loadNameIDMap and process for each page of records. process parses
 * one JSON record, turns its CreatedDate into the event time, builds the entry through
 * addSFSATLogFields and hands it to the shared log processor. It returns the event time so the
 * caller can track the newest message. The id-to-name map and the date formatter are instance
 * state shared by every call to process.
 */
package com.calvodex.itsf.common.logcollection.salesforce.satlog;

import com.calvodex.itsf.common.credential.cloudaccounts.CloudAccountCredentialsManager;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialsManager;
import com.calvodex.itsf.common.logcollection.BaseAccessLogCollector;
import com.calvodex.itsf.common.logcollection.LogProcessor;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.logcollection.util.LogIndexerUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce.handler.SalesforceAccountHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Adds user-name resolution and setup audit trail fields on top of the base access log collection
 * flow.
 */
public class SalesforceSATLogCollector extends BaseAccessLogCollector {
	private static final String SF_SATLOG = "sf_satlog";
	private static final String SETUP_AUDIT_TRAIL = "SetupAuditTrail";
    private static final Logger LOGGER = Logger.getLogger(SalesforceSATLogCollector.class.getName());         
    /**
     * Maps the first 15 characters of a user id to a user name; it stays null until loadNameIDMap
     * is called.
     */
    private HashMap<String,String> idMap=null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");  //2020-03-16T10:54:45.000+0000 -- careful to change input date format
    

    public SalesforceSATLogCollector() {
        // CreatedDate carries its own offset, but fixing the formatter to UTC keeps parsing
        // independent of the server's default zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    
    @Override
    public void init(final CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig, final JSONObject params) throws Exception {
        super.init(cloudSourcesFileReaderConfig, params);
        logProcessor.setSubModule(SF_SATLOG);
        logProcessor.setModule(DeviceCategory.SALESFORCE.getCategoryName());
    }
    
    /**
     * Keeps the caller's map by reference; the reader builds a new map for each page and passes it
     * in before processing that page's records.
     */
    public void loadNameIDMap(HashMap<String,String> hashMap) {
        this.idMap = hashMap;
    }
    
    
    @Override
    public Long process(String line) throws Exception{
        try {
            JSONObject log = new JSONObject(line);
    		String createdDate = log.get("CreatedDate").toString(); 
    		Date msgTime = dateFormat.parse(createdDate);
    		log = addSFSATLogFields(log,msgTime,cloudSourcesFileReaderConfig.getCloudAccountName(),hostId,cloudSourcesFileReaderConfig.getSource(),cloudSourcesFileReaderConfig.getAccountId(),logProcessor,collectionConfigId,this.idMap);
            if (!logProcessor.processLog(log)) {
                throw new RuntimeException("Log is not getting indexed, Stopping the current process");
            }
            return msgTime.getTime();
         }
         catch (Exception e) {
             LOGGER.log(Level.SEVERE,"Exception while parsing setup audit trail logs",e);
        }
        return null;
    }

	@Override
	public void validateCloudAccount(String hostId, CloudAccountCredentialsManager cloudAccountCredentialsManager) throws Exception {
			this.connectionFailed = !SalesforceAccountHandler.validateCloudAccount(hostId, (SalesforceCredentialsManager)cloudAccountCredentialsManager);
		
	}
	
	 /**
	  * Starts from the required fields built by the log processor and adds the audit trail fields
	  * only for records without errorCode. An error record keeps just the required fields. Any
	  * exception is logged and gives null.
	  */
	 public static JSONObject addSFSATLogFields(JSONObject obj,Date eventTime, String cloudAccountName, String hostId, String source, String sfaccountId, LogProcessor logProcessor, String collectionConfigId, HashMap<String,String> idMap) {
	        try {
	        	JSONObject log= logProcessor.setRequiredFields(cloudAccountName,eventTime, LogFormats.SALESFORCE_SAT_LOG.getFormatName(), LogIndexerUtil.extractMessageFieldFromJson(obj),source, hostId,sfaccountId,collectionConfigId);
				 if (!obj.has("errorCode")) {
					 log.put("EVENT_TYPE", SETUP_AUDIT_TRAIL);
					 String createdById=obj.optString("CreatedById");
					 //the user name is looked up by the first 15 characters of the user id
					 if(createdById.length()>=15) {
						 // For an 18-character id, only its first 15 characters are used as the
						 // key. An id missing from the map gives "Unresolved", and an id shorter
						 // than 15 characters leaves USERNAME unset.
						 String userName=idMap.getOrDefault(createdById.substring(0,15), "Unresolved");
						 log.put("USERNAME", userName);
					 }
					 // With a null default, org.json's put drops the key, so a field absent from
					 // the source record is left out of the entry rather than stored as an empty
					 // string.
					 log.put("ACTION", obj.optString("Action",null));
					 log.put("CATEGORY",obj.optString("Section",null));
					 log.put("DESCRIPTION",obj.optString("Display",null));
					 log.put("PREFIX",obj.optString("ResponsibleNamespacePrefix",null));
					 log.put("PROFILE",obj.optString("CreatedByContext",null));
					 // Stores the complete source record as a JSON string next to the mapped
					 // fields.
					 log.put("RAWLOG_NS", obj.toString());
					 log.put("SEVERITY",  ImplProvider.getSeverityConverter().getSeverity(4));
				 }
	             return log;
	        }catch (Exception ex) {
	             LOGGER.log(Level.SEVERE,"Exception while parsing Salesforce Setup Audit Trail Logs",ex);
	             return null;
	        }
	    }
	
	

}
