/*
 * Configures the junk files report to query the JunkFiles table and adds the computer's identity
 * to the export parameters. The criteria are the base class map plus an optional source id and
 * filter rules filled from the input parameters.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JunkFilesView extends AnalysisReportView {

	public JunkFilesView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}
	
	@Override
	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception
	{
		HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
		customQueryHashMap=super.constructCriteriaFromJSON(inputParamsJSON);
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("JunkFiles");
		if(inputParamsJSON.has("SOURCE_ID"))
		{
			// SOURCE_ID goes in as whatever type the JSON holds and is not converted to a number.
			customQueryHashMap.put("${sourceIdCriteria}", inputParamsJSON.get("SOURCE_ID"));
		}	
		customQueryHashMap.put("TABLE_LIST",tableNames);
		customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
		
		return customQueryHashMap;
	}
	
	/**
	 * After the base class sets its entries, the export parameters gain SERVER_NAME and DOMAIN_ID
	 * from this view's computer object.
	 */
	@Override
	protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception
	{
		exportParamsMap = super.setExportParamsMap(exportParamsMap, jsonData, userID);
		FileAnalysisServerObject cObj = getComputerObject();
		exportParamsMap.put("SERVER_NAME", cObj.getServerName());
		exportParamsMap.put("DOMAIN_ID", cObj.getDomainID());
		return exportParamsMap;
	}
}
