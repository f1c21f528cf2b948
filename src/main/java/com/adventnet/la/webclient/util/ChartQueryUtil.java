package com.adventnet.la.webclient.util;

/**
 * Helpers of the trend graphs.
 */
public class ChartQueryUtil {

    private static final long MINUTE = 60L * 1000;
    static final long[] INTERVALS = {MINUTE, 5 * MINUTE, 15 * MINUTE, 30 * MINUTE, 60 * MINUTE, 3 * 60 * MINUTE,
            6 * 60 * MINUTE, 12 * 60 * MINUTE, 24 * 60 * MINUTE, 7 * 24 * 60 * MINUTE, 30 * 24 * 60 * MINUTE};
    private static final int MAX_BUCKETS = 60;

    /**
     * The bucket length, in milliseconds, of a histogram over the range: the shortest of 1, 5,
     * 15, 30 minutes, 1, 3, 6, 12 hours, 1, 7, 30 days that gives no more than 60 buckets.
     */
    public static long analyzerForHistogram(long rangeMillis) {
        for (long interval : INTERVALS) {
            if (rangeMillis / interval <= MAX_BUCKETS) {
                return interval;
            }
        }
        return INTERVALS[INTERVALS.length - 1];
    }
}
