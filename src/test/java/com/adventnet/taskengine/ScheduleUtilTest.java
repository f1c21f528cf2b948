/*
 * Works out next run times from a schedule DataObject holding one Periodic or Calendar row, in the
 * JVM's default zone. Periodic cases cover the interval, the end date, and starting at once.
 * Calendar rows built through CalendarRowConfig cover one-time, weekly with skipped weeks, the
 * last day of the month and a yearly week-of-month rule. A last time of -1 means no earlier run,
 * and a result of -1 means no further run.
 */
package com.adventnet.taskengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;

public class ScheduleUtilTest {

    /**
     * The expected times use the system zone, the same local clock the scheduler computes days and
     * hours in.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private static long at(int year, int month, int day, int hour, int minute) {
        return LocalDateTime.of(year, month, day, hour, minute).atZone(ZONE).toInstant().toEpochMilli();
    }

    private static DataObject schedule(Row row) throws Exception {
        DataObject schedule = new WritableDataObject();
        schedule.addRow(row);
        return schedule;
    }

    @Test
    public void periodicScheduleRunsEveryPeriodUntilItsEndDate() throws Exception {
        Row periodic = new Row("Periodic");
        periodic.set("TIME_PERIOD", Long.valueOf(90));
        periodic.set("UNIT_OF_TIME", "Minutes");
        long last = at(2030, 1, 1, 10, 0);
        // 90 minutes is 5,400,000 ms added to the last run.
        assertEquals(last + 90 * 60000L, ScheduleUtil.calculateNextScheduleTime(schedule(periodic), last, false));

        periodic.set("END_DATE", new Timestamp(last + 60 * 60000L));
        // The end date falls 60 minutes after the last run and the next run would come at 90, so
        // -1 means nothing is left.
        assertEquals(-1L, ScheduleUtil.calculateNextScheduleTime(schedule(periodic), last, false));

        periodic.set("END_DATE", null);
        periodic.set("EXECUTE_IMMEDIATELY", Boolean.TRUE);
        long before = System.currentTimeMillis();
        // With no last run and EXECUTE_IMMEDIATELY set, the first time is the current time, so the
        // test brackets it between two clock reads.
        long first = ScheduleUtil.calculateNextScheduleTime(schedule(periodic), -1L, false);
        assertEquals(true, first >= before && first <= System.currentTimeMillis());
        // With the flag passed as true, the immediate start is not used and the result lies at
        // least one period ahead.
        assertEquals(true, ScheduleUtil.calculateNextScheduleTime(schedule(periodic), -1L, true) >= before + 90 * 60000L);
    }

    @Test
    public void oneTimeCalendarRunsOnceAtItsDateAndTime() throws Exception {
        CalendarRowConfig config = new CalendarRowConfig();
        config.setScheduleType("None");
        config.setExecutionTime(14, 30, 0);
        // Month 2 yields March, as the expected time shows, so months here count from zero like
        // Calendar.MONTH.
        config.setStartDate(5, 2, 2031);
        DataObject once = schedule(config.toCalendarRow());
        long time = ScheduleUtil.calculateNextScheduleTime(once, -1L, false);
        assertEquals(at(2031, 3, 5, 14, 30), time);
        // Given its own run time as the last run, a one-time schedule returns -1.
        assertEquals(-1L, ScheduleUtil.calculateNextScheduleTime(once, time, false));
    }

    @Test
    public void calendarSchedulesPickTheNextMatchingDay() throws Exception {
        // 2030-01-07 is a Monday.
        CalendarRowConfig weekly = new CalendarRowConfig();
        weekly.setScheduleType(CalendarRowConfig.ScheduleType.WEEKLY);
        // From Monday 7 January the next match is Friday 11 January, so 2 is Monday and 6 is
        // Friday, counting from Sunday as 1.
        weekly.setDaysOfWeek(new int[]{2, 6});
        weekly.setExecutionTime(9, 0, 0);
        // The day list must survive the trip to a Calendar row and back.
        assertArrayEquals(new int[]{2, 6}, new CalendarRowConfig(weekly.toCalendarRow()).getDaysOfWeek());
        assertEquals(at(2030, 1, 11, 9, 0), ScheduleUtil.calculateNextScheduleTime(schedule(weekly.toCalendarRow()), at(2030, 1, 7, 9, 0), false));

        weekly.setSkipFrequency(1);
        // With skip frequency 1, the week of 14 January is passed over, so after Friday 11 January
        // comes Monday 21 January.
        assertEquals(at(2030, 1, 21, 9, 0), ScheduleUtil.calculateNextScheduleTime(schedule(weekly.toCalendarRow()), at(2030, 1, 11, 9, 0), false));

        Row lastDay = new CalendarRowConfig().toCalendarRow();
        lastDay.set("REPEAT_FREQUENCY", "Monthly");
        // A time of 60 minutes puts the run at 01:00.
        lastDay.set("TIME_OF_DAY", Long.valueOf(60));
        lastDay.set("UNIT_OF_TIME", "Minutes");
        lastDay.set("DATE_OF_MONTH", Integer.valueOf(1));
        lastDay.set("USE_DATE_IN_REVERSE", Boolean.TRUE);
        // Date 1 counted in reverse is the last day, so after 31 January comes 28 February, since
        // 2030 is not a leap year.
        assertEquals(at(2030, 2, 28, 1, 0), ScheduleUtil.calculateNextScheduleTime(schedule(lastDay), at(2030, 1, 31, 1, 0), false));

        CalendarRowConfig lastFriday = new CalendarRowConfig();
        lastFriday.setScheduleType(CalendarRowConfig.ScheduleType.YEARLY);
        lastFriday.setMonths(new int[]{2, 8});
        lastFriday.setWeeksOfMonth(new int[]{5});
        lastFriday.setDaysOfWeek(new int[]{6});
        assertArrayEquals(new int[]{2, 8}, new CalendarRowConfig(lastFriday.toCalendarRow()).getMonths());
        // Months {2, 8} give March first. Week 5 with day 6 lands on 29 March 2030, the fifth
        // Friday of that month. With no execution time set, the run is at midnight.
        assertEquals(LocalDate.of(2030, 3, 29).atStartOfDay(ZONE).toInstant().toEpochMilli(),
                ScheduleUtil.calculateNextScheduleTime(schedule(lastFriday.toCalendarRow()), at(2030, 1, 1, 0, 0), false));
    }
}
