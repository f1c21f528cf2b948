package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

/**
 * Result of one aggregation of a search request.
 */
public abstract class AggregationResult {

    public final long requestId;
    public final AggregationType aggregationType;

    public AggregationResult(long requestId, AggregationType aggregationType) {
        this.requestId = requestId;
        this.aggregationType = aggregationType;
    }
}
