/* Stand-in for the task engine's Calendar row builder. A single day, week, month or date is stored as itself; several days, weeks or months as a mask above the single values' range. */
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class CalendarRowConfig {

    public enum ScheduleType {
        DAILY, WEEKLY, MONTHLY, YEARLY
    }

    /** Bit of the first value in a mask: days 1-7 and weeks 1-5 start at bit 3, months 0-11 at bit 4. */
    private static final int DAY_SHIFT = 2;
    private static final int WEEK_SHIFT = 2;
    private static final int MONTH_SHIFT = 4;

    private String scheduleType = "None";
    private long timeOfDay = 0L;
    private int daysOfWeek = -1;
    private long weeksOfMonth = -1L;
    private int dateOfMonth = -1;
    private int monthOfYear = -1;
    private int year = -1;
    private int skipFrequency = 0;
    private int firstDayOfWeek = 1;

    public CalendarRowConfig() {
    }

    /** Reads back a stored Calendar row. */
    public CalendarRowConfig(Row calendarRow) {
        scheduleType = (String) calendarRow.get("REPEAT_FREQUENCY");
        timeOfDay = ScheduleUtil.toLong(calendarRow.get("TIME_OF_DAY"), 0L) * ScheduleUtil.unitMillis((String) calendarRow.get("UNIT_OF_TIME"), 1000L) / 1000L;
        daysOfWeek = (int) ScheduleUtil.toLong(calendarRow.get("DAY_OF_WEEK"), -1L);
        weeksOfMonth = ScheduleUtil.toLong(calendarRow.get("WEEK"), -1L);
        dateOfMonth = (int) ScheduleUtil.toLong(calendarRow.get("DATE_OF_MONTH"), -1L);
        monthOfYear = (int) ScheduleUtil.toLong(calendarRow.get("MONTH_OF_YEAR"), -1L);
        year = (int) ScheduleUtil.toLong(calendarRow.get("YEAR_OF_DECADE"), -1L);
        skipFrequency = (int) ScheduleUtil.toLong(calendarRow.get("SKIP_FREQUENCY"), 0L);
        firstDayOfWeek = (int) ScheduleUtil.toLong(calendarRow.get("FIRST_DAY_OF_WEEK"), 1L);
    }

    public void setScheduleType(ScheduleType type) {
        this.scheduleType = type.name();
    }

    /** "DAILY", "WEEKLY", "MONTHLY", "YEARLY" in any case, or "None" for a single run. */
    public void setScheduleType(String type) {
        this.scheduleType = type;
    }

    public void setExecutionTime(int hour, int minute, int second) {
        this.timeOfDay = hour * 3600L + minute * 60L + second;
    }

    /** Day of month, zero-based month and year, as java.util.Calendar counts them. */
    public void setStartDate(int date, int month, int year) {
        this.dateOfMonth = date;
        this.monthOfYear = month;
        this.year = year;
    }

    public void setStartDateForMonthlySchedule(int month, int year) {
        this.monthOfYear = month;
        this.year = year;
    }

    public void setStartDateForYearlySchedule(int year) {
        this.year = year;
    }

    /** Days as java.util.Calendar numbers them, 1 (Sunday) to 7 (Saturday). */
    public void setDaysOfWeek(int[] days) {
        this.daysOfWeek = encodeDaysOfWeek(days);
    }

    public int[] getDaysOfWeek() {
        return decodeDaysOfWeekMask(daysOfWeek);
    }

    /** Weeks of the month, 1 to 5; 5 is the month's last week. */
    public void setWeeksOfMonth(int[] weeks) {
        this.weeksOfMonth = encode(weeks, WEEK_SHIFT, 5);
    }

    /** Zero-based months, 0 (January) to 11. */
    public void setMonths(int[] months) {
        this.monthOfYear = encode(months, MONTH_SHIFT, 11);
    }

    public int[] getMonths() {
        return decodeMonthsMask(monthOfYear);
    }

    /** One date of the month; a mask of dates is not supported. */
    public void setDates(int[] dates) {
        if (dates.length != 1) {
            throw new IllegalArgumentException("Exactly one date of month is supported");
        }
        this.dateOfMonth = dates[0];
    }

    /** Runs on every (skipFrequency + 1)th day, week, month or year. */
    public void setSkipFrequency(int skipFrequency) {
        this.skipFrequency = skipFrequency;
    }

    /** The day (1 for Sunday to 7) on which the weeks counted by the skip frequency start. */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    /** A Calendar row with the time of day in seconds; SCHEDULE_ID is left to the caller. */
    public Row toCalendarRow() {
        Row row = new Row("Calendar");
        row.set("REPEAT_FREQUENCY", scheduleType);
        row.set("TIME_OF_DAY", Long.valueOf(timeOfDay));
        row.set("UNIT_OF_TIME", "Seconds");
        row.set("DAY_OF_WEEK", Integer.valueOf(daysOfWeek));
        row.set("WEEK", Long.valueOf(weeksOfMonth));
        row.set("DATE_OF_MONTH", Integer.valueOf(dateOfMonth));
        row.set("MONTH_OF_YEAR", Integer.valueOf(monthOfYear));
        row.set("YEAR_OF_DECADE", Integer.valueOf(year));
        row.set("SKIP_FREQUENCY", Integer.valueOf(skipFrequency));
        row.set("USE_DATE_IN_REVERSE", Boolean.FALSE);
        row.set("FIRST_DAY_OF_WEEK", Integer.valueOf(firstDayOfWeek));
        return row;
    }

    public static int encodeDaysOfWeek(int[] days) {
        return (int) encode(days, DAY_SHIFT, 7);
    }

    public static int[] decodeDaysOfWeekMask(int value) {
        return decode(value, DAY_SHIFT, 1, 7);
    }

    public static int[] decodeWeeksOfMonthMask(int value) {
        return decode(value, WEEK_SHIFT, 1, 5);
    }

    public static int[] decodeMonthsMask(int value) {
        return decode(value, MONTH_SHIFT, 0, 11);
    }

    private static int encode(int[] values, int shift, int max) {
        if (values.length == 0) {
            return -1;
        }
        if (values.length == 1) {
            return values[0];
        }
        int mask = 0;
        for (int value : values) {
            mask |= 1 << (value + shift);
        }
        return mask;
    }

    private static int[] decode(int value, int shift, int min, int max) {
        if (value < min) {
            return new int[0];
        }
        if (value <= max) {
            return new int[]{value};
        }
        List<Integer> values = new ArrayList<Integer>();
        for (int v = min; v <= max; v++) {
            if ((value & (1 << (v + shift))) != 0) {
                values.add(v);
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
