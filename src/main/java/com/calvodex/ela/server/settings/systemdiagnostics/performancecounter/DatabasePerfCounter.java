/*
 * Provides the database performance-counter category. It points at a file named by
 * getCategoryFileName inside the bin folder under getParentLocation, and hands measuring and
 * storing to PerfCounterUtil. fetchCurrent first builds the category info, then calls calcAndStore
 * with TimeUtil.getTodayEpoch and attaches the result under ATTR_INFO. fetchTrend passes its
 * arguments straight to PerfCounterUtil.fetchTrend.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.performancecounter;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.categories.PerfCounterBase;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.util.PerfCounterUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.modules.Database;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabasePerfCounter extends Database implements PerfCounterBase {

	/**
	 * Built once per instance from the inherited parent location, so later changes to that
	 * location are not seen by this object.
	 */
	private final String location  = getParentLocation()+File.separator+"bin";
	private final String fileName = getCategoryFileName();
	private final String additionalOptions = "";
	/**
	 * Read once when the instance is created and defaults to postgres when DBType is unset.
	 */
	private final String catDescription = System.getProperty("DBType","postgres");
	
	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public String getAdditionalOptions() {
		return additionalOptions;
	}

	@Override
	public String getCatDescription() {
		return catDescription;
	}

	@Override
	public JSONObject calcAndStore(long time, long catAttributeId, long confCategoryId) {
		return PerfCounterUtil.calcAndStoreForPCAttr(location,fileName,additionalOptions,catAttributeId,confCategoryId,time);
	}

	@Override
	public JSONObject getCategoryInfo() {
		JSONObject ruDetails = new JSONObject();
		try {
			// A JSONException here is swallowed, so callers may get an object without one or both
			// keys.
			ruDetails.put("ADDITIONAL_OPTIONS", getAdditionalOptions());
			ruDetails.put("CATEGORY_DESCRIPTION", getCatDescription());
		} catch (JSONException e) {
		}
		return ruDetails;
	}

	@Override
	public JSONObject fetchCurrent(long catAttributeId,long confCategoryId) {
		JSONObject ruDetails = getCategoryInfo();
		try {
			// The measured values are stamped with getTodayEpoch, not with the moment of the call.
			long currentTime = TimeUtil.getTodayEpoch();
			ruDetails.put("ATTR_INFO", calcAndStore(currentTime,catAttributeId,confCategoryId));
		}catch (JSONException e){
		}
		return ruDetails;
	}

	@Override
	public JSONArray fetchTrend(long catAttributeId,long confCategoryId, long[] startAndEndTime) {
		return PerfCounterUtil.fetchTrend(catAttributeId, confCategoryId , startAndEndTime);
	}
}
