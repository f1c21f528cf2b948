package com.me.dsp.casb.op.utills;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.framework.utils.SchedulerUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Schedule helpers of the on-premise web gateway part: the last successful run of a task engine
 * schedule, and one-time runs of the gateway's tasks.
 */
public class CasbOpCommonUtils {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Finish time, in milliseconds, of the last successful run of the schedule whose id is kept
     * under the given UVHValues pattern; null when the schedule is unknown or never succeeded.
     */
    public static Long getScheduleLastRunTime(String scheduleUvhPattern) {
        Long scheduleId = CasbQueryUtil.getUVHValues("Schedule", scheduleUvhPattern);
        if (scheduleId == null) {
            return null;
        }
        Date lastRun = SchedulerUtil.getLastScheduleRunTime(scheduleId);
        return lastRun == null ? null : lastRun.getTime();
    }

    /**
     * Runs the task class once, now, on the task engine's pool. Failures are logged.
     */
    public static void initiateSchedule(String taskClassName) {
        initiateSchedule(taskClassName, null);
    }

    /**
     * As initiateSchedule(String); the Schedule_Audit row, when given, ties the run to its
     * schedule so that it counts as a run of that schedule.
     */
    public static void initiateSchedule(String taskClassName, Row scheduleAuditRow) {
        try {
            new SchedulerBean().executeAsynchronously(taskClassName, 0L, null, scheduleAuditRow, 0);
            LOGGER.log(Level.INFO, "Casb_Op - initiateSchedule - {0}", taskClassName);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }
}
