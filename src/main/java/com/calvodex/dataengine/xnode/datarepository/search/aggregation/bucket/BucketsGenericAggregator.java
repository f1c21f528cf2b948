/*
 * Counts documents per bucket key in a HashMap, so keys need working equals and hashCode. There is
 * no growth step and no null bucket, and the bucket count is the number of distinct keys
 * collected. Metadata defaults to an empty map when null is passed.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts documents per bucket key of type T instead of an integer ordinal.
 */
public abstract class BucketsGenericAggregator<T> {

    protected final SearchContext context;
    private final Map<String, Object> metaData;
    private final HashMap<T, Long> docCounts = new HashMap<T, Long>();

    public BucketsGenericAggregator(SearchContext context, Map<String, Object> metaData) throws IOException {
        this.context = context;
        this.metaData = metaData == null ? new HashMap<String, Object>() : metaData;
    }

    public final void collectBucket(T bucketKey) throws IOException {
        Long count = docCounts.get(bucketKey);
        // The first time a key is seen, 1 is stored; each later time adds one to the stored count.
        docCounts.put(bucketKey, count == null ? 1L : count + 1L);
    }

    public final long getBucketDocCount(T bucketKey) {
        Long count = docCounts.get(bucketKey);
        return count == null ? 0L : count;
    }

    public final int getBucketCount() {
        return docCounts.size();
    }

    public Map<String, Object> metaData() {
        return metaData;
    }
}
