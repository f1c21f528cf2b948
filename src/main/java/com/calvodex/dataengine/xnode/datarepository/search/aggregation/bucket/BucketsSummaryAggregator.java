/*
 * Extends the bucket aggregator with a co-occurrence count per bucket. Each primary ordinal owns a
 * map from another ordinal to how many times that pair was collected, and the null bucket has its
 * own map. collectSummaryBucket grows the list to cover the primary ordinal and then delegates to
 * collectExistingSummaryBucket, which throws if the list was not grown.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BucketsSummaryAggregator extends BucketsAggregator{
    private volatile ArrayList<HashMap<Integer,Integer>> summaryBucketList = new ArrayList<>();
    private HashMap<Integer,Integer> nullSummaryBucket = new HashMap<>();

    public BucketsSummaryAggregator(SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
    }

    public final void growSummaryBucket(int maxBucketOrd){
        growBucket(maxBucketOrd);
        // Adds empty maps up to maxBucketOrd entries; existing maps are kept.
        for(int i=summaryBucketList.size();i<maxBucketOrd;i++)
            summaryBucketList.add(i,new HashMap<Integer,Integer>());
    }

    public final int getSummaryBucketCount() {
        // Adds one for the null bucket only when its document count is nonzero.
        return getNullBucketDocCount() == 0 ? summaryBucketList.size() : summaryBucketList.size() + 1;
    }

    public final HashMap<Integer,Integer> getSummaryBucket(int bucketOrd){
        // Ordinal -1 selects the null-bucket map; other values index the list directly.
        if(bucketOrd == -1){
            return nullSummaryBucket;
        }
        return summaryBucketList.get(bucketOrd);
    }

    public final HashMap<Integer,Integer> getNullSummaryBucket(){
        return nullSummaryBucket;
    }

    public void collectSummaryBucket(int primBucketOrd, int otherBucketOrd) throws IOException {
        growSummaryBucket(primBucketOrd + 1);
        collectExistingSummaryBucket(primBucketOrd, otherBucketOrd);
    }

    public void collectExistingSummaryBucket(int primBucketOrd, int otherBucketOrd) throws IOException {
        collectExistingBucket(primBucketOrd);
        if(primBucketOrd >= summaryBucketList.size())
            throw new IOException("Accessing summary bucket beyond size! bucketOrd : " + primBucketOrd + ", summaryBucketList.size() : " + summaryBucketList.size());
        HashMap<Integer,Integer> existMap = summaryBucketList.get(primBucketOrd);
        // Counts start at 1 on the first pair; collecting primary 0 with other 5 twice leaves
        // {5=2}.
        if(existMap.containsKey(otherBucketOrd)) {
            Integer existValue = existMap.get(otherBucketOrd);
            existMap.put(otherBucketOrd, existValue + 1);
        }else
            existMap.put(otherBucketOrd, 1);
    }

    /**
     * Same counting as collectExistingSummaryBucket, applied to the null-bucket map with no size
     * check.
     */
    public void collectNullSummaryBucket(int otherBucketOrd) throws IOException {
        collectNullBucket();
        if(nullSummaryBucket.containsKey(otherBucketOrd)) {
            Integer existValue = nullSummaryBucket.get(otherBucketOrd);
            nullSummaryBucket.put(otherBucketOrd,existValue + 1);
        }else
            nullSummaryBucket.put(otherBucketOrd,1);
    }
}
