/*
 * Points the on-demand query at the single DSPJunctionPointsReport table and fills the base filter
 * rules with the request's input parameters; everything else comes from OndemandReportView.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.OndemandReportView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JunctionPointsReportView extends OndemandReportView{

	public JunctionPointsReportView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}
	
	@Override
	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception
	{
		HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
		customQueryHashMap=super.constructCriteriaFromJSON(inputParamsJSON);
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("DSPJunctionPointsReport");
		
		customQueryHashMap.put("TABLE_LIST",tableNames);
		// The base map must hold a JSONArray under ${tableFilterCriteria}; the rules filled with
		// input values replace it.
		customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
		return customQueryHashMap;
	}

}
