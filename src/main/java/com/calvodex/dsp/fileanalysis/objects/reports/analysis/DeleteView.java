/*
 * Extends the file-info report criteria by passing a NODE_UNIQUE_KEY_CRITERIA value from the
 * request through unchanged, under the same key, and only when the request has it.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import java.util.HashMap;

import org.json.JSONObject;

public class DeleteView extends FileInfoReportView {
	public DeleteView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}

	@Override
	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
		HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
		customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
		if(inputParamsJSON.has("NODE_UNIQUE_KEY_CRITERIA")){
			customQueryHashMap.put("NODE_UNIQUE_KEY_CRITERIA", inputParamsJSON.get("NODE_UNIQUE_KEY_CRITERIA"));
		}		
		return customQueryHashMap;
	}

}
