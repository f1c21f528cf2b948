/*
 * Declares hooks an implementation supplies to recognise GPO change log entries and to format
 * their field names and policy path IDs.
 */
package com.calvodex.itsf.common.module.gpo;

import org.json.JSONObject;

public interface GPOChangesAuditAdapter {

  public Boolean isGPOChangesLog(JSONObject changesLog) throws Exception;

  public String formatGPOChangeField(String key) throws Exception;

  public String formatPolicyPathID(String key,JSONObject formatObj) throws Exception;

}
