/*
 * Points the parent report's criteria at the DspFileAnalysisAlerts table and narrows them to the
 * most recent generation of data for this view's server. The parent's table filter rules are
 * filled with the request's input parameters before the generation lookup.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsView extends AnalysisReportView {

    public AlertsView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        ArrayList<String> tableNames= new ArrayList<String>();
        tableNames.add("DspFileAnalysisAlerts");
        customQueryHashMap.put("TABLE_LIST", tableNames);
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));

		// tableNames.get(0) is the alerts table added above. Only a positive generation ID adds
		// the criterion, so zero or less leaves the query unfiltered by generation.
		Long generationId = ScheduleStatusManager.getLastGenerationID(serverID, tableNames.get(0));
		if (generationId > 0) {
			customQueryHashMap.put("${GENERATION_ID_CRITERIA}", generationId);
		}
        return customQueryHashMap;
    }
}
