/*
 * Report view for file-creation-by-year data. constructCriteriaFromJSON points the query at the
 * FileCreationDistribution table, adds the optional SOURCE_ID, and fills input values into the
 * filter rules. getPlainData hands the request JSON to FileAnalysisViewUtil, which fills the
 * response object.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YearBasedView extends AnalysisReportView {

    public YearBasedView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    /**
     * Generate Custom Criteria HashMap from the given JSON Data
     */
    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("FileCreationDistribution");
        customQueryHashMap.put("TABLE_LIST", tableNames);
        // The source criterion is added only when SOURCE_ID is supplied. Otherwise the placeholder
        // is left to the base criteria.
        if (inputParamsJSON.has("SOURCE_ID")) {
            customQueryHashMap.put("${sourceIdCriteria}", inputParamsJSON.get("SOURCE_ID"));
        }
        // The filter-rules entry must be a JSONArray, or absent, for the cast to succeed.
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        return customQueryHashMap;
    }

    @Override
    protected JSONObject getPlainData(JSONObject jsonData, Boolean isRaw) throws Exception {
        JSONObject jObj = new JSONObject();
        FileAnalysisViewUtil.getFileCreationByYear(jsonData, jObj);
        return jObj;
    }
}
