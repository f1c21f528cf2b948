/*
 * Saves, updates, lists and deletes scheduled report jobs, using the persistence layer from
 * CommonUtil. Creating or updating goes through createScheduler: it fills one DataObject with
 * Schedule, DSPScheduler, task, task input, frequency and mail rows. It then either adds that
 * object or diffs it against the stored "DspScheduledReports" personality and writes only the
 * changes. The listing joins TaskEngine_Task, Scheduled_Task, Schedule and DSPScheduler, and
 * optionally Periodic and Calendar. Each schedule becomes a map with a readable repeat text from
 * getTimePeriod and the latest run from the Schedule_Audit tables. The other helpers look up
 * schedules by name, user or login id, count them, or delete them.
 */
package com.calvodex.fap.reports.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.reports.scheduler.frequency.Daily;
import com.calvodex.fap.reports.scheduler.frequency.FrequencyManager;
import com.calvodex.fap.reports.scheduler.frequency.Hourly;
import com.calvodex.fap.reports.scheduler.frequency.Monthly;
import com.calvodex.fap.reports.scheduler.frequency.Weekly;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Static helpers built on ScheduleMickeyHandler, whose createScheduledTask and CreateTaskInput add
 * the task rows used here.
 */
public class SchedulerHandler extends ScheduleMickeyHandler {

    /**
     * The rows are built in a fixed order because later steps use rows already added to dataObj.
     * createFAPScheduler adds the Schedule row that the task, frequency and mail rows go with. The
     * "update" flag must be present, since JSONObject.getBoolean throws when the key is missing.
     */
    public static String createScheduler(JSONObject scheduleData) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        createFAPScheduler(dataObj, scheduleData);
        CreateTaskInput(scheduleData, dataObj);

        FrequencyManager.getInstance().setObject(scheduleData, dataObj);
        MailHandler.SetMailProperties(dataObj, scheduleData);

        if (scheduleData.getBoolean("update")) {
            // The update path needs SCHEDULE_ID in scheduleData; createFAPScheduler has already
            // put that id on the new Schedule row, so the diff matches the stored rows.
            Criteria scheduleCriteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleData.getLong("SCHEDULE_ID"), 0);
            DataObject dObj = (DataObject) CommonUtil.getPersistence().getForPersonality("DspScheduledReports", scheduleCriteria);

            return updateScheduler(dataObj, dObj);
        } else {
            CommonUtil.getPersistence().add(dataObj);
            return rb.getString("fap.audit.schedule.successfully_saved");
        }

    }

    /**
     * Counts DSPScheduler rows owned by the user; a user with no schedules gives 0.
     */
    public static int GetTotalScheduleCount(Long userId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("DSPScheduler", "USER_ID"), userId, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DSPScheduler", crit);
        return dObj.size("DSPScheduler");
    }

    /**
     * dObj is the stored state and dataObject the edited one, so the diff carries only changed
     * rows into the update.
     */
    public static String updateScheduler(DataObject dataObject, DataObject dObj) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Row taskRow = dObj.getFirstRow("Scheduled_Task");
        Row scheduleRow = dObj.getFirstRow("DSPScheduler");
        DataObject diffDO = dObj.diff(dataObject); // modified data from dataObj
        if (diffDO.size("Scheduled_Task") > 0) {
            Row row = diffDO.getFirstRow("Scheduled_Task");
            // Copies the stored ADMIN_STATUS back onto the changed task row, so editing a schedule
            // leaves its current status as it was.
            row.set("ADMIN_STATUS", taskRow.get("ADMIN_STATUS"));
            diffDO.updateRow(row);
        }
        // The rebuilt DSPScheduler row has a fresh CREATION_TIME, so the stored one is restored
        // before writing. This step expects the diff to hold a DSPScheduler row, because
        // getFirstRow's result is used directly.
        Row audSchedulerRow = diffDO.getFirstRow("DSPScheduler");
        audSchedulerRow.set("CREATION_TIME", scheduleRow.get("CREATION_TIME"));
        diffDO.updateRow(audSchedulerRow);
        CommonUtil.getPersistence().update(diffDO);
        return rb.getString("fap.audit.schedule.successfully_updated");
    }

    /**
     * Fills messageMap with the schedule name, description, storage path and file format, keyed by
     * the ScheduleConstants names. It expects the personality for schedule_id to hold both a
     * Schedule row and a DSPScheduler row.
     */
    public static void SetFapschedulerDetails(Object schedule_id, Map messageMap) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schedule_id, 0);
        DataObject schedulerDO = CommonUtil.getPersistence().getForPersonality("DspScheduledReports", crit);
        Row fapschedulerRow = schedulerDO.getFirstRow("DSPScheduler");
        Row scheduleRow = schedulerDO.getFirstRow("Schedule");
        messageMap.put(ScheduleConstants.schedule_name.name(), scheduleRow.get("SCHEDULE_NAME"));
        messageMap.put(ScheduleConstants.description.name(), fapschedulerRow.get("DESCRIPTION"));
        messageMap.put(ScheduleConstants.storagePath.name(), fapschedulerRow.get("FILE_STORAGE_PATH"));
        messageMap.put(ScheduleConstants.fileFormat.name(), fapschedulerRow.get("FILE_FORMAT"));
    }

    /**
     * Returns one map per schedule of the given user for the task id stored under the
     * "TaskEngine_Task:task_id:3" key. Any exception is printed and swallowed, so callers get
     * whatever had been collected, often an empty list.
     */
    public static ArrayList<Map> getsavedScheduleList(Properties navigationObject, String sortColumn, Long userId, String sortOrder) throws Exception {
        ArrayList<Map> schedulersList = new ArrayList<Map>();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            Long taskId = DBObjectUtil.getUVHValues("TaskEngine_Task", "TaskEngine_Task:task_id:3");
            SelectQuery query = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));

            Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, 0);

            criteria = criteria.and(new Criteria(Column.getColumn("DSPScheduler", "USER_ID"), userId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("DSPScheduler", "USER_ID"), null, 1));

            Join scheduleTaskJoin = new Join("TaskEngine_Task", "Scheduled_Task", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2);
            Join scheduleJoin = new Join("Scheduled_Task", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
            Join audschedulerJoin = new Join("Schedule", "DSPScheduler", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);

            Join periodicJoin = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1);
            Join calendarJoin = new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1);

            // Columns are chosen table by table, so the returned DataObject holds rows for each
            // joined table that Periodic, Calendar and Scheduled_Task lookups below rely on.
            query.addSelectColumns(getColumnList("DSPScheduler", new String[]{"SCHEDULE_ID", "MODIFICATION_TIME", "USER_ID"}));
            query.setCriteria(criteria);
            query.addJoin(scheduleTaskJoin);
            query.addJoin(scheduleJoin);
            query.addJoin(audschedulerJoin);
            query.addJoin(periodicJoin);
            query.addJoin(calendarJoin);
            query.addSelectColumns(getColumnList("Schedule", new String[]{"SCHEDULE_ID", "SCHEDULE_NAME"}));
            query.addSelectColumns(getColumnList("Scheduled_Task", new String[]{"SCHEDULE_ID", "TASK_ID", "ADMIN_STATUS"}));
            query.addSelectColumn(Column.getColumn("Calendar", "*"));
            query.addSelectColumns(getColumnList("Periodic", new String[]{"SCHEDULE_ID", "TIME_PERIOD", "UNIT_OF_TIME", "START_DATE"}));
            SortColumn sortCol = null;
            // sortColumn is "Table-Column", split at the first '-'; for example
            // "Schedule-SCHEDULE_NAME" gives table Schedule and column SCHEDULE_NAME. A value with
            // no '-' makes substring throw, which the outer catch turns into an empty list.
            if (sortColumn != null && sortOrder != null) {
                logger.log(Level.INFO, "index is " + sortColumn.indexOf("-"));
                String tableName = sortColumn.substring(0, sortColumn.indexOf("-"));
                String columnName = sortColumn.substring(sortColumn.indexOf("-") + 1);
                logger.log(Level.INFO, "column and table name is " + tableName + "   " + columnName);
                // Only "desc", in any case, sorts descending; any other non-null order sorts
                // ascending.
                if (sortOrder.equalsIgnoreCase("desc")) {
                    sortCol = new SortColumn(Column.getColumn(tableName, columnName), false);
                } else {
                    sortCol = new SortColumn(Column.getColumn(tableName, columnName), true);
                }
            }
            if (navigationObject != null) {
                // Both paging values must be stored as Integer objects in the Properties, or the
                // casts throw.
                Range range = new Range((Integer) navigationObject.get("start_value"), (Integer) navigationObject.get("start_range_value"));
                query.setRange(range);
            }
            // Without a usable sort request, the newest modified schedules come first.
            if (sortCol == null) {
                sortCol = new SortColumn(Column.getColumn("DSPScheduler", "MODIFICATION_TIME"), false);
            }
            query.addSortColumn(sortCol);

            DataObject dObj = CommonUtil.getPersistence().get(query);

            if (dObj.size("Schedule") > 0) {
                Iterator iterator = dObj.getRows("Schedule");
                while (iterator.hasNext()) {
                    HashMap scheduleDetails = new HashMap();
                    Row scheduleRow = (Row) iterator.next();
                    scheduleDetails.put("SCHEDULE_ID", (Long) scheduleRow.get("SCHEDULE_ID"));

                    // The stored schedule name is used as a resource bundle key, so the list shows
                    // its localised text.
                    scheduleDetails.put("SCHEDULE_NAME", rb.getString((String) scheduleRow.get("SCHEDULE_NAME")));

                    // Checks again that this schedule belongs to userId; schedules with no
                    // matching DSPScheduler row are left out of the result.
                    Criteria crit = new Criteria(Column.getColumn("DSPScheduler", "SCHEDULE_ID"), (Long) scheduleRow.get("SCHEDULE_ID"), 0);
                    crit = crit.and(new Criteria(Column.getColumn("DSPScheduler", "USER_ID"), userId, 0));
                    DataObject dataObjfap = (DataObject) CommonUtil.getPersistence().get("DSPScheduler", crit);
                    Row audschedulerRow = dataObjfap.getFirstRow("DSPScheduler");
                    if (audschedulerRow != null) {
                        scheduleDetails.put("MODIFICATION_TIME", (Long) audschedulerRow.get("MODIFICATION_TIME"));
                        scheduleDetails.put("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));

                        Criteria taskInputCrit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), (Long) scheduleRow.get("SCHEDULE_ID"), 0);
                        Row taskInputRow = dObj.getRow("Scheduled_Task", taskInputCrit);
                        // ENABLED_STATUS is true only when the task's ADMIN_STATUS equals 3.
                        scheduleDetails.put("ENABLED_STATUS", ((Integer) taskInputRow.get("ADMIN_STATUS")).intValue() == 3);
                        scheduleDetails.put("SCHEDULE_TIME", getTimePeriod(dObj, (Long) scheduleRow.get("SCHEDULE_ID")));
                        // The audit query sorts by SCHEDULE_START_TIME descending, and its first
                        // rows supply the last run's message, status and start time.
                        DataObject dataObject = getRecentScheduleAuditDO((Long) scheduleRow.get("SCHEDULE_ID"));
                        if (!dataObject.isEmpty()) {
                            Row auditRow = dataObject.getFirstRow("DSPSchedulerAuditMapping");
                            scheduleDetails.put("MESSAGE", (String) auditRow.get("MESSAGE"));
                            scheduleDetails.put("SCHEDULE_STATUS", (String) auditRow.get("STATUS"));
                            Row scheduledAuditRow = dataObject.getFirstRow("Schedule_Audit");
                            String dateValue = TimeUtil.getSimpleDateFormat(new Date(((Timestamp) scheduledAuditRow.get("SCHEDULE_START_TIME")).getTime()));

                            scheduleDetails.put("LAST_SCHEDULE_TIME", dateValue);
                        } else {
                            scheduleDetails.put("MESSAGE", "-");
                            scheduleDetails.put("SCHEDULE_STATUS", "SUCCESS");
                            scheduleDetails.put("LAST_SCHEDULE_TIME", "-");
                        }
                        // Builds a per-row id from the schedule id, e.g. 42 gives
                        // "Schedule_Reports_42".
                        scheduleDetails.put("SCHEDULE_CLICK", "Schedule_Reports_" + Long.toString(((Long) scheduleRow.get("SCHEDULE_ID")).longValue()));
                        schedulersList.add(scheduleDetails);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return schedulersList;
    }

    /**
     * Adds a Schedule row and a DSPScheduler row to dataObj, then the report task rows. Every JSON
     * key read here must exist, as JSONObject.get throws on a missing key.
     */
    public static void createFAPScheduler(DataObject dataObj, JSONObject scheduleObj) throws Exception {

        Row schRow = new Row("Schedule");
        // SCHEDULE_ID is set only when the input carries it, which is the update case; a new
        // schedule is added without one.
        if (scheduleObj.has("SCHEDULE_ID")) {
            schRow.set("SCHEDULE_ID", scheduleObj.getLong("SCHEDULE_ID"));
        }

        schRow.set("SCHEDULE_NAME", scheduleObj.get(ScheduleConstants.schedule_name.name()).toString());
        dataObj.addRow(schRow);

        Row fapSchedulerRow = new Row("DSPScheduler");
        // Creation and modification share one timestamp; on update, updateScheduler puts the
        // stored creation time back.
        long time = System.currentTimeMillis();
        fapSchedulerRow.set("FILE_FORMAT", scheduleObj.get(ScheduleConstants.fileFormat.name()).toString());
        fapSchedulerRow.set("CREATION_TIME", time);
        fapSchedulerRow.set("MODIFICATION_TIME", time);
        fapSchedulerRow.set("DESCRIPTION", scheduleObj.get(ScheduleConstants.description.name()).toString());
        fapSchedulerRow.set("USER_ID", scheduleObj.getLong("USER_ID"));
        fapSchedulerRow.set("FILE_STORAGE_PATH", scheduleObj.get(ScheduleConstants.storagePath.name()).toString());
        // Copies the Schedule row's SCHEDULE_ID value so both rows in this DataObject refer to the
        // same schedule.
        fapSchedulerRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
        dataObj.addRow(fapSchedulerRow);

        createScheduledTask(dataObj, ScheduleConstants.ReportScheduler.name());
    }

    
    /**
     * Collects SCHEDULE_ID from every row in tableName whose LOGIN_ID matches one of loginId, then
     * deletes those schedules. Failures are printed and not rethrown.
     */
    public static void deleteSchedulerForLoginId(String[] loginId, String tableName){
        try{
            Criteria loginIdCriteria = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 8);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName , loginIdCriteria );
            if (!dataObject.isEmpty()) {
                // The array is sized from the row count, so every collected id fills a slot before
                // deleteScheduler is called.
                Long[] schedulerIdArray = new Long[dataObject.size(tableName)];
                int index = 0;
                Iterator iterator = dataObject.getRows(tableName);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long scheduleId = (Long) row.get("SCHEDULE_ID");
                    schedulerIdArray[index] = scheduleId;
                    index++;
                }
                deleteScheduler(schedulerIdArray);
            }
        }
        catch(Exception e){
             e.printStackTrace();
        }
    }
    
     private static void deleteScheduler(Long[] scheduleIds) throws Exception {

        // Deletes by Schedule.SCHEDULE_ID for all given ids in one criteria.
        Criteria deleteCriteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleIds, 8);
        CommonUtil.getPersistence().delete(deleteCriteria);

    }
    
     
    /**
     * Passes only the FREQUENCY sub-object of jsonObject to FrequencyManager, with a new
     * DataObject, and returns the localised saved message.
     */
    public String SaveScheduleReport(JSONObject jsonObject) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();


        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        FrequencyManager.getInstance().setObject(jsonObject.getJSONObject(ScheduleConstants.FREQUENCY.name()), dataObj);
        return rb.getString("fap.audit.schedule.SavedReport");
    }

    /**
     * Returns Column objects in the same order as cols; an empty array gives an empty list.
     */
    public static List getColumnList(String tableName, String[] cols) {
        List list = new ArrayList();
        for (int i = 0; i < cols.length; i++) {
            list.add(Column.getColumn(tableName, cols[i]));
        }

        return list;
    }

    /**
     * Reads the current row of dataSet. A null REPEAT_FREQUENCY with a START_DATE gives hourly
     * text; with no START_DATE it gives one-time text. Otherwise the Calendar fields pick the
     * weekly, monthly or yearly message. A frequency not matched below returns null.
     */
    public static String getTimePeriod(DataSet dataSet, Long scheduleId) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String timePeriod = null;
        Date startDate = (Date) dataSet.getValue("START_DATE");
        String repeatFrequency = (String) dataSet.getValue("REPEAT_FREQUENCY");
        if (repeatFrequency == null && !"".equals(repeatFrequency)) {
            if (startDate != null) {
                Hourly hourly = new Hourly();
                // The later of Hourly's date for this schedule and START_DATE decides the minute.
                // For example, Hourly's 10:15 and a start of 10:40 the same day give "40".
                Date date = (Date) hourly.getDateObject(scheduleId);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                if (date.getTime() < startDate.getTime()) {
                    cal.setTime(startDate);
                }
                // minute of the hour
                String time = Integer.toString(cal.get(12));
                timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_hour_at_th_minute", new String[]{time,time});
            } else {
                timePeriod = rb.getString("fap.reportschedulerUtil.OneTimeScheduler");
            }
        } else {
            Long timeOfDay = dataSet.getLong("TIME_OF_DAY");
            int dayOfWeek = dataSet.getInt("DAY_OF_WEEK");
            int dateOfMonth = dataSet.getInt("DATE_OF_MONTH");
            if (repeatFrequency.equalsIgnoreCase("none")) {
                timePeriod = rb.getString("fap.reportschedulerUtil.OneTimeScheduler");
            } else if (repeatFrequency.equalsIgnoreCase("weekly")) {
                timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_Schedule_weekly", new String[]{Daily.getWeeksDaysString(dataSet.getInt("DAY_OF_WEEK")), TimeUtil.getHour(timeOfDay)});
            } else if (repeatFrequency.equalsIgnoreCase("monthly")) {
                timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_Schedule_monthly", new String[]{Weekly.getMonthWeeksString(Long.valueOf(dataSet.getLong("WEEK")).intValue()), Daily.getWeekdayValue(dayOfWeek), TimeUtil.getHour(timeOfDay)});
            } else if (repeatFrequency.equalsIgnoreCase("yearly")) {
                timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_Schedule_yearly", new String[]{Monthly.getYearMonthsString(dataSet.getInt("MONTH_OF_YEAR")), Integer.toString(dateOfMonth), TimeUtil.getHour(timeOfDay)});
            }
        }
        return timePeriod;
    }

    /**
     * Reads this schedule's Periodic and Calendar rows from the listing query result. A Periodic
     * row wins and yields hourly text; with neither row the schedule is described as one-time.
     */
    public static String getTimePeriod(DataObject dObj, Long scheduleId) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        String timePeriod = null;
        Criteria periodicCrit = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0);
        Row periodicRow = dObj.getRow("Periodic", periodicCrit);
        Criteria calendarCrit = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0);
        Row calendarRow = dObj.getRow("Calendar", calendarCrit);
        if (periodicRow != null) {
            Hourly hourly = new Hourly();
            // As in the DataSet variant, the later of Hourly's date and START_DATE supplies the
            // minute shown.
            Date date = (Date) hourly.getDateObject(scheduleId);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Date starttDate = (Date) periodicRow.get("START_DATE");
            if (date.getTime() < starttDate.getTime()) {
                cal.setTime(starttDate);
            }
            // minute of the hour
            String time = Integer.toString(cal.get(12));
            timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_hour_at_th_minute", new String[]{time,time});
        } else if (calendarRow != null) {
            String repeatFrequency = (String) calendarRow.get("REPEAT_FREQUENCY");

            Long timeOfDay = (Long) calendarRow.get("TIME_OF_DAY");
            // DAY_OF_WEEK and DATE_OF_MONTH are unboxed to int, so both must be non-null in the
            // Calendar row.
            int dayOfWeek = (Integer) calendarRow.get("DAY_OF_WEEK");
            int dateOfMonth = (Integer) calendarRow.get("DATE_OF_MONTH");
            String hourText = TimeUtil.getHour(timeOfDay);
            // With UNIT_OF_TIME "Hours", TIME_OF_DAY is taken as an hour of today with minutes
            // zeroed. It is then formatted with TimeUtil.getTime()'s pattern; for example 14 shows
            // as 14:00 in that pattern.
            if ("Hours".equalsIgnoreCase((String) calendarRow.get("UNIT_OF_TIME"))) {
                SimpleDateFormat sdf = new SimpleDateFormat(TimeUtil.getTime());               
                Date date = new Date();
                date.setHours(timeOfDay.intValue());
                date.setMinutes(0);
                hourText = sdf.format(date);
            }
            else{
                    hourText = TimeUtil.getHour(timeOfDay);
            }
            // REPEAT_FREQUENCY must be non-null here; values other than the four checked leave
            // timePeriod null.
            if (repeatFrequency.equalsIgnoreCase("none")) {
                timePeriod = rb.getString("fap.reportschedulerUtil.OneTimeScheduler");
            } else if (repeatFrequency.equalsIgnoreCase("weekly")) {
                timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_Schedule_weekly", new String[]{Daily.getWeeksDaysString(((Integer) calendarRow.get("DAY_OF_WEEK")).intValue()), hourText});
            } else if (repeatFrequency.equalsIgnoreCase("monthly")) {
                timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_Schedule_monthly", new String[]{Weekly.getMonthWeeksString(((Long) calendarRow.get("WEEK")).intValue()), Daily.getWeekdayValue(dayOfWeek), hourText});
            } else if (repeatFrequency.equalsIgnoreCase("yearly")) {
                timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_Schedule_yearly", new String[]{Monthly.getYearMonthsString(((Integer) calendarRow.get("MONTH_OF_YEAR")).intValue()), Integer.toString(dateOfMonth), hourText});
            }
        } else {
            timePeriod = rb.getString("fap.reportschedulerUtil.OneTimeScheduler");
        }
        return timePeriod;
    }

    /**
     * Passing null adds no extra condition, so every audit row of the schedule is returned, newest
     * first.
     */
    private static DataObject getRecentScheduleAuditDO(Long scheduleId) throws Exception {
        return getScheduleAuditMapDO(scheduleId, null);
    }

    /**
     * Joins Schedule_Audit to DSPSchedulerAuditMapping on AUDIT_ID and ANDs any extra criteria
     * onto the schedule filter.
     */
    private static DataObject getScheduleAuditMapDO(Long scheduleId, Criteria crit) throws Exception {
        Criteria scheAuditCrit = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, 0);
        if (crit != null) {
            scheAuditCrit = scheAuditCrit.and(crit);
        }
        SelectQuery statusQuery = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
        statusQuery.setCriteria(scheAuditCrit);
        statusQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
        Join auditJoin = new Join("Schedule_Audit", "DSPSchedulerAuditMapping", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2);
        statusQuery.addJoin(auditJoin);
        statusQuery.addSelectColumn(Column.getColumn("DSPSchedulerAuditMapping", "*"));
        // Sorting by start time descending lets callers take the first row as the latest run.
        SortColumn auditSort = new SortColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), false);
        statusQuery.addSortColumn(auditSort);
        DataObject dObj = CommonUtil.getPersistence().get(statusQuery);
        return dObj;
    }

    /**
     * Narrows the audit lookup with an extra STATUS condition against "ERROR".
     */
    private static DataObject getSuccessScheduledAuditDO(Long scheduleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DSPSchedulerAuditMapping", "STATUS"), "ERROR", 1);
        return getScheduleAuditMapDO(scheduleId, criteria);
    }
    /**
     * Matches SCHEDULE_NAME exactly; several schedules may share a name, so all their ids are
     * returned, or an empty list when none match.
     */
    public static ArrayList<Long> getScheduleIDsFromName(String scheduleName) throws Exception{
        ArrayList<Long> scheduleIDArr = new ArrayList<Long>();
        Criteria criteria = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"), scheduleName, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("Schedule" , criteria); 
        if(!dataObj.isEmpty()){
            Iterator rowItr = dataObj.getRows("Schedule");
            while( rowItr.hasNext() ){
                Row row = (Row)rowItr.next();         
                scheduleIDArr.add(row.getLong("SCHEDULE_ID"));
            }
        }
        return scheduleIDArr;
    }
  
}
