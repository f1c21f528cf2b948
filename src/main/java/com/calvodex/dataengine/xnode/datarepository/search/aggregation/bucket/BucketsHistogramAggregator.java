/*
 * Extends the bucket aggregator so each bucket ordinal also keeps a histogram: a map from a
 * floored date-time instant to the number of values collected at it. Ordinals index
 * histogramBucketList, which grows on demand, while ordinal -1 and the null-bucket calls use a
 * separate map. collectHistogramBucket grows the list and then delegates to
 * collectExistingHistogramBucket, which expects the list to be large enough already.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeField;

public abstract class BucketsHistogramAggregator extends BucketsAggregator {
    private ArrayList<HashMap<Long,Long>> histogramBucketList = new ArrayList<>();
    private HashMap<Long,Long> nullHistogramBucket = new HashMap<>();

    public BucketsHistogramAggregator(SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
    }

    /**
     * Appends empty maps until the list has maxBucketOrd entries; a smaller argument adds nothing.
     * Example: size 2 and maxBucketOrd 5 add maps at indexes 2, 3 and 4.
     */
    public final void growHistogramBucket(int maxBucketOrd){
        growBucket(maxBucketOrd);
        for(int i=histogramBucketList.size();i<maxBucketOrd;i++)
            histogramBucketList.add(i,new HashMap<Long,Long>());
    }

    public final int getHistogramBucketCount() {
        // The null bucket counts as one extra only when its document count is nonzero, so 3 maps
        // give 4.
        return getNullBucketDocCount() == 0 ? histogramBucketList.size() : histogramBucketList.size() + 1;
    }

    public final HashMap<Long,Long> getHistogramBucket(int bucketOrd){
        if(bucketOrd == -1){
            return nullHistogramBucket;
        }
        return histogramBucketList.get(bucketOrd);
    }

    public final HashMap<Long,Long> getNullHistogramBucket(){
        return nullHistogramBucket;
    }

    public void collectExistingHistogramBucket(int bucketOrd, DateTimeField dateTimeField, Long dateTimeValue) throws IOException {
        collectExistingBucket(bucketOrd);
        if(dateTimeValue != null) {
            // The base collect has already run, so the inherited collectExistingBucket sees an
            // ungrown ordinal before this throws.
            if (bucketOrd >= histogramBucketList.size())
                throw new IOException("Accessing histogram bucket beyond size! bucketOrd : " + bucketOrd + ", histogramBucketList.size() : " + histogramBucketList.size());
            // The value is multiplied by 1000 to form a millisecond instant for Joda's roundFloor;
            // with a minute field, 90 becomes 90000 and floors to 60000.
            Long roundedValue = dateTimeField.roundFloor(dateTimeValue * 1000);
            HashMap<Long, Long> existMap = histogramBucketList.get(bucketOrd);
            if (existMap.containsKey(roundedValue)) {
                Long existValue = existMap.get(roundedValue);
                existMap.put(roundedValue, existValue + 1);
            } else
                existMap.put(roundedValue, 1L);
        }
    }

    public void collectHistogramBucket(int bucketOrd,DateTimeField dateTimeField,Long dateTimeValue) throws IOException {
        growHistogramBucket(bucketOrd + 1);
        collectExistingHistogramBucket(bucketOrd, dateTimeField, dateTimeValue);
    }

    public void collectNullHistogramBucket(DateTimeField dateTimeField,Long dateTimeValue) throws IOException {
        collectNullBucket();
        if(dateTimeValue != null) {
            Long roundedValue = dateTimeField.roundFloor(dateTimeValue*1000);
            if(nullHistogramBucket.containsKey(roundedValue)) {
                Long existValue = nullHistogramBucket.get(roundedValue);
                nullHistogramBucket.put(roundedValue, existValue + 1);
            }else
                nullHistogramBucket.put(roundedValue,1L);
        }
    }
}
