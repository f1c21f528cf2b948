/*
 * Sets up the on-demand net sessions report so it reads only the DSPNetSessionsReport table, with
 * the parent's rule filters filled in from the request.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.OndemandReportView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *This class is for Collect Net Sessions ondemand report
 */
public class SessionsReportView extends OndemandReportView
{
    public SessionsReportView(final JSONObject dataMap) throws Exception
    {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(final JSONObject inputParamsJSON) throws Exception
    {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        final ArrayList<String> tableNames = new ArrayList<>();
        tableNames.add("DSPNetSessionsReport");
        // Any TABLE_LIST from the parent is replaced by this single table.
        customQueryHashMap.put("TABLE_LIST", tableNames);
        // The parent's rule array is read back, has the request's input parameters applied, and is
        // stored again under the same key.
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        return customQueryHashMap;
    }
}
