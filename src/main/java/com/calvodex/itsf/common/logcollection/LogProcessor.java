/*
 * Contract for a sink that receives parsed log records as JSON or Hashtable, can adjust their
 * fields, and reports flush and close status. The eight-argument setRequiredFields returns null
 * unless an implementation overrides it.
 */
package com.calvodex.itsf.common.logcollection;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public interface LogProcessor {
	public boolean setObjectId(String objectId);
    public void setModule(String module);
	public void setSubModule(String module);
	public boolean isFlushed();
	public boolean processLog(JSONObject log);
	public boolean processLog(Hashtable<String, Object> log);
	public void modifyFields(JSONObject log, boolean isLowercase);
	public boolean close();
	
	default JSONObject setRequiredFields(String hostname, Date dateTime, String messageChannel, String messageField, String messageSource, String hostID, String accountId, String configId) { return null; }

	public void setRequiredFields(JSONObject log);

}
