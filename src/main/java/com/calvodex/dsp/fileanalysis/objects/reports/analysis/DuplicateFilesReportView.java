/*
 * Builds criteria and graph data for a duplicate-files report over DuplicateFilesCrunch.
 * constructCriteriaFromJSON adds optional group filtering, fills the table filter rules with
 * request values and, by default, limits the report to the server's configured drives.
 * getGraphData runs those criteria through a GraphObject and returns either raw or formatted graph
 * output.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObjectUtil;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DuplicateFilesReportView extends AnalysisReportView {

    public DuplicateFilesReportView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("DuplicateFilesCrunch");
        if (inputParamsJSON.has("GROUP_ID")) {
            customQueryHashMap.put("${groupIdCriteria}", inputParamsJSON.get("GROUP_ID"));
        }
        customQueryHashMap.put("TABLE_LIST", tableNames);
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        // The check is on the ${DRIVE_LETTER} key in the request. When it is absent, the local
        // paths of the drives configured for this server become the drive filter.
        if (!inputParamsJSON.has("${DRIVE_LETTER}")) {
            customQueryHashMap.put("${DRIVE_LETTER}",
                    FileAnalysisServerObjectUtil.getLocalPathofConfiguredDrivesAsStringList(serverID));
        }
        return customQueryHashMap;
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    protected JSONObject getGraphData(JSONObject jsonData, Boolean isRaw) throws Exception {
        JSONObject responseData = new JSONObject();
        GraphObject graphObject = new GraphObject(getGraphID(), getUserID(), getViewID());
        // A LIMIT of zero or less, or no LIMIT at all, leaves the graph object's own limit in
        // place.
        if(jsonData.has("LIMIT") && jsonData.getLong("LIMIT") > 0)
        {
        	graphObject.setLimit(jsonData.getLong("LIMIT"));
        }
        HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
        // The returned map is not kept, so only changes made to customCriteria in place carry
        // forward.
        constructCriteriaForGraph(customCriteria);
        customCriteria = graphObject.setGraphCriteria(customCriteria);
        // When isRaw is set, the map from getReportGraph is returned as plain JSON; otherwise
        // constructEmberGraphDetails formats it together with the request and the graph object.
        if (isRaw) {
            responseData = ServerUtil.getInstance().mapToJSONObject(getReportGraph(customCriteria,graphObject));
        } else {
            responseData = constructEmberGraphDetails(jsonData, (getReportGraph(customCriteria,graphObject)),graphObject);
        }
        return responseData;
    }
}
