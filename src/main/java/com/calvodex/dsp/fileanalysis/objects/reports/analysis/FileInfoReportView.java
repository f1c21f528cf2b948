package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObjectUtil;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base view for reports read from the DspFANMetadataReport tables of one server. The tree,
 * permission, open access and sublevel views extend it and reuse its criteria.
 */
public class FileInfoReportView extends AnalysisReportView {

    protected static  Logger logger = Logger.getLogger("FileAnalysisLogger");

    public FileInfoReportView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    /**
     * The method will construct the criteria details, with passed input parameters
     * @param  inputParamsJSON The Input parameters passed from the client
     * @return customQueryHashMap HashMap The criteria details will be passed
     */

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        // A group-by column also fixes the selected columns. For example, a GROUP_BY of
        // OWNER_DEPARTMENT selects "OWNER_DEPARTMENT,TOTAL_COUNT".
        if (inputParamsJSON.has("${GROUP_BY}")) {
            customQueryHashMap.put("${GROUP_BY}", inputParamsJSON.get("${GROUP_BY}"));
            customQueryHashMap.put("${COLUMNS}", inputParamsJSON.get("${GROUP_BY}") + ",TOTAL_COUNT");
        }
        if (inputParamsJSON.has("${ORDER_BY}")) {
            customQueryHashMap.put("${ORDER_BY}", inputParamsJSON.get("${ORDER_BY}"));
        }
        JSONArray tableNames = new JSONArray();
        tableNames.put("DspFANMetadataReport");
        // Data tables are resolved for this view's serverID, so each server reads only its own
        // metadata tables.
        customQueryHashMap.put("TABLE_LIST", DataTableUtil.getDataTableList(null, null, serverID, "DspFANMetadataReport"));

        // Fills the filter rules built by the base class with the client's input values. The cast
        // expects the base class to have stored a JSONArray under this key.
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray)customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));

        // With no drive given by the client, the query covers every configured drive of this
        // server.
        if(!inputParamsJSON.has("${DRIVE_LETTER}")){
            customQueryHashMap.put("${DRIVE_LETTER}",FileAnalysisServerObjectUtil.getLocalPathofConfiguredDrivesAsStringList(serverID));
        }

        Long lastGenId = ScheduleStatusManager.getLastGenerationID(serverID,"DspFANMetadataReport");

        //If data is not imported yet the lastGenId will be 0 , For this case setting value as far for select query not to remove its effect
        //in where clause
        if(lastGenId.equals(0L)){
            lastGenId = 932150112850000000L;
        }
        // The generation id is wrapped in a map with HANDLE_INCREMENTAL set to true.
        // FilePropertiesView passes the bare Long instead.
        Map map = new HashMap();
        map.put("HANDLE_INCREMENTAL",true);
        map.put("REPORT_GENERATION_ID", lastGenId);
        customQueryHashMap.put("${GENERATION_ID_CRITERIA}", map);
        return customQueryHashMap;
    }

    /**
     * The method will set the Server name & Domain ID at export parameter
     * @param exportParamsMap  The paraments required for export
     * @param  jsonData JSONObject that holds the view data
     * @param  userID The CurrentUserID
     * @return exportParamsMap HashMap with all parameters required for export
     */

    @Override
    protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
        // These keys are put after the base call, so they replace any SERVER_NAME or DOMAIN_ID the
        // base class set.
        exportParamsMap = super.setExportParamsMap(exportParamsMap, jsonData, userID);
        FileAnalysisServerObject cObj = getComputerObject();
        exportParamsMap.put("SERVER_NAME", cObj.getServerName());
        exportParamsMap.put("DOMAIN_ID", cObj.getDomainID());
        return exportParamsMap;
    }

    @Override
    public JSONObject getGraphData(JSONObject jsonData,Boolean isRaw) throws Exception {
        JSONObject responseData = new JSONObject();
        GraphObject graphObject= new GraphObject(getGraphID(),getUserID(),getViewID());
        // A LIMIT that is absent, zero or negative keeps the graph's own default limit.
        if (jsonData.has("LIMIT") && jsonData.getLong("LIMIT") > 0) {
            graphObject.setLimit(jsonData.getLong("LIMIT"));
        }
        // Only for the FAN_10 graph option, the y column and the stat column follow the user's
        // size-on-disk setting. The graph then shows OWNER_DEPARTMENT, COUNT and that size column.
        // The key is put into jsonData before the criteria are built from it, and the caller's
        // jsonData is changed too.
        if(graphObject.getGraphOptId().equals(DBObjectUtil.getUVHValues("DspGraphOptions", "DspGraphOptions:graph_opt_id:FAN_10"))) {
            //get the size on disk configured by the user
            String sizeCol = (String) FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.SIZE_ON_DISK_CONFIG.reportNameId);
            graphObject.setyColumn(sizeCol);
            jsonData.put("${STAT_COL_CRITERIA}",sizeCol);
            graphObject.setColumnList(new ArrayList<>(Arrays.asList("OWNER_DEPARTMENT", "COUNT", sizeCol)));
        }
        HashMap<String,Object> customCriteria = constructCriteriaFromJSON(jsonData);
        customCriteria = graphObject.setGraphCriteria(customCriteria);
        // Raw mode returns the graph map as JSON without owner-department processing or ember
        // formatting.
        if(isRaw){
            responseData = ServerUtil.getInstance().mapToJSONObject(getReportGraph(customCriteria,graphObject));
        }else{
            HashMap<Object, Object> graphData = processOwnerDepartmentColumn(getReportGraph(customCriteria,graphObject), graphObject.getyColumn());
            responseData  = constructEmberGraphDetails(jsonData, graphData,graphObject);
            if(graphData.containsKey("OWNER_GRAPH_SETUP_FAILED")){
                responseData.put("OWNER_GRAPH_SETUP_FAILED",graphData.get("OWNER_GRAPH_SETUP_FAILED")); //to set the view header of owner graph to disable
            }
        }
        return responseData;
    }

}
