package com.calvodex.apminsight.collector.operation;

/**
 * The context of one agent data request; the end time of the reported interval is the collection
 * time of every value in it.
 */
public class OperationContext {

    private final long endTime;

    public OperationContext(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
