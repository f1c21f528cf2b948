package com.calvodex.ads.fw.common.reports.util;

/**
 * The earlier period a report is compared with: the period just before, one day, week, month or
 * year back. AUTO takes the shortest of these that covers the report's own period.
 */
public enum ComparisonRange {

    AUTO(0, 0L), PREVIOUS_DAY(1, 86400000L), PREVIOUS_WEEK(2, 7 * 86400000L), PREVIOUS_MONTH(3, 30 * 86400000L), PREVIOUS_YEAR(4, 365 * 86400000L);

    private final int id;
    private final long offSetInMillis;

    ComparisonRange(int id, long offSetInMillis) {
        this.id = id;
        this.offSetInMillis = offSetInMillis;
    }

    public int getId() {
        return id;
    }

    /**
     * How far the compared period lies back.
     */
    public long getOffSetInMillis() {
        return offSetInMillis;
    }

    /**
     * The range of the id; AUTO for an unknown id.
     */
    public static ComparisonRange getComparisonRange(int id) {
        for (ComparisonRange range : values()) {
            if (range.id == id) {
                return range;
            }
        }
        return AUTO;
    }

    /**
     * The shortest range that covers the period from start to end (in milliseconds).
     */
    public static ComparisonRange getComparisonRange(Long startTime, Long endTime) {
        long length = endTime - startTime;
        for (ComparisonRange range : values()) {
            if (range != AUTO && length <= range.offSetInMillis) {
                return range;
            }
        }
        return PREVIOUS_YEAR;
    }
}
