/*
 * Runs a scheduled device-table export. executeTask loads the schedule row by schedule ID,
 * together with its host, host-group and configuration rows. It turns the configured time type
 * into a start and end window in the schedule's time zone. It then builds a ReportExportHandler
 * that carries the window, the device selection, the working-hour and working-day filters and the
 * output format. The handler is attached to an ExportDetails object, which is handed to the shared
 * ExportQueueHandler. Any exception is printed and swallowed, so a failed run queues nothing and
 * reports nothing to the task engine.
 */
package com.calvodex.ela.server.devices.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.DepartmentUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.devices.datamodel.DeviceTableExportDataModel;
import com.calvodex.ela.server.reports.export.ExportDetails;
import com.calvodex.ela.server.reports.export.ExportQueueHandler;
import com.calvodex.ela.server.reports.export.ReportExportHandler;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.search.util.SearchQueryFilters;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTableScheduleTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(DeviceTableScheduleTask.class.getName());
    /**
     * These are the values of the EXPORT_TIME_TYPE column. The PREV_* values pick the whole
     * previous calendar hour, day, week or month. The LAST_* values pick a rolling period that
     * ends at the scheduled run time.
     */
    private static final int PREV_HOUR = 0;
    private static final int LAST_HOUR = 1;
    private static final int PREV_DAY = 2;
    private static final int LAST_DAY = 3;
    private static final int PREV_WEEK = 4;
    private static final int LAST_WEEK = 5;
    private static final int PREV_MONTH = 6;
    private static final int LAST_MONTH = 7;
    private static final int CSV = 1;

    public DeviceTableScheduleTask() {
        super();
    }

    public void stopTask() throws TaskExecutionException {
    }

    /**
     * This method is to fetch the details of any particular scheduled report using schedule id from parent and child table
     * and queue the export.
     *
     * @param taskContext contains the schedule details
     * @throws TaskExecutionException whenever unable to execute the task
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Long scheduleID = taskContext.getScheduleID();
        try {
            // Left joins keep the schedule row even when it has no host, group or configuration
            // rows, and all of them come back in one DataObject read below.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ELATableExportSchedules"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            String[] exportId = {"EXPORT_ID"};
            Join join1 = new Join(Table.getTable("ELATableExportSchedules"), Table.getTable("ExportSchedule2Hosts"), exportId, exportId, Join.LEFT_JOIN);
            Join join2 = new Join(Table.getTable("ELATableExportSchedules"), Table.getTable("ExportSchedule2HostGroup"), exportId, exportId, Join.LEFT_JOIN);
            Join join3 = new Join(Table.getTable("ELATableExportSchedules"), Table.getTable("ELAExportScheduleConfigurations"), exportId, exportId, Join.LEFT_JOIN);

            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.setCriteria(new Criteria(Column.getColumn("ELATableExportSchedules", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
            DataObject doo = PersistenceDBUtil.getPersistence().get(query);
            ExportDetails ed = new ExportDetails();
            Row profileRow = doo.getFirstRow("ELATableExportSchedules");

            ed.setParamsFromELATableExportSchedules(profileRow);
            ed.setscheduleID(scheduleID);

            LOGGER.info("Schedule Started For : " + ed.getReportName());

            String additionalParams = (String) doo.getFirstValue("ELAExportScheduleConfigurations", "ADDITIONAL_PARAMS_STR");

            //Constructing Format CSV -> 1
            int fileFormatInt = (Integer) doo.getFirstValue("ELAExportScheduleConfigurations", "FORMAT");
            // Only FORMAT 1 maps to CSV. Every other value, including unknown ones, falls back to
            // PDF.
            String fileFormat = "pdf";
            if (fileFormatInt == 1) {
                fileFormat = "csv";
            }

            // ADDITIONAL_PARAMS_STR must parse as JSON. Its optional keys HOUR_RANGE_TYPE,
            // START_TIME, END_TIME and DAYS_OF_WEEK drive the hour and day filters, and malformed
            // text throws into the catch block.
            JSONObject additionalParamsJSON = new JSONObject(additionalParams);
            SearchQueryFilters timeRangeFilters = new SearchQueryFilters();
            timeRangeFilters.setWorkTimeRange(getWorkingTimeRange(additionalParamsJSON));

            // This stays null when DAYS_OF_WEEK is absent, so null is what setWorkDayRange
            // receives.
            String[] work_dayRange = null;
            if (additionalParamsJSON.has("DAYS_OF_WEEK")) {
                JSONArray daysOfWeekJSONArray = additionalParamsJSON.getJSONArray("DAYS_OF_WEEK");
                work_dayRange = JSONUtil.getStringArray(daysOfWeekJSONArray);
            }
            timeRangeFilters.setWorkDayRange(work_dayRange);

            ZoneId zoneId = ed.getTimeZone().toZoneId();
            // The window is anchored to the actual scheduled fire time, converted to the
            // schedule's own zone so that hour, day and month boundaries fall on local time.
            ZonedDateTime end = ZonedDateTime.ofInstant(Instant.ofEpochMilli(taskContext.getActualScheduleTime().longValue()), zoneId);
            ZonedDateTime start;

            switch ((Integer) profileRow.get("EXPORT_TIME_TYPE")) {
                case PREV_HOUR:
                    // Example: a run at 14:25:10 gives a start of 13:00:00 and an end of 13:59:59.
                    // Only minutes and seconds are cleared, so any milliseconds from the fire time
                    // remain.
                    end = end.withMinute(0).withSecond(0);
                    start = end.minusHours(1);
                    end = end.minusSeconds(1);
                    break;
                case LAST_HOUR:
                    start = end.minusHours(1);
                    break;
                case PREV_DAY:
                    // Example: a run on the 10th at 02:00 gives a start of the 9th at 00:00:00 and
                    // an end of the 9th at 23:59:59.
                    end = end.withHour(0).withMinute(0).withSecond(0);
                    start = end.minusDays(1);
                    end = end.minusSeconds(1);
                    break;
                case LAST_DAY:
                    start = end.minusDays(1);
                    break;
                case PREV_WEEK:
                    // with(DayOfWeek.SUNDAY) moves to the Sunday of the same Monday-to-Sunday
                    // week. Example: a run on Wednesday the 17th steps back to Wednesday the 10th,
                    // then to Sunday the 14th at 00:00:00 as the end, and the start becomes Sunday
                    // the 7th at 00:00:00. Unlike the other PREV cases, the end is not pulled back
                    // one second.
                    end = end.minusWeeks(1).with(DayOfWeek.SUNDAY).withHour(0).withMinute(0).withSecond(0);
                    start = end.minusDays(7);
                    break;
                case LAST_WEEK:
                    start = end.minusWeeks(1);
                    break;
                case PREV_MONTH:
                    // Example: a run on 5 March gives a start of 1 February 00:00:00 and an end of
                    // the last day of February at 23:59:59, because minusMonths accounts for month
                    // length.
                    end = end.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
                    start = end.minusMonths(1);
                    end = end.minusSeconds(1);
                    break;
                case LAST_MONTH:
                    start = end.minusMonths(1);
                    break;
                default:
                    // An unknown time type yields a zero-length window in which start equals the
                    // run time.
                    start = end;
                    break;
            }

            ed.setStartTime(start.toInstant().toEpochMilli());
            ed.setEndTime(end.toInstant().toEpochMilli());

            // These strings use the product's display date pattern and go only to the log and to
            // exportHandler.setTime. The epoch values set just above are the ones used for the
            // query duration.
            DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DateFormatUtil.getDisplayDateformat());
            String startTime = start.format(dateFormat);
            String endTime = end.format(dateFormat);
            LOGGER.info("Report For Time : " + startTime + " to " + endTime);

            // The selection is JSON holding selectedDevices (HOST_ID values) and selectedGroups
            // (GROUP_ID values). Either array is empty when the schedule has no rows in that
            // table.
            JSONObject deviceList = new JSONObject();
            JSONArray devices = new JSONArray();
            Iterator<?> hit = doo.getRows("ExportSchedule2Hosts");
            while (hit.hasNext()) {
                Row r = (Row) hit.next();
                devices.put((Long) r.get("HOST_ID"));
            }
            JSONArray groups = new JSONArray();
            Iterator<?> git = doo.getRows("ExportSchedule2HostGroup");
            while (git.hasNext()) {
                Row r = (Row) git.next();
                groups.put((Long) r.get("GROUP_ID"));
            }
            deviceList.put("selectedDevices", devices);
            deviceList.put("selectedGroups", groups);

            LOGGER.info("Report For Devices : " + deviceList);

            // Build the export handler that is added to the ExportDetails object
            ReportExportHandler exportHandler = new ReportExportHandler(ed.getUserID(), ed.getscheduleID());

            ResourceBundle rb = ProductBundle.getInstance().getBundle();
            String repName = rb.getString("hostdetails.HostDetails");

            SearchQueryParams searchQueryParams = new SearchQueryParams();
            searchQueryParams.setUserID(ed.getUserID());
            searchQueryParams.setSessionID(ed.getscheduleID().toString());
            searchQueryParams.setAccessMap(LaUtil.getAccessMap(ed.getUserID()));
            searchQueryParams.setTitle(repName);
            searchQueryParams.setIsCancellable(false);
            searchQueryParams.setDuration(start.toInstant().toEpochMilli(), end.toInstant().toEpochMilli());
            // deviceList is passed here after it is built and before setDeviceList, so any change
            // filterDevices makes to it is what the handler receives.
            ReportsQueryBuilder.filterDevices(searchQueryParams.getAccessMap(), deviceList);
            searchQueryParams.setWorkingHourFilter(timeRangeFilters);

            exportHandler.setReportFormat(fileFormat);
            exportHandler.setReportName((String) profileRow.get("SCHEDULE_DISPLAY_NAME"));
            exportHandler.setCreatedDate(ed.getTimeZone());
            exportHandler.setTime(startTime, endTime);
            exportHandler.addDataModal(new DeviceTableExportDataModel());
            exportHandler.setReportsList(repName);
            exportHandler.setSearchQueryParams(searchQueryParams);
            exportHandler.setStatusUpdater();
            exportHandler.setDeviceList(deviceList);

            // Queuing comes last, so every setter on the handler and on ed must run before add.
            ed.addReport(exportHandler);
            ExportQueueHandler exportQueueHandler = ExportQueueHandler.getInstance();
            exportQueueHandler.add(ed);
        } catch (Exception e) {
            // Failures go only to the printed stack trace. They are neither logged through LOGGER
            // nor rethrown as TaskExecutionException.
            e.printStackTrace();
        }
    }

    /**
     * This method is to fetch the working time range.
     *
     * @param additionalParamsJSON contains the additional parameters like Days of week, Working hours, Non working hours or custom hour range
     * @return String  returns the time range
     */
    private String getWorkingTimeRange(JSONObject additionalParamsJSON) throws NumberFormatException, JSONException {
        String work_timeRange = null;
        if (additionalParamsJSON.has("HOUR_RANGE_TYPE")) {
            // Going through String.valueOf accepts HOUR_RANGE_TYPE stored either as a number or as
            // a string. Non-numeric text throws NumberFormatException up to executeTask.
            int hourType = Integer.parseInt(String.valueOf(additionalParamsJSON.get("HOUR_RANGE_TYPE")));
            // Types 1 and 2 give a comma-joined list from the department work-hour or
            // non-work-hour lists. Type 3 gives "start-end"; for example, START_TIME 9 and
            // END_TIME 18 yield "9-18", and a missing key counts as 0. Any other type, or no
            // HOUR_RANGE_TYPE key at all, returns null.
            if (hourType == 1) {
                work_timeRange = StringUtils.join(DepartmentUtil.getWorkHourList(), ",");
            } else if (hourType == 2) {
                work_timeRange = StringUtils.join(DepartmentUtil.getNonWorkHourList(), ",");
            } else if (hourType == 3) {
                Long startHour = additionalParamsJSON.optLong("START_TIME", 0L);
                Long endHour = additionalParamsJSON.optLong("END_TIME", 0L);
                work_timeRange = startHour + "-" + endHour;
            }
        }
        return work_timeRange;
    }
}
