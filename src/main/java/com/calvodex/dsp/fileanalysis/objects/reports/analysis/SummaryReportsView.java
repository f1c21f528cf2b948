/*
 * Builds query criteria and graph data for summary reports, choosing the source table from the
 * view ID. The class-level map of inactive-user flags is filled once from configuration when the
 * class loads, and updateStaleConfig can refresh it later. For two report views,
 * constructCriteriaFromJSON turns those flags into a WHERE fragment and a GROUP BY fragment. Every
 * view gets the table list, the filter rules with the input values filled in, and, when one
 * exists, the last generation ID for its table. getGraphData runs that criteria through a
 * GraphObject and returns either the raw result or an Ember graph structure.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryReportsView extends AnalysisReportView {

    /**
     * Shared by every instance and keyed by "inactive", "expired" and "disabled". The two criteria
     * builders unbox each looked-up value directly, so all three keys must be present before they
     * run.
     */
    public static HashMap<String, Boolean> inactiveUsersConfig = new HashMap<String, Boolean>();

    static {
        // Runs once at class load. Any failure, including malformed configuration JSON, is printed
        // and swallowed, which leaves the map with whatever keys were set before the error.
        try {
            updateStaleConfig(new JSONArray(FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.INACTIVE_USERS_CONFIG.reportNameId).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SummaryReportsView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    /**
     * Writes into the shared static map, so a call changes the criteria built for every later
     * report. Each element's checkBoxID "1", "2" or "3" sets the inactive, expired or disabled
     * flag. Other IDs are ignored, and a repeated ID overwrites the earlier value.
     */
    public static void updateStaleConfig(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            // Each array element must be a JSONObject, or the cast throws ClassCastException.
            JSONObject jsonObj = (JSONObject) json.get(i);
            switch (jsonObj.get("checkBoxID").toString()) {
                case "1":
                    inactiveUsersConfig.put("inactive", (Boolean) jsonObj.getBoolean("isChecked"));
                    break;
                case "2":
                    inactiveUsersConfig.put("expired", (Boolean) jsonObj.getBoolean("isChecked"));
                    break;
                case "3":
                    inactiveUsersConfig.put("disabled", (Boolean) jsonObj.getBoolean("isChecked"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each column carries a leading comma so the fragment can follow existing GROUP BY columns.
     * With all three flags true the result is ", is_stale, Is_expired, is_disabled ". With none
     * true it is just " ".
     */
    private static String constructGroupByCriteria() {
        String searchQuery = "";
        if (inactiveUsersConfig.get("inactive")) {
            searchQuery += ", is_stale";
        }
        if (inactiveUsersConfig.get("expired")) {
            searchQuery += ", Is_expired";
        }
        if (inactiveUsersConfig.get("disabled")) {
            searchQuery += ", is_disabled";
        }
        searchQuery += " ";
        return searchQuery;
    }

    /**
     * Builds an OR-joined condition on the enabled flags. With inactive and disabled true, it
     * first builds "is_stale = 't' or is_disabled = 't' or " and then drops the trailing " or ".
     * With no flags true it returns "".
     */
    private static String constructSearchCriteria() {
        String searchQuery = "";
        if (inactiveUsersConfig.get("inactive")) {
            searchQuery += "is_stale = 't' or ";
        }
        if (inactiveUsersConfig.get("expired")) {
            searchQuery += "Is_expired = 't' or ";
        }
        if (inactiveUsersConfig.get("disabled")) {
            searchQuery += "is_disabled = 't' or ";
        }
        // The four characters removed are the trailing " or ", and the check skips trimming when
        // nothing was appended.
        if (searchQuery.length() > 4) {
            searchQuery = searchQuery.substring(0, searchQuery.length() - 4);
        }
        return searchQuery;
    }

    /**
     * Generate Custom Criteria HashMap from the given JSON Data
     */
    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        // The superclass map replaces the fresh one, so all entries below are added on top of the
        // base criteria.
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        ArrayList<String> tableNames = new ArrayList<String>();
        String tableName = null;
        // The view ID is compared with values looked up for two report-view keys. Only those two
        // views query SecurityPermissionCrunch and get the stale-user fragments.
        if (this.getViewID().equals(DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_49")) || this.getViewID().equals(DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_28_1"))) {
            tableName = "SecurityPermissionCrunch";
            customQueryHashMap.put("${staleUserCriteria}", constructSearchCriteria());
            customQueryHashMap.put("${staleUsersGroupBy}", constructGroupByCriteria());
        } else {
            tableName = "FileTypeDistribution";
        }
        tableNames.add(tableName);
        customQueryHashMap.put("TABLE_LIST", tableNames);
        // Replaces the filter rules with a copy that has the input parameters filled in. The entry
        // must be a JSONArray, or absent, for the cast to succeed.
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        // The generation ID is looked up for this server and the chosen table. Only a positive ID
        // adds the generation criteria, so an ID of 0 leaves the query without that filter.
        Long generationId = ScheduleStatusManager.getLastGenerationID(this.serverID, tableName);
        if (generationId > 0) {
            customQueryHashMap.put("${GENERATION_ID_CRITERIA}", generationId);
        }
        return customQueryHashMap;
    }

    @Override
    public JSONObject getGraphData(JSONObject jsonData, Boolean isRaw) throws Exception {
        JSONObject responseData = new JSONObject();
        GraphObject graphObject = new GraphObject(this.getGraphID(), this.getUserID(), this.getViewID());
        // A limit is applied only when LIMIT is present and above zero. Otherwise the GraphObject
        // keeps its default.
        if (jsonData.has("LIMIT") && jsonData.getLong("LIMIT") > 0) {
            graphObject.setLimit(jsonData.getLong("LIMIT"));
        }
        HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
        // setGraphCriteria returns the map to use from here on, which may differ from the one
        // passed in.
        customCriteria = graphObject.setGraphCriteria(customCriteria);
        // Raw requests get the query result converted straight to JSON. Other requests have the
        // owner/department column processed against the graph's y column before the Ember details
        // are built, and any OWNER_GRAPH_SETUP_FAILED flag is copied into the response.
        if (isRaw) {
            responseData = ServerUtil.getInstance().mapToJSONObject(this.getReportGraph(customCriteria, graphObject));
        } else {
            HashMap graphData = processOwnerDepartmentColumn(this.getReportGraph(customCriteria, graphObject), graphObject.getyColumn());
            responseData = this.constructEmberGraphDetails(jsonData, graphData, graphObject);
            if (graphData.containsKey("OWNER_GRAPH_SETUP_FAILED")) {
                responseData.put("OWNER_GRAPH_SETUP_FAILED", graphData.get("OWNER_GRAPH_SETUP_FAILED"));
            }
        }
        return responseData;
    }
}
