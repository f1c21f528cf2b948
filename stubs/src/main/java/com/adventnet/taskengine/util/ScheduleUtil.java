/* Stand-in for the task engine's schedule arithmetic: the next run time of a schedule from its Periodic or Calendar row. */
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

public class ScheduleUtil {

    /** How far ahead a calendar schedule is searched for its next day. */
    private static final int MAX_DAYS_AHEAD = 366 * 8;

    private ScheduleUtil() {
    }

    /**
     * Next run time in milliseconds after lastScheduleTime, or -1 when the schedule has no more
     * runs. With lastScheduleTime of 0 or less the first run is computed from now; a periodic
     * schedule with EXECUTE_IMMEDIATELY then runs at once, unless isRescheduled.
     */
    public static long calculateNextScheduleTime(DataObject scheduleDO, long lastScheduleTime, boolean isRescheduled) throws Exception {
        long now = System.currentTimeMillis();
        Row periodic = scheduleDO.getRow("Periodic");
        if (periodic != null) {
            return nextPeriodicTime(periodic, lastScheduleTime, isRescheduled, now);
        }
        Row calendar = scheduleDO.getRow("Calendar");
        if (calendar != null) {
            return nextCalendarTime(calendar, lastScheduleTime, now);
        }
        return -1L;
    }

    private static long nextPeriodicTime(Row periodic, long last, boolean isRescheduled, long now) throws ParseException {
        long period = toLong(periodic.get("TIME_PERIOD"), 0L) * unitMillis((String) periodic.get("UNIT_OF_TIME"), 1000L);
        long next;
        if (last > 0) {
            next = last + period;
        } else {
            long start = toMillis(periodic.get("START_DATE"));
            if (Boolean.TRUE.equals(periodic.get("EXECUTE_IMMEDIATELY")) && !isRescheduled) {
                next = now;
            } else if (start > now) {
                next = start;
            } else {
                next = now + period;
            }
        }
        long end = toMillis(periodic.get("END_DATE"));
        return end > 0 && next > end ? -1L : next;
    }

    private static long nextCalendarTime(Row calendar, long last, long now) throws ParseException {
        CalendarRowConfig config = new CalendarRowConfig(calendar);
        String type = (String) calendar.get("REPEAT_FREQUENCY");
        String tz = (String) calendar.get("TZ");
        ZoneId zone = tz == null ? TimeZone.getDefault().toZoneId() : TimeZone.getTimeZone(tz).toZoneId();
        long secondOfDay = toLong(calendar.get("TIME_OF_DAY"), 0L) * unitMillis((String) calendar.get("UNIT_OF_TIME"), 1000L) / 1000L;
        int date = (int) toLong(calendar.get("DATE_OF_MONTH"), -1L);
        int month = (int) toLong(calendar.get("MONTH_OF_YEAR"), -1L);
        int year = (int) toLong(calendar.get("YEAR_OF_DECADE"), -1L);
        if (type == null || "None".equalsIgnoreCase(type)) {
            if (last > 0 || date < 1 || month < 0 || year < 1) {
                return -1L;
            }
            return LocalDate.of(year, month + 1, date).atStartOfDay(zone).plusSeconds(secondOfDay).toInstant().toEpochMilli();
        }
        type = type.toUpperCase();
        boolean reverse = Boolean.TRUE.equals(calendar.get("USE_DATE_IN_REVERSE"));
        int[] days = config.getDaysOfWeek();
        int[] weeks = CalendarRowConfig.decodeWeeksOfMonthMask((int) toLong(calendar.get("WEEK"), -1L));
        int[] months = config.getMonths();
        int every = (int) toLong(calendar.get("SKIP_FREQUENCY"), 0L) + 1;
        int firstDay = (int) toLong(calendar.get("FIRST_DAY_OF_WEEK"), 1L);
        long from = last > 0 ? last : now;
        LocalDate lastDay = last > 0 ? new Date(last).toInstant().atZone(zone).toLocalDate() : null;
        LocalDate day = new Date(from).toInstant().atZone(zone).toLocalDate();
        for (int i = 0; i <= MAX_DAYS_AHEAD; i++, day = day.plusDays(1)) {
            ZonedDateTime candidate = day.atStartOfDay(zone).plusSeconds(secondOfDay);
            if (candidate.toInstant().toEpochMilli() <= from
                    || !matchesDay(type, day, days, weeks, months, date, reverse)
                    || (lastDay != null && !isPeriodDue(type, lastDay, day, every, firstDay))) {
                continue;
            }
            return candidate.toInstant().toEpochMilli();
        }
        return -1L;
    }

    private static boolean matchesDay(String type, LocalDate day, int[] days, int[] weeks, int[] months, int date, boolean reverse) {
        int calendarDay = day.getDayOfWeek().getValue() % 7 + 1;
        switch (type) {
            case "DAILY":
                return true;
            case "WEEKLY":
                return days.length == 0 || contains(days, calendarDay);
            case "MONTHLY":
                return matchesDayOfMonth(day, calendarDay, days, weeks, date, reverse);
            case "YEARLY":
                return (months.length == 0 || contains(months, day.getMonthValue() - 1))
                        && matchesDayOfMonth(day, calendarDay, days, weeks, date, reverse);
            default:
                return false;
        }
    }

    /**
     * A set date wins: counted from the end of the month when reverse (1 is the last day), and
     * a date past the month's end falls on its last day. Otherwise the day must be one of the
     * weekdays in one of the weeks, where week 5 is the last such weekday of the month.
     */
    private static boolean matchesDayOfMonth(LocalDate day, int calendarDay, int[] days, int[] weeks, int date, boolean reverse) {
        int length = day.lengthOfMonth();
        if (date > 0 || (reverse && date == 0)) {
            int wanted = reverse ? length - date + 1 : date;
            return day.getDayOfMonth() == Math.max(1, Math.min(wanted, length));
        }
        if (days.length > 0 && !contains(days, calendarDay)) {
            return false;
        }
        if (weeks.length == 0) {
            return true;
        }
        int week = (day.getDayOfMonth() - 1) / 7 + 1;
        boolean lastInMonth = day.getDayOfMonth() + 7 > length;
        return contains(weeks, week) || (lastInMonth && contains(weeks, 5));
    }

    /** With a skip frequency, a run falls in the same period as the last run or every-th period after it. */
    private static boolean isPeriodDue(String type, LocalDate lastDay, LocalDate day, int every, int firstDay) {
        if (every <= 1) {
            return true;
        }
        long distance;
        switch (type) {
            case "DAILY":
                distance = day.toEpochDay() - lastDay.toEpochDay();
                break;
            case "WEEKLY":
                distance = weekIndex(day, firstDay) - weekIndex(lastDay, firstDay);
                break;
            case "MONTHLY":
                distance = (day.getYear() * 12L + day.getMonthValue()) - (lastDay.getYear() * 12L + lastDay.getMonthValue());
                break;
            default:
                distance = day.getYear() - lastDay.getYear();
        }
        return distance == 0 || distance >= every;
    }

    private static long weekIndex(LocalDate day, int firstDay) {
        DayOfWeek start = DayOfWeek.of((firstDay + 5) % 7 + 1);
        long offset = (day.getDayOfWeek().getValue() - start.getValue() + 7) % 7;
        return Math.floorDiv(day.toEpochDay() - offset, 7L);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    public static long toLong(Object value, long absent) {
        return value == null ? absent : ((Number) value).longValue();
    }

    /** Milliseconds in one unit named as in UNIT_OF_TIME ("Seconds", "minutes", ...). */
    public static long unitMillis(String unit, long absent) {
        if (unit == null) {
            return absent;
        }
        switch (unit.toLowerCase()) {
            case "milliseconds":
                return 1L;
            case "seconds":
                return 1000L;
            case "minutes":
                return 60000L;
            case "hours":
                return 3600000L;
            case "days":
                return 86400000L;
            default:
                throw new IllegalArgumentException("Unknown unit of time " + unit);
        }
    }

    /** A Date, a number of milliseconds or a "yyyy-MM-dd HH:mm:ss" text; -1 when absent. */
    public static long toMillis(Object value) throws ParseException {
        if (value == null) {
            return -1L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.toString()).getTime();
    }
}
