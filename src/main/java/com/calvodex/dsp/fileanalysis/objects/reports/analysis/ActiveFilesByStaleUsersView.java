/*
 * Builds query criteria and plain-data output for a report over the SecurityPermissionCrunch
 * table. constructCriteriaFromJSON starts from the parent's criteria map, names the table, adds an
 * optional source filter and rewrites the table filter rules with the request's input parameters.
 * getPlainData instead passes the request JSON and this view's server ID to
 * FileAnalysisViewUtil.getActiveFilesForInactiveUsers, which fills an empty JSON object.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveFilesByStaleUsersView extends AnalysisReportView {

    public ActiveFilesByStaleUsersView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        ArrayList<String> tableNames= new ArrayList<String>();
        tableNames.add("SecurityPermissionCrunch");
        // The source filter is added only when the request carries SOURCE_ID, and getLong throws
        // if that value cannot be read as a number.
        if(inputParamsJSON.has("SOURCE_ID")){
            customQueryHashMap.put("${sourceIdCriteria}", inputParamsJSON.getLong("SOURCE_ID"));
        }
        customQueryHashMap.put("TABLE_LIST", tableNames);
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        return customQueryHashMap;
    }

    @Override
    protected JSONObject getPlainData(JSONObject jsonData, Boolean isRaw) throws Exception {
    	JSONObject jObj = new JSONObject();
    	FileAnalysisViewUtil.getActiveFilesForInactiveUsers(jsonData, getServerID(), jObj);
    	return jObj;
    }
}
