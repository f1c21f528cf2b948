/*
 * Recommends a CPU core count of 4 plus logUnitInK, rounded up to an even number and never below
 * 6.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.recommendation;

import java.util.HashMap;

import org.json.JSONObject;

class CPUCoreRecommender extends BaseResourceRecommender{
	
	CPUCoreRecommender(HashMap<String, Long> params){
		super(params);
	}

	@Override
	public JSONObject getRecommendation() {
		int cpuMultiplier = 1;
		int cpuDefaultRecommended = 6;
		int defaultValue=4;
		// A missing logUnitInK key fails on unboxing with a NullPointerException, and nothing here
		// catches it.
		int cpuRecommended = (int) (defaultValue + (resParams.get("logUnitInK") * cpuMultiplier) );
		// Example: logUnitInK 3 gives 7, rounded up to 8; logUnitInK 0 gives 4, which the maximum
		// with 6 lifts to 6.
		cpuRecommended=((cpuRecommended%2) == 0)?cpuRecommended:(cpuRecommended+1);
		return new JSONObject().put("RECOMMENDATION", maximum(cpuRecommended, cpuDefaultRecommended));
	}

}
