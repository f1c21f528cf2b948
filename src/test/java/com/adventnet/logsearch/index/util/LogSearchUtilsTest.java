/*
 * Checks that getIndexName names a daily log index after the epoch second of its day's local
 * midnight and a monthly incident index after the local midnight of its month's first day. It also
 * checks that getIndicesInRange keeps the indices whose day or month meets a range, plus a name
 * that carries no timestamp. Times are built in the default time zone, the same one the index
 * names are expected in.
 */
package com.adventnet.logsearch.index.util;

import static org.junit.Assert.assertEquals;

import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Index names hold the start of their day or month; a time range picks the indices whose period
 * it meets.
 */
public class LogSearchUtilsTest {

    /**
     * Calendar months are zero-based, which is why the callers pass Calendar constants. clear()
     * zeroes the milliseconds and any fields that are not set.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, 0, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void indicesAreChosenByTheirPeriod() {
        long dayStart = at(2024, Calendar.MARCH, 10, 0);
        String day = LogIndexer.getIndexName(at(2024, Calendar.MARCH, 10, 15));
        assertEquals("logs_" + TimeUnit.MILLISECONDS.toSeconds(dayStart), day);
        // The String overload, given the millisecond value as text, gives the same name as the
        // long overload for any hour of the same day.
        assertEquals(day, LogIndexer.getIndexName(String.valueOf(at(2024, Calendar.MARCH, 10, 23))));
        String nextDay = LogIndexer.getIndexName(at(2024, Calendar.MARCH, 11, 1));
        String month = LogIndexer.getIndexName(DAEUtils.IndexType.INCIDENTINDEX, "incident_", at(2024, Calendar.MARCH, 20, 9));
        assertEquals("incident_" + TimeUnit.MILLISECONDS.toSeconds(at(2024, Calendar.MARCH, 1, 0)), month);

        Set<String> all = new HashSet<>(Arrays.asList(day, nextDay, month, "logs_loaded"));
        // The bounds are epoch seconds for two hours inside the first day, so the next day's index
        // is left out. The monthly index and the name with no timestamp are kept.
        long from = at(2024, Calendar.MARCH, 10, 20) / 1000;
        long to = at(2024, Calendar.MARCH, 10, 22) / 1000;
        assertEquals(new HashSet<>(Arrays.asList(day, month, "logs_loaded")), LogSearchUtils.getIndicesInRange(all, from, to));
        // The same bounds in milliseconds give the same set, so both units are accepted.
        assertEquals(new HashSet<>(Arrays.asList(day, month, "logs_loaded")), LogSearchUtils.getIndicesInRange(all, from * 1000, to * 1000));
        // An hour late in the month misses both daily indices but still meets the month index.
        long late = at(2024, Calendar.MARCH, 30, 0) / 1000;
        assertEquals(new HashSet<>(Arrays.asList(month, "logs_loaded")), LogSearchUtils.getIndicesInRange(all, late, late + 3600));
    }
}
