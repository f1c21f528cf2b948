/*
 * Looks up the task engine's Scheduler bean and acts on schedules through their Task_Input rows. A
 * schedule name resolves to an id, and the id selects that schedule's Task_Input rows. Their
 * INSTANCE_ID values go to the scheduler to change admin status or to run the task at once. An
 * UpdateQuery on SCHEDULE_TIME moves their next run. Every scheduler call goes through
 * getScheduler(), which looks the bean up again each time. The frequency list is built from the
 * Frequency enum alone.
 */
package com.calvodex.ads.fw.onpremise.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules of the task engine, by schedule name or id: their Task_Input instances carry the next
 * run time and the admin status (3 enabled, 4 disabled).
 */
public class SchedulerUtil {

    public static final Integer ADMIN_STATUS_ENABLE = 3;
    public static final Integer ADMIN_STATUS_DISABLE = 4;

    /**
     * How often a configured job runs; ONCE repeats every few minutes.
     */
    public enum Frequency {
        /**
         * The codes are what callers store and pass back to getFrequency, and the order of the
         * constants is the order getScheduleTimePeriods lists them in.
         */
        ONCE(0), DAILY(1), WEEKLY(2), MONTHLY(3);

        private final int code;

        Frequency(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * This is a linear search over the constants. A code with no match, e.g. 5 or -1, throws
         * instead of returning null, so callers reading stored codes must expect
         * IllegalArgumentException.
         */
        public static Frequency getFrequency(int code) {
            for (Frequency frequency : values()) {
                if (frequency.code == code) {
                    return frequency;
                }
            }
            throw new IllegalArgumentException("Unknown frequency " + code);
        }
    }

    public static Scheduler getScheduler() throws Exception {
        // The bean is looked up on each call and not kept in a field, so every method below asks
        // the registry anew.
        return (Scheduler) BeanUtil.lookup("Scheduler");
    }

    public static Long getScheduleID(String scheduleName) throws Exception {
        return PersistenceUtil.getIDByNameForSchedule(scheduleName);
    }

    /**
     * Moves the schedule's pending runs to the given time (ms).
     */
    public static void updateScheduleTime(Long scheduleId, long time) throws DataAccessException {
        // The criteria matches every Task_Input row with this SCHEDULE_ID, so a schedule with
        // several instances has all of them given the same new SCHEDULE_TIME.
        UpdateQuery query = new UpdateQueryImpl("Task_Input");
        query.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        query.setUpdateColumn("SCHEDULE_TIME", new Timestamp(time));
        try {
            getScheduler().updateNextScheduleTime(query);
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Schedule " + scheduleId + " could not be moved", e);
        }
    }

    private static Iterator<?> getTaskInputs(Long scheduleId) throws Exception {
        // All Task_Input rows of the schedule are read at once, and the returned iterator walks
        // that snapshot.
        DataObject inputs = PersistenceUtil.getPersistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        return inputs.getRows("Task_Input");
    }

    public static void enableDisableSchedule(JSONArray scheduleIds, boolean enable) throws Exception {
        // Each element must be readable as a long, or getLong throws. Ids handled before the
        // failure keep their new status, and the ids after it are left untouched.
        for (int i = 0; i < scheduleIds.length(); i++) {
            Iterator<?> inputs = getTaskInputs(scheduleIds.getLong(i));
            while (inputs.hasNext()) {
                // Every instance of each schedule gets the same status: 3 when enabling, 4 when
                // disabling.
                getScheduler().setTaskInputAdminStatus((Long) ((Row) inputs.next()).get("INSTANCE_ID"), enable ? ADMIN_STATUS_ENABLE : ADMIN_STATUS_DISABLE);
            }
        }
    }

    /**
     * Runs the Task_Input instance now.
     */
    public static void startScheduleNow(Long instanceId) throws DataAccessException {
        // This wraps errors the same way as updateScheduleTime, so only DataAccessException leaves
        // this method.
        try {
            getScheduler().preponeTask(instanceId);
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Task " + instanceId + " could not be started", e);
        }
    }

    /**
     * The admin status of the named schedule's first pending run, -1 when it has none.
     */
    public static int getTaskInputAdminStatus(String scheduleName) throws Exception {
        // Three cases give -1: the name resolves to no id, the schedule has no Task_Input rows, or
        // the first row's ADMIN_STATUS is null. A -1 result therefore does not say which case
        // occurred.
        Long scheduleId = getScheduleID(scheduleName);
        if (scheduleId == null) {
            return -1;
        }
        Iterator<?> inputs = getTaskInputs(scheduleId);
        if (!inputs.hasNext()) {
            return -1;
        }
        // Only the first row returned is read. With several instances of differing status, the
        // answer depends on that row order.
        Object status = ((Row) inputs.next()).get("ADMIN_STATUS");
        return status == null ? -1 : ((Number) status).intValue();
    }

    public static JSONArray getScheduleTimePeriods() {
        return getScheduleTimePeriods(Locale.getDefault());
    }

    /**
     * The frequencies a schedule may take: VALUE is the code, DISPLAY_NAME an i18n key.
     */
    public static JSONArray getScheduleTimePeriods(Locale locale) {
        JSONArray periods = new JSONArray();
        for (Frequency frequency : Frequency.values()) {
            // Locale.ROOT keeps the key lowercase under any default locale. E.g. WEEKLY becomes
            // {VALUE: 2, NAME: WEEKLY, DISPLAY_NAME: ads.scheduler.frequency.weekly}.
            periods.put(new JSONObject().put("VALUE", frequency.getCode()).put("NAME", frequency.name()).put("DISPLAY_NAME", "ads.scheduler.frequency." + frequency.name().toLowerCase(Locale.ROOT)));
        }
        return periods;
    }
}
