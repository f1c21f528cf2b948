package com.calvodex.apminsight.common.metric;

/**
 * Marker for the processors of agent metric data.
 */
public interface MetricConstants {
}
