/*
 * Validates M365 schedule and data-source requests, then forwards them to the shared
 * CloudDataSourceHandler with DeviceCategory.M365 and the LogFormats value looked up from the log
 * type. Each rejected input is logged and raised as a BaseStatusCode. A malformed schedule JSON
 * string instead surfaces as a JSONException.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.m365.handler;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudDataSourceHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class M365DataSourceHandler {
	private static final Logger LOGGER = Logger.getLogger(M365DataSourceHandler.class.getName());

	/**
	 * The checks run in a fixed order: null arguments, then a type key, then NONE, then hours and
	 * minutes, then the type itself. For example, {"type":"none"} gets 1030035 even without hours,
	 * {"type":"daily","hours":1,"minutes":0} gets 1030037, and
	 * {"type":"periodic","hours":1,"minutes":30} is forwarded.
	 */
	public static void editDataSource(String schedule_details, String logType, String hostId, String collectionConfigId) throws BaseStatusCode, JSONException {
		if(schedule_details==null || hostId==null || collectionConfigId==null) { LOGGER.log(Level.SEVERE, "Invalid Params found");throw BaseStatusCode.getBaseStatusCode(7427);
		}
		JSONObject scheduleDetails = new JSONObject(schedule_details);
		if (!scheduleDetails.has("type")) {LOGGER.log(Level.SEVERE, "Invalid Params found"); throw BaseStatusCode.getBaseStatusCode(7427); }
		String scheduleType = scheduleDetails.getString("type");
		if (scheduleType.equalsIgnoreCase("NONE")) {
			LOGGER.log(Level.SEVERE, "Failed while updating the schedule");
			throw BaseStatusCode.getBaseStatusCode(1030035);
		}
		if(!(scheduleDetails.has("hours") && scheduleDetails.has("minutes"))) {
			LOGGER.log(Level.SEVERE, "Invalid Params found");
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		if (scheduleType.equalsIgnoreCase("periodic")){
			JSONObject request = new JSONObject();
			// The original string is forwarded, not the parsed object, so the downstream handler
			// sees exactly what the caller sent.
			request.put("schedule_details",schedule_details);
			request.put("hostId",hostId);
			request.put("collectionConfigId",collectionConfigId);
			CloudDataSourceHandler.editDataSource(request,DeviceCategory.M365,LogFormats.getFormat(logType));
		}
		else{
			LOGGER.log(Level.SEVERE, "Invalid ScheduleType found");
			throw BaseStatusCode.getBaseStatusCode(1030037);
		}
	}

	/**
	 * Only logType is checked here; a null hostID or collectionConfigID is passed through
	 * unchanged.
	 */
	public static void disableDataSource(String logType, String hostID, String collectionConfigID) throws BaseStatusCode, JSONException {
		if (logType == null) { LOGGER.log(Level.SEVERE, "Invalid Params found"); throw BaseStatusCode.getBaseStatusCode(7427); }
		LogFormats logFormat = LogFormats.getFormat(logType);
		CloudDataSourceHandler.disableDataSource(DeviceCategory.M365, hostID, collectionConfigID, logFormat);
	}

	/**
	 * Same validation and lookup as disableDataSource, differing only in the
	 * CloudDataSourceHandler call.
	 */
	public static void enableDataSource(String logType, String hostID, String collectionConfigID) throws BaseStatusCode, JSONException {
		if (logType == null) { LOGGER.log(Level.SEVERE, "Invalid Params found"); throw BaseStatusCode.getBaseStatusCode(7427); }
		LogFormats logFormat = LogFormats.getFormat(logType);
		CloudDataSourceHandler.enableDataSource(DeviceCategory.M365, hostID, collectionConfigID, logFormat);
	}
}
