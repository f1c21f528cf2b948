package com.calvodex.apminsight.collector.operation;

/**
 * A request an agent makes of the collector, with the largest body it may send.
 */
public class Operation {

    private final long maxSize;

    /** @param maxSize the largest request body in characters, or -1 for no limit */
    public Operation(long maxSize) {
        this.maxSize = maxSize;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
