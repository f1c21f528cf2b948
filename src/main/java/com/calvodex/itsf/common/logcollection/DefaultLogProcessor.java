package com.calvodex.itsf.common.logcollection;

import com.calvodex.itsf.common.logcollection.util.LogIndexerUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base LogProcessor with no-op defaults: object ids are always accepted, processLog and close
 * report success, and isFlushed always reports false. Subclasses must provide
 * setRequiredFields(JSONObject), the only interface method not implemented here.
 */
public abstract class DefaultLogProcessor implements LogProcessor {
	private static final Logger LOGGER = Logger.getLogger(LogProcessor.class.getName());
	 
	public boolean setObjectId(String objectId) {
		return true;
	}
    @Override
	public void setModule(String module) { }
    @Override
	public void setSubModule(String module) {
		
	}
	
    @Override
	public boolean isFlushed() {
		return false;
	}
    @Override
	public boolean processLog(JSONObject log) {
		return true;
	}
    @Override
	public  boolean processLog(Hashtable<String, Object> log) {
		return true;
	}
    @Override
	public  void modifyFields(JSONObject log, boolean isLowercase) {
		log = LogIndexerUtil.convertValtoString(log, isLowercase);
		return;
	}
    @Override
	public boolean close() {
		return true;
	}
    
    @Override
    public JSONObject setRequiredFields(String hostname, Date dateTime, String messageChannel, String messageField, String messageSource, String hostID, String accountId, String configId) {
    	JSONObject log = new JSONObject();
    	try {
			log.put("MESSAGE",          messageField);
			log.put("HOSTNAME", hostname);
			log.put("HOSTTYPE",     messageChannel);
			log.put("SOURCE",       messageSource);
			log.put("HOSTID",      Long.parseLong(hostID));	
			log.put("SOURCE_ID",  configId);
			log.put("ACCOUNTID",    accountId);
    		
    	}catch(JSONException ex){		
        	LOGGER.log(Level.SEVERE, "Exception Occurred while setting required fields for access logs", ex);
    	}
    	return log;
    }
    
}
