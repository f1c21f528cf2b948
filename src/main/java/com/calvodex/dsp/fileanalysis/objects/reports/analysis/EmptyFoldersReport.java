/*
 * Points an on-demand report at the EmptyFoldersReport table and fills the parent's table filter
 * rules with the request's input parameters; no other criteria are added.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.OndemandReportView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmptyFoldersReport extends OndemandReportView{

    public EmptyFoldersReport(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
    	HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        ArrayList<String> tableNames= new ArrayList<String>();
        tableNames.add("EmptyFoldersReport");
        customQueryHashMap.put("TABLE_LIST", tableNames);
        // The rewritten rules replace the parent's entry under the same key, so later query
        // building sees only the filled-in version.
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        return customQueryHashMap;
    }

}
