/*
 * Keeps in-memory caches of alert profile settings read through the shared persistence layer, and
 * returns lookup tables as JSON. Three maps keyed by alert profile id hold the
 * DspAlertConfigMapping row, the DspAlertMailConfigMapping row and the ordered script parameter
 * ids. Each getter fills its map from the database on a miss and answers from the map after that.
 * updateAlertProfileMap writes freshly saved rows straight into the maps, while
 * updateEmailNotification persists mail settings and then empties the config and mail maps so
 * later getters reload them.
 */
package com.calvodex.dsp.fileaudit.component.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.alert.AlertNotificationManager;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.common.server.util.TableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Stores alert profile configuration objects in memory.
 */
public class AlertProfileConfigurationManager extends ReportProfileConfigurationManager {

    private static Logger logger = Logger.getLogger(AlertProfileConfigurationManager.class.getName());
    /**
     * volatile so that a thread which sees a non-null value in getInstance also sees a fully built
     * instance.
     */
    private static volatile AlertProfileConfigurationManager instance = null;
    private HashMap<Long, Row> alertProfileConfigurationMap = new HashMap<Long, Row>();
    /**
     * Holds only the first DspAlertMailConfigMapping row found for each profile.
     */
    private HashMap<Long, Row> alertMailConfigurationMap = new HashMap<Long, Row>();
    /**
     * Entries are added by getAlertScriptParams on first load and overwritten by
     * updateAlertProfileMap.
     */
    private HashMap<Long, ArrayList<Long>> alertScriptParamsMap = new HashMap<Long, ArrayList<Long>>();
    private boolean isAlert = Boolean.TRUE;

    /**
     * The unsynchronized check keeps the common path lock-free, and the second check inside the
     * class lock stops two racing threads from each creating an instance.
     */
    public static AlertProfileConfigurationManager getInstance() {
        if (instance == null) {
            synchronized (AlertProfileConfigurationManager.class) {
                if (instance == null) {
                    instance = new AlertProfileConfigurationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Swaps in a new empty map instead of removing entries, so the next getAlertMailConfiguration
     * call misses and reloads from the database.
     */
    public void resetAlertMailCache() {
        synchronized (alertMailConfigurationMap) {
            alertMailConfigurationMap = new HashMap<Long, Row>();
        }
    }

    /**
     * Works like resetAlertMailCache, forcing getAlertConfiguration to query again.
     */
    public void resetAlertConfigCache() {
        synchronized (alertProfileConfigurationMap) {
            alertProfileConfigurationMap = new HashMap<Long, Row>();
        }
    }
    
    /**
     * The id is cast to Long, so passing an Integer throws ClassCastException instead of missing.
     * On a miss, one query loads the rows matched by the criteria and caches each under its own
     * ALERTPROFILE_ID, so a single miss can fill entries for many profiles. An id still absent
     * returns null and is never cached, so every later lookup for it queries again. Database
     * errors are printed and swallowed.
     */
    public Row getAlertConfiguration(Object report_profile_id){
        
        if(alertProfileConfigurationMap.get((Long)report_profile_id) != null){
            return alertProfileConfigurationMap.get((Long)report_profile_id);
        }
        
        try{
            Criteria alert_criteria = new Criteria(Column.getColumn("DspAlertConfigMapping", "ALERTPROFILE_ID"), null, 1);
            DataObject dataObj = CommonUtil.getPersistence().get("DspAlertConfigMapping", alert_criteria);
            Iterator<Row> iterator = dataObj.getRows("DspAlertConfigMapping");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                alertProfileConfigurationMap.put((Long)row.get("ALERTPROFILE_ID"), row);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        
        return alertProfileConfigurationMap.get((Long)report_profile_id);
    }
    
    /**
     * Loads only the rows whose ALERTPROFILE_ID matches this profile and caches just the first.
     * With no row, nothing is cached and null comes back, so the next call queries again.
     */
    public Row getAlertMailConfiguration(Object report_profile_id){
        
        if(alertMailConfigurationMap.get((Long)report_profile_id) != null){
            return alertMailConfigurationMap.get((Long)report_profile_id);
        }
        
        try{
            Criteria alert_criteria = new Criteria(Column.getColumn("DspAlertMailConfigMapping", "ALERTPROFILE_ID"), report_profile_id, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("DspAlertMailConfigMapping", alert_criteria);
            if(!dataObj.isEmpty()){
                Row row = dataObj.getFirstRow("DspAlertMailConfigMapping");
                alertMailConfigurationMap.put((Long)report_profile_id, row);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        
        return alertMailConfigurationMap.get((Long)report_profile_id);
    }
    
    /**
     * Returns the cached list itself, so a caller that changes it changes what later callers see.
     * A profile with no mapping rows gets null, not an empty list, and is queried again on each
     * call.
     */
    public ArrayList<Long> getAlertScriptParams(Object report_profile_id){
        
        if(alertScriptParamsMap.get((Long)report_profile_id) != null){
            return alertScriptParamsMap.get((Long)report_profile_id);
        }
        
        ArrayList<Long> paramIDList = new ArrayList<Long>();
        try{
            Criteria c = new Criteria(Column.getColumn("DspAlertScriptParameterMapping", "ALERTPROFILE_ID"), report_profile_id, 0);
            // Rows are sorted on PRIORITY before reading, so ids come back in PRIORITY order
            // rather than storage order.
            SortColumn sortCol = new SortColumn("DspAlertScriptParameterMapping", "PRIORITY", Boolean.TRUE);
            DataObject scriptDObj = CommonUtil.getPersistence().get("DspAlertScriptParameterMapping", c);
            scriptDObj.sortRows("DspAlertScriptParameterMapping", new SortColumn[]{sortCol});
            if(!scriptDObj.isEmpty()){
                Iterator it = scriptDObj.getRows("DspAlertScriptParameterMapping");
                while(it.hasNext()){
                    Row paramRow = (Row)it.next();
                    paramIDList.add((Long)paramRow.get("PARAMETER_ID"));
                }
                
                alertScriptParamsMap.put((Long)report_profile_id, paramIDList);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return alertScriptParamsMap.get((Long)report_profile_id);
    }
    
    /**
     * Refreshes the caches from a DataObject just saved for a profile, with no database read. Both
     * flags are unboxed, so a null flag throws NullPointerException. The config row is cached
     * last, so after that exception it is not cached.
     */
    public void updateAlertProfileMap(Long alertProfileId, DataObject dobj) throws Exception {
        Row alertConfigMappingRow = dobj.getFirstRow("DspAlertConfigMapping");
        Row alertMailRow = new Row();
        if ((Boolean) alertConfigMappingRow.get("IS_EMAIL_NOTIFY")) {
            alertMailRow = dobj.getFirstRow("DspAlertMailConfigMapping");
            alertMailConfigurationMap.put(alertProfileId, alertMailRow);
            // Drops this profile's entry from the notification manager's mail threshold map once
            // the new mail row is cached.
            AlertNotificationManager.getInstance().removeFromMailThresholdObjectMap(alertProfileId);
        }
        if ((Boolean) alertConfigMappingRow.get("SCRIPT_PARAMS_USED")) {
            ArrayList<Long> iDList = new ArrayList<Long>();
            Iterator<Row> iterator = dobj.getRows("DspAlertScriptParameterMapping");
            while (iterator.hasNext()) {
                Row alertScriptParamsRow = iterator.next();
                // Going through toString and parseLong turns any numeric PARAMETER_ID into a Long.
                // The list keeps the DataObject's row order and is not sorted by PRIORITY the way
                // getAlertScriptParams sorts it.
                iDList.add(Long.parseLong(alertScriptParamsRow.get("PARAMETER_ID").toString()));
            }
            alertScriptParamsMap.put(alertProfileId, iDList);
        }
        alertProfileConfigurationMap.put(alertProfileId, alertConfigMappingRow);
    }
    
    /**
     * Persists a profile's mail setting from JSON: IS_EMAIL_NOTIFY true updates or creates its
     * mail row, false deletes it, and the flag on the config row follows. Returns true only when
     * every step finishes. Any exception is printed and gives false, including the JSONException
     * from a missing IS_EMAIL_NOTIFY key. A mail row written before a later failure stays written.
     */
    public boolean updateEmailNotification(Object reportProfileId,JSONObject mailConfigJSON) {
        try {
            Criteria alert_criteria = new Criteria(Column.getColumn("DspAlertConfigMapping", "ALERTPROFILE_ID"), reportProfileId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("DspAlertConfigMapping", alert_criteria);
            Row alertRow = dataObj.getFirstRow("DspAlertConfigMapping");
            if (mailConfigJSON.getBoolean("IS_EMAIL_NOTIFY") == true) {
                Criteria criteria = new Criteria(Column.getColumn("DspAlertMailConfigMapping", "ALERTPROFILE_ID"), reportProfileId, 0);
                DataObject mailObj = CommonUtil.getPersistence().get("DspAlertMailConfigMapping", criteria);
                if (!mailObj.isEmpty()) {
                    Row alertMailConfigRow = mailObj.getFirstRow("DspAlertMailConfigMapping");
                    alertRow.set("IS_EMAIL_NOTIFY", Boolean.TRUE);
                    alertMailConfigRow.set("TO_ADDRESS", mailConfigJSON.get("TO_ADDRESS"));
                    // Example: {"IS_HIGH_PRIORITY": true} ends with PRIORITY 2, while a missing
                    // key or false leaves 1.
                    alertMailConfigRow.set("PRIORITY",  1l);//Set low priority initially
                    if (mailConfigJSON.has("IS_HIGH_PRIORITY") && mailConfigJSON.getBoolean("IS_HIGH_PRIORITY")) {
                        alertMailConfigRow.set("PRIORITY", 2l);
                    }
                    mailObj.updateRow(alertMailConfigRow);
                } else {
                    Row alertMailConfigRow = new Row("DspAlertMailConfigMapping");
                    alertRow.set("IS_EMAIL_NOTIFY", Boolean.TRUE);
                    alertMailConfigRow.set("ALERTPROFILE_ID", reportProfileId);
                    alertMailConfigRow.set("TO_ADDRESS", mailConfigJSON.get("TO_ADDRESS"));
                    alertMailConfigRow.set("PRIORITY",  1l);
                    if (mailConfigJSON.has("IS_HIGH_PRIORITY") && mailConfigJSON.getBoolean("IS_HIGH_PRIORITY")) {
                        alertMailConfigRow.set("PRIORITY",  2l);
                    }
                    // SUBJECT and MESSAGE get fixed default text only when the new row has no
                    // value for them.
                    if (alertMailConfigRow.get("SUBJECT") == null) {
                        alertMailConfigRow.set("SUBJECT", "DataSecurity Plus");
                    }
                    if (alertMailConfigRow.get("MESSAGE") == null) {
                        alertMailConfigRow.set("MESSAGE", "Alert Message");
                    }
                    mailObj.addRow(alertMailConfigRow);
                }

                // The mail table is saved before the config row, so the two writes are separate.
                CommonUtil.getPersistence().update(mailObj);
            } else {
                // Removes every mail row for the profile rather than keeping one disabled, so
                // turning mail back on goes through the insert branch and its default subject and
                // message.
                TableUtil.deleteRowFromTable("DspAlertMailConfigMapping", "ALERTPROFILE_ID", reportProfileId);
                alertRow.set("IS_EMAIL_NOTIFY", Boolean.FALSE);
            }
            // Both maps are emptied for all profiles, not just this one, and this happens before
            // the config row is saved. The script parameter map is left as it is.
            this.resetAlertConfigCache();
            this.resetAlertMailCache();
            dataObj.updateRow(alertRow);
            CommonUtil.getPersistence().update(dataObj);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }    
    
    
        /**
         * On a miss, loads the rows matched by the criteria into the inherited id-to-name map. An
         * unknown id returns "" instead of null and triggers the reload again on every call.
         */
        public String getAlertProfileName(Long alertProfileId){
        
        try{
            if(REPORT_PROFILE_ID_NAME_MAP.get(alertProfileId) == null){
                Criteria alert_criteria = new Criteria(Column.getColumn("DspReportProfileDetails", "REPORTPROFILE_ID"), null, 1);
                DataObject dataObj = CommonUtil.getPersistence().get("DspReportProfileDetails", alert_criteria);
                Iterator<Row> iterator = dataObj.getRows("DspReportProfileDetails");
                while (iterator.hasNext()) {
                    Row alertConfigrow = iterator.next();
                    REPORT_PROFILE_ID_NAME_MAP.put((Long) alertConfigrow.get("REPORTPROFILE_ID"), (String) alertConfigrow.get("REPORTPROFILE_NAME"));
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        
        return REPORT_PROFILE_ID_NAME_MAP.get(alertProfileId) == null ? "" : REPORT_PROFILE_ID_NAME_MAP.get(alertProfileId);
    }
	
	/**
	 * Like the three getters after it, reads a whole lookup table through getNameAndIDFromDB.
	 */
	public JSONArray getPriorityList() throws Exception{
		return getNameAndIDFromDB("DspMailPriorityParameters");
	}
	
	public JSONArray getFlagList() throws  Exception{
		return getNameAndIDFromDB("DspMailFlagParameters");
	}
	
	public JSONArray getMailIdParameters() throws Exception{
		return getNameAndIDFromDB("DspMailIDParameterMapping");
	}
        
        /**
         * Declared as Object, though it returns the same JSONArray as the other lookup getters.
         */
        public Object getTimePeriodList() throws Exception{
               return getNameAndIDFromDB("DSPTimePeriodParameters");
        }
	
	/**
	 * Selects every column of every row, with no filter or sort, and turns each row into a
	 * JSONObject keyed by column name. org.json removes a key when its value is null, so null
	 * columns are absent from the object. Query errors propagate to the caller, unlike in the
	 * cached getters.
	 */
	private static JSONArray getNameAndIDFromDB(String tableName) throws Exception{
		JSONArray tempArray = new JSONArray();
		Table table = Table.getTable(tableName);
		SelectQuery sq = new SelectQueryImpl(table);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dObj = CommonUtil.getPersistence().get(sq);
		Iterator iterator = dObj.getRows(tableName);
		while (iterator.hasNext()) {
			Row valueRow = (Row) iterator.next();
			JSONObject value = new JSONObject();
			List columns = valueRow.getColumns();
			for (int j = 0; j < columns.size(); j++) {
				value.put((String) columns.get(j), valueRow.get((String) columns.get(j)));
			}
			tempArray.put(value);
		}
		return tempArray;
	}
        
        /**
         * Renames columns for the client: UNIQUE_ID becomes OBJECT_ID and PARAMETER_NAME becomes
         * OBJECT_NAME. A JSONException on one row is printed, and that row's partly filled object
         * is still added. A DataAccessException stops the read and returns the rows gathered so
         * far, possibly none.
         */
        public JSONArray getMessageParameters(){
            JSONArray messageParameters = new JSONArray();
            
            SelectQuery mappingTable = new SelectQueryImpl(new Table("DspBatchFileParameterMapping"));
            mappingTable.addSelectColumn(Column.getColumn(null, "*"));
            DataObject obj;
            Criteria c = new Criteria();
            
            try {
                obj = CommonUtil.getPersistence().get(mappingTable);
                Iterator it = obj.getRows("DspBatchFileParameterMapping");
                while(it.hasNext()){
                   Row r  = (Row) it.next();
                   JSONObject temp = new JSONObject();
                   try {
                       temp.put("OBJECT_ID", r.get("UNIQUE_ID"));
                       temp.put("OBJECT_NAME", (String)r.get("PARAMETER_NAME"));
                       temp.put("DESCRIPTION", (String)r.get("DESCRIPTION"));
                       temp.put("EXAMPLE", (String)r.get("EXAMPLE"));
                   } catch (JSONException ex) {
                       ex.printStackTrace();
                   }
                   messageParameters.put(temp);
                    
                }                       
                
            } catch (DataAccessException ex) {
                ex.printStackTrace();
            }            
                
            return messageParameters;
        }
}
