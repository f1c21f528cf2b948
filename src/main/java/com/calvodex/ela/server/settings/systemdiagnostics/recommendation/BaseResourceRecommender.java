package com.calvodex.ela.server.settings.systemdiagnostics.recommendation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds a reference to the caller's parameter map, not a copy. Subclasses read named values from
 * it in getRecommendation.
 */
public abstract class BaseResourceRecommender {
	public Map<String, Long> resParams;
	
	BaseResourceRecommender(HashMap<String, Long> params){
		this.resParams = params;
	}
	
	public abstract JSONObject getRecommendation();
	
	public long maximum(long a, long b) {
		return a > b ? a : b;
	}
}
