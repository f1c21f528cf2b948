/*
 * Thin static front over the scheduler from ObjectFactory for creating, updating, enabling,
 * disabling and deleting schedules. Each method fetches the scheduler anew, shapes its arguments,
 * and calls one scheduler method. Enable, disable and update catch failures, log them and return
 * false, while add and delete let exceptions reach the caller. The three type constants are the
 * scheduleType values that addSchedule and addBulkSchedule switch on.
 */
package com.calvodex.itsf.common.schedule;

import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleManager {

	private static final Logger LOGGER = Logger.getLogger(ScheduleManager.class.getName());
	public static final String ONE_TIME_SCHEDULE = "ONE_TIME_SCHEDULE";
	public static final String PERIODIC_SCHEDULE = "PERIODIC_SCHEDULE";
	public static final String CALENDAR_SCHEDULE = "CALENDAR_SCHEDULE";

	/**
	 * The IDs go to the scheduler as they are, and any failure is thrown to the caller.
	 */
	public static void deleteSchedule(JSONArray scheduleIds) throws Exception {
		SchedulerAdapter schedulerAdapter = ObjectFactory.getInstance().getScheduler();
		schedulerAdapter.deleteSchedule(scheduleIds);
	}

	public static boolean enableSchedule(Long scheduleId) {
		return enableOrDisableSchedule(scheduleId, true);
	}

	public static boolean disableSchedule(Long scheduleId) {
		return enableOrDisableSchedule(scheduleId, false);
	}

	/**
	 * Wraps the single ID in a one-element array for the scheduler's batch call; it returns true
	 * on success and false after logging any exception.
	 */
	private static boolean enableOrDisableSchedule(Long scheduleId, boolean status) {
		try{
			SchedulerAdapter schedulerAdapter = ObjectFactory.getInstance().getScheduler();
			schedulerAdapter.enableOrDisableSchedule(new JSONArray().put(scheduleId),status);
			return true;
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while disabling the periodic schedule", e);
		}
		return false;
	}

	/**
	 * Single-ID form, which calls the array overload with a one-element array.
	 */
	public static boolean updatePeriodicSchedule(int hours, int minutes, Long scheduleId, String threadPool, int retryTime) throws JSONException {
		return updatePeriodicSchedule(hours, minutes, new Long[]{scheduleId}, threadPool, retryTime);
	}

	/**
	 * Builds {"TIME":{"HOUR":h,"MINUTES":m},"THREAD_POOL":pool}, adding RETRY_TIME only when
	 * retryTime is above zero; for example (2, 30, ids, "p", 0) gives no RETRY_TIME entry.
	 * JSONException from building this can escape, while scheduler failures return false.
	 */
	public static boolean updatePeriodicSchedule(int hours, int minutes, Long[] scheduleIds, String threadPool, int retryTime) throws JSONException {

		JSONObject time = new JSONObject();
		time.put("HOUR", hours);
		time.put("MINUTES", minutes);
		JSONObject param = new JSONObject();
		param.put("TIME", time);
		param.put("THREAD_POOL", threadPool);
		if(retryTime>0){
			JSONObject retry = new JSONObject();
			retry.put("MINUTES",retryTime);
			param.put("RETRY_TIME", retry);
		}

		try{
			SchedulerAdapter schedulerAdapter = ObjectFactory.getInstance().getScheduler();
			schedulerAdapter.updatePeriodicRepetitiveSchedule(scheduleIds, param);
			return true;
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while updating the periodic schedule", e);
		}
		return false;
	}

	/**
	 * Same as the two-argument form with no default inputs.
	 */
	public static JSONObject addSchedule(JSONObject scheduleParams) throws Exception {
		return addSchedule(scheduleParams, null);
	}

	public static JSONObject addSchedule(JSONObject scheduleParams, HashMap<String, String> defaultInputs) throws Exception {
		// getString throws when scheduleType is missing, so the switch never sees null.
		String scheduleType = scheduleParams.getString("scheduleType");
		LOGGER.log(Level.INFO, "Creating schedule with scheduleparams : {0} and scheduleType : {1}", new Object[]{scheduleParams, scheduleType});
		SchedulerAdapter schedulerAdapter = ObjectFactory.getInstance().getScheduler();
		JSONObject result = null;

		// A scheduleType matching none of the three constants leaves result null, and null is
		// returned.
		switch (scheduleType) {
			case ONE_TIME_SCHEDULE: {
				result = schedulerAdapter.addOneTimeSchedule(scheduleParams, defaultInputs);
				break;
			}
			case PERIODIC_SCHEDULE: {
				result = schedulerAdapter.addPeriodicRepetitiveSchedule(scheduleParams, defaultInputs);
				break;
			}
			case CALENDAR_SCHEDULE: {
				result = schedulerAdapter.addCalenderRepetitiveSchedule(scheduleParams, defaultInputs);
				break;
			}
		}
		return result;
	}

	/**
	 * Sends the whole list to the matching bulk scheduler call with the given thread pool name;
	 * the log line reads scheduleParams.size() before anything else runs.
	 */
	public static JSONArray addBulkSchedule(String scheduleType, List<JSONObject> scheduleParams, List<HashMap<String, String>> defaultInputs, String threadPoolName) throws Exception {
		LOGGER.log(Level.INFO, "Creating {0} schedules in bulk with scheduleType : {1}", new Object[]{scheduleParams.size(), scheduleType});
		SchedulerAdapter schedulerAdapter = ObjectFactory.getInstance().getScheduler();
		JSONArray result = new JSONArray();

		// An unknown scheduleType returns an empty array, unlike addSchedule, which returns null.
		switch (scheduleType) {
			case ONE_TIME_SCHEDULE: {
				result = schedulerAdapter.bulkAddOneTimeJobs(scheduleParams, defaultInputs, threadPoolName);
				break;
			}
			case PERIODIC_SCHEDULE: {
				result = schedulerAdapter.bulkAddPeriodicRepetitiveSchedule(scheduleParams, defaultInputs, threadPoolName);
				break;
			}
			case CALENDAR_SCHEDULE: {
				result = schedulerAdapter.bulkAddCalendarRepetitiveSchedule(scheduleParams, defaultInputs, threadPoolName);
				break;
			}
		}
		return result;
	}
}
