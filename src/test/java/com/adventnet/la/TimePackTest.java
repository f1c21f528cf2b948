/*
 * Checks that TimePack reads dates in the given zone, with an inclusive end second, and that the
 * named Today and Yesterday ranges meet.
 */
package com.adventnet.la;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class TimePackTest {

    private static final TimeZone KOLKATA = TimeZone.getTimeZone("Asia/Kolkata");

    @Test
    public void datesAreReadInTheZoneAndTheEndSecondIsIncluded() {
        TimePack range = new TimePack("2024-03-05 00:00:00", "2024-03-05 23:59:59", KOLKATA);
        // Midnight of 2024-03-05 in Kolkata (UTC+05:30) is 2024-03-04 18:30 UTC, which is
        // 1709577000000 ms.
        assertEquals(Long.valueOf(1709577000000L), range.getStartTime());
        // The start plus 86,399 seconds plus 999 ms, so the whole final second belongs to the
        // range.
        assertEquals(Long.valueOf(1709663399999L), range.getEndTime());
        assertEquals("2024-03-05 23:59:59", range.getEndDate());
    }

    @Test
    public void yesterdayEndsJustBeforeTodayBegins() {
        TimePack yesterday = new TimePack("Yesterday", KOLKATA);
        TimePack today = new TimePack("Today", KOLKATA);
        assertEquals(today.getStartTime() - 1, (long) yesterday.getEndTime());
        // Asia/Kolkata has no daylight saving, so consecutive days start exactly 86,400,000 ms
        // apart.
        assertEquals(24L * 60 * 60 * 1000, today.getStartTime() - yesterday.getStartTime());
    }
}
