/*
 * Builds, reads, updates, enables, disables and deletes the task-engine schedules behind
 * table-export jobs, and keeps each one's ELATableExportSchedules row in step with its Schedule,
 * Periodic or Calendar, and Task_Input rows. Create and update turn a request JSON (FREQUENCY, a
 * TIME object, name, class and email fields) into a periodic or calendar schedule and return a
 * DataObject ready to store. getScheduleQuery joins the export row to the task-engine tables, and
 * both getScheduleInfo and the update path read through it. Enable, disable and delete act through
 * the Scheduler by instance or schedule id and commit technician audit entries unless told not to.
 */
package com.calvodex.ela.server.common.schedule.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.util.JSONUtil;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleUtil {


    /**
     * Reads the RUN_ON_WEEKDAYS array, sorts it and hands it to CalendarRowConfig for encoding, so
     * [5,1,3] is encoded as [1,3,5] and input order never changes the result. If the key is
     * missing or an element is not an int, the error is printed and 0 is returned.
     */
    public static int setWeekDaysParams(JSONObject additionalParams) {
        try  {
            JSONArray daysOfWeek = additionalParams.getJSONArray("RUN_ON_WEEKDAYS") ;
            int[] array = new int[daysOfWeek.length()];
            for(int i = 0; i < daysOfWeek.length(); i++) {
                array[i] = daysOfWeek.getInt(i);
            }

            Arrays.sort(array);
            return CalendarRowConfig.encodeDaysOfWeek(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Maps the stored EXPORT_FREQUENCY integers to schedule kinds. isPeriodic decides which
     * builder is used: ONCE, HOURLY, DAILY and EVERY become Periodic schedules, and WEEKLY and
     * MONTHLY become Calendar schedules.
     */
    public enum Frequency {

        ONCE(0),
        HOURLY(1),
        DAILY(2),
        WEEKLY(3),
        MONTHLY(4),
        EVERY(5);

        /**
         * The integer written to and read from EXPORT_FREQUENCY and the request's FREQUENCY.
         */
        private int value;

        Frequency(int value) {
            this.value = value;
        }

        /**
         * Returns null for any value outside 0 to 5. Callers that call isPeriodic on the result
         * without a null check will throw in that case.
         */
        public static Frequency getFrequency(int freqValue) {

            switch(freqValue) {

                case 0:
                    return ONCE;
                case 1:
                    return HOURLY;
                case 2:
                    return DAILY;
                case 3:
                    return WEEKLY;
                case 4:
                    return MONTHLY;
                case 5:
                    return EVERY;
                default:
                    return null;

            }
        }

        public int getValue() {
            return value;
        }

        /**
         * Values 0, 1, 2 and 5 are periodic. For example, WEEKLY (3) fails both tests and is
         * treated as a calendar schedule.
         */
        public boolean isPeriodic() {
            return (value<3 || value==5 ? true : false);
        }

    }

    /**
     * Resolves an export id to its task-engine SCHEDULE_ID. Returns null when no row matches and
     * also when any exception occurs, so callers cannot tell a missing export from a failed
     * lookup.
     */
    public static Long getScheduleID(Long elaScheduleId) {

        Criteria criteria = new Criteria(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"),elaScheduleId, 0);
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get("ELATableExportSchedules", criteria);
            if (dataObject == null || dataObject.isEmpty()) {
                return null;
            }
            Row schedule = dataObject.getFirstRow("ELATableExportSchedules");
            return (Long) schedule.get("SCHEDULE_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Asks the scheduler to prepone the given task instance so that it runs now instead of waiting
     * for its next slot. Failures are printed and swallowed.
     */
    public static void startScheduleNow(Long instenceID) {
        try
        {
            PersistenceDBUtil.getScheduler().preponeTask(instenceID);
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    /**
     * Looks up a schedule by its internal SCHEDULE_NAME, not the display name, and returns the
     * first match or null. Database errors propagate to the caller.
     */
    public static Long getScheduleID(String scheduleName) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));
        selectQuery.addSelectColumn(Column.getColumn("Schedule","*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        DataObject scheduleDO = DataAccess.get(selectQuery);
        if(!scheduleDO.isEmpty()) {
            return (Long) scheduleDO.getFirstRow("Schedule").get("SCHEDULE_ID");
        }
        return null;
    }

    /**
     * The DataObject must already hold a Periodic row. The whole DataObject is written back, so
     * any other pending changes in it are persisted too, and errors, including a missing row, are
     * only printed.
     */
    public static void changePeriodicScheduleInterval( DataObject dobj, Long time)
    {
        try
        {
            Row  periodic = dobj.getFirstRow("Periodic");
            periodic.set("TIME_PERIOD", time);
            dobj.updateRow(periodic);
            PersistenceDBUtil.getPersistence().update(dobj);
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * 3 is the admin status this class uses for enabled, matching enableDisableSchedule and
     * isScheduleEnabled.
     */
    public static void enableSchedule(Long instenceID) {

        try
        {
            PersistenceDBUtil.getScheduler().setTaskInputAdminStatus(instenceID,3);
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * 4 is the admin status this class uses for disabled.
     */
    public static void disableSchedule(Long instenceID) {

        try
        {
            PersistenceDBUtil.getScheduler().setTaskInputAdminStatus(instenceID,4);
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Deletes with an audit entry for each schedule.
     */
    public static void deleteSchedule(JSONArray scheduleIDs) {
        deleteSchedule(scheduleIDs, true);
    }

    /**
     * Each id is handled in its own try, so a bad id or a failed removal is printed and the loop
     * moves on to the next id. Earlier deletions are kept.
     */
    public static void deleteSchedule(JSONArray scheduleIDs, Boolean auditEntryRequired) {
        for (int i = 0; i < scheduleIDs.length(); i++) {

            try {
                Long schedule = scheduleIDs.getLong(i);
                // The schedule is loaded before removal because its SCHEDULE_NAME is needed both
                // to find the matching TaskEngine_Task rows and for the audit entry.
                DataObject dobj = PersistenceUtil.getSchedule(schedule);
                Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),
                        dobj.getFirstValue("Schedule", "SCHEDULE_NAME"), 0);
                // The scheduler removes the schedule first, and then task rows whose TASK_NAME
                // equals the schedule name are deleted directly from the table.
                PersistenceDBUtil.getScheduler().removeSchedule(schedule);
                DBUtil.deleteExistingRows("TaskEngine_Task", criteria);

                // A null auditEntryRequired fails on unboxing and lands in the catch, after the
                // deletion has already happened.
                if (auditEntryRequired) {
                    new ELATechnicianAuditEntry(
                            ELATechnicianAuditEntry.AuditModules.SCHEDULE,
                            ELATechnicianAuditEntry.AuditActions.DELETE,
                            "AUDIT_DELETE_SCHEDULE",
                            (String) dobj.getFirstValue("Schedule", "SCHEDULE_NAME"),
                            "ads.technician_audit.success.message"
                    ).commitEntry();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks the task-engine Schedule table by internal name. isScheduleExists checks export
     * display names instead.
     */
    public static boolean isScheduleNameExists(String scheduleName) {

        Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
        return DBUtil.getCountInt("Schedule", criteria) > 0;
    }

    /**
     * Enables or disables with an audit entry for each affected task input.
     */
    public static void enableDisableSchedule(JSONArray scheduleIds, Boolean enable) throws BaseStatusCode {
        enableDisableSchedule(scheduleIds, enable, true);
    }

    /**
     * Loads every Task_Input row for the given schedule ids together with its Schedule row, sets
     * each instance's admin status, and audits by schedule name. Any failure is rethrown as a
     * status code, but instances already updated before the failure keep their new status.
     */
    public static void enableDisableSchedule(JSONArray scheduleIds, Boolean enable,Boolean auditEntryRequired) throws BaseStatusCode {

        try {

            // The whole id array is passed as one criteria value, so all the schedules are fetched
            // in a single query.
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), JSONUtil.toLongArray(scheduleIds), 8);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
            selectQuery.addJoin(new Join("Task_Input", "Schedule",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("Task_Input", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "*"));
            selectQuery.setCriteria(criteria);

            DataObject dObj = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator iterator = dObj.getRows("Task_Input");
            Scheduler dbScheduler = PersistenceDBUtil.getScheduler();

            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // Fetches the Schedule row linked to this Task_Input row inside the same
                // DataObject. Its name is used only for the audit text.
                Row scheduleRow = dObj.getRow("Schedule", row);

                dbScheduler.setTaskInputAdminStatus((Long) row.get("INSTANCE_ID"), enable ? 3 : 4);

                // A schedule with several Task_Input rows gets one status change and one audit
                // entry for each row.
                if (auditEntryRequired) {
                    if (enable) {
                        new ELATechnicianAuditEntry(
                                ELATechnicianAuditEntry.AuditModules.SCHEDULE,
                                ELATechnicianAuditEntry.AuditActions.ENABLE,
                                "AUDIT_ENABLE_SCHEDULE",
                                (String) scheduleRow.get("SCHEDULE_NAME"),
                                "ads.technician_audit.success.message"
                        ).commitEntry();

                    } else {
                        new ELATechnicianAuditEntry(
                                ELATechnicianAuditEntry.AuditModules.SCHEDULE,
                                ELATechnicianAuditEntry.AuditActions.DISABLE,
                                "AUDIT_DISABLE_SCHEDULE",
                                (String) scheduleRow.get("SCHEDULE_NAME"),
                                "ads.technician_audit.success.message"
                        ).commitEntry();
                    }
                }
            }

        } catch(Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    /**
     * Translates export ids to schedule ids and delegates to the auditing overload. When no export
     * row matches, nothing happens and no error is raised.
     */
    public static void enableDisableELASchedules(JSONArray exportIDs, Boolean isEnable) throws BaseStatusCode {

        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"), JSONUtil.toLongArray(exportIDs), 8);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("ELATableExportSchedules", criteria);

            Iterator iter = dobj.getRows("ELATableExportSchedules");
            if(iter.hasNext()) {

                JSONArray scheduleIDs = new JSONArray();

                // The loop collects every matching SCHEDULE_ID first, so the scheduler work
                // happens in one call.
                while (iter.hasNext()) {

                    Row row = (Row) iter.next();
                    scheduleIDs.put(row.get("SCHEDULE_ID"));
                }

                enableDisableSchedule(scheduleIDs, isEnable);
            }
        }
        catch (DataAccessException dae)
        {
            dae.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }


    /**
     * Validates the request, builds the periodic or calendar schedule, and adds a new
     * ELATableExportSchedules row to that schedule's DataObject. The result is returned without
     * being written, so the caller must persist it. The audit entry is committed here, before that
     * write.
     */
    public static DataObject getNewScheduleDO(JSONObject request,Long userID,Locale locale) throws BaseStatusCode {

        try {

            // Display names must be unique among export schedules. This check runs before anything
            // is built or changed.
            if (isScheduleExists(request.optString("SCHEDULE_DISPLAY_NAME",null))) {
               throw BaseStatusCode.getBaseStatusCode(7938);
            }

            // This mutates the caller's request. It must happen before the schedule builders run,
            // because they read SCHEDULE_NAME from the request. For example, display name "Weekly"
            // becomes "ELA Schedule : Weekly".
            if(!request.has("SCHEDULE_NAME"))
            {
                request.put("SCHEDULE_NAME",new StringBuilder("ELA Schedule : ").append(request.optString("SCHEDULE_DISPLAY_NAME",null)).toString());
            }

            JSONObject time = request.getJSONObject("TIME");
            ELABaseScheduleImpl schedule = null;
            Integer frequency = request.getInt("FREQUENCY");
            Frequency scheduleFrequency = Frequency.getFrequency(frequency);

            // The status code thrown here is not a JSONException or DataAccessException, so it
            // passes the catch below unchanged.
            if(scheduleFrequency == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            else if(scheduleFrequency.isPeriodic()) {
                schedule = getPeriodicSchedule(frequency, request);
            }
            else {
                schedule = getCalendarSchedule(frequency, request);
            }

            DataObject dobj = schedule.getDataObject();
            Row row = new Row("ELATableExportSchedules");
            // Fills the generated column values of the new row before the other columns are set.
            DataAccess.generateValues(row);
            row.set("SCHEDULE_ID", schedule.getScheduleId());
            row.set("SCHEDULE_DISPLAY_NAME", request.optString("SCHEDULE_DISPLAY_NAME",null));
            row.set("AUTHOR", userID);
            row.set("EMAIL_ADDRESS", request.optString("EMAIL_ADDRESS",null));

            // Without an EMAIL_SUBJECT, the localized default subject for the given locale is
            // stored. Update, by contrast, leaves the old subject in place.
            if(request.has("EMAIL_SUBJECT"))
            {
                row.set("EMAIL_SUBJECT", request.optString("EMAIL_SUBJECT",null));
            }
            else {
                row.set("EMAIL_SUBJECT", ProductBundle.getInstance().getString(locale,"ela.schedule.defaultMailSubject"));
            }

            row.set("EXPORT_FREQUENCY", frequency);
            // Missing TIME fields are stored as TYPE 0 and HOURS/MINUTES -1.
            row.set("EXPORT_TIME_TYPE", time.optInt("TYPE", 0));
            row.set("HOURS", time.optInt("HOURS", -1));
            row.set("MINUTES", time.optInt("MINUTES", -1));
            dobj.addRow(row);

            // Auditing is skipped only when auditEntryNotNeeded is true. Its absence means the
            // entry is written.
            if(!request.optBoolean("auditEntryNotNeeded")) {

                new ELATechnicianAuditEntry(
                        ELATechnicianAuditEntry.AuditModules.SCHEDULE,
                        ELATechnicianAuditEntry.AuditActions.ADD,
                        "AUDIT_ADD_SCHEDULE",
                        request.optString("SCHEDULE_NAME",null),
                        "ads.technician_audit.success.message"
                ).commitEntry();

            }

            return dobj;
        }
        catch (JSONException | DataAccessException exp)
        {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
    }

    /**
     * A request without a numeric EXPORT_ID is reported as a status code before any query runs.
     */
    public static DataObject getUpdatedScheduleDO(JSONObject request) throws BaseStatusCode {

        try
        {
            SelectQuery selectQuery = getScheduleQuery(request.getLong("EXPORT_ID"));
            return getUpdatedScheduleDO(selectQuery, request);
        }
        catch (JSONException exp)
        {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }


    }

    /**
     * Reloads the stored schedule through the given query and rewrites it from the request. Four
     * cases depend on whether the old and new frequencies are periodic. Both periodic: edit the
     * Periodic row. Both calendar: replace the Calendar row's values. Periodic to calendar: swap
     * the Periodic row for a Calendar row. Calendar to periodic: swap the other way. The result is
     * returned unsaved, and every failure becomes one status code.
     */
    public static DataObject getUpdatedScheduleDO(SelectQuery selectQuery, JSONObject request) throws BaseStatusCode {

        try
        {
            JSONObject time = request.getJSONObject("TIME");
            Integer frequency = request.getInt("FREQUENCY");

            // This adds columns to the caller's query object, so the query is changed after the
            // call.
            selectQuery.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
            selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));

            DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
            Row row = dobj.getRow("ELATableExportSchedules");

            // An unknown FREQUENCY gives a null Frequency, and the call on it throws. The catch
            // turns that into the status code.
            if(Frequency.getFrequency(frequency).isPeriodic() && Frequency.getFrequency((int)row.get("EXPORT_FREQUENCY")).isPeriodic())
            {
                PeriodicScheduleImpl ps = getPeriodicSchedule(frequency, request);
                Row periodicRow = dobj.getRow("Periodic");
                periodicRow.set("TIME_PERIOD", ps.getTimePeriod());
                periodicRow.set("UNIT_OF_TIME", ps.getUnitsOfTime().getCondnString());
                // Dates are formatted with the shared DATEFORMAT, and a null start or end date is
                // stored as null. Only the ONCE frequency sets an end date.
                periodicRow.set("START_DATE", ps.getStartDate()!= null ? ELABaseScheduleImpl.DATEFORMAT.format(ps.getStartDate()) : null);
                periodicRow.set("END_DATE", ps.getEndDate() != null ? ELABaseScheduleImpl.DATEFORMAT.format(ps.getEndDate()) : null);
                periodicRow.set("EXECUTE_IMMEDIATELY", ps.isExecuteImediately());
                Row taskInput = dobj.getRow("Task_Input");
                taskInput.set("SCHEDULE_TIME", ELABaseScheduleImpl.DATEFORMAT.format(ps.getInitialScheduleTime()));

                dobj.updateRow(periodicRow);
                dobj.updateRow(taskInput);
            }
            else if(!Frequency.getFrequency(frequency).isPeriodic() && !Frequency.getFrequency((int)row.get("EXPORT_FREQUENCY")).isPeriodic())
            {
                Row rowCal = dobj.getRow("Calendar");
                // The builder makes a fresh Calendar config row. Stamping it with the stored
                // SCHEDULE_ID lets updateRow target the existing row instead of a new one.
                CalendarScheduleImpl cs = getCalendarSchedule(frequency, request);
                Row taskInput = dobj.getRow("Task_Input");
                taskInput.set("SCHEDULE_TIME", ELABaseScheduleImpl.DATEFORMAT.format(cs.getInitialScheduleTime()));
                Row calRow = cs.getConfigRow();
                calRow.set("SCHEDULE_ID", rowCal.get("SCHEDULE_ID"));
                dobj.updateRow(calRow);
                dobj.updateRow(taskInput);

            }
            else if(!Frequency.getFrequency(frequency).isPeriodic())
            {
                Row rowPeriodic = dobj.getRow("Periodic");
                CalendarScheduleImpl cal = getCalendarSchedule(frequency, request);
                Row taskInput = dobj.getRow("Task_Input");
                taskInput.set("SCHEDULE_TIME", ELABaseScheduleImpl.DATEFORMAT.format(cal.getInitialScheduleTime()));
                Row calRow = cal.getConfigRow();
                calRow.set("SCHEDULE_ID", rowPeriodic.get("SCHEDULE_ID"));
                dobj.deleteRow(rowPeriodic);
                dobj.addRow(calRow);
                dobj.updateRow(taskInput);

            }
            else
            {
                // Reached when a calendar schedule becomes periodic, such as MONTHLY (4) to HOURLY
                // (1). The Calendar row is replaced by a Periodic row under the same SCHEDULE_ID.
                // This branch leaves Task_Input unchanged.
                Row rowCal = dobj.getRow("Calendar");
                PeriodicScheduleImpl ps = getPeriodicSchedule(frequency, request);

                Row rowPeriodic = ps.getConfigRow();
                rowPeriodic.set("SCHEDULE_ID", rowCal.get("SCHEDULE_ID"));
                dobj.deleteRow(rowCal);
                dobj.addRow(rowPeriodic);
            }

            row.set("EMAIL_ADDRESS", request.optString("EMAIL_ADDRESS",null));

            // The subject is overwritten only when the request supplies one.
            if(request.has("EMAIL_SUBJECT"))
            {
                row.set("EMAIL_SUBJECT", request.optString("EMAIL_SUBJECT",null));
            }

            row.set("EXPORT_FREQUENCY", frequency);
            row.set("EXPORT_TIME_TYPE", time.optInt("TYPE",0));
            row.set("HOURS", time.optInt("HOURS",-1));
            row.set("MINUTES", time.optInt("MINUTES",-1));
            dobj.updateRow(row);

            new ELATechnicianAuditEntry(
                    ELATechnicianAuditEntry.AuditModules.SCHEDULE,
                    ELATechnicianAuditEntry.AuditActions.UPDATE,
                    "AUDIT_UPDATE_SCHEDULE",
                    getScheduleInfo(Long.valueOf(request.getLong("EXPORT_ID"))).optString("SCHEDULE_NAME",null),
                    "ads.technician_audit.success.message"
            ).commitEntry();

            return dobj;
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    /**
     * Flattens a schedule DataObject into JSON. The export row must be present, while the
     * Periodic, Calendar, Task_Input and Schedule rows are each added only if found. Because
     * org.json's put drops a key whose value is null, columns that are null are absent from the
     * result.
     */
    public static JSONObject getScheduleInfo(DataObject dobj) throws BaseStatusCode {

        JSONObject schedule = new JSONObject();

        try
        {

            Row row = dobj.getRow("ELATableExportSchedules");

            schedule.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
            schedule.put("SCHEDULE_DISPLAY_NAME", row.get("SCHEDULE_DISPLAY_NAME"));
            schedule.put("FREQUENCY", row.get("EXPORT_FREQUENCY"));
            schedule.put("EXPORT_TIME_TYPE", row.get("EXPORT_TIME_TYPE"));
            schedule.put("HOURS", row.get("HOURS"));
            schedule.put("MINUTES", row.get("MINUTES"));
            schedule.put("EMAIL_ADDRESS", row.get("EMAIL_ADDRESS"));
            schedule.put("EMAIL_SUBJECT", row.get("EMAIL_SUBJECT"));
            row = dobj.getRow("Periodic");

            if(row != null)
            {
                // A periodic schedule reports its start date as SCHEDULE_AT and its period as
                // EVERY_MINUTES, whatever unit the period was stored in.
                schedule.put("SCHEDULE_AT", row.get("START_DATE"));
                schedule.put("EVERY_MINUTES", row.get("TIME_PERIOD"));
            }

            row = dobj.getRow("Calendar");

            if(row != null)
            {
                schedule.put("DAY_OF_WEEK", row.get("DAY_OF_WEEK"));


                // When USE_DATE_IN_REVERSE is set, the stored DATE_OF_MONTH is mapped back by
                // subtracting it from 31. For example, a stored 1 is reported as 30. A null flag
                // fails on unboxing and becomes the status code.
                boolean useInReverse = (boolean)row.get("USE_DATE_IN_REVERSE");

                if(useInReverse)
                {
                    schedule.put("DATE_OF_MONTH", 31 - (int)row.get("DATE_OF_MONTH"));
                }
                else
                {
                    schedule.put("DATE_OF_MONTH", row.get("DATE_OF_MONTH"));
                }

            }

            row = dobj.getRow("Task_Input");
            if(row != null)
            {
                schedule.put("SCHEDULE_TIME", row.get("SCHEDULE_TIME"));
            }

            row = dobj.getRow("Schedule");
            if(row != null)
            {
                schedule.put("SCHEDULE_NAME", row.get("SCHEDULE_NAME"));
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7429);
        }

        return schedule;
    }

    /**
     * Loads one export's joined rows by export id and flattens them. Lookup and conversion errors
     * both surface as the same status code.
     */
    public static JSONObject getScheduleInfo(Long exportID) throws BaseStatusCode {

        try
        {
            SelectQuery selectQuery = ScheduleUtil.getScheduleQuery(exportID);
            DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
            return getScheduleInfo(dobj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7429);
        }

    }

    /**
     * Builds a periodic schedule from the request's TIME object. The schedule class named in the
     * request must be loadable, or a status code is thrown. Missing required TIME keys raise
     * JSONException.
     */
    private static PeriodicScheduleImpl getPeriodicSchedule(Integer frequency, JSONObject request) throws JSONException, BaseStatusCode {

        JSONObject time = request.getJSONObject("TIME");
        PeriodicScheduleImpl periodicSchedule = new PeriodicScheduleImpl(request.optString("SCHEDULE_NAME"),getScheduleClass(request.optString("SCHEDULE_CLASS",null)));

        // ONCE uses the SCHEDULE_AT epoch milliseconds as the initial time, the start date and the
        // end date, with a 100-second period.
        if (Frequency.getFrequency(frequency) == Frequency.ONCE) {

            Date date = new Date(time.getLong("SCHEDULE_AT"));
            periodicSchedule.setTimePeriod(100L);
            periodicSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.SECONDS);
            periodicSchedule.setInitialScheduleTime(date);
            periodicSchedule.setStartDate(date);
            periodicSchedule.setEndDate(date);
        } else {

            // The start is computed from the current time, so repeated calls give different
            // initial times.
            DateTime date = new DateTime(new Date());

            // EVERY keeps the current time to the millisecond as its start and repeats every
            // EVERY_MINUTES minutes.
            if (Frequency.getFrequency(frequency) == Frequency.EVERY) {

                periodicSchedule.setTimePeriod(time.getLong("EVERY_MINUTES"));
                periodicSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.MINUTES);
            } else {

                // HOURLY keeps the current hour and sets only the minute. For example, at 10:47
                // with MINUTES 15 it starts at 10:15:00.
                if (Frequency.getFrequency(frequency) == Frequency.HOURLY) {
                    periodicSchedule.setTimePeriod(1L);
                } else {
                    // DAILY sets hour and minute on today's date. For example, at 10:47:12 with
                    // HOURS 9 and MINUTES 30 it gives 09:30:00.000 today, which can be earlier
                    // than now.
                    periodicSchedule.setTimePeriod(24L);
                    date = date.withHourOfDay(time.getInt("HOURS"));
                }

                date = date.withMinuteOfHour(time.getInt("MINUTES"));
                // Zeroing seconds and milliseconds makes the run fall exactly on the requested
                // minute.
                date = date.withSecondOfMinute(0).withMillisOfSecond(0);

                periodicSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.HOURS);
            }

            periodicSchedule.setInitialScheduleTime(date.toDate());
            periodicSchedule.setStartDate(date.toDate());
        }

        // Skip-missed is set for every periodic schedule built here.
        periodicSchedule.setSkipMissedSchedule(true);
        return periodicSchedule;
    }

    /**
     * Builds a calendar schedule. Only WEEKLY reads DAY_OF_WEEK; any other frequency passed in is
     * treated as MONTHLY and reads DATE_OF_MONTH. Both cases require HOURS and MINUTES.
     */
    private static CalendarScheduleImpl getCalendarSchedule(Integer frequency, JSONObject request) throws JSONException, BaseStatusCode {

        JSONObject time = request.getJSONObject("TIME");
        CalendarScheduleImpl calendarSchedule = new CalendarScheduleImpl(request.optString("SCHEDULE_NAME"),getScheduleClass(request.optString("SCHEDULE_CLASS",null)));

        if (Frequency.getFrequency(frequency) == Frequency.WEEKLY) {

            calendarSchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.WEEKLY);
            calendarSchedule.setDayOfWeek(time.getInt("DAY_OF_WEEK"));
        } else {

            calendarSchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.MONTHLY);
            calendarSchedule.setDateOfMonth(time.getInt("DATE_OF_MONTH"));
        }

        // The time of day is stored as seconds after midnight. For example, HOURS 9 and MINUTES 30
        // give 9*3600 + 30*60 = 34200. The long literals make the arithmetic use long.
        Long secondsOfDay = (time.getInt("HOURS") * 3600l) + (time.getInt("MINUTES") * 60l);
        calendarSchedule.setTimeOfDay(secondsOfDay);
        calendarSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.SECONDS);
        calendarSchedule.setSkipMissedSchedule(true);
        return calendarSchedule;

    }

    /**
     * Every joined table hangs off Schedule by SCHEDULE_ID. The Calendar, Periodic and Task_Input
     * joins use a different join type from the Schedule join, and getScheduleInfo treats those
     * rows as possibly absent. The SCHEDULE_ID columns from the export, Calendar and Periodic
     * tables get aliases so they do not clash with Schedule's own SCHEDULE_ID in the result.
     */
    public static SelectQuery getScheduleQuery() {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELATableExportSchedules"));
        selectQuery.addJoin(new Join(Table.getTable("ELATableExportSchedules"), Table.getTable("Schedule"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Calendar"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Periodic"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Task_Input"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "SCHEDULE_ID", "EXPORT_SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "SCHEDULE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_FREQUENCY"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_TIME_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "AUTHOR"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "HOURS"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "MINUTES"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EMAIL_ADDRESS"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EMAIL_SUBJECT"));

        selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));

        selectQuery.addSelectColumn(Column.getColumn("Calendar", "SCHEDULE_ID", "CAL_SCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar", "DAY_OF_WEEK"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar", "DATE_OF_MONTH"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar", "USE_DATE_IN_REVERSE"));

        selectQuery.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID", "PER_SCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
        selectQuery.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));

        selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));

        return selectQuery;
    }

    /**
     * Same joined query, limited to a single export id.
     */
    public static SelectQuery getScheduleQuery(Long exportID) {

        SelectQuery selectQuery = getScheduleQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"), exportID, 0));
        return selectQuery;
    }

    /**
     * Uniqueness check on export display names, used before a new schedule is created.
     */
    private static boolean isScheduleExists(String name) {
        Criteria criteria = new Criteria(Column.getColumn("ELATableExportSchedules", "SCHEDULE_DISPLAY_NAME"), name, 0);
        return DBUtil.getCountInt("ELATableExportSchedules", criteria) > 0;
    }

    /**
     * Returns the name unchanged if the class can be loaded. An unknown class becomes the status
     * code.
     */
    private static String getScheduleClass(String className) throws BaseStatusCode {

        try
        {
            Class.forName(className);
            return className;
        }
        catch (ClassNotFoundException exp)
        {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Copies the SCHEDULE_TIME held in scheduleData into the stored Task_Input row for the same
     * SCHEDULE_ID. Returns true when it writes, and false when nothing changed or any error
     * occurred.
     */
    public static boolean updateTaskInputTime(DataObject scheduleData) {
        try {

            Row scheduleRow = scheduleData.getRow("ELATableExportSchedules");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
            selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            Row taskInput = dataObject.getRow("Task_Input", criteria);
            Timestamp updatedVal = (Timestamp) scheduleData.getFirstValue("Task_Input", "SCHEDULE_TIME");

            // Skips the write only when the stored time is non-null and equal to the new one. A
            // null stored time is always overwritten. For example, stored 09:30 with new 09:30
            // returns false, and new 10:00 writes and returns true.
            if (!(taskInput.get("SCHEDULE_TIME") == null || (updatedVal.compareTo((Timestamp) taskInput.get("SCHEDULE_TIME")) != 0))) {
                return false;
            }

            taskInput.set("SCHEDULE_TIME", updatedVal);
            dataObject.updateRow(taskInput);
            PersistenceDBUtil.getPersistence().update(dataObject);
            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return false;
    }

    /**
     * Looks the task up by schedule and task name and reports enabled only for status 3, the value
     * the enable methods here set.
     */
    public static boolean isScheduleEnabled(String schedulename,String taskname) throws Exception {
        Integer currentStatus = PersistenceDBUtil.getScheduler().getScheduledTaskAdminStatus(schedulename, taskname);
        return currentStatus.equals(3) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Same 3/4 convention as the instance-id methods, but the task is addressed by schedule and
     * task name.
     */
    public static void enableDisableSchedule(String schedulename, String taskname, Boolean enable) throws Exception
    {
        if (enable){
            PersistenceDBUtil.getScheduler().setScheduledTaskAdminStatus(schedulename, taskname, 3);
        }
        else{
            PersistenceDBUtil.getScheduler().setScheduledTaskAdminStatus(schedulename, taskname, 4);
        }
    }
}
