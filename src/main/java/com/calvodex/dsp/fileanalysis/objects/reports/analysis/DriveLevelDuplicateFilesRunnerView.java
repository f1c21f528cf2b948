/*
 * Builds criteria for a duplicate-files report over the DuplicateFilesCrunch table that can be
 * limited to one drive. A DRIVE_LETTER value in the request is copied under the ${DRIVE_LETTER}
 * key. Without it, only the parent's criteria and the table name are set.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DriveLevelDuplicateFilesRunnerView extends AnalysisReportView {

	public DriveLevelDuplicateFilesRunnerView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}

	@Override
	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception{
		HashMap<String, Object> customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
		if(inputParamsJSON.has("DRIVE_LETTER")){
			customQueryHashMap.put("${DRIVE_LETTER}", inputParamsJSON.get("DRIVE_LETTER"));
		}
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("DuplicateFilesCrunch");
		customQueryHashMap.put("TABLE_LIST", tableNames);
	    return customQueryHashMap; 
	}
	

}
