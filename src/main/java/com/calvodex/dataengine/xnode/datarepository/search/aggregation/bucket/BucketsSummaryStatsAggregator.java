/*
 * Extends the bucket aggregator so each primary bucket ordinal maps other ordinals to a list of
 * per-field statistic values, with a separate map for the null bucket. collectSummaryStatsBucket
 * grows the outer list and then calls collectExistingSummaryStatsBucket, which throws if the
 * primary ordinal is out of range. That method and the null-bucket variant each create, update or
 * extend the inner list for the given field index.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BucketsSummaryStatsAggregator extends BucketsAggregator {

    private volatile ArrayList<HashMap<Integer,ArrayList<Double>>> summaryStatsBucketList = new ArrayList<>();
    private HashMap<Integer,ArrayList<Double>> nullSummaryStatsBucket = new HashMap<>();
    private int statsFieldCount = 0;

    public BucketsSummaryStatsAggregator(SearchContext context, Map<String, Object> metaData, int statsFieldCount) throws IOException {
        super(context, metaData);
        this.statsFieldCount = statsFieldCount;
    }

    public final void growSummaryStatsBucket(int maxBucketOrd){
        // Appends empty maps until there are maxBucketOrd of them; growBucket receives the same
        // bound.
        growBucket(maxBucketOrd);
        for(int i=summaryStatsBucketList.size();i<maxBucketOrd;i++)
            summaryStatsBucketList.add(i,new HashMap<Integer,ArrayList<Double>>());
    }

    /**
     * Counts distinct other ordinals under a primary ordinal, or under the null bucket for -1.
     */
    public final int getGroupBucketCount(int primBucketOrd) {
        if(primBucketOrd == -1){
            return nullSummaryStatsBucket.size();
        }
        return summaryStatsBucketList.get(primBucketOrd).size();
    }

    public final HashMap<Integer,ArrayList<Double>> getSummaryStatsBucket(int primBucketOrd){
        // Ordinals not yet grown return null; -1 never exceeds the size and falls through to the
        // null map.
        if(primBucketOrd >= summaryStatsBucketList.size()){
            return null;
        }
        if(primBucketOrd == -1){
            return nullSummaryStatsBucket;
        }
        return summaryStatsBucketList.get(primBucketOrd);
    }

    public void collectSummaryStatsBucket(int primBucketOrd, int otherBucketOrd, int statsFieldIndex, StatsType statsType, Double val) throws IOException {
        growSummaryStatsBucket(primBucketOrd + 1);
        collectExistingSummaryStatsBucket(primBucketOrd,otherBucketOrd,statsFieldIndex,statsType, val);
    }

    public void collectExistingSummaryStatsBucket(int primBucketOrd, int otherBucketOrd, int statsFieldIndex, StatsType statsType, Double val) throws IOException {
        // The base collect runs before the range check, so it still runs when this method then
        // throws.
        collectExistingBucket(primBucketOrd);
        if(primBucketOrd >= summaryStatsBucketList.size()){
            throw new IOException("Accessing summary bucket beyond size! bucketOrd : " + primBucketOrd + ", summaryStatsBucketList.size() : " + summaryStatsBucketList.size());
        }

        // A null value registers the document through collectExistingBucket only and adds no inner
        // entry.
        if(val != null){
            ArrayList<Double> statsValueList;
            HashMap<Integer,ArrayList<Double>> existMap = summaryStatsBucketList.get(primBucketOrd);
            if(existMap.containsKey(otherBucketOrd)) {
                statsValueList = existMap.get(otherBucketOrd);
                // An index already present combines by MIN, MAX or SUM; any other stat type leaves
                // it as is. An index at or past the end appends the value, so fields must first
                // arrive in index order: after [7.0], field 1 gives [7.0, 3.0], but a first field
                // 2 would also land at index 1.
                if(statsFieldIndex < statsValueList.size()){
                    if(statsType == StatsType.MIN) {
                        statsValueList.set(statsFieldIndex,Math.min(statsValueList.get(statsFieldIndex),val));
                    } else if(statsType == StatsType.MAX) {
                        statsValueList.set(statsFieldIndex,Math.max(statsValueList.get(statsFieldIndex),val));
                    } else if(statsType == StatsType.SUM) {
                        statsValueList.set(statsFieldIndex, statsValueList.get(statsFieldIndex) + val);
                    }
                } else {
                    statsValueList.add(val);
                }
            }else {
                // A new other ordinal starts a one-element list holding val, whatever
                // statsFieldIndex is.
                statsValueList = new ArrayList<>();
                statsValueList.add(val);
            }
            // Putting the list back matters only for a new list; an existing one was changed in
            // place.
            existMap.put(otherBucketOrd,statsValueList);
        }
    }

    /**
     * Same logic as collectExistingSummaryStatsBucket, applied to the null-bucket map with no
     * range check.
     */
    public void collectNullSummaryStatsBucket(int otherBucketOrd, int statsFieldIndex, StatsType statsType, Double val) throws IOException{
        collectNullBucket();
        if(val != null){
            ArrayList<Double> statsValueList;
            HashMap<Integer,ArrayList<Double>> existMap = nullSummaryStatsBucket;
            if(existMap.containsKey(otherBucketOrd)) {
                statsValueList = existMap.get(otherBucketOrd);
                if(statsFieldIndex < statsValueList.size()){
                    if(statsType == StatsType.MIN) {
                        statsValueList.set(statsFieldIndex,Math.min(statsValueList.get(statsFieldIndex),val));
                    } else if(statsType == StatsType.MAX) {
                        statsValueList.set(statsFieldIndex,Math.max(statsValueList.get(statsFieldIndex),val));
                    } else if(statsType == StatsType.SUM) {
                        statsValueList.set(statsFieldIndex, statsValueList.get(statsFieldIndex) + val);
                    }
                } else {
                    statsValueList.add(val);
                }
            }else {
                statsValueList = new ArrayList<>();
                statsValueList.add(val);
            }
            existMap.put(otherBucketOrd,statsValueList);
        }
    }

}
