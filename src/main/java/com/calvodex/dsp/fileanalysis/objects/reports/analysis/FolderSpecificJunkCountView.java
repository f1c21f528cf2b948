/*
 * Returns the stale, non-business and duplicate file counts for one folder or drive from the
 * folder summary tables. constructCriteriaFromJSON narrows the inherited criteria with equality
 * conditions on NODE_INDEX and DRIVE_LETTER when those inputs are given. getPlainData then reads
 * the counts from the first row of the resulting table data and returns each both as a raw number
 * and as formatted text.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.dashboard.FileAnalysisDashboardUtil;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderSpecificJunkCountView extends AnalysisReportView {
	protected static Logger logger = Logger.getLogger("FileAnalysisLogger");

	//Sample response
	/*{
      "staleCount": "0",
      "staleCountRaw": 0,
      "nonBusinessCount": "49",
      "nonBusinessCountRaw": 49,
      "duplicateCount": "0",
      "duplicateCountRaw": 0
    }*/

	public FolderSpecificJunkCountView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}

	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
		HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
		customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
		customQueryHashMap.put("TABLE_LIST", DataTableUtil.getDataTableList(null, null, serverID, "DspFANFolderSummaryReport"));

		HashMap<String, Object> customCriteriaHashmap = new HashMap<String, Object>();
		ArrayList<HashMap<String, String>> criteriaList = new ArrayList<HashMap<String, String>>();
		// Each given input adds one condition; with both, the list holds NODE_INDEX first and
		// DRIVE_LETTER second.
		if (inputParamsJSON.has("NODE_INDEX")) {
			HashMap<String, String> nodeIndexCustomCriteria = getNodeIndexCustomCriteria(inputParamsJSON);
			criteriaList.add(nodeIndexCustomCriteria);
		}
		if (inputParamsJSON.has("DRIVE_LETTER")) {
			HashMap<String, String> driveLetterCustomCriteria = getDriveLetterCustomCriteria(inputParamsJSON);
			criteriaList.add(driveLetterCustomCriteria);
		}

		// ${CUSTOM_CRITERIA} is set only when at least one condition exists, so a request with
		// neither input is not narrowed here.
		if (criteriaList.size() > 0) {
			customCriteriaHashmap.put("CUSTOM_CRITERIA_LIST", criteriaList);
			customQueryHashMap.put("${CUSTOM_CRITERIA}", customCriteriaHashmap);
		}
		customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));

		return customQueryHashMap;
	}

	private HashMap<String, String> getDriveLetterCustomCriteria(JSONObject inputParamsJSON) throws JSONException {
		HashMap<String, String> criteria = new HashMap<String, String>();
		criteria.put("LHS", "DRIVE_LETTER");
		criteria.put("Operator", "=");
		// quotes in the value are doubled so it stays a single SQL literal
		criteria.put("RHS", '\'' + inputParamsJSON.getString("DRIVE_LETTER").replace("'", "''") + '\'');
		return criteria;
	}

	private HashMap<String, String> getNodeIndexCustomCriteria(JSONObject inputParamsJSON) throws JSONException {
		HashMap<String, String> criteria = new HashMap<String, String>();
		criteria.put("LHS", "NODE_INDEX");
		criteria.put("Operator", "=");
		// The value is parsed as a long and written unquoted; a non-numeric NODE_INDEX throws
		// JSONException.
		criteria.put("RHS", Long.toString(inputParamsJSON.getLong("NODE_INDEX")));
		return criteria;
	}

	protected JSONObject getPlainData(JSONObject jsonData, Boolean isRaw) throws Exception {
		JSONObject data = getTableData(jsonData, true);
		ArrayList<Object> reportList = ServerUtil.getInstance().jsonArrayToArrayList(data.getJSONArray("reportList"));
		logger.info("response: " + data.toString());
		Long staleCount = 0L;
		Long nonBusinessCount = 0L;
		Long duplicateCount = 0L;

		// Only the first row is read, and with no rows all three counts stay 0; the row must hold
		// STALE_COUNT, NON_BUSINESS_COUNT and DUPLICATE_COUNT, since toString is called on each
		// value.
		if (reportList.size() > 0) {
			HashMap<String, Object> reportMap = (HashMap<String, Object>) ServerUtil.jsonToMap((JSONObject) reportList.get(0));
			staleCount = Long.parseLong(reportMap.get("STALE_COUNT").toString());
			nonBusinessCount = Long.parseLong(reportMap.get("NON_BUSINESS_COUNT").toString());
			duplicateCount = Long.parseLong(reportMap.get("DUPLICATE_COUNT").toString());
		}

		// Each count is returned twice: the raw number under the key ending in Raw and the
		// COUNT-formatted text under the plain key.
		JSONObject returnJSON = new JSONObject();
		returnJSON.put("staleCountRaw", staleCount);
		returnJSON.put("staleCount", FileAnalysisDashboardUtil.format(staleCount, "COUNT"));
		returnJSON.put("nonBusinessCountRaw", nonBusinessCount);
		returnJSON.put("nonBusinessCount", FileAnalysisDashboardUtil.format(nonBusinessCount, "COUNT"));
		returnJSON.put("duplicateCountRaw", duplicateCount);
		returnJSON.put("duplicateCount", FileAnalysisDashboardUtil.format(duplicateCount, "COUNT"));
		return returnJSON;
	}

}
