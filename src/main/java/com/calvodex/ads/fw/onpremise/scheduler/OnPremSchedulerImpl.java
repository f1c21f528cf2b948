/*
 * Each add method turns TIME into a Calendar or Periodic row and passes it to addSchedule.
 * addSchedule stores the Schedule row, the kind row, the task, the Scheduled_Task row and an
 * optional retry row, then queues the first run through SchedulerUtil. If anything fails after the
 * Schedule row is stored, addSchedule deletes the schedule again. The bulk methods call the single
 * add methods in order: the shared thread pool fills in a missing THREAD_POOL, and default inputs
 * are matched to schedules by list index. Updates change the stored rows with update queries and
 * then set the next run time. Deletion removes each schedule and the task that shares its name.
 */
package com.calvodex.ads.fw.onpremise.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.DefaultScheduleRetryHandler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules of the task engine made from schedule parameters: SCHEDULE_NAME, SCHEDULE_CLASS (the
 * task), MODULE, THREAD_POOL, TIME, RETRY_TIME ({MINUTES}) with FAIL_MAX_COUNT, EXECUTE_IMMEDIATELY
 * and SKIP_MISSED_SCHEDULE. TIME (an object or its JSON text) is {SCHEDULE_AT} for a one-time
 * schedule, {HOUR, MINUTES} as the period of a periodic one, and the time of day {HOUR, MINUTES}
 * with DAY_OF_WEEK (1 Sunday to 7) for a weekly or DATE_OF_MONTH for a monthly calendar schedule,
 * daily without either. The default inputs are given to each run of the task. The result is
 * {JobCreated, ScheduleId}; a schedule of the name that already exists is not made again.
 */
public class OnPremSchedulerImpl implements SchedulerAdapter {

    private static final Logger LOGGER = Logger.getLogger(OnPremSchedulerImpl.class.getName());

    @Override
    public JSONObject addOneTimeSchedule(JSONObject scheduleParams, HashMap<String, String> defaultInputs) throws Exception {
        JSONObject time = getTime(scheduleParams);
        // SCHEDULE_AT is read as epoch milliseconds, because it goes through java.util.Date. When
        // it is missing the time is now. It is turned into the server's default zone so it can be
        // split into a date and a time of day.
        ZonedDateTime at = ZonedDateTime.ofInstant(new java.util.Date(time.optLong("SCHEDULE_AT", System.currentTimeMillis())).toInstant(), TimeZone.getDefault().toZoneId());
        Row calendarRow = new Row("Calendar");
        calendarRow.set("REPEAT_FREQUENCY", "None");
        // Seconds since midnight. For example, 14:30:15 gives 14*3600 + 30*60 + 15 = 52215.
        calendarRow.set("TIME_OF_DAY", (long) at.toLocalTime().toSecondOfDay());
        calendarRow.set("UNIT_OF_TIME", "seconds");
        calendarRow.set("DATE_OF_MONTH", at.getDayOfMonth());
        // getMonthValue runs from 1 to 12, so the stored month counts from 0; January is stored as
        // 0.
        calendarRow.set("MONTH_OF_YEAR", at.getMonthValue() - 1);
        calendarRow.set("YEAR_OF_DECADE", at.getYear());
        // The zone is the same one used above to split the date, so the stored fields mean the
        // same moment.
        calendarRow.set("TZ", TimeZone.getDefault().getID());
        return addSchedule(scheduleParams, defaultInputs, calendarRow);
    }

    @Override
    public JSONObject addPeriodicRepetitiveSchedule(JSONObject scheduleParams, HashMap<String, String> defaultInputs) throws Exception {
        Row periodicRow = new Row("Periodic");
        // getPeriod throws unless HOUR and MINUTES give a positive number of seconds.
        periodicRow.set("TIME_PERIOD", getPeriod(getTime(scheduleParams)));
        periodicRow.set("UNIT_OF_TIME", "seconds");
        periodicRow.set("EXECUTE_IMMEDIATELY", scheduleParams.optBoolean("EXECUTE_IMMEDIATELY", false));
        return addSchedule(scheduleParams, defaultInputs, periodicRow);
    }

    @Override
    public JSONObject addCalenderRepetitiveSchedule(JSONObject scheduleParams, HashMap<String, String> defaultInputs) throws Exception {
        JSONObject time = getTime(scheduleParams);
        Row calendarRow = new Row("Calendar");
        // For example, HOUR 2 and MINUTES 30 give 9000 seconds after midnight. Unlike the periodic
        // case, zero is allowed here and means midnight.
        calendarRow.set("TIME_OF_DAY", time.optLong("HOUR", 0L) * 3600L + time.optLong("MINUTES", 0L) * 60L);
        calendarRow.set("UNIT_OF_TIME", "seconds");
        calendarRow.set("TZ", TimeZone.getDefault().getID());
        // DATE_OF_MONTH is tested first, so a TIME that has both fields gives a monthly schedule.
        if (time.has("DATE_OF_MONTH")) {
            calendarRow.set("REPEAT_FREQUENCY", "MONTHLY");
            calendarRow.set("DATE_OF_MONTH", time.getInt("DATE_OF_MONTH"));
        } else if (time.has("DAY_OF_WEEK")) {
            calendarRow.set("REPEAT_FREQUENCY", "WEEKLY");
            calendarRow.set("DAY_OF_WEEK", CalendarRowConfig.encodeDaysOfWeek(new int[] {time.getInt("DAY_OF_WEEK")}));
        } else {
            calendarRow.set("REPEAT_FREQUENCY", "DAILY");
        }
        return addSchedule(scheduleParams, defaultInputs, calendarRow);
    }

    @Override
    public JSONArray bulkAddOneTimeJobs(List<JSONObject> scheduleParams, List<HashMap<String, String>> defaultInputs, String threadPoolName) throws Exception {
        JSONArray result = new JSONArray();
        // A failure stops the loop with an exception. Schedules created for earlier entries stay
        // in place.
        for (int i = 0; i < scheduleParams.size(); i++) {
            // withPool may write THREAD_POOL into the caller's own object.
            result.put(addOneTimeSchedule(withPool(scheduleParams.get(i), threadPoolName), inputsAt(defaultInputs, i)));
        }
        return result;
    }

    @Override
    public JSONArray bulkAddPeriodicRepetitiveSchedule(List<JSONObject> scheduleParams, List<HashMap<String, String>> defaultInputs, String threadPoolName) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < scheduleParams.size(); i++) {
            result.put(addPeriodicRepetitiveSchedule(withPool(scheduleParams.get(i), threadPoolName), inputsAt(defaultInputs, i)));
        }
        return result;
    }

    @Override
    public JSONArray bulkAddCalendarRepetitiveSchedule(List<JSONObject> scheduleParams, List<HashMap<String, String>> defaultInputs, String threadPoolName) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < scheduleParams.size(); i++) {
            result.put(addCalenderRepetitiveSchedule(withPool(scheduleParams.get(i), threadPoolName), inputsAt(defaultInputs, i)));
        }
        return result;
    }

    /**
     * Sets the new period (TIME), the thread pool and the retry of each schedule; the next run
     * comes one new period from now.
     */
    @Override
    public void updatePeriodicRepetitiveSchedule(Long[] scheduleIds, JSONObject scheduleParams) throws Exception {
        Persistence persistence = PersistenceUtil.getPersistence();
        // The period is computed and checked once, before any row is updated. A bad TIME therefore
        // changes no schedule.
        long period = getPeriod(getTime(scheduleParams));
        for (Long scheduleId : scheduleIds) {
            UpdateQuery periodic = new UpdateQueryImpl("Periodic");
            periodic.setUpdateColumn("TIME_PERIOD", period);
            periodic.setUpdateColumn("UNIT_OF_TIME", "seconds");
            periodic.setCriteria(bySchedule("Periodic", scheduleId));
            // Zero updated rows means the id has no Periodic row. Ids handled earlier in the array
            // keep their changes.
            if (persistence.update(periodic) == 0) {
                throw new IllegalArgumentException("No periodic schedule " + scheduleId);
            }
            // optString with a null default gives null only when THREAD_POOL is absent. getPoolId
            // creates the pool if no pool has that name.
            if (scheduleParams.optString("THREAD_POOL", null) != null) {
                UpdateQuery pool = new UpdateQueryImpl("Task_Input");
                pool.setUpdateColumn("POOL_ID", getPoolId(scheduleParams.getString("THREAD_POOL")));
                pool.setCriteria(bySchedule("Task_Input", scheduleId));
                persistence.update(pool);
            }
            JSONObject retryTime = scheduleParams.optJSONObject("RETRY_TIME");
            if (retryTime != null) {
                UpdateQuery retry = new UpdateQueryImpl("ScheduledTask_Retry");
                // Only the retry period of an existing ScheduledTask_Retry row is changed. No
                // retry row is added, and the retry count is left as it is.
                retry.setUpdateColumn("RETRY_TIME_PERIOD", retryTime.getInt("MINUTES"));
                retry.setCriteria(bySchedule("ScheduledTask_Retry", scheduleId));
                persistence.update(retry);
            }
            // The next run is one new period from now, in milliseconds. For example, 1 h 30 min
            // gives 5400 s, so the next run is now + 5,400,000 ms.
            SchedulerUtil.updateScheduleTime(scheduleId, System.currentTimeMillis() + period * 1000L);
        }
    }

    @Override
    public void enableOrDisableSchedule(JSONArray scheduleIds, boolean enable) throws Exception {
        SchedulerUtil.enableDisableSchedule(scheduleIds, enable);
    }

    /**
     * Removes each schedule with its pending runs and its task.
     */
    @Override
    public void deleteSchedule(JSONArray scheduleIds) throws Exception {
        Persistence persistence = PersistenceUtil.getPersistence();
        for (int i = 0; i < scheduleIds.length(); i++) {
            Long scheduleId = scheduleIds.getLong(i);
            // The name is read first because the task to delete carries the schedule's name.
            Object scheduleName = PersistenceUtil.getSchedule(scheduleId).getFirstValue("Schedule", "SCHEDULE_NAME");
            SchedulerUtil.getScheduler().removeSchedule(scheduleId);
            if (scheduleName != null) {
                // Deletes every TaskEngine_Task row with that name.
                persistence.delete(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), scheduleName, QueryConstants.EQUAL));
            }
        }
    }

    /**
     * Stores the Schedule with its Periodic or Calendar row, the task (named as the schedule), its
     * Scheduled_Task with the retry, and queues the first run with the default inputs.
     */
    private JSONObject addSchedule(JSONObject scheduleParams, Map<String, String> defaultInputs, Row kindRow) throws Exception {
        String scheduleName = scheduleParams.getString("SCHEDULE_NAME");
        String taskClass = scheduleParams.getString("SCHEDULE_CLASS");
        // Loading the class first makes a wrong SCHEDULE_CLASS throw ClassNotFoundException before
        // anything is stored.
        Class.forName(taskClass);
        Long existingId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
        // An existing name returns its id with JobCreated false. Its timing, task and inputs are
        // not changed.
        if (existingId != null) {
            LOGGER.log(Level.INFO, "Schedule {0} already exists", scheduleName);
            return new JSONObject().put("JobCreated", false).put("ScheduleId", existingId);
        }
        Persistence persistence = PersistenceUtil.getPersistence();
        DataObject scheduleDO = persistence.constructDataObject();
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME", scheduleName);
        scheduleRow.set("DESCRIPTION", scheduleParams.optString("MODULE", null));
        scheduleDO.addRow(scheduleRow);
        // The Schedule row is stored on its own first, so its generated SCHEDULE_ID can be set on
        // the kind row, the Scheduled_Task row and the retry row.
        Long scheduleId = (Long) persistence.add(scheduleDO).getFirstValue("Schedule", "SCHEDULE_ID");
        try {
            DataObject taskDO = persistence.constructDataObject();
            kindRow.set("SCHEDULE_ID", scheduleId);
            taskDO.addRow(kindRow);
            // A task with the schedule's name is reused. Otherwise a new one is made with the
            // given class.
            Long taskId = PersistenceUtil.getIDByNameForTask(scheduleName);
            if (taskId == null) {
                Row taskRow = new Row("TaskEngine_Task");
                taskRow.set("TASK_NAME", scheduleName);
                taskRow.set("CLASS_NAME", taskClass);
                DataObject taskRowDO = persistence.constructDataObject();
                taskRowDO.addRow(taskRow);
                taskId = (Long) persistence.add(taskRowDO).getFirstValue("TaskEngine_Task", "TASK_ID");
            }
            Row scheduledRow = new Row("Scheduled_Task");
            scheduledRow.set("SCHEDULE_ID", scheduleId);
            scheduledRow.set("TASK_ID", taskId);
            scheduledRow.set("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_ENABLE);
            scheduledRow.set("SKIP_MISSED_SCHEDULE", scheduleParams.optBoolean("SKIP_MISSED_SCHEDULE", false));
            JSONObject retryTime = scheduleParams.optJSONObject("RETRY_TIME");
            if (retryTime != null) {
                scheduledRow.set("RETRY_HANDLER", DefaultScheduleRetryHandler.class.getName());
                Row retryRow = new Row("ScheduledTask_Retry");
                retryRow.set("SCHEDULE_ID", scheduleId);
                retryRow.set("TASK_ID", taskId);
                // FAIL_MAX_COUNT defaults to 1. RETRY_TIME must contain MINUTES; without it getInt
                // throws, and the catch below removes the schedule.
                retryRow.set("RETRY_COUNT", scheduleParams.optInt("FAIL_MAX_COUNT", 1));
                retryRow.set("RETRY_TIME_PERIOD", retryTime.getInt("MINUTES"));
                retryRow.set("RETRY_UNIT_OF_TIME", "minutes");
                taskDO.addRow(retryRow);
            }
            taskDO.addRow(scheduledRow);
            persistence.add(taskDO);

            DataObject inputDO = persistence.constructDataObject();
            Row inputRow = new Row("Task_Input");
            if (scheduleParams.optString("THREAD_POOL", null) != null) {
                inputRow.set("POOL_ID", getPoolId(scheduleParams.getString("THREAD_POOL")));
            }
            // Generating the values now fills INSTANCE_ID, so the Default_Task_Input rows below
            // can refer to it before anything is stored.
            DataAccess.generateValues(inputRow);
            inputDO.addRow(inputRow);
            if (defaultInputs != null) {
                for (Map.Entry<String, String> input : defaultInputs.entrySet()) {
                    Row defaultRow = new Row("Default_Task_Input");
                    defaultRow.set("INSTANCE_ID", inputRow.get("INSTANCE_ID"));
                    defaultRow.set("VARIABLE_NAME", input.getKey());
                    defaultRow.set("VARIABLE_VALUE", input.getValue());
                    inputDO.addRow(defaultRow);
                }
            }
            // The schedule name and the task name are passed as the same value, matching how the
            // task was named above.
            SchedulerUtil.getScheduler().scheduleTask(scheduleName, scheduleName, inputDO);
        } catch (Exception e) {
            // Removes the half-made schedule and any task of that name, then rethrows the original
            // exception.
            deleteSchedule(new JSONArray().put(scheduleId));
            throw e;
        }
        LOGGER.log(Level.INFO, "Schedule {0} created with id {1}", new Object[] {scheduleName, scheduleId});
        return new JSONObject().put("JobCreated", true).put("ScheduleId", scheduleId);
    }

    private static JSONObject getTime(JSONObject scheduleParams) {
        // TIME may be a JSONObject or its JSON text. Text that is not valid JSON throws a
        // JSONException.
        Object time = scheduleParams.opt("TIME");
        if (time instanceof JSONObject) {
            return (JSONObject) time;
        }
        // With no TIME the result is an empty object. The one-time case then runs now, the
        // calendar case daily at midnight, and getPeriod throws.
        return time == null ? new JSONObject() : new JSONObject(time.toString());
    }

    /**
     * The period of TIME ({HOUR, MINUTES}) in seconds.
     */
    private static long getPeriod(JSONObject time) {
        // For example, HOUR 0 and MINUTES 15 give 900 seconds. Negative values can push the sum to
        // zero or below, which throws.
        long period = time.optLong("HOUR", 0L) * 3600L + time.optLong("MINUTES", 0L) * 60L;
        if (period <= 0) {
            throw new IllegalArgumentException("No period in " + time);
        }
        return period;
    }

    private static Long getPoolId(String poolName) throws Exception {
        Persistence persistence = PersistenceUtil.getPersistence();
        // Looks the pool up by name and creates it when it is missing, so every name given
        // resolves to an id.
        Row pool = persistence.get("ThreadPool", new Criteria(Column.getColumn("ThreadPool", "THREADPOOL_NAME"), poolName, QueryConstants.EQUAL)).getRow("ThreadPool");
        if (pool == null) {
            DataObject poolDO = persistence.constructDataObject();
            pool = new Row("ThreadPool");
            pool.set("THREADPOOL_NAME", poolName);
            poolDO.addRow(pool);
            pool = persistence.add(poolDO).getRow("ThreadPool");
        }
        return (Long) pool.get("THREADPOOL_ID");
    }

    private static JSONObject withPool(JSONObject scheduleParams, String threadPoolName) {
        // A THREAD_POOL already set on the schedule is kept over the bulk pool name.
        if (threadPoolName != null && !scheduleParams.has("THREAD_POOL")) {
            scheduleParams.put("THREAD_POOL", threadPoolName);
        }
        return scheduleParams;
    }

    private static HashMap<String, String> inputsAt(List<HashMap<String, String>> defaultInputs, int index) {
        // Returns null when there are no inputs or the list is shorter than the schedule list, so
        // that schedule gets no default inputs.
        return defaultInputs == null || index >= defaultInputs.size() ? null : defaultInputs.get(index);
    }

    /**
     * Each table is matched on its own SCHEDULE_ID column.
     */
    private static Criteria bySchedule(String table, Long scheduleId) {
        return new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    }
}
