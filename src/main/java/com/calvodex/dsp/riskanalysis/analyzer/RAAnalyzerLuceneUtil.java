/*
 * Totals the incidents recorded for a policy by running an aggregation query through the data
 * engine and reshaping the single result row into named totals.
 */
package com.calvodex.dsp.riskanalysis.analyzer;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.fap.common.server.dlp.Policy;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAAnalyzerLuceneUtil {
	private static final String NO_OF_OCCURRENCES = "NO_OF_OCCURRENCES";
	/**
	 * Aggregates the recorded incidents of a policy.
	 * @param policy policy whose incidents are aggregated.
	 * @param dataSource not used.
	 * @return map holding TOTAL_FILES and TOTAL_VIOLATIONS.
	 * @throws Exception
	 */
	public static HashMap<String, Long> getPolicyViolationsDetails(Policy policy, Integer dataSource) throws Exception {
		HashMap<String, Long> policyDetails = new HashMap<String, Long>();

		// Searches RAIncidents for this policy's id and groups by POLICY_ID, yielding a record
		// count aliased COUNT and the sum of NO_OF_OCCURRENCES.
		String queryString = "{"
				+ "	'dr_name_list':['RAIncidents'],"
				+ "	'query':'POLICY_ID:" + policy.getId() + "',"
				+ "	'action':'dr:/dr_search',"
				+ "	'aggr':{"
				+ "		'terms_stats':{"
				+ "			'fields':['POLICY_ID'], "
				+ "			'count_col_alias':'COUNT', "
				+ "			'stats_field':'" + NO_OF_OCCURRENCES + "',"
				+ "			'stats_type':'sum'"
				+ "		}"
				+ "	}"
				+ "}";

		JSONObject queryResponse = DE.queryConsoleViewActions().executeQuery(queryString);
		JSONArray jArray = queryResponse.getJSONArray("dataArray");
		// An empty dataArray means no matching incidents, reported as zero files and zero
		// violations.
		if(jArray.length() == 0) {
			policyDetails.put("TOTAL_FILES", 0L);
			policyDetails.put("TOTAL_VIOLATIONS", 0L);
		} else {
			// Only the first row is read; in it, index 1 holds the record count and index 2 the
			// occurrence sum.
			Long violationsCount = jArray.getJSONArray(0).getJSONObject(2).getLong("val");
			Long filesCount = jArray.getJSONArray(0).getJSONObject(1).getLong("val");
			policyDetails.put("TOTAL_FILES", filesCount);
			policyDetails.put("TOTAL_VIOLATIONS", violationsCount);
		}
		return policyDetails;
	}

}
