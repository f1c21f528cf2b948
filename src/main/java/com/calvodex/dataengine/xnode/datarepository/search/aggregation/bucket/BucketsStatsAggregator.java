/*
 * Extends the bucket aggregator with per-field numeric statistics. For each of statsFieldCount
 * fields, a list indexed by bucket ordinal holds a running MIN, MAX, SUM or AVG value, and a
 * parallel list holds one value per field for the null bucket. The collect methods grow the
 * field's list with the stat's starting value, then fold in the new value. AVG totals are divided
 * by a document count only when read back.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public abstract class BucketsStatsAggregator extends BucketsAggregator{
    private ArrayList<ArrayList<Double>> statsArrBucketList = new ArrayList<>();
    private ArrayList<Double> nullStatsArrBucket = new ArrayList<>();
    private int statsFieldCount = 0;

    public BucketsStatsAggregator(SearchContext context, Map<String, Object> metaData, int statsFieldCount) throws IOException {
        super(context, metaData);
        this.statsFieldCount = statsFieldCount;
        // One empty ordinal list and one 0.0 null-bucket slot are created per field, so
        // statsFieldIndex must stay below statsFieldCount.
        for(int i=0;i<this.statsFieldCount;i++) {
            statsArrBucketList.add(i, new ArrayList<Double>());
            nullStatsArrBucket.add(i,0D);
        }
    }

    public final int getStatsBucketCount(int statsFieldIndex) {
        // Uses the size of one field's list, adding one for the null bucket when its document
        // count is nonzero.
        return getNullBucketDocCount() == 0 ? statsArrBucketList.get(statsFieldIndex).size() : statsArrBucketList.get(statsFieldIndex).size() + 1;
    }

    public final void growStatsBucket(int statsFieldIndex, int maxBucketOrd, StatsType statsType){
        growBucket(maxBucketOrd);
        // New slots start at the identity of the stat: positive infinity for MIN so any value is
        // smaller, negative infinity for MAX, and 0.0 otherwise, which SUM and AVG then add to.
        if(statsType == StatsType.MIN){
            for(int i=statsArrBucketList.get(statsFieldIndex).size();i<maxBucketOrd;i++) {
                statsArrBucketList.get(statsFieldIndex).add(i,Double.POSITIVE_INFINITY);
                nullStatsArrBucket.set(statsFieldIndex,Double.POSITIVE_INFINITY);
            }
        } else if(statsType == StatsType.MAX){
            for(int i=statsArrBucketList.get(statsFieldIndex).size();i<maxBucketOrd;i++) {
                statsArrBucketList.get(statsFieldIndex).add(i,Double.NEGATIVE_INFINITY);
                nullStatsArrBucket.set(statsFieldIndex,Double.NEGATIVE_INFINITY);
            }
        } else{
            for(int i=statsArrBucketList.get(statsFieldIndex).size();i<maxBucketOrd;i++) {
                statsArrBucketList.get(statsFieldIndex).add(i,0D);
                nullStatsArrBucket.set(statsFieldIndex,0D);
            }
        }
    }

    public final void collectStatsBucket(int statsFieldIndex,int bucketOrd, StatsType statsType,Double val) throws IOException {
        // Growing to bucketOrd + 1 makes index bucketOrd valid before the existing-bucket path
        // reads it.
        growStatsBucket(statsFieldIndex, bucketOrd + 1, statsType);
        collectExistingStatsBucket(statsFieldIndex,bucketOrd, statsType, val);
    }

    public final void collectExistingStatsBucket(int statsFieldIndex,int bucketOrd, StatsType statsType,Double val) throws IOException {
        collectExistingBucket(bucketOrd);
        // A null value still reaches collectExistingBucket but leaves the stats slot untouched.
        if(val != null){
            if(statsType == StatsType.MIN) {
                statsArrBucketList.get(statsFieldIndex).set(bucketOrd, Math.min(statsArrBucketList.get(statsFieldIndex).get(bucketOrd), val));
            } else if(statsType == StatsType.MAX) {
                statsArrBucketList.get(statsFieldIndex).set(bucketOrd, Math.max(statsArrBucketList.get(statsFieldIndex).get(bucketOrd), val));
            } else if(statsType == StatsType.SUM) {
                statsArrBucketList.get(statsFieldIndex).set(bucketOrd, statsArrBucketList.get(statsFieldIndex).get(bucketOrd) + val);
            } else if(statsType == StatsType.AVG) {
                statsArrBucketList.get(statsFieldIndex).set(bucketOrd, statsArrBucketList.get(statsFieldIndex).get(bucketOrd)+val);
            }
        }
    }

    public final void collectNullStatsBucket(int statsFieldIndex,StatsType statsType,Double val) throws IOException {
        collectNullBucket();
        if(val != null){
            if(statsType == StatsType.MIN) {
                nullStatsArrBucket.set(statsFieldIndex,Math.min(nullStatsArrBucket.get(statsFieldIndex), val));
            } else if(statsType == StatsType.MAX) {
                nullStatsArrBucket.set(statsFieldIndex,Math.max(nullStatsArrBucket.get(statsFieldIndex), val));
            } else if(statsType == StatsType.SUM) {
                nullStatsArrBucket.set(statsFieldIndex,nullStatsArrBucket.get(statsFieldIndex)+val);
            }else if(statsType == StatsType.AVG) {
                nullStatsArrBucket.set(statsFieldIndex,nullStatsArrBucket.get(statsFieldIndex)+val);
            }
        }
    }

    public final Double getStatsBucketValue(int statsFieldIndex,int bucketOrd, StatsType statsType){
        // Ordinals not yet grown for this field read as null; -1 always passes this check and
        // selects the null bucket.
        if(bucketOrd >= statsArrBucketList.get(statsFieldIndex).size()){
            return null;
        }
        if(bucketOrd == -1) {
            if(statsType == StatsType.AVG)
                return nullStatsArrBucket.get(statsFieldIndex)/(getNullBucketDocCount()/statsFieldCount);
            else
                return nullStatsArrBucket.get(statsFieldIndex);
        } else {
            // AVG divides the stored sum by the bucket's document count over statsFieldCount; with
            // sum 30, a count of 6 and 2 fields the result is 30 / 3 = 10.
            if(statsType == StatsType.AVG)
                return statsArrBucketList.get(statsFieldIndex).get(bucketOrd)/(getBucketDocCount(bucketOrd)/statsFieldCount);
            else
                return statsArrBucketList.get(statsFieldIndex).get(bucketOrd);
        }

    }

    /**
     * Same as the -1 branch of getStatsBucketValue, but without the size check and returning a
     * primitive double.
     */
    public double getNullStatsBucketValue(int statsFieldIndex, StatsType statsType){
        if(statsType == StatsType.AVG)
            return nullStatsArrBucket.get(statsFieldIndex)/(getNullBucketDocCount()/statsFieldCount);
        else
            return nullStatsArrBucket.get(statsFieldIndex);
    }
}
