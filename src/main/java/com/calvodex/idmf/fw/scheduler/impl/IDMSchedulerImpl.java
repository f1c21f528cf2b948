/*
 * Maps IDMFSchedulerConfig rows onto task-engine schedules. Each row's schedule is named from the
 * prefix and the row id, and carries the id as its one task input so IDMScheduleTask can find the
 * row when it fires. deleteScheduler, enableDisableScheduler and getSchedulerConfiguration find
 * the engine schedule again by that name. updateScheduler replaces a schedule by deleting it and
 * creating it anew, keeping only its disabled state. Creation failures are logged, not thrown.
 */
package com.calvodex.idmf.fw.scheduler.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.idmf.fw.scheduler.IDMSchedulerHandler;
import com.calvodex.idmf.fw.scheduler.IDMSchedulerInterface;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The identity manager's schedules on the task engine: each IDMFSchedulerConfig row gets a
 * schedule named "IDMFScheduler-&lt;SCHEDULER_CONFIG_ID&gt;" of {@link IDMScheduleTask}, which runs
 * the row's SCHEDULER_CLASS_NAME. A calendar schedule runs at HOURS:MINUTES daily, on
 * DAYS_OF_WEEK[0] (1 Sunday to 7) when weekly, on DATES_OF_MONTH[0] when monthly; a one-time
 * schedule at its TRIGGER_TIME. START_INSTANTLY also runs it at once.
 */
public class IDMSchedulerImpl implements IDMSchedulerInterface {

    private static final Logger LOGGER = Logger.getLogger(IDMSchedulerImpl.class.getName());
    /**
     * Changing the prefix would leave schedules stored under the old name unreachable, since every
     * lookup here goes by name only.
     */
    private static final String SCHEDULE_PREFIX = "IDMFScheduler-";

    private static SchedulerAdapter getAdapter() {
        return ObjectFactory.getInstance().getScheduler();
    }

    private static String getScheduleName(Object scheduleConfigID) {
        return SCHEDULE_PREFIX + scheduleConfigID;
    }

    private static HashMap<String, String> getTaskInputs(Object scheduleConfigID) {
        HashMap<String, String> inputs = new HashMap<String, String>();
        // Stored as a string; IDMScheduleTask parses it back with Long.valueOf.
        inputs.put("SCHEDULER_CONFIG_ID", String.valueOf(scheduleConfigID));
        return inputs;
    }

    private static JSONObject getScheduleParams(Object scheduleConfigID, JSONObject time) {
        return new JSONObject().put("SCHEDULE_NAME", getScheduleName(scheduleConfigID)).put("SCHEDULE_CLASS", IDMScheduleTask.class.getName())
                .put("MODULE", "IDMF").put("TIME", time);
    }

    @Override
    public void createOneTimeScheduler(JSONObject oneTimeTaskParams) {
        try {
            Object configID = oneTimeTaskParams.get("SCHEDULER_CONFIG_ID");
            // A one-time schedule without TRIGGER_TIME is set for the moment of the call.
            JSONObject time = new JSONObject().put("SCHEDULE_AT", oneTimeTaskParams.optLong(IDMSchedulerHandler.TRIGGER_TIME, System.currentTimeMillis()));
            getAdapter().addOneTimeSchedule(getScheduleParams(configID, time), getTaskInputs(configID));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "One-time schedule not created for " + oneTimeTaskParams, e);
        }
    }

    @Override
    public void createCalendarScheduler(JSONObject schedulerValues) {
        try {
            Object configID = schedulerValues.get("SCHEDULER_CONFIG_ID");
            // Missing HOURS or MINUTES default to 0, so a request without them schedules midnight.
            JSONObject time = new JSONObject().put("HOUR", schedulerValues.optLong(IDMSchedulerHandler.HOURS, 0)).put("MINUTES", schedulerValues.optLong(IDMSchedulerHandler.MINUTES, 0));
            String frequency = schedulerValues.optString("SCHEDULE_FREQUENCY", IDMSchedulerHandler.DAILY);
            Object days = schedulerValues.opt("DAYS_OF_WEEK");
            Object dates = schedulerValues.opt("DATES_OF_MONTH");
            // Only a Java int[] is read, and only its first element: DAYS_OF_WEEK {2, 4} on a
            // weekly schedule yields DAY_OF_WEEK 2 alone. Any other type, an empty array, or a
            // frequency other than weekly or monthly puts no day or date into the time.
            if (IDMSchedulerHandler.WEEKLY.equalsIgnoreCase(frequency) && days instanceof int[] && ((int[]) days).length > 0) {
                time.put("DAY_OF_WEEK", ((int[]) days)[0]);
            } else if (IDMSchedulerHandler.MONTHLY.equalsIgnoreCase(frequency) && dates instanceof int[] && ((int[]) dates).length > 0) {
                time.put("DATE_OF_MONTH", ((int[]) dates)[0]);
            }
            // optLong gives 0 for an absent type. A one-time type goes to createOneTimeScheduler,
            // which reads TRIGGER_TIME and ignores the hour and minutes built above.
            if (Long.valueOf(IDMSchedulerHandler.SCHEDULER_TYPE.ONE_TIME.getSchedulerTypeId()).equals(schedulerValues.optLong("SCHEDULER_TYPE"))) {
                createOneTimeScheduler(schedulerValues);
            } else {
                getAdapter().addCalenderRepetitiveSchedule(getScheduleParams(configID, time), getTaskInputs(configID));
            }
            // Runs the task once, straight away, through the engine in addition to the stored
            // schedule; this also happens after the one-time branch. updateScheduler turns it off.
            if (schedulerValues.optBoolean("START_INSTANTLY")) {
                Properties inputs = new Properties();
                inputs.putAll(getTaskInputs(configID));
                SchedulerUtil.getScheduler().executeAsynchronously(IDMScheduleTask.class.getName(), 0L, inputs, null, 0);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Calendar schedule not created for " + schedulerValues, e);
        }
    }

    @Override
    public JSONObject getSchedulerConfiguration(Long scheduleID) {
        JSONObject configuration = IDMSchedulerHandler.getSchedulerConfigDetails(scheduleID);
        try {
            Long taskScheduleID = SchedulerUtil.getScheduleID(getScheduleName(scheduleID));
            // Without a stored configuration or a matching engine schedule, the configuration is
            // returned unchanged, possibly null.
            if (configuration == null || taskScheduleID == null) {
                return configuration;
            }
            DataObject scheduleDO = PersistenceUtil.getSchedule(taskScheduleID);
            if (scheduleDO.containsTable("Calendar")) {
                Row calendar = scheduleDO.getFirstRow("Calendar");
                // TIME_OF_DAY is read as seconds after midnight: 34200 gives HOURS 9 and MINUTES
                // (34200 % 3600) / 60 = 30.
                long timeOfDay = ((Number) calendar.get("TIME_OF_DAY")).longValue();
                configuration.put(IDMSchedulerHandler.HOURS, timeOfDay / 3600);
                configuration.put(IDMSchedulerHandler.MINUTES, (timeOfDay % 3600) / 60);
                configuration.put("SCHEDULE_FREQUENCY", String.valueOf(calendar.get("REPEAT_FREQUENCY")));
                if (calendar.get("DAY_OF_WEEK") != null) {
                    configuration.put("DAYS_OF_WEEK", CalendarRowConfig.decodeDaysOfWeekMask(((Number) calendar.get("DAY_OF_WEEK")).intValue()));
                }
                // A date is reported only for monthly repeats, and as a one-element array to match
                // what createCalendarScheduler reads.
                if (calendar.get("DATE_OF_MONTH") != null && "MONTHLY".equals(calendar.get("REPEAT_FREQUENCY"))) {
                    configuration.put("DATES_OF_MONTH", new int[] {((Number) calendar.get("DATE_OF_MONTH")).intValue()});
                }
            }
            // Any admin status other than the disabled one, including null, counts as enabled.
            configuration.put("IS_ENABLED", !Integer.valueOf(SchedulerUtil.ADMIN_STATUS_DISABLE).equals(SchedulerUtil.getScheduler().getScheduledTaskAdminStatus(getScheduleName(scheduleID), getScheduleName(scheduleID))));
        } catch (Exception e) {
            // A failure here leaves whatever fields were already filled in the returned
            // configuration.
            LOGGER.log(Level.SEVERE, "Schedule of " + scheduleID + " not read", e);
        }
        return configuration;
    }

    @Override
    public void updateScheduler(Long scheduleConfigID, JSONObject schedulerValues) {
        Boolean enabled = null;
        try {
            // Read before the delete, which removes the schedule the state is read from. A failed
            // read leaves null, so the new schedule is left as created.
            enabled = !Integer.valueOf(SchedulerUtil.ADMIN_STATUS_DISABLE).equals(SchedulerUtil.getScheduler().getScheduledTaskAdminStatus(getScheduleName(scheduleConfigID), getScheduleName(scheduleConfigID)));
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No schedule yet for " + scheduleConfigID, e);
        }
        deleteScheduler(scheduleConfigID);
        // Copies the caller's values so the two puts below do not change the caller's object.
        JSONObject values = new JSONObject(schedulerValues, JSONObject.getNames(schedulerValues));
        values.put("SCHEDULER_CONFIG_ID", scheduleConfigID);
        // Keeps an update from running the task straight away.
        values.put("START_INSTANTLY", false);
        createCalendarScheduler(values);
        if (Boolean.FALSE.equals(enabled)) {
            enableDisableScheduler(scheduleConfigID, false);
        }
    }

    @Override
    public boolean deleteScheduler(Long scheduleConfigID) {
        try {
            Long taskScheduleID = SchedulerUtil.getScheduleID(getScheduleName(scheduleConfigID));
            // A missing engine schedule of that name gives false, as does any error.
            if (taskScheduleID == null) {
                return false;
            }
            getAdapter().deleteSchedule(new JSONArray().put(taskScheduleID));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schedule of " + scheduleConfigID + " not deleted", e);
            return false;
        }
    }

    @Override
    public boolean enableDisableScheduler(Long scheduleConfigID, boolean status) {
        try {
            Long taskScheduleID = SchedulerUtil.getScheduleID(getScheduleName(scheduleConfigID));
            if (taskScheduleID == null) {
                return false;
            }
            getAdapter().enableOrDisableSchedule(new JSONArray().put(taskScheduleID), status);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schedule of " + scheduleConfigID + " not " + (status ? "enabled" : "disabled"), e);
            return false;
        }
    }
}
