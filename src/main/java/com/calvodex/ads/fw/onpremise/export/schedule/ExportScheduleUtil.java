/*
 * Manages scheduled exports: builds task-engine schedules from request JSON, computes the time
 * window each run should export, reads a stored configuration back as JSON, formats a schedule's
 * next run time, and deletes exports with everything tied to them. Configuration and history rows
 * are reached through CommonUtil's persistence. Schedules are removed through SchedulerUtil, and
 * their run times are read from the task engine's Task_Input table. The methods share no state
 * beyond the logger and constants. buildSchedule relies on getFrequency to pick the kind of
 * schedule, and deletion relies on toLongArray and removeSchedule.
 */
package com.calvodex.ads.fw.onpremise.export.schedule;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.onpremise.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.config.PeriodicScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Scheduled exports. Each is an ExportScheduleConfigurations row (EXPORT_ID, SCHEDULE_ID,
 * SCHEDULE_DISPLAY_NAME, EXPORT_FREQUENCY, EXPORT_TIME_TYPE, HOURS, MINUTES, EMAIL_ADDRESS,
 * EMAIL_SUBJECT, TABLE_NAME, REQ_UNIQUE_ID, EXPORT_FORMAT, ADDITIONAL_PARAMS, USER_ID) tied to a task
 * engine schedule; every run adds ExportScheduleHistory rows (HISTORY_ID, EXPORT_ID,
 * EXPORT_START_TIME, EXPORT_END_TIME, DOWNLOAD_PATH).
 */
public class ExportScheduleUtil {

    private static final Logger LOGGER = Logger.getLogger(ExportScheduleUtil.class.getName());

    public static final String CONFIG_TABLE = "ExportScheduleConfigurations";
    public static final String HISTORY_TABLE = "ExportScheduleHistory";

    /** FREQUENCY of a schedule request, by ordinal. */
    public enum Frequency {
        ONCE, HOURLY, DAILY, WEEKLY, MONTHLY
    }

    /**
     * EXPORT_TIME_TYPE, by ordinal: PREV_* periods end at the start of the current hour, day, week
     * (Monday) or month; LAST_* periods end at the run time.
     */
    public enum TimeType {
        PREV_HOUR, LAST_HOUR, PREV_DAY, LAST_DAY, PREV_WEEK, LAST_WEEK, PREV_MONTH, LAST_MONTH
    }

    static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Deletes the scheduled exports: their history files and rows, their schedules and
     * configurations. Gives the names of the deleted schedules; an empty array deletes nothing.
     */
    public static ArrayList<String> deleteExportSchedule(JSONArray exportIds) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        if (exportIds == null || exportIds.length() == 0) {
            return names;
        }
        // Any element that is not a number makes toLongArray throw before anything is deleted.
        Long[] ids = toLongArray(exportIds);
        Persistence persistence = CommonUtil.getPersistence();
        // History rows are read before they are deleted, because their DOWNLOAD_PATH values are
        // the only record of which exported files to remove.
        DataObject historyDO = persistence.get(HISTORY_TABLE, new Criteria(Column.getColumn(HISTORY_TABLE, "EXPORT_ID"), ids, QueryConstants.IN));
        Iterator<?> history = historyDO.getRows(HISTORY_TABLE);
        while (history.hasNext()) {
            String path = (String) ((Row) history.next()).get("DOWNLOAD_PATH");
            if (path != null) {
                File file = new File(path);
                // Paths that no longer exist or that name a directory are skipped. A file that
                // cannot be deleted is only logged, and the deletion carries on.
                if (file.isFile() && !file.delete()) {
                    LOGGER.log(Level.WARNING, "Exported file {0} could not be deleted", path);
                }
            }
        }
        persistence.delete(new Criteria(Column.getColumn(HISTORY_TABLE, "EXPORT_ID"), ids, QueryConstants.IN));
        // Configuration rows are also read first, to collect display names and schedule ids that
        // are gone once the rows are deleted. Ids with no configuration row add no name, so the
        // result can be shorter than the input.
        DataObject configDO = persistence.get(CONFIG_TABLE, new Criteria(Column.getColumn(CONFIG_TABLE, "EXPORT_ID"), ids, QueryConstants.IN));
        List<Long> scheduleIds = new ArrayList<>();
        Iterator<?> configs = configDO.getRows(CONFIG_TABLE);
        while (configs.hasNext()) {
            Row row = (Row) configs.next();
            names.add((String) row.get("SCHEDULE_DISPLAY_NAME"));
            if (row.get("SCHEDULE_ID") != null) {
                scheduleIds.add((Long) row.get("SCHEDULE_ID"));
            }
        }
        persistence.delete(new Criteria(Column.getColumn(CONFIG_TABLE, "EXPORT_ID"), ids, QueryConstants.IN));
        // Schedules are removed after their configurations. removeSchedule logs and swallows
        // failures, so one failing schedule does not stop the others from being removed.
        for (Long scheduleId : scheduleIds) {
            removeSchedule(scheduleId);
        }
        LOGGER.log(Level.INFO, "Export schedules deleted: {0}", names);
        return names;
    }

    /**
     * The display names of the scheduled exports, one per existing export.
     */
    public static ArrayList<String> getScheduleNameForExportID(JSONArray exportIds) throws DataAccessException {
        // Uses the same lookup as deletion but changes nothing. The order follows the rows
        // returned by persistence, not the input array.
        ArrayList<String> names = new ArrayList<>();
        if (exportIds == null || exportIds.length() == 0) {
            return names;
        }
        DataObject configDO = CommonUtil.getPersistence().get(CONFIG_TABLE,
                new Criteria(Column.getColumn(CONFIG_TABLE, "EXPORT_ID"), toLongArray(exportIds), QueryConstants.IN));
        Iterator<?> rows = configDO.getRows(CONFIG_TABLE);
        while (rows.hasNext()) {
            names.add((String) ((Row) rows.next()).get("SCHEDULE_DISPLAY_NAME"));
        }
        return names;
    }

    /**
     * Converts each element with getLong, which throws JSONException for a value that is neither a
     * number nor numeric text. An empty array gives an empty result.
     */
    static Long[] toLongArray(JSONArray array) {
        Long[] values = new Long[array.length()];
        for (int i = 0; i < array.length(); i++) {
            values[i] = array.getLong(i);
        }
        return values;
    }

    /**
     * Failures are logged at SEVERE rather than thrown, so callers looping over several schedules
     * keep going.
     */
    static void removeSchedule(Long scheduleId) {
        try {
            SchedulerUtil.getScheduler().removeSchedule(scheduleId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schedule " + scheduleId + " could not be removed", e);
        }
    }

    /**
     * Builds, without storing, the schedule for the request: FREQUENCY (see Frequency) and TIME
     * {SCHEDULE_AT (ms, ONCE), HOURS, MINUTES, DAY_OF_WEEK (1 Sunday - 7), DATE_OF_MONTH}.
     */
    static BaseScheduleImpl buildSchedule(String scheduleName, String taskClass, JSONObject request, long now) {
        // An out-of-range frequency code throws IllegalArgumentException here, before anything is
        // built.
        Frequency frequency = getFrequency(request);
        JSONObject time = request.optJSONObject("TIME");
        // A missing TIME object is replaced by an empty one. Keys read with optInt then default to
        // 0, and keys read with getInt or getLong throw JSONException rather than a null pointer
        // error.
        if (time == null) {
            time = new JSONObject();
        }
        String description = "Scheduled export " + request.optString("SCHEDULE_DISPLAY_NAME", "");
        switch (frequency) {
            case ONCE: {
                // SCHEDULE_AT is in epoch milliseconds. A time earlier than now is refused, while
                // a time equal to now is accepted.
                long at = time.getLong("SCHEDULE_AT");
                if (at < now) {
                    throw new IllegalArgumentException("Schedule time has passed");
                }
                PeriodicScheduleImpl schedule = new PeriodicScheduleImpl(scheduleName, taskClass, description);
                schedule.setTimePeriod(100L);
                schedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.SECONDS);
                // Both start and end date are the requested instant, so the schedule's window
                // reaches no further than that moment.
                schedule.setStartDate(new Date(at));
                schedule.setEndDate(new Date(at));
                return schedule;
            }
            case HOURLY: {
                int minutes = time.optInt("MINUTES", 0);
                ZonedDateTime start = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).truncatedTo(ChronoUnit.MINUTES);
                // Now is truncated to whole minutes in the server's default zone. If the current
                // minute is already past the requested one, the first run moves to the next hour.
                // Example: at 10:25 with MINUTES 15, 25 > 15 gives 11:15. At 10:10 it gives 10:15.
                // At 10:15 the minute is not greater, so the first run is 10:15, the current
                // minute itself.
                if (start.getMinute() > minutes) {
                    start = start.plusHours(1);
                }
                start = start.withMinute(minutes);
                PeriodicScheduleImpl schedule = new PeriodicScheduleImpl(scheduleName, taskClass, description);
                schedule.setTimePeriod(1L);
                schedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.HOURS);
                schedule.setStartDate(Date.from(start.toInstant()));
                schedule.setSkipMissedSchedule(true);
                return schedule;
            }
            // DAILY, WEEKLY and MONTHLY all become calendar schedules. ONCE and HOURLY return
            // before this branch.
            default: {
                CalendarScheduleImpl schedule = new CalendarScheduleImpl(scheduleName, taskClass, description);
                if (frequency == Frequency.WEEKLY) {
                    schedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.WEEKLY);
                    // For WEEKLY and MONTHLY the day value is required: a missing DAY_OF_WEEK or
                    // DATE_OF_MONTH throws JSONException.
                    schedule.setDayOfWeek(time.getInt("DAY_OF_WEEK"));
                } else if (frequency == Frequency.MONTHLY) {
                    schedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.MONTHLY);
                    schedule.setDateOfMonth(time.getInt("DATE_OF_MONTH"));
                } else {
                    schedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.DAILY);
                }
                // Time of day is given in seconds after midnight: HOURS 9 and MINUTES 30 give
                // 9*3600 + 30*60 = 34200. HOURS is required, and MINUTES defaults to 0.
                schedule.setTimeOfDay(time.getInt("HOURS") * 3600L + time.optInt("MINUTES", 0) * 60L);
                schedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.SECONDS);
                schedule.setSkipMissedSchedule(true);
                return schedule;
            }
        }
    }

    static Frequency getFrequency(JSONObject request) {
        // FREQUENCY from a request takes precedence. The stored configuration's EXPORT_FREQUENCY
        // column is read when FREQUENCY is absent, and JSONException is thrown when both are
        // missing. The code is an ordinal, so 3 gives WEEKLY, while 5 or -1 are refused.
        int code = request.has("FREQUENCY") ? request.getInt("FREQUENCY") : request.getInt("EXPORT_FREQUENCY");
        if (code < 0 || code >= Frequency.values().length) {
            throw new IllegalArgumentException("Unknown frequency " + code);
        }
        return Frequency.values()[code];
    }

    /**
     * {startTime, endTime} (ms) of the period a run at runTime exports, for the EXPORT_TIME_TYPE.
     * An unknown type gives an empty period ending at the run time.
     */
    public static JSONObject getExportPeriod(int timeType, long runTime, ZoneId zone) {
        // The run time is first truncated to whole minutes in the given zone, so seconds never
        // reach the LAST_* periods. Example: a run at 14:37:50 gives LAST_HOUR 13:37 to 14:37 and
        // PREV_HOUR 13:00 to 14:00.
        ZonedDateTime end = ZonedDateTime.ofInstant(Instant.ofEpochMilli(runTime), zone).truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime start;
        TimeType type = timeType >= 0 && timeType < TimeType.values().length ? TimeType.values()[timeType] : null;
        if (type == null) {
            start = end;
        } else {
            switch (type) {
                case PREV_HOUR:
                    end = end.truncatedTo(ChronoUnit.HOURS);
                    start = end.minusHours(1);
                    break;
                case LAST_HOUR:
                    start = end.minusHours(1);
                    break;
                case PREV_DAY:
                    // Truncating to DAYS gives midnight in the given zone, so day boundaries
                    // follow that zone and not UTC.
                    end = end.truncatedTo(ChronoUnit.DAYS);
                    start = end.minusDays(1);
                    break;
                case LAST_DAY:
                    start = end.minusDays(1);
                    break;
                case PREV_WEEK:
                    // previousOrSame leaves a Monday unchanged. A run on a Monday exports the week
                    // ending at that Monday's midnight, and a run on the following Wednesday
                    // exports the same Monday-to-Monday week.
                    end = end.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                    start = end.minusWeeks(1);
                    break;
                case LAST_WEEK:
                    start = end.minusWeeks(1);
                    break;
                case PREV_MONTH:
                    // Midnight on day 1 of the current month ends the period. minusMonths then
                    // starts it on day 1 of the previous month, whatever that month's length.
                    end = end.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
                    start = end.minusMonths(1);
                    break;
                // Only LAST_MONTH reaches this default, because unknown codes are handled before
                // the switch. minusMonths clamps the day, so a run on the 31st of a month that
                // follows a 30-day month starts on the 30th.
                default:
                    start = end.minusMonths(1);
                    break;
            }
        }
        JSONObject period = new JSONObject();
        // Both bounds are epoch milliseconds. The zone only decides where the boundaries fall.
        period.put("startTime", start.toInstant().toEpochMilli());
        period.put("endTime", end.toInstant().toEpochMilli());
        return period;
    }

    /**
     * The stored configuration of the schedule as JSON (column to value, ADDITIONAL_PARAMS parsed),
     * or null.
     */
    public static JSONObject getScheduleConfiguration(Criteria criteria) throws Exception {
        DataObject configDO = CommonUtil.getPersistence().get(CONFIG_TABLE, criteria);
        // When the criteria match several rows, only the first is used.
        Row row = configDO.getFirstRow(CONFIG_TABLE);
        if (row == null) {
            return null;
        }
        JSONObject config = new JSONObject();
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            // Null columns are left out of the JSON, so an absent key stands for a null value.
            if (value != null) {
                config.put((String) column, value);
            }
        }
        Object params = row.get("ADDITIONAL_PARAMS");
        // ADDITIONAL_PARAMS is stored as text and replaced here by its parsed object, or by an
        // empty one when null. Text that is not a JSON object makes the constructor throw
        // JSONException, which this method passes on.
        config.put("ADDITIONAL_PARAMS", params == null ? new JSONObject() : new JSONObject(params.toString()));
        return config;
    }

    /**
     * The start of a one-time schedule, or the next run of a recurring one, in the product's
     * display format (DISPLAY_DATE_FORMAT product parameter, else yyyy-MM-dd HH:mm:ss); null when
     * unknown.
     */
    static String getDisplayScheduleTime(Long scheduleId) {
        try {
            // The run time comes from the task engine's Task_Input row for the schedule, not from
            // the export configuration.
            DataObject inputs = PersistenceUtil.getPersistence().get("Task_Input",
                    new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            Row input = inputs.getFirstRow("Task_Input");
            Object time = input == null ? null : input.get("SCHEDULE_TIME");
            // No row, a null value or any value that is not a Timestamp all give null.
            if (!(time instanceof Timestamp)) {
                return null;
            }
            String format = CommonUtil.getProductParamValue("DISPLAY_DATE_FORMAT", DEFAULT_DATE_FORMAT);
            // A new SimpleDateFormat is made per call because that class is not thread-safe.
            // Formatting uses the JVM default zone, and an invalid pattern from the product
            // parameter throws, which the catch turns into null.
            return new SimpleDateFormat(format).format(new Date(((Timestamp) time).getTime()));
        } catch (Exception e) {
            // Every failure, a database error included, becomes null here.
            LOGGER.log(Level.FINE, "Schedule time of " + scheduleId + " not read", e);
            return null;
        }
    }
}
