package com.calvodex.dataengine.commons.utils;

/**
 * The statistics a bucket aggregation keeps per bucket.
 */
public enum StatsType {
    AVG, MAX, MIN, SUM;
}
