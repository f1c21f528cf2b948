/*
 * Checks CalendarRangeOffset ranges against the current clock in the default time zone: TODAY,
 * THIS_MONTH and YESTERDAY share day boundaries, and an unknown duration value is refused.
 */
package com.calvodex.ads.fw.common.layout.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** The periods a widget's duration names, as the dashboards turn them into start and end times. */
public class CalendarRangeOffsetTest {

    /**
     * Reads epoch millis as a Calendar in the default zone and locale.
     */
    private static Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    @Test
    public void periodsRunFromTheirFirstDayToTheEndOfTheirLastDay() {
        CalendarRangeOffset.DateRange today = CalendarRangeOffset.TODAY.getDateRange();
        CalendarRangeOffset.DateRange month = CalendarRangeOffset.getCalendarRangeOffset(CalendarRangeOffset.THIS_MONTH.getValue()).getDateRange();
        CalendarRangeOffset.DateRange yesterday = CalendarRangeOffset.YESTERDAY.getDateRange();
        // THIS_MONTH ends where TODAY ends, at the end of the current day.
        assertEquals(today.getEndTime(), month.getEndTime());
        assertEquals(1, at(month.getStartTime()).get(Calendar.DAY_OF_MONTH));
        assertEquals(0, at(month.getStartTime()).get(Calendar.HOUR_OF_DAY));
        // Yesterday ends one millisecond before today starts, so the end times are inclusive and
        // the ranges do not overlap.
        assertEquals(today.getStartTime() - 1, yesterday.getEndTime());
        assertTrue(today.getStartTime() <= System.currentTimeMillis() && System.currentTimeMillis() <= today.getEndTime());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownDurationIsRefused() {
        // -5 matches no duration value and is rejected with IllegalArgumentException.
        CalendarRangeOffset.getCalendarRangeOffset(-5);
    }
}
