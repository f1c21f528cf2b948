/*
 * Reads and writes file-analysis configuration through the persistence layer. It covers per-report
 * input values in DspReportConfigInput, scan schedules in DataCollectionSchedules, report listings
 * in DspReportNames and workgroup source ids. The temporary-files and non-business report ids are
 * routed to rule sets through RulesManager instead of the input table, and the get and set methods
 * branch on the report id the same way. Most methods catch every exception, print the trace and
 * return whatever they had built, so callers get partial or default results rather than errors.
 * Saving the size-on-disk setting can start a recrunch, and saving the inactive-users setting is
 * pushed to SummaryReportsView before the row is written.
 */
package com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.datacollection.CrunchManager;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.analysis.SummaryReportsView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.admin.BusinessServerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAnalysisConfigManager {
    /**
     * Declared volatile so that a thread reading a non-null instance outside the lock also sees
     * the constructed object, which the double-checked locking in getInstance depends on.
     */
    private static volatile FileAnalysisConfigManager instance = null;
    /**
     * Only getFANConfigValue and crunchSizeOnDiskIfReq write to this logger; the other methods
     * report failures with printStackTrace alone.
     */
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static FileAnalysisConfigManager getInstance() {
        if (instance == null) {
            synchronized (FileAnalysisConfigManager.class) {
                if (instance == null) {
                    instance = new FileAnalysisConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns INPUT_VALUE from the first DspReportConfigInput row whose REPORT_NAME_ID matches.
     * The read goes through the cached persistence, whereas the other lookups in this class use
     * getPersistence. Returns null when no row matches or when any exception occurs.
     */
    public Object getFANConfigValue(long reportID) {
        Object configVal = null;
        try {
            SelectQuery configQuery = new SelectQueryImpl(Table.getTable("DspReportConfigInput"));
            Criteria reportIdCriteria = new Criteria(Column.getColumn("DspReportConfigInput", "REPORT_NAME_ID"), Long.valueOf(reportID), QueryConstants.EQUAL);
            configQuery.addSelectColumn(Column.getColumn("DspReportConfigInput", "*"));
            configQuery.setCriteria(reportIdCriteria);
            DataObject queryResult = CommonUtil.getCachedPersistence().get(configQuery);
            // Checking isEmpty first means getFirstRow is only reached when the query returned at
            // least one row.
            if (!queryResult.isEmpty()) {
                Row row = queryResult.getFirstRow("DspReportConfigInput");
                configVal = row.get("INPUT_VALUE");
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception getting FAN config value");
            exception.printStackTrace();
        }
        return configVal;
    }

    public HashMap installFileAnalysisAgent(JSONObject dataObject) throws JSONException {
        // Always answers with a fixed success response
        HashMap message = new HashMap();
        message.put("success", true);
        message.put("text", "Save configurations successfully");
        message.put("action", "configurationSaved");
        return message;
    }
    
    /**
     * Reads every row of the named table and keeps only OBJECT_ID and OBJECT_NAME from each, in
     * the order persistence returns them. getScanConfigValues uses it to fill its date, hour,
     * minute and day lists. On an exception it returns the rows gathered so far, which may be an
     * empty list.
     */
    public ArrayList getTableValues(String tableName) {
        ArrayList arr = new ArrayList();
		
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            // A null table name in getColumn selects all columns of the query's table without
            // naming it.
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject d = CommonUtil.getPersistence().get(sq);
            Iterator it = d.getRows(tableName);
            while(it.hasNext()){
                Row reportsDetailRow = (Row) it.next();
                HashMap scheduleDetails = new HashMap();
                scheduleDetails.put("OBJECT_ID",reportsDetailRow.get("OBJECT_ID"));
                scheduleDetails.put("OBJECT_NAME",reportsDetailRow.get("OBJECT_NAME"));
                arr.add(scheduleDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return arr;
    }
    
    public HashMap getFileAnalysisObjects(JSONObject dataObject) throws JSONException, DataAccessException{
        // getLong throws JSONException when "serverID" is missing or not numeric, and that
        // exception propagates to the caller.
        Long serverID = dataObject.getLong("serverID");

        HashMap returnObject = new HashMap();
        FileAnalysisServerObject cObj=FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
        List <Object> configuredDrives = cObj.getConfiguredDrives();
        HashMap<String, Object> serverInfo = FileAnalysisServerManager.getInstance().getServerInfo(serverID);
        
        returnObject.put("allObjectsList", configuredDrives);
        returnObject.put("serverInfo", serverInfo);
        returnObject.put("serverName", cObj.getServerName());
        
        // A server with any configured drives yields 2 and one with none yields 1. For example,
        // three drives give 2 and zero drives give 1.
        if(configuredDrives.size() > 0){
          returnObject.put("radioButtonValue",2);
        } else {
          returnObject.put("radioButtonValue",1);
        }        
        return returnObject;
    }
    
    /**
     * Builds the data for editing one schedule: the raw schedule columns, four lookup lists from
     * getTableValues and the global business-hour flag. If any step throws, the map keeps only the
     * keys put before the failure.
     */
    public HashMap getScanConfigValues(Object scheduleID) {
        HashMap responseMap = new HashMap();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DataCollectionSchedules"));
            Criteria c = new Criteria(new Column("DataCollectionSchedules", "SCHEDULE_ID"), (Object)scheduleID, QueryConstants.EQUAL);
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            
            Row row = dObj.getFirstRow("DataCollectionSchedules");
            responseMap.put("serverID", row.get("SERVER_ID"));
            responseMap.put("scheduleName", row.get("SCHEDULE_NAME"));
            responseMap.put("scheduleFrequency", row.get("SCHEDULE_FREQUENCY"));
            responseMap.put("hourComponent", row.get("HOUR_COMPONENT"));
            responseMap.put("minuteComponent", row.get("MINUTE_COMPONENT"));
            responseMap.put("dayComponent", row.get("DAY_OF_THE_WEEK_COMPONENT"));
            responseMap.put("dateComponent", row.get("DATE_COMPONENT"));
            responseMap.put("date", getTableValues("DSPDate"));
            responseMap.put("hours", getTableValues("DSPHour"));
            responseMap.put("minutes", getTableValues("DSPMinutes"));
            responseMap.put("days", getTableValues("DSPDays"));
            // getBoolean turns the stored flag into a Boolean; it is the same column that
            // checkIfPausedAndIsBusinessHour consults.
            responseMap.put("pause", row.getBoolean("PAUSE_DURING_BUSINESS_HOURS"));
            responseMap.put("businessHourEnabled", BusinessServerSettings.isBusinessHourEnabled());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return responseMap;
    }
    
    /**
     * Returns true only when the schedule has pause-during-business-hours set and
     * BusinessServerSettings reports that the current time is a business hour. An unpaused
     * schedule returns false without asking about business hours. Query errors propagate as
     * DataAccessException.
     */
    public boolean checkIfPausedAndIsBusinessHour(Long scheduleID) throws DataAccessException{
        Criteria criteria = new Criteria(Column.getColumn("DataCollectionSchedules", "SCHEDULE_ID"), (Object)scheduleID, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DataCollectionSchedules", criteria);
        boolean paused = dObj.getFirstRow("DataCollectionSchedules").getBoolean("PAUSE_DURING_BUSINESS_HOURS");
        if(paused){
            boolean businessHour = BusinessServerSettings.isBusinessHour();
            return businessHour;
        }else
          return false;      
    }
    
    /**
     * Writes all seven editable schedule columns of the row named by scheduleId in one
     * UpdateQuery. Values are read from requestJSON before per.update runs, so a missing key or a
     * non-numeric getLong value aborts with nothing written. In that case the not-saved response
     * is returned. Both response fields are strings, including "true" and "false".
     */
    public JSONObject setScanConfigValues(JSONObject requestJSON)throws JSONException {
        JSONObject responseJSON = new JSONObject();
        try {
            
            String scheduleFrequency = requestJSON.get("selectedFrequency").toString();
            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
            UpdateQuery sq = new UpdateQueryImpl("DataCollectionSchedules");
            Criteria c = new Criteria(new Column("DataCollectionSchedules", "SCHEDULE_ID"), (Object)requestJSON.getLong("scheduleId"), QueryConstants.EQUAL);
            sq.setCriteria(c);
            sq.setUpdateColumn("SCHEDULE_NAME", requestJSON.get("scheduleName").toString());
            sq.setUpdateColumn("SCHEDULE_FREQUENCY", requestJSON.get("selectedFrequency").toString());
            sq.setUpdateColumn("HOUR_COMPONENT", (Object)requestJSON.getLong("selectedHour"));
            sq.setUpdateColumn("MINUTE_COMPONENT", (Object)requestJSON.getLong("selectedMinute"));
            sq.setUpdateColumn("DATE_COMPONENT", (Object)requestJSON.getLong("selectedDate"));
            sq.setUpdateColumn("DAY_OF_THE_WEEK_COMPONENT", (Object)requestJSON.getLong("selectedDay"));
            // The pause value goes through its string form and Boolean.parseBoolean. Only "true",
            // in any case, stores true; "yes" or "1" store false.
            sq.setUpdateColumn("PAUSE_DURING_BUSINESS_HOURS", (Object)Boolean.parseBoolean(requestJSON.get("pause").toString()));
            per.update(sq);            
        } catch(Exception e) {
            e.printStackTrace();
            responseJSON.put("MESSAGE", "dsp.config.not_saved");
            responseJSON.put("SUCCESS", "false");
            return responseJSON;
        }	
        
        responseJSON.put("MESSAGE", "dsp.config.saved");
        responseJSON.put("SUCCESS", "true");
        return responseJSON;
    }
    
    /**
     * Lists the DspReportNames rows of the scan-config type, each reduced to five columns
     * including SCHEDULE_ID. On an exception the rows added so far are returned.
     */
    public ArrayList getScanConfigurations(){
        ArrayList scanConfigurations = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DspReportNames"));
            Criteria finalCriteria = new Criteria(Column.getColumn("DspReportNames", "TYPE"), Integer.valueOf(FANConfigEnum.FANConfigCategoryEnum.SCAN_CONFIG_CATEGORIES.configType), QueryConstants.EQUAL);
            sq.setCriteria(finalCriteria);
            sq.addSelectColumn(Column.getColumn("DspReportNames", "*"));
            DataObject d = CommonUtil.getPersistence().get(sq);
            Iterator it = d.getRows("DspReportNames");
            while(it.hasNext()){
                Row reportsDetailRow = (Row) it.next();
                HashMap scheduleDetails = new HashMap();
                scheduleDetails.put("REPORT_NAME_ID",reportsDetailRow.get("REPORT_NAME_ID"));
                scheduleDetails.put("REPORT_NAME",reportsDetailRow.get("REPORT_NAME"));
                scheduleDetails.put("SCHEDULE_ID",reportsDetailRow.get("SCHEDULE_ID"));
                scheduleDetails.put("REPORT_DESCRIPTION",reportsDetailRow.get("REPORT_DESCRIPTION"));
                scheduleDetails.put("ROUTE_PATH",reportsDetailRow.get("ROUTE_PATH"));
                scanConfigurations.add(scheduleDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }	
        return scanConfigurations;
    }
 
    public HashMap<String, ArrayList<HashMap>> getReportConfigurations(){
        // Both keys are created before the query runs, so callers always receive two lists, even
        // when the query fails or matches nothing.
        HashMap<String, ArrayList<HashMap>> reportNamesMap = new HashMap();
        reportNamesMap.put("REPORT_CONFIGURATIONS", new ArrayList<>());
        reportNamesMap.put("CRUNCH_CONFIGURATIONS", new ArrayList<>());
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DspReportNames"));
            Criteria finalCriteria = null;
            Criteria reportConfigCriteria = new Criteria(Column.getColumn("DspReportNames", "TYPE"), Integer.valueOf(FANConfigEnum.FANConfigCategoryEnum.REPORT_CONFIG_CATEGORIES.configType), QueryConstants.EQUAL);
            Criteria crunchConfigCriteria = new Criteria(Column.getColumn("DspReportNames", "TYPE"), Integer.valueOf(FANConfigEnum.FANConfigCategoryEnum.CRUNCH_CONFIG_CATEGORIES.configType), QueryConstants.EQUAL);
            Criteria diskUsageExcludeCriteria = new Criteria(Column.getColumn("DspReportNames", "REPORT_NAME_ID"), Long.valueOf(FANConfigEnum.DISK_USAGE_DAYS_CONFIG.reportNameId), QueryConstants.NOT_EQUAL);
            // The final criteria read as (TYPE is report-config OR TYPE is crunch-config) AND
            // REPORT_NAME_ID is not the disk-usage-days id. This keeps that one entry out of both
            // lists.
            reportConfigCriteria = reportConfigCriteria.or(crunchConfigCriteria);
            finalCriteria = reportConfigCriteria.and(diskUsageExcludeCriteria);
            sq.setCriteria(finalCriteria);
            sq.addSelectColumn(Column.getColumn("DspReportNames", "*"));
            DataObject d = CommonUtil.getPersistence().get(sq);
            Iterator it = d.getRows("DspReportNames");
            while(it.hasNext()){
                Row reportsDetailRow = (Row) it.next();
                HashMap scheduleDetails = new HashMap();
                scheduleDetails.put("REPORT_NAME_ID",reportsDetailRow.get("REPORT_NAME_ID"));
                scheduleDetails.put("REPORT_NAME",reportsDetailRow.get("REPORT_NAME"));
                scheduleDetails.put("REPORT_DESCRIPTION",reportsDetailRow.get("REPORT_DESCRIPTION"));
                scheduleDetails.put("ROUTE_PATH",reportsDetailRow.get("ROUTE_PATH"));
                // TYPE is cast to String and parsed on each row. A non-numeric value throws and is
                // caught outside the loop, which abandons the remaining rows while keeping the
                // ones already sorted into either list.
                if(FANConfigEnum.FANConfigCategoryEnum.REPORT_CONFIG_CATEGORIES.configType == Integer.parseInt((String) reportsDetailRow.get("TYPE"))){
                    reportNamesMap.get("REPORT_CONFIGURATIONS").add(scheduleDetails);
                } else if(FANConfigEnum.FANConfigCategoryEnum.CRUNCH_CONFIG_CATEGORIES.configType == Integer.parseInt((String) reportsDetailRow.get("TYPE"))){
                    reportNamesMap.get("CRUNCH_CONFIGURATIONS").add(scheduleDetails);
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }	
        return reportNamesMap;
    }
    
    /**
     * Dispatches on the report id. The two rule-set reports resolve their rule set id and return
     * its agent-format values. Any other id returns the stored INPUT_VALUE, or "" when no row
     * exists. A reportID that is not a Number fails the cast, and then the method returns the
     * plain Object created above.
     */
    public Object getAgentConfigValues(Object reportID){
        Object configVals = new Object();
        try{
            Long reportNameID = ((Number)reportID).longValue();
            if(reportNameID.equals(FANConfigEnum.TEMPORARY_FILES_CONFIG.reportNameId)){
                // The same pair of UVH keys appears in getReportConfigValues and
                // setReportConfigValues, so all three methods read and write the same two rule
                // sets.
                Long rule_set_id = DBObjectUtil.getUVHValues("DspRuleSets", "DspRuleSets:ANI_RULE_SET_ID:1");
                configVals = RulesManager.getInstance().getRuleSetValuesForAgent(rule_set_id);
            } else if(reportNameID.equals(FANConfigEnum.NON_BUSINESS_CONFIG.reportNameId)){
                Long rule_set_id = DBObjectUtil.getUVHValues("DspRuleSets", "DspRuleSets:ANI_RULE_SET_ID:2");
                configVals = RulesManager.getInstance().getRuleSetValuesForAgent(rule_set_id);
            } else {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("DspReportConfigInput"));
                Criteria c = new Criteria(new Column("DspReportConfigInput", "REPORT_NAME_ID"), (Object)reportID, QueryConstants.EQUAL);
                sq.setCriteria(c);
                sq.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dObj = CommonUtil.getPersistence().get(sq);
                // containsTable separates "no config row yet" from a found row, so the fallback ""
                // is returned instead of calling getFirstRow on an empty result.
                if(dObj.containsTable("DspReportConfigInput")){
                    Row row = dObj.getFirstRow("DspReportConfigInput");
                    configVals = row.get("INPUT_VALUE");
                }else{
                    configVals="";
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }  
        return configVals;
    }
    /**
     * Follows the same dispatch as getAgentConfigValues. The rule-set branches, however, call
     * getRuleSets with a category label (TEMPORARY_FILES or NON_BUSINESS_FILES) instead of the
     * agent-format call, and the results are the same otherwise.
     */
    public Object getReportConfigValues(Object reportID){
        Object reportConfigVals = new Object();
        try{
            Long reportNameID = ((Number)reportID).longValue();
            if(reportNameID.equals(FANConfigEnum.TEMPORARY_FILES_CONFIG.reportNameId)){
                Long rule_set_id = DBObjectUtil.getUVHValues("DspRuleSets", "DspRuleSets:ANI_RULE_SET_ID:1");
                reportConfigVals = RulesManager.getInstance().getRuleSets(rule_set_id, "TEMPORARY_FILES");
            } else if(reportNameID.equals(FANConfigEnum.NON_BUSINESS_CONFIG.reportNameId)){
                Long rule_set_id = DBObjectUtil.getUVHValues("DspRuleSets", "DspRuleSets:ANI_RULE_SET_ID:2");
                reportConfigVals = RulesManager.getInstance().getRuleSets(rule_set_id, "NON_BUSINESS_FILES");
            } else{
                SelectQuery sq = new SelectQueryImpl(Table.getTable("DspReportConfigInput"));
                Criteria c = new Criteria(new Column("DspReportConfigInput", "REPORT_NAME_ID"), (Object)reportID, QueryConstants.EQUAL);
                sq.setCriteria(c);
                sq.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dObj = CommonUtil.getPersistence().get(sq);
                if(dObj.containsTable("DspReportConfigInput")){
                    Row row = dObj.getFirstRow("DspReportConfigInput");
                    reportConfigVals = row.get("INPUT_VALUE");
                }else{
                    reportConfigVals="";
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }  
        return reportConfigVals;
    }
    
    /**
     * Saves one report setting. For the two rule-set ids, values must be a JSONArray that replaces
     * the rule set; any other type fails the cast and yields the not-saved result. Other ids
     * update the existing DspReportConfigInput row or add one. The result map holds success 1 with
     * "dsp.config.saved", or 0 with "dsp.config.not_saved".
     */
    public HashMap setReportConfigValues(Object reportID, Object values){
        HashMap returnListMap = new HashMap();
        try{
            Long reportNameID =  ((Number)reportID).longValue();
            if(reportNameID.equals(FANConfigEnum.TEMPORARY_FILES_CONFIG.reportNameId)){
                Long rule_set_id = DBObjectUtil.getUVHValues("DspRuleSets", "DspRuleSets:ANI_RULE_SET_ID:1");
                JSONArray ruleListToUpdate = (JSONArray) values;
                RulesManager.getInstance().updateRuleSet(rule_set_id,ruleListToUpdate);
                
            } else if(reportNameID.equals(FANConfigEnum.NON_BUSINESS_CONFIG.reportNameId)){
                Long rule_set_id = DBObjectUtil.getUVHValues("DspRuleSets", "DspRuleSets:ANI_RULE_SET_ID:2");
                JSONArray ruleListToUpdate = (JSONArray) values;
                RulesManager.getInstance().updateRuleSet(rule_set_id,ruleListToUpdate);
            } else{
                SelectQuery sq = new SelectQueryImpl(Table.getTable("DspReportConfigInput"));
                // The criteria use the Long built from reportID, while the two getters pass the
                // raw reportID object.
                Criteria c = new Criteria(new Column("DspReportConfigInput", "REPORT_NAME_ID"), reportNameID, QueryConstants.EQUAL);
                sq.setCriteria(c);
                sq.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dObj = CommonUtil.getPersistence().get(sq);
                if(dObj.containsTable("DspReportConfigInput")){
                    Row row = dObj.getFirstRow("DspReportConfigInput");
                    if(reportNameID.equals(FANConfigEnum.INACTIVE_USERS_CONFIG.reportNameId)){
                        // The stale-user config is applied before the row is persisted, so a later
                        // failure in update leaves SummaryReportsView changed even though the
                        // stored value is not. A values string that does not parse as a JSON array
                        // throws here, and nothing is saved.
                        SummaryReportsView.updateStaleConfig(new JSONArray(values.toString()));
                    }
                    if(reportNameID.equals(FANConfigEnum.SIZE_ON_DISK_CONFIG.reportNameId)){
                        // The incoming flag is turned into the stored form: "true" becomes
                        // "SIZE_ON_DISK" and anything else becomes "FILE_SIZE". Converting first
                        // lets crunchSizeOnDiskIfReq compare like with like against the stored
                        // value.
                        if(Boolean.parseBoolean(values.toString())){
                        values = "SIZE_ON_DISK";
                        }else{
                            values="FILE_SIZE";
                        }
                        // This call must come before row.set below, because it reads the row's old
                        // INPUT_VALUE to decide whether anything changed.
                        crunchSizeOnDiskIfReq(row, (String) values);
                    }
                    row.set("INPUT_VALUE", values);
                    dObj.updateRow(row);
                    CommonUtil.getPersistence().update(dObj);
                }else{
                    Row row = new Row("DspReportConfigInput");
                    row.set("REPORT_NAME_ID", reportNameID);
                    row.set("INPUT_VALUE", values);
                    dObj.addRow(row);
                    CommonUtil.getPersistence().add(dObj);
                }
            }
            returnListMap.put("success", 1);
            returnListMap.put("success_msg", "dsp.config.saved");
        } catch(Exception ex){
            returnListMap.put("success", 0);
            returnListMap.put("success_msg", "dsp.config.not_saved");
            ex.printStackTrace();
        }
        
        return returnListMap;                    
    }
    
    /**
     * Returns the SOURCE_ID of the first DspWorkgroupConfiguration row whose name matches exactly.
     * Returns 0 when there is no match or when any exception occurs, including a failed cast of
     * SOURCE_ID to Long.
     */
    public Long getSourceIdForWorkGroup(String workgroupName){
        Long sourceId = (long)0;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DspWorkgroupConfiguration"));
            Criteria c = new Criteria(new Column("DspWorkgroupConfiguration", "WORKGROUP_NAME"), (Object)workgroupName, QueryConstants.EQUAL);
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            if(dObj.containsTable("DspWorkgroupConfiguration")){
                Row row = dObj.getFirstRow("DspWorkgroupConfiguration");
                sourceId = (Long) row.get("SOURCE_ID");
            }
            return sourceId;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return (long)0;
    }
    
    /**
     * Loads two report views for the server through their UVH keys. The crunch-status view
     * receives the caller's dataObject, while the schedule-status view always gets an empty
     * JSONObject. The server name comes from the crunch view. On an exception the returned JSON
     * holds only the keys put before the failure.
     */
    public JSONObject getCrunchValuesforServer(Long serverId, JSONObject dataObject){
        JSONObject returnMap = new JSONObject();
        try{
            Long crunchStatusViewId=DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_68");
            Long scheduleStatusViewId=DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_69");
            AnalysisReportView crunchStatusView =  AnalysisReportViewManager.getInstance().getReportView(crunchStatusViewId, serverId);
            AnalysisReportView scheduleStatusView =  AnalysisReportViewManager.getInstance().getReportView(scheduleStatusViewId, serverId);
            returnMap.put("crunchStatus", crunchStatusView.getViewData(dataObject));
            returnMap.put("scheduleStatus", scheduleStatusView.getViewData(new JSONObject()));
            returnMap.put("serverName", crunchStatusView.getServerName());
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return returnMap;
    }

    /**
     * Starts crunches whenever the stored value differs from the new one, in either direction. For
     * example, stored "FILE_SIZE" and new "SIZE_ON_DISK" triggers a run, while equal values do
     * nothing. The run covers every crunch type whose usesSize flag is true, with null passed as
     * the second argument. A null stored value throws on equals; that exception is caught and
     * logged, and no crunch runs.
     */
    public void crunchSizeOnDiskIfReq(Row currentDedupConfRow, String newDedupConf) {
        try {
            String currentDedupConfVal = (String) currentDedupConfRow.get("INPUT_VALUE");
            if (!currentDedupConfVal.equals(newDedupConf)) {
                logger.log(Level.INFO, "CONFIGURATION UPDATE: useSizeOnDisk flag enabled -> Initiating all crunches for all servers");
                CrunchManager.getInstance().runCrunch(crunchEnum -> crunchEnum.usesSize, null);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isDedupConfUpdateRequired -> " + newDedupConf);
            ex.printStackTrace();
        }
    }
}
