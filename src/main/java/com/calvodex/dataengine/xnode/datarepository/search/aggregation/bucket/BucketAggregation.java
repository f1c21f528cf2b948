/*
 * Base result of a bucketing aggregation. Subclasses supply the bucket list through getBuckets.
 * This class passes the request id and type to its parent and keeps three long counters fixed at
 * construction. It also keeps the bucket list as given and a metadata map.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BucketAggregation<A,B> extends AggregationResult {
    public final long totalBucketCount;
    public final long totalHitCount;
    public final long otherDocCount;
    protected final List<B> buckets;
    private final Map<String, Object> metaData;

    public BucketAggregation(long requestId, AggregationType aggregationType, long totalBucketCount, long totalHitCount, long otherDocCount, List<B> buckets, Map<String, Object> metaData) {
        super(requestId, aggregationType);
        this.totalBucketCount = totalBucketCount;
        this.totalHitCount = totalHitCount;
        this.otherDocCount = otherDocCount;
        this.buckets = buckets;
        // A null metadata argument becomes an empty HashMap, so metaData() never returns null.
        this.metaData = metaData == null ? new HashMap<>() : metaData;
    }

    public abstract List<B> getBuckets();

    public Map<String,Object> metaData(){
        return metaData;
    }

    /**
     * Per-bucket record with a document count, a list of stats values and an ordinal; subclasses
     * define compare against an object of their own type parameter.
     */
    public abstract static class Bucket<B> {
        public long docCount;
        public ArrayList<Double> statsArr;
        public long bucketOrd;

        public long getDocCount(){ return docCount; }
        public ArrayList<Double> getStatsArr(){ return statsArr; }
        abstract public int compare(B refObj);
    }
}
