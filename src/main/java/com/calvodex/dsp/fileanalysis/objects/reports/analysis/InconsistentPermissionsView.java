/*
 * Sets up the inconsistent permissions query against the SecurityPermissionCrunch table and leaves
 * result shaping to FileAnalysisViewUtil. The query map is the base class map plus a fixed table
 * list, an optional source id and filter rules filled from the input parameters.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InconsistentPermissionsView extends AnalysisReportView {

	public InconsistentPermissionsView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}
	
	@Override
	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception
	{
		HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
		customQueryHashMap=super.constructCriteriaFromJSON(inputParamsJSON);
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("SecurityPermissionCrunch");
		if(inputParamsJSON.has("SOURCE_ID"))
		{
			// getLong stores the source id as a number, so a non-numeric SOURCE_ID throws
			// JSONException.
			customQueryHashMap.put("${sourceIdCriteria}",inputParamsJSON.getLong("SOURCE_ID"));
		}	
		customQueryHashMap.put("TABLE_LIST",tableNames);
		customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
		return customQueryHashMap;
	}
	
	@Override
	protected JSONObject getPlainData(JSONObject jsonData, Boolean isRaw) throws Exception {
		// getInconsistentPermissionsData fills this object in place, and the filled object is what
		// is returned.
		JSONObject jObj = new JSONObject();
		FileAnalysisViewUtil.getInconsistentPermissionsData(jsonData, getServerID(), jObj);
		return jObj;
	}
	
}
