package com.calvodex.ads.fw.onpremise.logretention;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

import com.calvodex.ads.fw.onpremise.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Retention of the server's log files: product parameters ENABLE_LOG_RETENTION and
 * LOG_RETENTION_PERIOD (hours), and the daily LogRetentionSchedule that runs LogRetentionTask.
 */
public class LogRetentionHandler {

    private static final Logger LOGGER = Logger.getLogger(LogRetentionHandler.class.getName());

    public static final String ENABLE_PARAM = "ENABLE_LOG_RETENTION";
    public static final String PERIOD_PARAM = "LOG_RETENTION_PERIOD";
    public static final String SCHEDULE_NAME = "LogRetentionSchedule";

    /** Thirty days. */
    static final int DEFAULT_PERIOD_HOURS = 30 * 24;

    /** The run time of the schedule, seconds into the day (01:00). */
    static final long RUN_TIME_OF_DAY = 3600L;

    /**
     * The retention period in days.
     */
    public static int getLogRetentionPeriod() {
        return getLogRetentionPeriodHours() / 24;
    }

    public static int getLogRetentionPeriodHours() {
        String value = CommonUtil.getProductParamValue(PERIOD_PARAM);
        try {
            int hours = value == null ? DEFAULT_PERIOD_HOURS : Integer.parseInt(value.trim());
            return hours > 0 ? hours : DEFAULT_PERIOD_HOURS;
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Invalid log retention period {0}", value);
            return DEFAULT_PERIOD_HOURS;
        }
    }

    /**
     * Stores the period, in hours; a value that is not a positive number is refused.
     */
    public static void updateLogRetentionPeriod(String hours) {
        int value = Integer.parseInt(hours.trim());
        if (value <= 0) {
            throw new IllegalArgumentException("Log retention period must be positive");
        }
        CommonUtil.setProductParamValue(PERIOD_PARAM, String.valueOf(value));
    }

    public static boolean isEnabled() {
        return Boolean.parseBoolean(CommonUtil.getProductParamValue(ENABLE_PARAM));
    }

    /**
     * Turns retention on or off; the schedule is made on first use.
     */
    public static void enableDisableSchedule(boolean enable) throws Exception {
        CommonUtil.setProductParamValue(ENABLE_PARAM, String.valueOf(enable));
        Long scheduleId = SchedulerUtil.getScheduleID(SCHEDULE_NAME);
        if (scheduleId == null) {
            if (!enable) {
                return;
            }
            CalendarScheduleImpl schedule = new CalendarScheduleImpl(SCHEDULE_NAME, LogRetentionTask.class.getName(), "Deletes log files older than the retention period");
            schedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.DAILY);
            schedule.setTimeOfDay(RUN_TIME_OF_DAY);
            schedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.SECONDS);
            schedule.setSkipMissedSchedule(true);
            schedule.createSchedule();
            return;
        }
        SchedulerUtil.enableDisableSchedule(new JSONArray().put(scheduleId), enable);
    }
}
