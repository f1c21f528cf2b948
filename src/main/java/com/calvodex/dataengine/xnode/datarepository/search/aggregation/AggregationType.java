package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

/**
 * The kind of an aggregation result.
 */
public enum AggregationType {
}
