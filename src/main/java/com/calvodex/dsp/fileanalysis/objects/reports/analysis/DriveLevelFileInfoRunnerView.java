/*
 * Adds an optional drive restriction to the file-info report criteria: a DRIVE_LETTER value in the
 * request is copied as-is under the ${DRIVE_LETTER} key.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import java.util.HashMap;

import org.json.JSONObject;

public class DriveLevelFileInfoRunnerView extends FileInfoReportView {

	public DriveLevelFileInfoRunnerView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}

	@Override
	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception{
		HashMap<String, Object> customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
		if(inputParamsJSON.has("DRIVE_LETTER")){
			customQueryHashMap.put("${DRIVE_LETTER}",inputParamsJSON.get("DRIVE_LETTER"));
		}
	    return customQueryHashMap; 
	}
	
	
	

}
