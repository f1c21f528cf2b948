/*
 * Creates, lists, changes and removes the per-domain schedules of the mobile device management
 * tasks. Each schedule lives in the general scheduler, reached through SchedulerHandler, while a
 * row in CONFIG_TABLE ties its SCHEDULE_ID to a domain and holds its technician, agent, OUs and
 * groups. getScheduleIds reads those rows; deleting, disabling and listing all find their
 * schedules through it. The methods that query CONFIG_TABLE themselves catch and log failures,
 * giving empty results or false instead of throwing.
 */
package com.calvodex.adssp.server.scheduler;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The schedules of the mobile device management tasks of each domain. A domain gets one schedule
 * per task, made disabled when the domain is added; SSPMDMSchedulerConfig holds its domain,
 * technician, agent and the OUs and groups it covers. The inbuilt status sync schedule is the one
 * that follows an external MDM server.
 */
public class MDMSchedulerHandler
{
	private static final Logger LOGGER = Logger.getLogger(MDMSchedulerHandler.class.getName());

	public static final String CONFIG_TABLE = "SSPMDMSchedulerConfig";
	public static final String STATUS_UPDATE_TASK = "MADStatusUpdateTask";
	public static final String INBUILT_STATUS_SYNC_TASK = "MADInbuiltStatusSyncTask";
	/**
	 * The order of this array is the order in which a domain's schedules are created and listed.
	 */
	private static final String[] TASK_NAMES = {STATUS_UPDATE_TASK, INBUILT_STATUS_SYNC_TASK};

	/** Makes the domain's disabled daily schedules (02:00) for the MDM tasks that are registered. */
	public static void populateMDMSchedulers(String domainName)
	{
		for (String taskName : TASK_NAMES) {
			Long taskId = SchedulerHandler.getTaskIDByName(taskName);
			// A task not registered with the scheduler gets no schedule, but the other task's
			// schedule is still made, so a domain can end up with one schedule rather than two.
			if (taskId == null) {
				continue;
			}
			JSONObject scheduleProps = new JSONObject();
			// The name joins task and domain, e.g. MADStatusUpdateTask_corp.local, so each
			// domain's schedule of a task gets its own name.
			scheduleProps.put("SCHEDULE_NAME", taskName + "_" + domainName);
			scheduleProps.put("DESCRIPTION", taskName);
			scheduleProps.put("SCHEDULE_TYPE", "Daily");
			// Hour 2 with MINS_OF_HOUR 0 gives 02:00 each day.
			scheduleProps.put("TIME_OF_DAY", 2L);
			scheduleProps.put("MINS_OF_HOUR", 0L);
			scheduleProps.put("ADMIN_STATUS", SchedulerHandler.ADMIN_STATUS_DISABLED);
			SchedulerHandler.createDomainSchedule(domainName, taskId, scheduleProps, CONFIG_TABLE);
		}
	}

	public static void deleteMDMSchedulers(String domainName)
	{
		for (Long scheduleId : getScheduleIds(domainName)) {
			SchedulerHandler.deleteScheduler(scheduleId);
		}
	}

	public static void disableMDMSchedulers()
	{
		// A null domain leaves the query without criteria, so every domain's MDM schedules are
		// disabled, but none is deleted.
		for (Long scheduleId : getScheduleIds(null)) {
			SchedulerHandler.disableScheduler(scheduleId);
		}
	}

	private static List<Long> getScheduleIds(String domainName)
	{
		List<Long> scheduleIds = new ArrayList<Long>();
		try {
			// A null criteria reads every row of the table.
			Criteria criteria = domainName == null ? null : new Criteria(Column.getColumn(CONFIG_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			Iterator rows = CommonUtil.getPersistence().get(CONFIG_TABLE, criteria).getRows(CONFIG_TABLE);
			while (rows.hasNext()) {
				scheduleIds.add((Long) ((Row) rows.next()).get("SCHEDULE_ID"));
			}
		} catch (Exception e) {
			// On a failure, the ids read up to that point are still returned.
			LOGGER.log(Level.SEVERE, "MDM schedules not read", e);
		}
		return scheduleIds;
	}

	/**
	 * The domain's MDM schedules (of the task when given), each with its schedule details, task,
	 * frequency text, IS_ENABLED and configuration (TECHNICIAN_NAME, AGENT_ID, SELECTED_OUS,
	 * SELECTED_GROUPS).
	 */
	public static JSONArray getMDMSchedulersTaskDetails(String domainName, String taskName, JSONObject requestObj)
	{
		JSONArray schedules = new JSONArray();
		for (Long scheduleId : getScheduleIds(domainName)) {
			JSONObject props = new JSONObject();
			// Details are filled before the task filter, so a schedule of another task is read and
			// then dropped.
			SchedulerHandler.fillSchedulerDetails(scheduleId, props);
			String scheduleTaskName = SchedulerHandler.getTaskName(SchedulerHandler.getTaskId(scheduleId));
			if (taskName != null && !taskName.equals(scheduleTaskName)) {
				continue;
			}
			props.put("SCHEDULE_ID", scheduleId);
			props.put("TASK_NAME", scheduleTaskName);
			props.put("TASK_ID", SchedulerHandler.getTaskId(scheduleId));
			props.put("ADMIN_STATUS", SchedulerHandler.getAdminStatus(scheduleId));
			// Compares the stored status with the int value of the enabled constant.
			props.put("IS_ENABLED", SchedulerHandler.getAdminStatus(scheduleId) == SchedulerHandler.ADMIN_STATUS_ENABLED.intValue());
			props.put("SCHEDULE_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(requestObj, props));
			// These config values are put last, so they replace any same-named key from
			// fillSchedulerDetails; a column holding null is left out by putOpt.
			JSONObject config = getMDMSchedulerProps(scheduleId, "DOMAIN_NAME", "TECHNICIAN_NAME", "AGENT_ID", "SELECTED_OUS", "SELECTED_GROUPS");
			for (String key : config.keySet()) {
				props.put(key, config.get(key));
			}
			schedules.put(props);
		}
		return schedules;
	}

	/** The given columns of the schedule's configuration; empty when the schedule has none. */
	public static JSONObject getMDMSchedulerProps(Long scheduleId, String... columns)
	{
		JSONObject props = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(CONFIG_TABLE, new Criteria(Column.getColumn(CONFIG_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(CONFIG_TABLE);
				for (String column : columns) {
					props.putOpt(column, row.get(column));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "MDM schedule " + scheduleId + " not read", e);
		}
		return props;
	}

	/** SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION, TASK_ID and AGENT_ID of the domain's inbuilt status sync schedule; empty when none. */
	public static Map getExternalStatusSchedulerDetails(String domainName)
	{
		Map details = new HashMap();
		// When several schedules match the task, later ones overwrite earlier keys, so the map
		// describes the last one. A key a schedule lacks is simply not set.
		for (JSONObject schedule : toList(getMDMSchedulersTaskDetails(domainName, INBUILT_STATUS_SYNC_TASK, new JSONObject()))) {
			for (String key : new String[] {"SCHEDULE_ID", "SCHEDULE_NAME", "DESCRIPTION", "TASK_ID", "AGENT_ID"}) {
				if (schedule.has(key)) {
					details.put(key, schedule.get(key));
				}
			}
		}
		return details;
	}

	private static List<JSONObject> toList(JSONArray array)
	{
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/** Saves the schedule's time, state and configuration; false when it could not be saved. */
	public static boolean updateScheduler(HashMap scheduleProps)
	{
		try {
			JSONObject details = new JSONObject(scheduleProps);
			// The general scheduler is updated first. When no config row exists, the method
			// returns false after the time and state were already saved.
			SchedulerHandler.updateScheduler(details);
			Long scheduleId = (Long) scheduleProps.get("SCHEDULE_ID");
			DataObject dataObject = CommonUtil.getPersistence().get(CONFIG_TABLE, new Criteria(Column.getColumn(CONFIG_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return false;
			}
			Row row = dataObject.getFirstRow(CONFIG_TABLE);
			row.set("TECHNICIAN_NAME", scheduleProps.get("TECHNICIAN_NAME"));
			row.set("AGENT_ID", scheduleProps.get("AGENT_ID"));
			// OU and group lists are stored as their toString text; a null clears the column.
			row.set("SELECTED_OUS", scheduleProps.get("SELECTED_OUS") == null ? null : scheduleProps.get("SELECTED_OUS").toString());
			row.set("SELECTED_GROUPS", scheduleProps.get("SELECTED_GROUPS") == null ? null : scheduleProps.get("SELECTED_GROUPS").toString());
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "MDM schedule not saved", e);
			return false;
		}
	}

	/** Makes the signed-in user the schedule's technician and gives the name. */
	public static String updateTechnician(Long scheduleId)
	{
		Credential credential = AuthUtil.getUserCredential();
		// With no signed-in user, the name is null and is written and returned as such.
		String technicianName = credential == null ? null : credential.getLoginName();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(CONFIG_TABLE, new Criteria(Column.getColumn(CONFIG_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			// A schedule without a config row is left unchanged, but the name is still returned.
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(CONFIG_TABLE);
				row.set("TECHNICIAN_NAME", technicianName);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Technician of MDM schedule " + scheduleId + " not saved", e);
		}
		return technicianName;
	}
}
