/*
 * Points an on-demand report at the DspFanExplicitPermissionsReport table. It keeps the parent's
 * criteria and replaces its table filter rules with the result of setInputParamsInRules applied to
 * them and the request.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.OndemandReportView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExplicitPermissionsReportView extends OndemandReportView {

    public ExplicitPermissionsReportView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        ArrayList<String> tableNames= new ArrayList<String>();
        // TABLE_LIST is set to a single-entry list naming this table, replacing any list the
        // parent put there.
        tableNames.add("DspFanExplicitPermissionsReport");
        customQueryHashMap.put("TABLE_LIST", tableNames);
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        return customQueryHashMap;
    }
}
