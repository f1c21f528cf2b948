/*
 * Keeps per-field statistics for buckets keyed by an arbitrary object instead of an integer
 * ordinal. One HashMap per field maps each bucket key to its running MIN, MAX, SUM or AVG value.
 * collectStatsBucket registers the key with the inherited collectBucket and updates the map.
 * getStatsBucketValue reads the value back, dividing AVG sums by a document count.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BucketsStatsGenericAggregator<T> extends BucketsGenericAggregator<T>{
    private ArrayList<HashMap<T,Double>> statsArrBucketMap = new ArrayList<>();
    private int statsFieldCount = 0;

    public BucketsStatsGenericAggregator(SearchContext context, Map<String, Object> metaData, int statsFieldCount) throws IOException {
        super(context, metaData);
        this.statsFieldCount = statsFieldCount;
        // statsFieldIndex must be below statsFieldCount, since only that many maps exist.
        for(int i=0;i<this.statsFieldCount;i++) {
            statsArrBucketMap.add(i, new HashMap<T,Double>());
        }
    }

    public final int getStatsBucketCount(int statsFieldIndex) {
        // Counts the keys seen for one field; there is no separate null bucket here.
        return statsArrBucketMap.get(statsFieldIndex).size();
    }

    public final Double getStatsBucketValue(int statsFieldIndex,T bucketOrd, StatsType statsType){
        // AVG uses the stored sum over the bucket's document count divided by statsFieldCount, as
        // in the ordinal-based aggregator.
        if(statsType == StatsType.AVG)
            return statsArrBucketMap.get(statsFieldIndex).get(bucketOrd)/(getBucketDocCount(bucketOrd)/statsFieldCount);
        else
            return statsArrBucketMap.get(statsFieldIndex).get(bucketOrd);
    }

    public final void collectStatsBucket(int statsFieldIndex,T bucketOrd,Double value,StatsType statsType) throws IOException {
        collectBucket(bucketOrd);
        // When the key already has a value, a non-null value folds in by stat type; a null value
        // changes nothing beyond the collectBucket call.
        if(statsArrBucketMap.get(statsFieldIndex).containsKey(bucketOrd) && value != null) {
            if(statsType == StatsType.MIN) {
                statsArrBucketMap.get(statsFieldIndex).put(bucketOrd, Math.min(statsArrBucketMap.get(statsFieldIndex).get(bucketOrd), value));
            } else if(statsType == StatsType.MAX) {
                statsArrBucketMap.get(statsFieldIndex).put(bucketOrd, Math.max(statsArrBucketMap.get(statsFieldIndex).get(bucketOrd), value));
            } else if(statsType == StatsType.SUM) {
                statsArrBucketMap.get(statsFieldIndex).put(bucketOrd, statsArrBucketMap.get(statsFieldIndex).get(bucketOrd) + value);
            }else if(statsType == StatsType.AVG) {
                statsArrBucketMap.get(statsFieldIndex).put(bucketOrd, statsArrBucketMap.get(statsFieldIndex).get(bucketOrd)+value);
            }

        } else if(!statsArrBucketMap.get(statsFieldIndex).containsKey(bucketOrd)) {
            if(value == null){
                if(statsType == StatsType.MIN) {
                    statsArrBucketMap.get(statsFieldIndex).put(bucketOrd,Double.POSITIVE_INFINITY);
                } else if(statsType == StatsType.MAX) {
                    statsArrBucketMap.get(statsFieldIndex).put(bucketOrd,Double.NEGATIVE_INFINITY);
                } else if(statsType == StatsType.SUM) {
                    statsArrBucketMap.get(statsFieldIndex).put(bucketOrd,0D);
                } else if(statsType == StatsType.AVG) {
                    statsArrBucketMap.get(statsFieldIndex).put(bucketOrd,0D);
                }
            } else {
                statsArrBucketMap.get(statsFieldIndex).put(bucketOrd,value);
            }
        }
    }
}
