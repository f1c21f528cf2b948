/*
 * Declares what a cloud source provider supplies to the dashboard: log counts for listed sources
 * over a time range, schedule details, supported platforms, collector-down notices and custom
 * account components.
 */
package com.calvodex.itsf.common.dashboard.logsource.cloudsources;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CloudSourcesAdapter {
	
	JSONArray getTotalLogCount(JSONArray cloudSources, long startTime, long endTime, long eventCount, TimeZone clientZone) throws Exception;

	JSONObject getScheduleDetails(JSONObject reqJSON) throws Exception;
	
	String getSupportedCloudPlatforms();
	
	void notifyCollectorDown(JSONObject jsonObject) throws Exception;
	
	void addCustomCloudAccountComponents(JSONObject jsonObject);
}
