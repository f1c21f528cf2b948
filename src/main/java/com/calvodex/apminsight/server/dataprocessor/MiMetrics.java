package com.calvodex.apminsight.server.dataprocessor;

import java.util.Map;

/**
 * Values of a transaction trace that are stored in a meta data column of their own, under another
 * name and form than the agent sends them.
 */
public enum MiMetrics {
    /** The HTTP status code of the traced request. */
    httpcode("httpstatuscode");

    private final String metaColumn;

    private MiMetrics(String metaColumn) {
        this.metaColumn = metaColumn;
    }

    public static boolean contains(String key) {
        for (MiMetrics metric : values()) {
            if (metric.name().equals(key)) {
                return true;
            }
        }
        return false;
    }

    public String getMetaColumn() {
        return metaColumn;
    }

    /** The value of this metric in the trace details, as a number. */
    public Object processMetaData(Map txnDetails) {
        Object value = txnDetails.get(name());
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Removes the metrics that have gone into meta data columns from the trace details. */
    public static void removeProcessedMetrics(Map txnDetails) {
        for (MiMetrics metric : values()) {
            txnDetails.remove(metric.name());
        }
    }
}
