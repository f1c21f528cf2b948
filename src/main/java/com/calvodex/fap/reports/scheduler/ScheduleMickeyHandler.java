/*
 * Builds and looks up the database rows behind a report schedule. The create helpers each add one
 * row (Task_Input, Periodic, Calendar or Scheduled_Task) to a caller's DataObject that already
 * holds a Schedule row, copying its SCHEDULE_ID. They persist nothing themselves, so the caller
 * adds them all and then saves the DataObject. The public static methods read or change persisted
 * rows directly through CommonUtil's persistence, each one filtering by SCHEDULE_ID.
 */
package com.calvodex.fap.reports.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.SchedulerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class ScheduleMickeyHandler {

    /**
     * Uses the same logger name as ScheduleTaskHandler, so both classes write to one log.
     */
    protected static Logger logger = Logger.getLogger("ScheduleReportLogger");

    /**
     * Sets ADMIN_STATUS on every Scheduled_Task row of the schedule. True writes 3, the value
     * createScheduledTask gives new tasks, and false writes 4. A schedule with no task rows is
     * left unchanged and raises no error.
     */
    public static void enableDisableScheduler(Long schedulerId, boolean status) throws Exception {
        Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), schedulerId, 0);
        DataObject dob = CommonUtil.getPersistence().get("Scheduled_Task", c);
        Iterator iter = dob.getRows("Scheduled_Task");
        while (iter.hasNext()) {
            Row r = (Row) iter.next();
            r.set("ADMIN_STATUS", (Integer) (status ? 3 : 4));
            dob.updateRow(r);
            CommonUtil.getPersistence().update(dob);
        }
    }

    /**
     * Returns the SCHEDULE_NAME of the first matching row. It returns null when no row matches, or
     * when the lookup throws DataAccessException, which is printed rather than rethrown.
     */
    public static String getScheduleName(Long schduleId) {
        Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schduleId, 0);
        try {
            ArrayList<HashMap<String, Object>> scheduleDetails = CommonDBUtils.getTableValues("Schedule", criteria);
            if (scheduleDetails != null && scheduleDetails.size() > 0) {
                HashMap<String, Object> detail = scheduleDetails.get(0);
                 
                return (String) detail.get("SCHEDULE_NAME");
            } else {
                 
                return null;
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
             
            return null;
        }

    }

    /**
     * Reads first and deletes only when a Schedule row exists, so an unknown id does nothing; the
     * delete reuses the same criteria.
     */
    public static void deleteScheduler(Long scheduleId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0);

        DataObject o = CommonUtil.getPersistence().get("Schedule", crit);
        if (!o.isEmpty()) {
            CommonUtil.getPersistence().delete(crit);
        }

    }

    /**
     * Returns null rather than a row when the schedule has no Calendar row; getPeriodicRow below
     * does the same for Periodic rows.
     */
    public static Row getCalendarObject(Long schedule_id) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), schedule_id, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("Calendar", criteria);
        return dataObj.isEmpty() ? null : dataObj.getFirstRow("Calendar");
    }

    public static Row getPeriodicRow(Long schedule_id) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), schedule_id, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("Periodic", criteria);
        return dataObj.isEmpty() ? null : dataObj.getFirstRow("Periodic");
    }

    /**
     * Adds a Task_Input row tying the ReportScheduler task to the schedule in dataObj. It needs
     * the Schedule row to be present and scheduleData to carry a boolean testNow.
     */
    protected static void CreateTaskInput(JSONObject scheduleData, DataObject dataObj) throws Exception {

        Row taskInputRow = new Row("Task_Input");
        Row schRow = dataObj.getRow("Schedule");

        taskInputRow.set("TASK_ID", SchedulerUtil.getTaskID(ScheduleConstants.ReportScheduler.name()));
        taskInputRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
        // A test run pins the first execution two minutes ahead, 2 * 60 * 1000 = 120000 ms past
        // now; otherwise SCHEDULE_TIME stays unset.
        if (scheduleData.getBoolean("testNow")) {
            taskInputRow.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis() + 2 * 60 * 1000));
        }
        dataObj.addRow(taskInputRow);
    }

    /**
     * A null startDate leaves START_DATE unset. Any exception, such as a null timePeriod failing
     * to unbox, is printed and swallowed, so the caller carries on with no Periodic row in schDo.
     */
    protected static void createPeriodicScheduler(DataObject schDo, Integer timePeriod, Date startDate, String unitOfTime) {
        try {
            Row periodicRow = new Row("Periodic");
            Row schRow = schDo.getRow("Schedule");

            periodicRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
            periodicRow.set("TIME_PERIOD", Long.valueOf(timePeriod));
            periodicRow.set("UNIT_OF_TIME", unitOfTime);
            if (startDate != null) {
                periodicRow.set("START_DATE", new Timestamp(startDate.getTime()));
            }

            schDo.addRow(periodicRow);

            logger.info("Periodic scheduler created with time interval : " + timePeriod + " " + unitOfTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * calRowConf produces the Calendar row itself, and only SCHEDULE_ID is copied in from the
     * Schedule row. Failures are printed and not rethrown, as in createPeriodicScheduler.
     */
    protected static void createCalendarScheduler(DataObject schDo, CalendarRowConfig calRowConf) {
        try {
            Row calendarRow = calRowConf.toCalendarRow();
            Row schRow = schDo.getRow("Schedule");
            calendarRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));

            schDo.addRow(calendarRow);
            logger.info("Calendar scheduler created with repeat type " + calendarRow.get("REPEAT_FREQUENCY") + " and interval of " + calendarRow.get("SKIP_FREQUENCY"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the Scheduled_Task row that binds taskName's task id to the schedule. It starts at
     * ADMIN_STATUS 3, the value enableDisableScheduler writes for true, and skips missed runs.
     */
    protected static void createScheduledTask(DataObject schDo, String taskName) throws Exception {
        Row taskRow = new Row("Scheduled_Task");
        Row schRow = schDo.getRow("Schedule");

        taskRow.set("ADMIN_STATUS", 3);
        taskRow.set("AUDIT_FLAG", true);
        taskRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
        taskRow.set("SCHEDULE_MODE", 1);
        taskRow.set("TASK_ID", SchedulerUtil.getTaskID(taskName));
        taskRow.set("TRANSACTION_TIME", -1);
        taskRow.set("SKIP_MISSED_SCHEDULE", Boolean.TRUE);

        schDo.addRow(taskRow);
    }

    /**
     * Both getters read through getFAPSchedulerRow, so they need a DSPScheduler row to exist for
     * the schedule.
     */
    public static Long getFAPSChedulerId(Long schedule_id) throws Exception {
        Row row = getFAPSchedulerRow(schedule_id);
        return (Long) row.get("SCHEDULER_ID");
    }

    public static Long getFAPSChedulerUserId(Long schedule_id) throws Exception {
        Row row = getFAPSchedulerRow(schedule_id);
        return (Long) row.get("USER_ID");
    }

    /**
     * Takes the first DSPScheduler row directly, without the isEmpty check that the Calendar and
     * Periodic lookups make.
     */
    public static Row getFAPSchedulerRow(Long schedule_id) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DSPScheduler", "SCHEDULE_ID"), schedule_id, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("DSPScheduler", criteria);
        return dataObj.getFirstRow("DSPScheduler");
    }

}
