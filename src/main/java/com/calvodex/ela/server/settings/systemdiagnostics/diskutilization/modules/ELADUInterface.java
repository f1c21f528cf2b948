/*
 * Contract every disk-usage analyzer fulfils: calculate and store usage per sub-category, describe
 * a sub-category, and fetch current or trend data.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.modules;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ELADUInterface
{

	public Map<String, List<String>> getCatHostNameToLocationMap();

	/**
	 * Returns one JSON entry per computed sub-category for the given timestamp.
	 */
	public JSONArray calcAndStore(long currentTime, List<Long> subCategoryIds);

	public JSONObject duCategoryInfo(Long subCategoryId);

	public JSONObject fetchCurrent(List<Long> subCategoryIds);

	public JSONObject fetchTrend(List<Long> subCategoryIds, long[] startAndEndTime);
}
