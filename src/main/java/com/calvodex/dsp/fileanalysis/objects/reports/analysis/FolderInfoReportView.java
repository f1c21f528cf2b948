/*
 * Builds query criteria and chart data for a folder summary report read from the
 * DspFANFolderSummaryReport data tables. getGraphData drives charts: it sets up a GraphObject,
 * picks the size column to plot, then has constructCriteriaFromJSON and constructCriteriaForGraph
 * assemble the criteria map before the graph is fetched. constructCriteriaFromJSON adds grouping,
 * ordering, the table list and filter rules whose values setInputParamsInRules fills from the
 * user's report inputs.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderInfoReportView extends AnalysisReportView {
    protected static Logger logger = Logger.getLogger("FileAnalysisLogger");

    public FolderInfoReportView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);

        if (inputParamsJSON.has("${GROUP_BY}")) {
            customQueryHashMap.put("${GROUP_BY}", inputParamsJSON.get("${GROUP_BY}"));
            // The selected columns are the grouping column plus the count, e.g. a GROUP_BY of
            // OWNER gives COLUMNS "OWNER,TOTAL_COUNT".
            customQueryHashMap.put("${COLUMNS}", inputParamsJSON.get("${GROUP_BY}") + ",TOTAL_COUNT");
        }

        if (inputParamsJSON.has("${ORDER_BY}")) {
            customQueryHashMap.put("${ORDER_BY}", inputParamsJSON.get("${ORDER_BY}"));
        }
        customQueryHashMap.put("TABLE_LIST", DataTableUtil.getDataTableList(null, null, serverID, "DspFANFolderSummaryReport"));

        // The inherited filter rules are rewritten with the input values; if the map holds no rule
        // array, the cast yields null and an empty array is stored.
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));

        return customQueryHashMap;
    }

    /**
     * Set the value for rules that are dynamically when the user choose the input parameters in the Reports UI. Actual Rule - Days inactive is more
     * than $$INPUT% Final Rule - Days inactive is more than 200
     * <p/>
     *
     * @param ruleArray
     * @param jsonData
     * @throws Exception
     */
    protected JSONArray setInputParamsInRules(JSONArray ruleArray, JSONObject jsonData) throws Exception {
        JSONArray finalRuleSet = new JSONArray();
        // A local scratch map that only collects the parsed report inputs such as days and size;
        // it is not the query criteria.
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();

        // Without REPORT_INPUT this map stays empty, so every rule keeps the value it already had.
        if ((jsonData.has("REPORT_INPUT"))) {
            InputManager.setInputValue(jsonData, customQueryHashMap);
        }
        JSONObject ruleObj;
        if (ruleArray != null) {
            for (int index = 0; index < ruleArray.length(); index++) {
                // Each rule object is changed in place and also added to the result, so the
                // caller's ruleArray shows the same updates; rules without a values entry pass
                // through unchanged.
                ruleObj = ruleArray.getJSONObject(index);
                JSONObject variableObj = ruleObj.getJSONObject("variableID");
                Long variableId = variableObj.getLong("OBJECT_ID");
                if (ruleObj.has("values")) {
                    // For these two variables, values is an object whose INPUT field takes the
                    // days input, e.g. a days input of 90 sets values.INPUT to 90.
                    if (variableId.equals(DBObjectUtil.getUVHValues("DspRuleVariableDetails", "DspRuleVariableDetails:VARIABLE_ID:FAN_5")) || variableId.equals(DBObjectUtil.getUVHValues("DspRuleVariableDetails", "DspRuleVariableDetails:VARIABLE_ID:FAN_6"))) {
                        JSONObject valuesObj = ruleObj.getJSONObject("values");
                        if (customQueryHashMap.containsKey("days")) {
                            Long value = (Long) customQueryHashMap.get("days");
                            valuesObj.put("INPUT", value);
                        }
                        ruleObj.put("values", valuesObj);
                    } else if (variableId.equals(7L)) {
                        Long value = ruleObj.getLong("values");
                        if (customQueryHashMap.containsKey("size")) {
                            value = (Long) customQueryHashMap.get("size");
                        }
                        ruleObj.put("values", value);
                    }
                }

                finalRuleSet.put(ruleObj);
            }
        }
        return finalRuleSet;
    }

    @Override
    protected HashMap<String, Object> constructCriteriaForGraph(HashMap<String, Object> customCriteria) throws Exception {
        // Only when the caller gave no ${LIMIT} is the graph query capped at the first page of 20
        // rows.
        if (customCriteria.get("${LIMIT}") == null) {
            HashMap<String, Object> limitMap = new HashMap<String, Object>();
            limitMap.put("pageSize", "20");
            limitMap.put("rowNumber", "1");
            // One map instance backs both ${LIMIT} and ${INNERLIMIT}, so a later change to one
            // shows in the other.
            customCriteria.put("${LIMIT}", limitMap);
            customCriteria.put("${INNERLIMIT}", limitMap);
        }
        return customCriteria;
    }

    protected JSONObject getGraphData(JSONObject jsonData, Boolean isRaw) throws Exception {


        JSONObject responseData = new JSONObject();

        GraphObject graphObject = new GraphObject(getGraphID(), getUserID(), getViewID());

        // A missing, zero or negative LIMIT leaves the GraphObject's own limit untouched.
        if(jsonData.has("LIMIT") && jsonData.getLong("LIMIT") > 0){
            graphObject.setLimit(jsonData.getLong("LIMIT"));
        }

        String replaceString = graphObject.getyColumn();
        String sizeCol = (String) FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.SIZE_ON_DISK_CONFIG.reportNameId);
        // When the size setting is SIZE_ON_DISK, each of the four size columns is swapped for its
        // _ON_DISK column; any other y column is kept as is.
        if ("SIZE_ON_DISK".equals(sizeCol)) {
            /*Replace size criteria with SIZE ON DISK FIELD*/
            switch (graphObject.getyColumn()) {
                case "FOLDER_SIZE" :
                    replaceString = "FOLDER_SIZE_ON_DISK";
                    break;
                case "JUNK_SIZE" :
                    replaceString = "JUNK_SIZE_ON_DISK";
                    break;
                case "STALE_SIZE" :
                    replaceString = "STALE_SIZE_ON_DISK";
                    break;
                case "NON_BUSINESS_SIZE" :
                    replaceString = "NON_BUSINESS_SIZE_ON_DISK";
                    break;
            }
        }

        // The query fetches two columns, the group-by column and the possibly swapped y column,
        // and the GraphObject plots the swapped one.
        ArrayList<String> graphColumnList = new ArrayList<String>();
        graphColumnList.add(graphObject.getGroupBy());
        graphColumnList.add(replaceString);
        graphObject.setColumnList(graphColumnList);
        graphObject.setyColumn(replaceString);
        // Stored in jsonData before constructCriteriaFromJSON runs so the chosen sum column is
        // part of the input it reads.
        jsonData.put("${SUM_REPLACE_CRITERIA}", replaceString);
        HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
        // Works on customCriteria in place, adding the default limit when none was given, before
        // setGraphCriteria receives the map.
        constructCriteriaForGraph(customCriteria);
        customCriteria = graphObject.setGraphCriteria(customCriteria);


        if (isRaw) {
            responseData = ServerUtil.getInstance().mapToJSONObject(getReportGraph(customCriteria, graphObject));
        } else {
            HashMap<Object, Object> graphData = processOwnerDepartmentColumn(getReportGraph(customCriteria, graphObject), graphObject.getyColumn());
            responseData = constructEmberGraphDetails(jsonData, graphData, graphObject);
            // A failed owner-graph setup reaches the caller as the OWNER_GRAPH_SETUP_FAILED flag
            // copied into the response.
            if (graphData.containsKey("OWNER_GRAPH_SETUP_FAILED")) {
                responseData.put("OWNER_GRAPH_SETUP_FAILED", graphData.get("OWNER_GRAPH_SETUP_FAILED"));
            }
        }

        return responseData;

    }
}
