/*
 * Handles the device-table export schedule requests: it creates or updates schedules, returns a
 * schedule's details, enables, disables or deletes schedules, and checks whether a user may act on
 * them. A create or update request carries a "data" object with SCHEDULE_REQUEST_PARAMS for the
 * timing and SCHEDULE_REPORT_PARAMS for the selected hosts and host groups. TableScheduleUtil
 * builds the schedule DataObject. The host and group mapping rows are added to that same
 * DataObject, so one persistence update stores the schedule and its mappings together. Reading a
 * schedule back collects those same mapping rows into JSON arrays.
 */
package com.calvodex.ela.server.devices.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.export.utils.TableScheduleUtil;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.devices.schedule.DeviceTableScheduleTask;
import com.calvodex.ela.server.reports.utils.ReportsUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceExportScheduleManager 
{
	private static final Logger LOGGER = Logger.getLogger(DeviceExportScheduleManager.class.getName());
	
	/**
	 * Changes reqJsonObject in place before branching. When a weekday selection is present,
	 * FREQUENCY and TIME.DAY_OF_WEEK are overwritten here, so both createSchedule and
	 * updateSchedule read the weekly form of the params. Returns 0 whenever no exception is
	 * thrown.
	 */
	public static int addOrUpdateSchedule(JSONObject reqJsonObject, Long userId) throws JSONException, BaseStatusCode, DataAccessException
	{
		JSONObject data = reqJsonObject.getJSONObject("data");
		JSONObject scheduleDetails = data.getJSONObject("SCHEDULE_REQUEST_PARAMS");
		JSONObject additionalParams = scheduleDetails.getJSONObject("ADDITIONAL_PARAMS_STR");
		if(additionalParams.has("RUN_ON_WEEKDAYS"))
		{
			int daysOfWeekValue = ScheduleUtil.setWeekDaysParams(additionalParams);
	    	LOGGER.log(Level.FINE, "Setting days of week : {0}", daysOfWeekValue);
			scheduleDetails.put("FREQUENCY", TableScheduleUtil.Frequency.WEEKLY.ordinal());
			JSONObject timeJSON = scheduleDetails.getJSONObject("TIME");
			timeJSON.put("DAY_OF_WEEK", daysOfWeekValue);
			scheduleDetails.put("TIME", timeJSON);
		}
		// Only the presence of EXPORT_ID decides the branch here. Its value is read later by
		// removeReportProfiles.
		if(data.has("EXPORT_ID"))
		{
			updateSchedule(data);
		}
		else
		{
			createSchedule(reqJsonObject, userId);
		}
		return 0;
	}
	/**
	 * TABLE_ID and REQ_UNIQUE_ID are set to the same constants for every schedule created here.
	 * SCHEDULE_CLASS names DeviceTableScheduleTask as the task class. createReportProfile takes
	 * the new EXPORT_ID from the ELATableExportSchedules row of scheduleDO, so it must run after
	 * getNewScheduleDO and before the update.
	 */
	private static void createSchedule(JSONObject reqJsonObject, Long userID) throws JSONException,BaseStatusCode,DataAccessException 
	{
		JSONObject data = reqJsonObject.getJSONObject("data");
		JSONObject scheduleDetails = data.getJSONObject("SCHEDULE_REQUEST_PARAMS");
		scheduleDetails.put("TABLE_ID",8000);
		scheduleDetails.put("REQ_UNIQUE_ID",1L);
		scheduleDetails.put("SCHEDULE_CLASS", DeviceTableScheduleTask.class.getCanonicalName());
		DataObject scheduleDO = TableScheduleUtil.getNewScheduleDO(scheduleDetails, userID, Locale.ENGLISH);
		createReportProfile(data, scheduleDO);
		PersistenceDBUtil.getPersistence().update(scheduleDO);
	}
	/**
	 * Adds SCHEDULE_DETAILS, formatted for the caller's time zone, and REPORT_DETAILS to the
	 * response. Always returns 0 unless an exception is thrown.
	 */
	public static int getScheduleDetails(TimeZone timeZone,JSONObject reqJsonObject,ResponseBuilder responseBuilder) throws JSONException, DataAccessException, BaseStatusCode 
	{
		Long exportID = reqJsonObject.getLong("EXPORT_ID");
		responseBuilder.addKeyPair("SCHEDULE_DETAILS", TableScheduleUtil.getScheduleInfo(exportID, timeZone));
		JSONObject reportDetails = getReportDetails(exportID);
		responseBuilder.addKeyPair("REPORT_DETAILS", reportDetails);
		return 0;
	}
	private static JSONObject getReportDetails(Long exportID) throws DataAccessException, JSONException
	{
		JSONObject reportDetails = new JSONObject();
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELATableExportSchedules"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		// Left joins keep the schedule row even when it has no hosts or groups. In that case the
		// arrays below stay empty instead of the query failing.
		query.addJoin(new Join("ELATableExportSchedules", "ExportSchedule2Hosts", new String[] {"EXPORT_ID"}, new String[] {"EXPORT_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ELATableExportSchedules", "ExportSchedule2HostGroup", new String[] {"EXPORT_ID"}, new String[] {"EXPORT_ID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("ELATableExportSchedules","EXPORT_ID"),exportID,QueryConstants.EQUAL));
		DataObject doo = PersistenceDBUtil.getPersistence().get(query);
		Iterator<?> hIT = doo.getRows("ExportSchedule2Hosts");
		JSONArray hosts = new JSONArray();
		while(hIT.hasNext())
		{
			Row r = (Row) hIT.next();
			hosts.put((Long)r.get("HOST_ID"));
		}
		reportDetails.put("SELECTED_HOSTS", hosts);
		Iterator<?> gIT = doo.getRows("ExportSchedule2HostGroup");
		JSONArray groups = new JSONArray();
		while(gIT.hasNext())
		{
			Row r = (Row) gIT.next();
			groups.put((Long)r.get("GROUP_ID"));
		}
		reportDetails.put("SELECTED_HOSTGROUPS", groups);
		// The same arrays are exposed again under the camel-case keys that
		// ReportsUtil.setHostViewDetails is given.
		reportDetails.put("selectedDevices", hosts);
		reportDetails.put("selectedGroups", groups);
		ReportsUtil.setHostViewDetails(reportDetails);
		// org.json get throws JSONException if setHostViewDetails left groupEditCount or
		// deviceDisplayText unset.
		reportDetails.put("SELECTED_GROUPBASEDHOST_COUNT", reportDetails.get("groupEditCount"));
		reportDetails.put("SELECTED_HOSTS_GROUPS_DISPLAYTEXT", reportDetails.get("deviceDisplayText")); 
		return reportDetails;
	}
	/**
	 * The old mappings are deleted by separate persistence calls before the new ones are added to
	 * doo and written. This makes an update a full replacement of the host and group selection.
	 */
	private static void updateSchedule(JSONObject data) throws JSONException,DataAccessException,BaseStatusCode 
	{
		JSONObject scheduleDetails = data.getJSONObject("SCHEDULE_REQUEST_PARAMS");
		DataObject doo = TableScheduleUtil.getUpdatedScheduleDO(scheduleDetails);
		updateReportProfile(data, doo);
		PersistenceDBUtil.getPersistence().update(doo);
	}
	private static void updateReportProfile(JSONObject data, DataObject doo) throws JSONException, DataAccessException 
	{
		removeReportProfiles(data);
		createReportProfile(data, doo);
	}
	/**
	 * Deletes every host and host-group mapping row for the EXPORT_ID, without touching the
	 * schedule row itself.
	 */
	private static void removeReportProfiles(JSONObject data) throws JSONException, DataAccessException 
	{
		Long exportID = data.getLong("EXPORT_ID");
		PersistenceDBUtil.getPersistence().delete(new Criteria(Column.getColumn("ExportSchedule2Hosts","EXPORT_ID"),exportID,QueryConstants.EQUAL));
		PersistenceDBUtil.getPersistence().delete(new Criteria(Column.getColumn("ExportSchedule2HostGroup","EXPORT_ID"),exportID,QueryConstants.EQUAL));
	}
	/**
	 * Both SELECTED_HOSTS and SELECTED_HOSTGROUPS must be present, or getJSONArray throws. An
	 * empty array adds no rows. Each ID becomes one mapping row tied to the schedule's EXPORT_ID.
	 */
	private static void createReportProfile(JSONObject data, DataObject doo) throws DataAccessException, JSONException 
	{
		JSONObject reportDetails = data.getJSONObject("SCHEDULE_REPORT_PARAMS");
		Row exportRow = doo.getFirstRow("ELATableExportSchedules");
		Long profileID = (Long)exportRow.get("EXPORT_ID");
		JSONArray hosts = reportDetails.getJSONArray("SELECTED_HOSTS");
		for(int i = 0 ; i < hosts.length() ; i++)
		{
			Row mapRow = new Row("ExportSchedule2Hosts");
			mapRow.set("EXPORT_ID", profileID);
			mapRow.set("HOST_ID",hosts.getLong(i));
			doo.addRow(mapRow);
		}
		JSONArray hostGroup = reportDetails.getJSONArray("SELECTED_HOSTGROUPS");
		for(int i = 0 ; i < hostGroup.length() ; i++)
		{
			Row mapRow = new Row("ExportSchedule2HostGroup");
			mapRow.set("EXPORT_ID", profileID);
			mapRow.set("GROUP_ID",hostGroup.getLong(i));
			doo.addRow(mapRow);
		}
	}
	/**
	 * ACTION is passed straight through as the enable (true) or disable (false) flag for every
	 * listed export ID.
	 */
	public static int enableDisableScheduledReports(JSONObject reqJsonObject) throws JSONException, BaseStatusCode 
	{
		JSONObject data = (JSONObject)reqJsonObject.get("data");
		JSONArray exportIDs = (JSONArray)data.get("exportIDs");
		TableScheduleUtil.enableDisableSchedule(exportIDs, data.getBoolean("ACTION"));
		return 0;
	}
	public static int deleteScheduledReports(JSONObject reqJsonObject) throws JSONException, BaseStatusCode 
	{
		JSONObject data = (JSONObject)reqJsonObject.get("data");
		// Logs the whole request payload at INFO before deleting anything.
		LOGGER.log(Level.INFO, " Going to delete scheduled reports data ::: "+data.toString());
		JSONArray exportIDs = (JSONArray)data.get("exportIDs");
		TableScheduleUtil.deleteExportSchedule(exportIDs);
		return 0;
	}
	/**
	 * Administrators pass at once. Any other user passes only if every listed ID is a schedule
	 * they authored. For example, with IDs {4,7,9} where the user authored 4 and 7, the count is
	 * 2, not 3, so the result is false. A repeated ID, such as {4,4}, matches one row, so the
	 * count 1 never equals the length 2.
	 */
	public static boolean checkUserAccess(long userId, String[] exportIds) 
	{
		if(TechnicianUtil.isAdministrator(userId))
     	{
     		return true;
     	}
     	Criteria criteria = new Criteria(Column.getColumn("ELATableExportSchedules","AUTHOR"),userId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ELATableExportSchedules","EXPORT_ID"),exportIds, QueryConstants.IN));
		if(DBUtil.getCountInt("ELATableExportSchedules", criteria) == exportIds.length)
		{
			return true;
		}
		return false;
	}
}
