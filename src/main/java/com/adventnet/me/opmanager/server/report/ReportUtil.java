package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.reports.ReportParams;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Time and table helpers of the performance reports. Performance data (STATSDATA, summarised per
 * hour in STATSDATA_HOURLY and per day in STATSDATA_DAILY) is stamped in milliseconds (TTIMEVAL).
 */
public class ReportUtil {

    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    public static String getTimeBlock(ReportParams params) {
        return getTimeBlock(params, "TTIMEVAL");
    }

    /**
     * The condition that the column (milliseconds) lies in the report's time range.
     */
    public static String getTimeBlock(ReportParams params, String column) {
        return column + " >= " + params.time.startTime + " AND " + column + " <= " + params.time.endTime;
    }

    /**
     * The condition that the timestamp column lies within the report's hours of the day; empty
     * when the report has no such window.
     */
    public static StringBuffer getAvlTimeWindowBlock(ReportParams params, String column, String dbType) {
        StringBuffer block = new StringBuffer();
        if (params.time.timeWindow) {
            String hour = "mssql".equalsIgnoreCase(dbType) ? "DATEPART(hour, " + column + ")"
                    : "mysql".equalsIgnoreCase(dbType) ? "HOUR(" + column + ")" : "EXTRACT(HOUR FROM " + column + ")";
            block.append(hour).append(" >= ").append(params.time.startHour).append(" AND ").append(hour).append(" < ").append(params.time.endHour);
        }
        return block;
    }

    /**
     * The value with at most two decimals.
     */
    public static String getGraphDecimalFormat(double value) {
        return new DecimalFormat("0.##").format(value);
    }

    /**
     * The day (yyyy-MM-dd) at the start of the hour.
     */
    public Date parseAndSetDateWithHour(Date base, String date, String hour) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour.trim()));
        return calendar.getTime();
    }

    /**
     * The milliseconds of a date given as yyyy-MM-dd HH:mm:ss or yyyy-MM-dd.
     */
    public Long getMillisFromDate(String date) throws Exception {
        String format = date.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(format).parse(date.trim()).getTime();
    }

    /**
     * StartTime and EndTime of a named period: today, yesterday, last7days, last30days,
     * thismonth, lastmonth; today for any other name.
     */
    public Map getDates(String timePeriod) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long end = System.currentTimeMillis();
        String period = timePeriod == null ? "" : timePeriod.toLowerCase();
        if ("yesterday".equals(period)) {
            end = start.getTimeInMillis() - 1;
            start.add(Calendar.DATE, -1);
        } else if ("last7days".equals(period)) {
            start.add(Calendar.DATE, -7);
        } else if ("last30days".equals(period)) {
            start.add(Calendar.DATE, -30);
        } else if ("thismonth".equals(period)) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        } else if ("lastmonth".equals(period)) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            end = start.getTimeInMillis() - 1;
            start.add(Calendar.MONTH, -1);
        }
        Map<String, Long> dates = new HashMap<String, Long>();
        dates.put("StartTime", start.getTimeInMillis());
        dates.put("EndTime", end);
        return dates;
    }

    /**
     * The summary table a report of the range is read from: the daily one once the range starts
     * beyond the keeping time of the hourly summaries (unless hours of the day are chosen), else
     * the hourly one.
     */
    public String getStatsTable(long startTime, long endTime, boolean timeWindow) {
        long hourlyKept = DataMgmtHandler.getInstance().getCleanupInterval(2);
        return System.currentTimeMillis() - startTime > hourlyKept && !timeWindow ? "STATSDATA_DAILY" : "STATSDATA_HOURLY";
    }

    /**
     * The tables the data of the monitors lies in.
     */
    public List<String> getStatsDataTable(String[] monitors) {
        List<String> tables = new ArrayList<String>();
        tables.add("STATSDATA");
        return tables;
    }

    /**
     * The summary tables (suffix _HOURLY or _DAILY) of the tables.
     */
    public List<String> changeStatsTableForStorage(List<String> tables, String suffix) {
        List<String> summary = new ArrayList<String>();
        for (String table : tables) {
            summary.add(table + suffix);
        }
        return summary;
    }

    /**
     * The tables holding the range's data: the tables themselves, which keep every range.
     */
    public List<String> getArchiveTableList(List<String> tables, long startTime, long endTime) {
        return new ArrayList<String>(tables);
    }
}
