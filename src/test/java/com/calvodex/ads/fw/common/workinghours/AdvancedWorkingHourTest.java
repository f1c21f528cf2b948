/*
 * Builds AdvancedWorkingHour objects through their builder and checks four behaviours. It checks
 * which instants fall inside the configured days and daily intervals, and how an interval that
 * crosses midnight is handled. It also checks the merging of intervals when optimisation is asked
 * for and the refusal of an hour past the end of the day. Instants come from at in UTC, and the
 * same zone is passed to isWorkingTime, so the wall-clock times in the asserts are exactly the
 * ones tested.
 */
package com.calvodex.ads.fw.common.workinghours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AdvancedWorkingHourTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * clear() wipes the current time that getInstance filled in, including seconds and
     * milliseconds, so the result falls exactly on the minute. The month argument is 1-based here
     * and shifted for Calendar's 0-based months.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private static JSONObject interval(String start, String end) {
        return new JSONObject().put("START_TIME", start).put("END_TIME", end);
    }

    @Test
    public void timesInsideAndOutsideWorkingHours() {
        // The working days mix a day name, a number and a numeric string; the asserts below fix
        // which calendar days these stand for.
        AdvancedWorkingHour hours = new AdvancedWorkingHour.AdvancedWorkingHourBuilder().setWorkingDays(new JSONArray().put("MONDAY").put(3).put("4"))
                .setWorkingHours(new JSONArray().put(interval("09:00", "18:00"))).build();
        // 2024-01-01 is a Monday, 2024-01-06 a Saturday.
        assertTrue(hours.isWorkingTime(at(2024, 1, 1, 9, 0), UTC));
        // 17:59 is inside and 18:00 below is outside, so the end of an interval is exclusive while
        // its 09:00 start is inclusive.
        assertTrue(hours.isWorkingTime(at(2024, 1, 3, 17, 59), UTC));
        assertFalse(hours.isWorkingTime(at(2024, 1, 1, 18, 0), UTC));
        assertFalse(hours.isWorkingTime(at(2024, 1, 1, 8, 59), UTC));
        assertFalse(hours.isWorkingTime(at(2024, 1, 6, 12, 0), UTC));
        // Friday is refused at midday, so the listed days do not cover it.
        assertFalse(hours.isWorkingTime(at(2024, 1, 5, 12, 0), UTC));
    }

    @Test
    public void nightShiftRunsIntoTheNextDay() {
        // A single working day with a shift from 22:00 to 06:00. The asserts treat the first
        // instant's day as the working day, whose shift runs on into the next morning.
        AdvancedWorkingHour hours = new AdvancedWorkingHour.AdvancedWorkingHourBuilder().setWorkingDays(new JSONArray().put(2))
                .setWorkingHours(new JSONArray().put(interval("22:00", "06:00"))).build();
        assertTrue(hours.isWorkingTime(at(2024, 1, 1, 23, 0), UTC));
        assertTrue(hours.isWorkingTime(at(2024, 1, 2, 5, 59), UTC));
        assertFalse(hours.isWorkingTime(at(2024, 1, 2, 6, 0), UTC));
        // The early hours of the working day itself belong to the previous day's shift, which is
        // not configured, so they are outside.
        assertFalse(hours.isWorkingTime(at(2024, 1, 1, 5, 0), UTC));
    }

    @Test
    public void optimisationMergesOverlappingIntervals() {
        // The intervals are unsorted. 09:00-12:00 overlaps 11:30-13:00, and that one meets
        // 13:00-17:00 exactly at 13:00, so merging should leave the single span 09:00-17:00.
        JSONArray intervals = new JSONArray().put(interval("13:00", "17:00")).put(interval("09:00", "12:00")).put(interval("11:30", "13:00"));
        AdvancedWorkingHour merged = new AdvancedWorkingHour.AdvancedWorkingHourBuilder().setWorkingDays(new JSONArray().put(2)).setWorkingHours(intervals)
                .setIsOptimisationNeeded(true).build();
        assertEquals(1, merged.getWorkingHours().length());
        assertEquals("09:00", merged.getWorkingHours().getJSONObject(0).getString("START_TIME"));
        assertEquals("17:00", merged.getWorkingHours().getJSONObject(0).getString("END_TIME"));
        // Without setIsOptimisationNeeded the same three intervals are kept as given.
        AdvancedWorkingHour kept = new AdvancedWorkingHour.AdvancedWorkingHourBuilder().setWorkingDays(new JSONArray().put(2)).setWorkingHours(intervals).build();
        assertEquals(3, kept.getWorkingHours().length());
    }

    @Test(expected = IllegalArgumentException.class)
    public void invalidTimeIsRefused() {
        // An hour of 25 is out of range, so the setter or build must throw
        // IllegalArgumentException.
        new AdvancedWorkingHour.AdvancedWorkingHourBuilder().setWorkingDays(new JSONArray().put(2)).setWorkingHours(new JSONArray().put(interval("09:00", "25:00"))).build();
    }
}
