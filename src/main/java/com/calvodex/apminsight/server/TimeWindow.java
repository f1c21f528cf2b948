package com.calvodex.apminsight.server;

/**
 * A span of time in milliseconds, from start to end.
 */
public class TimeWindow {

    private final long startTime;
    private final long endTime;

    public TimeWindow(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
