package com.calvodex.ela.server.correlation.core.criteria;

/**
 * Number of occurrences of an action required within a period in milliseconds.
 */
public class ActionDelimiter {
    private final int occurrence;
    private final long period;

    public ActionDelimiter(long period, int occurrence) {
        this.occurrence = occurrence;
        this.period = period;
    }

    public int getOccurrence() {
        return occurrence;
    }

    public long getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        return occurrence + "_" + period + "ms";
    }
}
