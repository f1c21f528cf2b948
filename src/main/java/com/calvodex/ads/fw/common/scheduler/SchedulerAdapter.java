package com.calvodex.ads.fw.common.scheduler;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds and changes the schedules of tasks, configured as SCHEDULER_ADAPTER. A schedule is given
 * by its parameters and the default inputs of its task; the result holds the created schedule.
 */
public interface SchedulerAdapter {

    JSONObject addOneTimeSchedule(JSONObject scheduleParams, HashMap<String, String> defaultInputs) throws Exception;

    JSONObject addPeriodicRepetitiveSchedule(JSONObject scheduleParams, HashMap<String, String> defaultInputs) throws Exception;

    JSONObject addCalenderRepetitiveSchedule(JSONObject scheduleParams, HashMap<String, String> defaultInputs) throws Exception;

    JSONArray bulkAddOneTimeJobs(List<JSONObject> scheduleParams, List<HashMap<String, String>> defaultInputs, String threadPoolName) throws Exception;

    /**
     * One-time jobs whose tasks take no default inputs.
     */
    default JSONArray bulkAddOneTimeJobs(List<JSONObject> scheduleParams, String threadPoolName) throws Exception {
        return bulkAddOneTimeJobs(scheduleParams, null, threadPoolName);
    }

    JSONArray bulkAddPeriodicRepetitiveSchedule(List<JSONObject> scheduleParams, List<HashMap<String, String>> defaultInputs, String threadPoolName) throws Exception;

    JSONArray bulkAddCalendarRepetitiveSchedule(List<JSONObject> scheduleParams, List<HashMap<String, String>> defaultInputs, String threadPoolName) throws Exception;

    void updatePeriodicRepetitiveSchedule(Long[] scheduleIds, JSONObject scheduleParams) throws Exception;

    void enableOrDisableSchedule(JSONArray scheduleIds, boolean enable) throws Exception;

    void deleteSchedule(JSONArray scheduleIds) throws Exception;
}
