/*
 * Backs the schedule screens: it lists a module's report schedules with a readable frequency text
 * and last-run status, lists the generated-report runs of one schedule, moves audit rows to
 * another schedule ID, and deletes selected generated reports from disk and from the audit tables.
 * Reads go through query objects joining the task, schedule, periodic, calendar and audit tables
 * via CommonUtil.getPersistence(), and each list method turns rows into HashMaps for the UI,
 * localizing stored keys through the resource bundle. getScheduleList calls getTimePeriod and the
 * audit helper for each row. deleteScheduledReports checks each path and passes it to
 * deleteReportAtGivenPath, which removes files before rows. The class is a lazily built singleton
 * whose constructor fills the shared FrequencyHandler that getTimePeriod uses.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.dsp.framework.utils.SchedulerUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.reports.scheduler.frequency.Hourly;
import com.calvodex.fap.reports.scheduler.frequency.Monthly;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleUIHandler {

    /**
     * Named logger shared by every method here, including the manual-deletion messages in
     * deleteReportAtGivenPath.
     */
    protected static Logger logger = Logger.getLogger("ScheduleReportLogger");
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private static volatile ScheduleUIHandler instance;
    /**
     * Static but assigned only in the private constructor, so it stays null until getInstance has
     * run once; getTimePeriod calls it directly.
     */
    private static FrequencyHandler frequencyHandler;

    private ScheduleUIHandler() {
        frequencyHandler = FrequencyHandler.getInstance();
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls cheap, and the second
     * test inside the lock stops two racing threads from each building an instance.
     */
    public static ScheduleUIHandler getInstance() {
        if (instance == null) {
            synchronized (ScheduleUIHandler.class) {
                if (instance == null) {
                    instance = new ScheduleUIHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Builds one map per schedule of the report scheduler task for the given module, holding name,
     * last modification, enabled flag, frequency text, latest audit message and status, and a
     * click key. Any exception is printed and the list built so far is returned, so callers get a
     * partial or empty list rather than an error.
     */
    public ArrayList<HashMap<String, Object>> getScheduleList(JSONObject navigationObject, SortColumn sortCol, JSONObject searchObject, Long userId, Long moduleId) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<HashMap<String, Object>> schedulersList = new ArrayList<HashMap<String, Object>>();

        // When visibility is off, both the main query and the per-row lookup below add a USER_ID
        // criterion, limiting results to the caller's schedules.
        boolean schedulevisibility = ScheduleHandler.getScheduleVisibility();
        try {
            // Every schedule in the result is tied to this one scheduler task, looked up by its
            // name.
            Long taskId = SchedulerUtil.getTaskID("DspReportScheduler");
            SelectQuery query = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
            Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, 0);
            if (!schedulevisibility) {
                criteria = criteria.and(new Criteria(Column.getColumn("DspSchedule", "USER_ID"), userId, 0));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("DspSchedule", "USER_ID"), null, 1));
            if (searchObject.has("SCHEDULE_NAME")) {
                // The search text is wrapped in * on both sides, so a search for "daily" matches
                // any name containing it.
                String searchStr = "*" + searchObject.get("SCHEDULE_NAME") + "*";
                criteria = criteria.and(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), searchStr, 2));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("DspSchedule", "MODULE_ID"), moduleId, 0));
            // Join chain from the task through Scheduled_Task and Schedule to DspSchedule;
            // Periodic and Calendar are joined with a different join type, and getTimePeriod copes
            // with either row being absent.
            Join scheduleTaskJoin = new Join("TaskEngine_Task", "Scheduled_Task", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2);
            Join scheduleJoin = new Join("Scheduled_Task", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
            Join audschedulerJoin = new Join("Schedule", "DspSchedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
            Join periodicJoin = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1);
            Join calendarJoin = new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1);

            // Only three DspSchedule columns are selected here, which is why the loop below
            // fetches the full DspSchedule row again before reading IS_CUSTOM.
            query.addSelectColumns(getColumnList("DspSchedule", new String[]{"SCHEDULE_ID", "LAST_MODIFIED_TIME", "USER_ID"}));
            query.setCriteria(criteria);
            query.addJoin(scheduleTaskJoin);
            query.addJoin(scheduleJoin);
            query.addJoin(audschedulerJoin);
            query.addJoin(periodicJoin);
            query.addJoin(calendarJoin);
            query.addSelectColumns(getColumnList("Schedule", new String[]{"SCHEDULE_ID", "SCHEDULE_NAME"}));
            query.addSelectColumns(getColumnList("Scheduled_Task", new String[]{"SCHEDULE_ID", "TASK_ID", "ADMIN_STATUS"}));
            // All Calendar columns are taken because getTimePeriod reads REPEAT_FREQUENCY,
            // TIME_OF_DAY, DATE_OF_MONTH, UNIT_OF_TIME, SKIP_FREQUENCY, DAY_OF_WEEK and
            // MONTH_OF_YEAR from this same DataObject.
            query.addSelectColumn(Column.getColumn("Calendar", "*"));
            query.addSelectColumns(getColumnList("Periodic", new String[]{"SCHEDULE_ID", "TIME_PERIOD", "UNIT_OF_TIME", "START_DATE"}));

            if (navigationObject != null) {
                // Paging values are cast straight to Integer, so the navigation JSON must hold
                // both start_value and start_range_value as integers.
                Range range = new Range((Integer) navigationObject.get("start_value"), (Integer) navigationObject.get("start_range_value"));
                query.setRange(range);
            } else {
                // Without navigation input a fixed Range(1, 5) is applied.
                Range range = new Range(1, 5);
                query.setRange(range);
            }
            if (sortCol != null) {
                query.addSortColumn(sortCol);
            }
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (dObj.size("Schedule") > 0) {
                Iterator iterator = dObj.getRows("Schedule");
                while (iterator.hasNext()) {
                    HashMap scheduleDetails = new HashMap();
                    Row scheduleRow = (Row) iterator.next();
                    scheduleDetails.put("SCHEDULE_ID", (Long) scheduleRow.get("SCHEDULE_ID"));
                    // The stored schedule name is used as a resource-bundle key, so names are
                    // localized on the way out.
                    scheduleDetails.put("SCHEDULE_NAME", rb.getString((String) scheduleRow.get("SCHEDULE_NAME")));
                    Criteria crit = new Criteria(Column.getColumn("DspSchedule", "SCHEDULE_ID"), (Long) scheduleRow.get("SCHEDULE_ID"), 0);
                    if (!schedulevisibility) {
                        crit = crit.and(new Criteria(Column.getColumn("DspSchedule", "USER_ID"), userId, 0));
                    }
                    // A second query per schedule, repeating the user filter; if it finds no
                    // DspSchedule row the schedule is left out of the list entirely.
                    DataObject dataObjfap = CommonUtil.getPersistence().get("DspSchedule", crit);
                    Row audschedulerRow = dataObjfap.getFirstRow("DspSchedule");
                    if (audschedulerRow != null) {
                        scheduleDetails.put("MODIFICATION_TIME", (Long) audschedulerRow.get("LAST_MODIFIED_TIME"));
                        scheduleDetails.put("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                        Criteria taskInputCrit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), (Long) scheduleRow.get("SCHEDULE_ID"), 0);
                        // Reads the Scheduled_Task row out of the already fetched joined result
                        // instead of querying again.
                        Row taskInputRow = (Row) dObj.getRow("Scheduled_Task", taskInputCrit);
                        // admin status 3 marks an enabled schedule
                        scheduleDetails.put("ENABLED_STATUS", (((Integer) taskInputRow.get("ADMIN_STATUS")).intValue() == 3));
                        // IS_CUSTOM is unboxed into getTimePeriod's boolean parameter, so a null
                        // value throws and ends the whole listing through the outer catch.
                        scheduleDetails.put("SCHEDULE_TIME", getTimePeriod(dObj, (Long) scheduleRow.get("SCHEDULE_ID"), (Boolean) audschedulerRow.get("IS_CUSTOM")));
                        // Fetches every audit run of this schedule; the first mapping and audit
                        // rows give the message, status and start time shown as the last run.
                        DataObject dataObject = getRecentScheduleAuditDO((Long) scheduleRow.get("SCHEDULE_ID"));
                        if (!dataObject.isEmpty()) {
                            Row auditRow = dataObject.getFirstRow("DSPSchedulerAuditMapping");
                            scheduleDetails.put("MESSAGE", rb.getString((String) auditRow.get("MESSAGE")));
                            scheduleDetails.put("SCHEDULE_STATUS", (String) auditRow.get("STATUS"));
                            Row scheduledAuditRow = dataObject.getFirstRow("Schedule_Audit");
                            // SCHEDULE_START_TIME is read as a Timestamp and turned into a Date
                            // only so TimeUtil can format it.
                            String dateValue = TimeUtil.getSimpleDateFormat(new Date(((Timestamp) scheduledAuditRow.get("SCHEDULE_START_TIME")).getTime()));
                            scheduleDetails.put("LAST_SCHEDULE_TIME", dateValue);
                        }
                        // Per-schedule UI key, for example schedule ID 42 gives
                        // "Schedule_Reports_42".
                        scheduleDetails.put("SCHEDULE_CLICK", "Schedule_Reports_" + Long.toString((Long) scheduleRow.get("SCHEDULE_ID")));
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
     * Turns column names into Column objects of one table, in the given order; an empty array
     * gives an empty list.
     */
    public static List getColumnList(String tableName, String[] cols) {
        List list = new ArrayList();
        for (int i = 0; i < cols.length; i++) {
            list.add(Column.getColumn(tableName, cols[i]));
        }
        return list;
    }

    /**
     * Passes no extra criteria, so the result holds every audit run recorded for the schedule.
     */
    private DataObject getRecentScheduleAuditDO(Long scheduleId) throws Exception {
        DataObject dataObject = getScheduleAuditMapDO(scheduleId, null);

        return dataObject;
    }

    /**
     * Shared audit query: Schedule_Audit rows of one schedule joined to their
     * DSPSchedulerAuditMapping rows, with any caller criteria ANDed on and the rows sorted on
     * SCHEDULE_START_TIME with the ascending flag false.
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
        SortColumn auditSort = new SortColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), false);
        statusQuery.addSortColumn(auditSort);
        DataObject dObj = CommonUtil.getPersistence().get(statusQuery);

        return dObj;
    }

    /**
     * Picks the frequency text from the rows already in dObj: a Periodic row gives the hourly
     * text, otherwise a Calendar row gives a calendar text, and with neither the one-time label is
     * returned.
     */
    public String getTimePeriod(DataObject dObj, Long scheduleId, boolean isCustom) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String timePeriod = null;
        Criteria periodicCrit = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0);
        Row periodicRow = (Row) dObj.getRow("Periodic", periodicCrit);
        Criteria calendarCrit = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0);
        Row calendarRow = (Row) dObj.getRow("Calendar", calendarCrit);
        if (periodicRow != null) {
            new Hourly();
            // The minute shown is taken from the date FrequencyHandler returns for this schedule
            // unless that date is earlier than START_DATE, in which case the start date is used;
            // for example a returned time at minute 15 with a later start date at minute 40 shows
            // 40.
            Date date = frequencyHandler.getDate(scheduleId);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Date starttDate = (Date) periodicRow.get("START_DATE");

            if (date.getTime() < starttDate.getTime()) {
                cal.setTime(starttDate);
            }
            String time = Integer.toString(cal.get(Calendar.MINUTE));
            // TIME_PERIOD is joined to "" to make it a string argument, so a null value appears as
            // the text "null".
            timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_hour_at_th_minute", new String[]{periodicRow.get("TIME_PERIOD") + "", time});
        } else if (calendarRow != null) {
            Schedule schedule = (Schedule) ScheduleHandler.getInstance().getObject(scheduleId);
            String repeatFrequency = (String) calendarRow.get("REPEAT_FREQUENCY");
            Long timeOfDay = (Long) calendarRow.get("TIME_OF_DAY");
            // Unboxed for every calendar row, so a null DATE_OF_MONTH throws even for daily or
            // weekly schedules.
            int dateOfMonth = (Integer) calendarRow.get("DATE_OF_MONTH");
            String hourText = "";
            // With UNIT_OF_TIME "Hours", TIME_OF_DAY is treated as an hour of the day: today's
            // date is set to that hour at minute 0 and formatted with TimeUtil's time pattern, so
            // 14 shows as two in the afternoon in that pattern.
            if ("Hours".equalsIgnoreCase((String) calendarRow.get("UNIT_OF_TIME"))) {
                SimpleDateFormat sdf = new SimpleDateFormat(TimeUtil.getTime());
                Date date = new Date();
                date.setHours(timeOfDay.intValue());
                date.setMinutes(0);
                hourText = sdf.format(date);
            } else {
                hourText = TimeUtil.getHour(timeOfDay);
            }
            // Custom schedules report the interval as SKIP_FREQUENCY plus one, so a skip of 1
            // reads as every 2 of the selected frequency, which is added to the text through its
            // toString.
            if (isCustom) {

                Frequency selectedFrequency = schedule.getSelectedFrequency();
                timePeriod = rb.getString("fap.common.text.every") + " " + (((Integer) calendarRow.get("SKIP_FREQUENCY")) + 1) + " " + selectedFrequency + " " + rb.getString("dsp.fileanalysis.at") + " " + hourText;
            } else {
                // REPEAT_FREQUENCY is compared without regard to case; a value other than daily,
                // weekly, monthly or yearly leaves timePeriod null and null is returned.
                if (repeatFrequency.equalsIgnoreCase("daily")) {
                    timePeriod = rb.getString("fap.ReportSchedulerHandler.Daily") + " " + rb.getString("dsp.fileanalysis.at") + " " + hourText;
                } else if (repeatFrequency.equalsIgnoreCase("weekly")) {
                    // DAY_OF_WEEK is turned into day names by FrequencyHandler before it goes into
                    // the localized weekly text.
                    timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_Schedule_weekly", new String[]{frequencyHandler.getWeeksDaysString((Integer) calendarRow.get("DAY_OF_WEEK")), hourText});
                } else if (repeatFrequency.equalsIgnoreCase("monthly")) {
                    timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_month_on_day", new String[]{Integer.toString((dateOfMonth)), hourText});
                } else if (repeatFrequency.equalsIgnoreCase("yearly")) {
                    int month = (Integer) calendarRow.get("MONTH_OF_YEAR");
                    // The yearly text takes the month name from Monthly, then the day of month and
                    // the hour text, in that order.
                    timePeriod = rb.handleGetObject("fap.ReportSchedulerUtil.Every_Schedule_yearly", new String[]{(Monthly.getYearMonthsString(month)), Integer.toString((dateOfMonth)), hourText});
                }
            }
        } else {
            timePeriod = rb.getString("fap.reportschedulerUtil.OneTimeScheduler");
        }
        return timePeriod;
    }

    private static DataObject getSuccessScheduledAuditDO(Long scheduleId) throws Exception {
        // Runs the shared audit query with an extra STATUS criterion against "ERROR", the same
        // filter that getGeneratedScheduleReportList applies.
        Criteria criteria = new Criteria(Column.getColumn("DSPSchedulerAuditMapping", "STATUS"), "ERROR", 1);
        DataObject dataObject = getScheduleAuditMapDO(scheduleId, criteria);
        return dataObject;
    }

    /**
     * Lists the audit runs of one schedule as maps with the formatted start time, the localized
     * message or directory, the audit ID and the raw message key. Any exception is printed and the
     * rows collected so far are returned.
     */
    public ArrayList<HashMap<String, Object>> getGeneratedScheduleReportList(Long scheduleId, JSONObject navigationObject, SortColumn sortCol, JSONObject searchObject) {
        logger.log(Level.INFO, "ScheduleUIHandler.getGeneratedScheduleReportList : Fetching scheduled reports for schedule ID: " + scheduleId);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<HashMap<String, Object>> generatedScheduleReportList = new ArrayList<HashMap<String, Object>>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
            Criteria criteria = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("DSPSchedulerAuditMapping", "STATUS"), "ERROR", 1));
            Join auditJoin = new Join("Schedule_Audit", "DSPSchedulerAuditMapping", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2);
            if (searchObject.has("directory_name")) {
                String directorySearchStr = (String) searchObject.get("directory_name");
                // Doubles every backslash before the value is wrapped in * wildcards, so a search
                // for C:\out is matched as C:\\out and Windows separators are escaped in the
                // pattern.
                directorySearchStr = directorySearchStr.replaceAll("\\\\", "\\\\\\\\");
                String searchStr = "*" + directorySearchStr + "*";
                criteria = criteria.and(new Criteria(Column.getColumn("DSPSchedulerAuditMapping", "DIRECTORY_NAME"), searchStr, 2));
            }
            if (navigationObject != null) {
                Range range = new Range((Integer) navigationObject.get("start_value"), (Integer) navigationObject.get("start_range_value"));
                query.setRange(range);
            } else {
                // Without navigation input a fixed Range(1, 25) is used; the default sort is on
                // start time with the ascending flag false unless a sort column is given.
                Range range = new Range(1, 25);
                query.setRange(range);
            }
            if (sortCol != null) {
                query.addSortColumn(sortCol);
            } else {
                SortColumn auditSort = new SortColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), false);
                query.addSortColumn(auditSort);
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
            query.addJoin(auditJoin);
            query.addSelectColumn(Column.getColumn("DSPSchedulerAuditMapping", "*"));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Iterator ite = dObj.getRows("Schedule_Audit");
                while (ite.hasNext()) {
                    HashMap<String, Object> reportsMap = new HashMap<String, Object>();
                    Row row = (Row) ite.next();
                    Long auditId = (Long) row.get("AUDIT_ID");
                    String dateValue = TimeUtil.getSimpleDateFormat(new Date(((Timestamp) row.get("SCHEDULE_START_TIME")).getTime()));
                    reportsMap.put("schedule_start_time", dateValue);

                    Criteria crit = new Criteria(Column.getColumn("DSPSchedulerAuditMapping", "AUDIT_ID"), auditId, 0);
                    // The mapping row is found by AUDIT_ID inside the same joined DataObject.
                    Row mapRow = dObj.getRow("DSPSchedulerAuditMapping", crit);
                    String status = rb.getString((String) mapRow.get("MESSAGE"));
                    String tempPath = (String) mapRow.get("DIRECTORY_NAME");
                    if (tempPath.length() != 0) {
                        // A path with more than one "/" segment must have at least three, because
                        // the third segment is URL-encoded and put back in place of its text;
                        // "out/Weekly/My Sched/run" becomes "out/Weekly/My+Sched/run".
                        // String.replace changes every occurrence of that segment's text, not only
                        // the third.
                        String[] tokenizedPath = tempPath.split("/");
                        String finalPath = "";
                        if (tokenizedPath.length == 1) {
                            finalPath = tokenizedPath[0];
                        } else {
                            finalPath = tempPath.replace(tokenizedPath[2], URLEncoder.encode(tokenizedPath[2], "UTF-8"));
                        }
                        reportsMap.put("directory_name", tempPath);
                        reportsMap.put("directory_path", finalPath);
                    } else {
                        // With no directory, both the name and the path fields carry the localized
                        // message so the UI still has text to show.
                        reportsMap.put("directory_name", status);
                        reportsMap.put("directory_path", status);
                    }
                    reportsMap.put("audit_id", auditId);
                    // Unlike the localized directory fallback, status holds the raw MESSAGE key.
                    reportsMap.put("status", (String) mapRow.get("MESSAGE"));
                    generatedScheduleReportList.add(reportsMap);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return generatedScheduleReportList;
    }

    // moves all audit entries of the old schedule ID to the new schedule ID
    protected String updateScheduleAuditTable(long oldScheduleId, long newScheduleId) throws Exception {
        // Loads every Schedule_Audit row of the old ID, sets the new ID on each, and writes them
        // back in one persistence update. The localized success text is returned even when no row
        // matched.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Criteria paramCri = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), oldScheduleId, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("Schedule_Audit", paramCri);

        // With no audit rows the table is absent from the DataObject and nothing is written.
        if (dataObj.containsTable("Schedule_Audit")) {
            Iterator<Row> iter = dataObj.getRows("Schedule_Audit");

            while (iter.hasNext()) {

                Row scheduAUdiRow = iter.next();
                scheduAUdiRow.set("SCHEDULE_ID", newScheduleId);
                dataObj.updateRow(scheduAUdiRow);
            }
            CommonUtil.getPersistence().update(dataObj);
        }
        return rb.getString("fap.audit.schedule.successfully_updated");

    }

    /**
     * selectedReports holds audit IDs. Each matching mapping row with a non-blank directory has
     * its path resolved and checked against the schedule name and run date before
     * deleteReportAtGivenPath is called. Rows with a blank directory and IDs that match no row are
     * never counted, so SUCCESS needs every selected ID to resolve and delete.
     */
    public JSONObject deleteScheduledReports(JSONArray selectedReports, String scheduleName) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject responseJSON = new JSONObject();
        int selectedReportCount = selectedReports.length();
        int delSuccess = 0;

        SelectQuery query = new SelectQueryImpl(Table.getTable("DSPSchedulerAuditMapping"));
        // All selected IDs go into one criterion, so a single query loads every mapping row with
        // its audit row.
        Criteria criteria = new Criteria(Column.getColumn("DSPSchedulerAuditMapping", "AUDIT_ID"), selectedReports.toList().toArray(), 8);
        Join auditJoin = new Join("DSPSchedulerAuditMapping", "Schedule_Audit", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("DSPSchedulerAuditMapping", "*"));
        query.addJoin(auditJoin);
        query.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
        DataObject dObj = CommonUtil.getPersistence().get(query);

        Iterator dataObjItr = dObj.getRows("DSPSchedulerAuditMapping");

        while (dataObjItr.hasNext()) {
            Row row = (Row) dataObjItr.next();
            long auditID = row.getLong("AUDIT_ID");
            String path = row.getString("DIRECTORY_NAME");
            // Check if the directoryName does not start with UNC format or with D: (for Windows)     
            if (path != null && !path.trim().equals("")) {
                String reportStoragePath = "";
                // Paths that are neither UNC nor drive-lettered are resolved under the server.dir
                // property's webapps folder. The test reads path.charAt(1), so the path must have
                // at least two characters.
                if (!path.startsWith("\\\\") && (path.charAt(1) != ':')) {
                    reportStoragePath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + path;
                } else {
                    reportStoragePath = path;
                }

                // Canonicalizing removes . and .. parts before the segment check, so a path cannot
                // step outside the folder that the check reads.
                reportStoragePath = new File(reportStoragePath).getCanonicalPath();
                // Splits on backslash only, so segments are found only in paths that use Windows
                // separators; elsewhere the path stays one segment and fails the length test
                // below.
                String[] segments = reportStoragePath.split("\\\\"); // For Windows

                // Get the schedule start date and compare it with two segments of the directory name
                Date date = (Date) dObj.getRow("Schedule_Audit", new Criteria(Column.getColumn("Schedule_Audit", "AUDIT_ID"), auditID, 0)).get("SCHEDULE_START_TIME");
                // Whitespace becomes underscores, for example "Weekly Sales" becomes
                // "Weekly_Sales"; repeating this on each loop pass changes nothing further.
                scheduleName = scheduleName.replaceAll("\\s", "_");
                String pathCheckStr = scheduleName + File.separator + new SimpleDateFormat("MMMddyyyy").format(date);
                // The third- and second-to-last segments must equal the schedule name and the
                // MMMddyyyy form of the run's start time, so D:\out\Weekly_Sales\<date>\run passes
                // and the run folder is the one deleted.
                String selectedPathStr = segments.length >= 4 ? segments[segments.length - 3] + File.separator + segments[segments.length - 2] : "";

                // Only delete when the path matches the schedule name and start date
                if (segments.length < 4 || !pathCheckStr.equals(selectedPathStr)) {
                    // A mismatch records the error, the counts so far and a message, and the row
                    // is skipped; these keys stay in the response even if the final block also
                    // adds SUCCESS.
                    responseJSON.put("ERROR", true);
                    responseJSON.put("delSuccess", delSuccess);
                    responseJSON.put("delTotal", selectedReportCount);
                    responseJSON.put("MESSAGE", rb.getString("fap.schedule.dir_not_found"));
                    continue;
                }

                delSuccess = deleteReportAtGivenPath(reportStoragePath, auditID) ? (delSuccess + 1) : delSuccess;

            }
        }
        // The final outcome compares successful deletions with the number of IDs sent: all of them
        // gives SUCCESS with COUNT, none gives ERROR with the total, and anything between gives
        // both counts.
        if (delSuccess == selectedReportCount) {
            responseJSON.put("SUCCESS", true);
            responseJSON.put("COUNT", delSuccess);
        } else {
            if (delSuccess == 0) {
                responseJSON.put("ERROR", true);
                responseJSON.put("delTotal", selectedReportCount);
            } else {
                responseJSON.put("delSuccess", delSuccess);
                responseJSON.put("delTotal", selectedReportCount);
            }
        }
        return responseJSON;
    }

    /**
     * Deletes every entry under the folder, then the folder, then the audit rows, and returns
     * whether deletion succeeded. A missing folder still counts as success, so its database rows
     * are removed.
     */
    private boolean deleteReportAtGivenPath(String reportFilePath, long auditID) {
        boolean status = true;
        try {
            File index = new File(reportFilePath);
            if (index.exists()) {
                String[] entries = index.list();
                // File.list returns null for a path that is not a readable directory; the null
                // length throws and is handled by the catch below.
                if (entries.length != 0) {
                    for (String s : entries) {
                        // Stops at the first entry that fails to delete, leaving the folder and
                        // the database rows in place and returning false.
                        if (!StorageHandler.deletefolders(reportFilePath + File.separator + s)) {
                            status = false;
                            logger.log(Level.INFO, String.format("[ScheduledReports Manual Deletion] Deletion failed for: %s", reportFilePath + File.separator + s));
                            break;
                        }
                    }
                } else {
                    logger.log(Level.INFO, String.format("[ScheduledReports Manual Deletion] No entries found at: %s", index.getAbsolutePath()));
                }
                // The folder itself is removed only once all entries are gone.
                if (status) {
                    FileUtils.deleteDirectory(index);
                    logger.log(Level.INFO, String.format("[ScheduledReports Manual Deletion] Deletion successful for: %s", index.getAbsolutePath()));
                }
            } else {
                logger.log(Level.SEVERE, String.format("[ScheduledReports Manual Deletion] Reports not found at location: %s. Deleting entries in DB", index.getAbsolutePath()));
            }

            if (status) {
                // Deleting entries from the audit mapping table and the schedule audit table
                Criteria delCriteria2 = new Criteria(new Column("DSPSchedulerAuditMapping", "AUDIT_ID"), auditID, 0);
                // The mapping row is deleted before the Schedule_Audit row it joins to, by the
                // same AUDIT_ID.
                CommonUtil.getPersistence().delete(delCriteria2);
                Criteria delCriteria1 = new Criteria(new Column("Schedule_Audit", "AUDIT_ID"), auditID, 0);
                CommonUtil.getPersistence().delete(delCriteria1);
            }

        } catch (Exception delException) {
            // The exception is logged and status is returned as it stands, so a throw from
            // deleteDirectory or the database deletes still returns true and is counted as a
            // success.
            logger.log(Level.SEVERE, String.format("[ScheduledReports Manual Deletion] Exception raised during deletion step: %s", delException.getMessage()));
            delException.printStackTrace();
        }
        return status;
    }
}
