/*
 * Provides the report view shared by file-analysis reports bound to one server. The server ID
 * comes from the constructor's JSON, and the server object is looked up through
 * FileAnalysisServerManager whenever it is needed. The overrides add server-specific data to the
 * framework's report flow: query criteria gain server, path and filter placeholders, and export
 * parameters gain server and domain headers, with the days header relabelled for three report IDs.
 * Helpers for subclasses put user input into rule JSON, limit queries to finished generations, and
 * prepare owner-department graph rows, supplying a fallback message when department data is
 * missing.
 */
package com.calvodex.dsp.fileanalysis.objects.reports;

import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.objects.datatable.export.ExportParams;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.schedule.functions.FrequencyHandler;
import com.calvodex.fap.reports.scheduler.SchedulerHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisReportView extends ReportView{
    /**
     * Null when the constructor JSON has no SERVER_ID, in which case server lookups and the
     * schedule lookup receive null.
     */
    protected final Long serverID;
    /**
     * Cached by getServerName on first use; a null name is fetched again on every call.
     */
    protected String serverName = null;
    
    /**
     * Report IDs looked up once at class load; getExportParams compares the current report ID
     * against these three to choose the days header label.
     */
    private static Long staleRepDays = DBObjectUtil.getUVHValues("DspReports","DspReports:REPORT_ID:FAN_2");
    private static Long unmodifiedRepDays = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAN_14");
    private static Long oldRepDays = DBObjectUtil.getUVHValues("DspReports","DspReports:REPORT_ID:FAN_1");
    
    public AnalysisReportView(JSONObject dataMap) throws Exception
    {
        super(dataMap);
        if(dataMap.has("SERVER_ID")){
            // getLong throws if the value can't be read as a number.
            serverID = dataMap.getLong("SERVER_ID");
        }else{
            serverID = null;
        }
    }
    
    @Override
    public AnalysisReportView clone() throws CloneNotSupportedException{
        AnalysisReportView copy = (AnalysisReportView) super.clone();
        return copy;
    }

    public Long getServerID() {
        return serverID;
    }
    
    public String getServerName() {
        if(serverName == null)
        {
            // The server object is looked up by serverID each time this branch runs.
            setServerName(this.getComputerObject().getServerName());
        }
        return serverName;
    }
    
    public String getComputerName() {
        return getServerName();
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
    
    protected FileAnalysisServerObject getComputerObject(){
        // Not cached: every call asks the manager again, so getExportParams can make two lookups,
        // one for the name and one for the domain.
        return FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
    }
    
    @Override
    protected ExportParams getExportParams(HashMap<String, Object> exportParamsMap, Long userID) throws Exception {

        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        ExportParams exportParams = super.getExportParams(exportParamsMap, userID);

        HashMap<String, Object> additioalHeader = exportParams.getAdditionalHeaders();
        
        // The framework's generic days header is replaced by a report-specific one; for example,
        // when getReportID equals staleRepDays, a value of 30 moves to the stale_days label. For
        // any other report the generic header is removed and not replaced.
        if (additioalHeader.containsKey(RB.getString("dsp.export_as.no_of_days"))) 
        {
            Long dayvalue = (Long) additioalHeader.get(RB.getString("dsp.export_as.no_of_days"));
            Long reportID = this.getReportID();
            
            additioalHeader.remove(RB.getString("dsp.export_as.no_of_days"));
            if(reportID.equals(staleRepDays))
            {
                additioalHeader.put(RB.getString("dsp.export_as.stale_days"), dayvalue);    
            }
            else if(reportID.equals(oldRepDays))
            {
                additioalHeader.put(RB.getString("dsp.export_as.old_days"), dayvalue);
            }
            else if(reportID.equals(unmodifiedRepDays))
            {
                additioalHeader.put(RB.getString("dsp.export_as.unmodified_days"), dayvalue);
            }
        }
        // Server and domain headers are added on every export, whether or not a days header was
        // present.
        additioalHeader.put(RB.getString("dsp.export_as.server_name"), getServerName());
        additioalHeader.put(RB.getString("dsp.export_as.domain_name"), this.getComputerObject().getDomainName());

        exportParams.setAdditionalHeaders(additioalHeader);

        return exportParams;
    }
    
    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        // Starts from the superclass criteria and adds placeholder keys; each input key is copied
        // only when present, so absent inputs leave no entry.
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        
        // Constructing criteria for Drive letter
        if (inputParamsJSON.has("DRIVE_LETTER_CRITERIA")) {
            customQueryHashMap.put("${DRIVE_LETTER}", inputParamsJSON.get("DRIVE_LETTER_CRITERIA"));
        }
        if (inputParamsJSON.has("SECURITY_ID_CRITERIA")) {
            customQueryHashMap.put("${SECURITY_ID}", inputParamsJSON.get("SECURITY_ID_CRITERIA"));
        }
        if (inputParamsJSON.has("${SECURITY_STRING_CRITERIA}")) {
            customQueryHashMap.put("${SECURITY_STRING_CRITERIA}", inputParamsJSON.get("${SECURITY_STRING_CRITERIA}"));
        }
        if (inputParamsJSON.has("FILE_NAME_CRITERIA")) {
            customQueryHashMap.put("FILE_NAME_CRITERIA", inputParamsJSON.get("FILE_NAME_CRITERIA"));
        }
        if (inputParamsJSON.has("FILE_SIZE_CRITERIA")) {
            customQueryHashMap.put("FILE_SIZE_CRITERIA", inputParamsJSON.get("FILE_SIZE_CRITERIA"));
        }
        if (inputParamsJSON.has("SHARE_PATH_CRITERIA")) {
            customQueryHashMap.put("SHARE_PATH_CRITERIA", inputParamsJSON.get("SHARE_PATH_CRITERIA"));
        }
        if (inputParamsJSON.has("LAST_WRITE_TIME_CRITERIA")) {
            customQueryHashMap.put("LAST_WRITE_TIME_CRITERIA", inputParamsJSON.get("LAST_WRITE_TIME_CRITERIA"));
        }
        if (inputParamsJSON.has("LOCAL_PATH")) {
            // Ensures a trailing backslash, so C:\data becomes C:\data\ while C:\data\ is kept as
            // it is.
            String filePathCriteria = inputParamsJSON.get("LOCAL_PATH").toString();
            if(!filePathCriteria.endsWith("\\")){
                filePathCriteria = filePathCriteria.concat("\\");
            }
            customQueryHashMap.put("FILE_PATH", filePathCriteria);
        }
        if (inputParamsJSON.has("SECURITY_ID_CRITERIA")) {
            customQueryHashMap.put("${SECURITY_ID}", inputParamsJSON.get("SECURITY_ID_CRITERIA"));
        }
        // An explicit serverId input wins over the view's own serverID. It is read via toString,
        // so 42 given as a number or as a string parses, while a non-numeric value throws
        // NumberFormatException. With neither present, no server criterion is added.
        if (inputParamsJSON.has("serverId")) {
            customQueryHashMap.put("${serverIdCriteria}", Long.parseLong(inputParamsJSON.get("serverId").toString()));
        }else if(getServerID()!=null){
            customQueryHashMap.put("${serverIdCriteria}", getServerID());
        }
        
        return customQueryHashMap;
    }
    
    // Returns a criteria limiting rows to generations older than a currently running one newer than lastGenId, or null
    protected HashMap<String, Object> updateCriteriaToDiscardCurrentlyRunningSchedule(Long lastGenId,String tablePrefix) throws Exception
    {
        HashMap<String, Object> criteria = null;
        // Example: lastGenId 5 and a running generation 7 give REPORT_GENERATION_ID < 7; a running
        // ID of 5 or less, or none, returns null so callers add no restriction.
        Long currentlyRunningGenId = ScheduleStatusManager.getCurrentlyRunningGenerationID(serverID, tablePrefix);
        if(currentlyRunningGenId != null && currentlyRunningGenId > lastGenId){
            criteria = new HashMap<String, Object>();
            criteria.put("LHS", "REPORT_GENERATION_ID");
            criteria.put("RHS", currentlyRunningGenId);
            criteria.put("Operator", "<"); 
        }
        return criteria;
    }
    
    @Override
    protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {

        exportParamsMap = super.setExportParamsMap(exportParamsMap,jsonData,userID);
        // Name and domain ID come from a fresh server lookup, not from the cached serverName.
        FileAnalysisServerObject cObj = this.getComputerObject();
        exportParamsMap.put("SERVER_NAME", cObj.getServerName());
        exportParamsMap.put("DOMAIN_ID", cObj.getDomainID());
        return exportParamsMap;
    }
    
    @Override
    protected JSONObject getPlainData(JSONObject jsonData,Boolean isRaw) throws Exception {
        // isRaw is ignored; table data is always fetched with TRUE.
        return getTableData(jsonData, Boolean.TRUE);
    }
    
    protected JSONArray setInputParamsInRules(JSONArray ruleArray, JSONObject jsonData) throws Exception {
        JSONArray finalRuleSet = new JSONArray();
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        
        // REPORT_INPUT is parsed into a scratch map, whose days, size and TIME_PERIOD_MAP entries
        // are then pushed into the rules.
        if (jsonData.has("REPORT_INPUT")) {
            InputManager.setInputValue(jsonData, customQueryHashMap);
        }
        if (ruleArray != null) {
            for (int index = 0; index < ruleArray.length(); ++index) {
                // Each rule object is modified in place and also appended to the returned array,
                // and a null ruleArray yields an empty array. Every rule needs
                // variableID.OBJECT_ID, or getJSONObject throws.
                JSONObject ruleObj = ruleArray.getJSONObject(index);
                
                
                JSONObject variableObj = ruleObj.getJSONObject("variableID");
                Long variableId = variableObj.getLong("OBJECT_ID");
                
                // Variables 9, 10 and 11 take the days input as INPUT, and variable 7 takes the
                // size input; without that input the values object is kept unchanged.
                if(ruleObj.has("values") && (variableId.equals(9L) || variableId.equals(10L) || variableId.equals(11L))){
                    JSONObject valuesObj = ruleObj.getJSONObject("values");
                    
                    if (customQueryHashMap.containsKey("days")) {
                        Long value = (Long) customQueryHashMap.get("days");
                        valuesObj.put("INPUT",value);
                    }
                    ruleObj.put("values", valuesObj);
                }
                else if(ruleObj.has("values") && variableId.equals(7L)){
                    JSONObject value = ruleObj.getJSONObject("values");
                    if (customQueryHashMap.containsKey("size")) {
                        Long newValue = (Long) customQueryHashMap.get("size");
                        JSONObject valueObject = ruleObj.getJSONObject("values");
                        valueObject.put("INPUT",newValue);
                        value=valueObject;
                    }
                    ruleObj.put("values",value);
                }
                // The FAN_88 report ID lookup runs once per rule, and only when TIME_PERIOD_MAP
                // exists; when it matches, every rule receives the same FROM and TO values.
                if(customQueryHashMap.containsKey("TIME_PERIOD_MAP") && (jsonData.getLong("REPORT_ID") == DBObjectUtil.getUVHValues("DspReports","DspReports:REPORT_ID:FAN_88").longValue())){
                    HashMap<String, Long> timePeriodInputHashmap = (HashMap<String, Long>) customQueryHashMap.get("TIME_PERIOD_MAP");
                    JSONObject timePeriodInput = new JSONObject();
                    timePeriodInput.put("FROM", timePeriodInputHashmap.get("FROM"));
                    timePeriodInput.put("TO", timePeriodInputHashmap.get("TO"));
                    ruleObj.put("TIME_PERIOD_MAP", timePeriodInput);
                }
                finalRuleSet.put(ruleObj);
            }
        }
        return finalRuleSet;
    }
    
    protected HashMap<Object, Object> processOwnerDepartmentColumn(HashMap<Object, Object> graphData, String sizeCol) {
        // Expects an ArrayList under the graphData key; when the list is missing, a new empty map
        // is returned and the caller's map is left untouched.
        ArrayList<HashMap<Object, Object>> graphDataArr = (ArrayList<HashMap<Object, Object>>)graphData.get("graphData");
        if(graphDataArr != null){
            for (HashMap graphDataRow : graphDataArr) {
                // A row lacking the OWNER_DEPARTMENT key stops processing; the rows before it have
                // already been escaped.
                if(!graphDataRow.containsKey("OWNER_DEPARTMENT")) {
                    return graphData;
                }
                Object ownerDeptObj =  graphDataRow.get("OWNER_DEPARTMENT");
                // On the first null department, the map is flagged with a fallback message. Only
                // the first row is patched, to -NA-, with its size set to 0 if null, and
                // processing then stops.
                if( ownerDeptObj == null) {
                    graphData.put("OWNER_GRAPH_SETUP_FAILED", getGraphNoDataMsg());
                    graphDataArr.get(0).put("OWNER_DEPARTMENT", "-NA-");
                    if(graphDataArr.get(0).get(sizeCol) == null ) {
                        graphDataArr.get(0).put(sizeCol, 0L);
                    }
                    return graphData;
                } else {
                    // Department text is replaced in place by its stringifyHTML form.
                    graphDataRow.put("OWNER_DEPARTMENT", CommonUtil.stringifyHTML(ownerDeptObj.toString()));
                }
            }
            
        }else{
            graphData = new HashMap<Object, Object>();
        }
        return graphData;
    }

    private String getGraphNoDataMsg() {
        String graphMsg;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // A missing LAST_STARTUP_TASK_VERSION is treated as 6082; a non-numeric value throws here,
        // outside the try block, to the caller.
        Long startupTaskVersion = Long.parseLong((String) CommonUtil.getSystemParam("LAST_STARTUP_TASK_VERSION").orElse("6082"));
        if(startupTaskVersion.longValue() == 6082L) {
            try{
                graphMsg = rb.getString("fap.graph.owner_department_task_running_time");
                ArrayList<Long> scheduleIDArr = SchedulerHandler.getScheduleIDsFromName("StartupTaskSchedule");
                // Exactly one schedule must match the name; zero or several matches throw and fall
                // back to the manual-scan message.
                if(scheduleIDArr.size() != 1) {
                    throw new Exception("Could not get schedule ID of StartupTaskSchedule -> " + scheduleIDArr.toString());
                }
                Date startupTaskTime = FrequencyHandler.getInstance().getDate(scheduleIDArr.get(0));
                // A scheduled time already past gives the task-running message; a future time is
                // put into the {0} placeholder via Date.toString.
                if( startupTaskTime.before(new Date(System.currentTimeMillis()))) {
                    graphMsg = rb.getString("fap.graph.owner_department_task_running");
                } else {
                    graphMsg = graphMsg.replace("{0}", startupTaskTime.toString());
                }
            } catch(Exception ex) {
                // Any failure in the lookup yields the manual-scan message and is logged rather
                // than rethrown.
                graphMsg = rb.getString("fap.graph.run_scans_manually");
                LOGGER.log(Level.SEVERE,"Exception while getting schedule time for StartupTaskSchedule");
                ex.printStackTrace();
            }
        }
        else {
            // Any other startup task version gets the manual-scan message.
            graphMsg = rb.getString("fap.graph.run_scans_manually");
        }
        return graphMsg;
    }

}
