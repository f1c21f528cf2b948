/*
 * Counts documents per integer bucket ordinal in a growable long array, with a separate counter
 * for the null bucket. growBucket sets the logical size, bucketCount, which collectExistingBucket
 * checks. collectBucket grows first, so it accepts any non-negative ordinal. Metadata defaults to
 * an empty map when null is passed.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts documents per bucket ordinal (0, 1, ...), plus a null bucket for documents without a
 * value. Buckets are grown before documents are collected into them.
 */
public abstract class BucketsAggregator {

    protected final SearchContext context;
    private final Map<String, Object> metaData;
    /**
     * The backing array's length may exceed bucketCount, since each growth at least doubles it.
     */
    private long[] docCounts = new long[0];
    /**
     * The logical number of buckets, which is the bound collectExistingBucket enforces.
     */
    private int bucketCount = 0;
    private long nullBucketDocCount = 0;

    public BucketsAggregator(SearchContext context, Map<String, Object> metaData) throws IOException {
        this.context = context;
        this.metaData = metaData == null ? new HashMap<String, Object>() : metaData;
    }

    /** Makes ordinals below maxBucketOrd available; existing counts are kept. */
    public final void growBucket(int maxBucketOrd) {
        if (maxBucketOrd > docCounts.length) {
            // Growth at least doubles the array to spread out copies. From length 3, growBucket(4)
            // allocates 6; from length 0, growBucket(3) allocates exactly 3. Arrays.copyOf keeps
            // the old counts and zero-fills the rest.
            docCounts = Arrays.copyOf(docCounts, Math.max(maxBucketOrd, docCounts.length * 2));
        }
        // bucketCount never shrinks, so a smaller maxBucketOrd leaves it unchanged.
        bucketCount = Math.max(bucketCount, maxBucketOrd);
    }

    public final void collectBucket(int bucketOrd) throws IOException {
        // Growing to bucketOrd + 1 makes that ordinal valid. A negative ordinal grows nothing and
        // is then rejected by collectExistingBucket.
        growBucket(bucketOrd + 1);
        collectExistingBucket(bucketOrd);
    }

    public final void collectExistingBucket(int bucketOrd) throws IOException {
        if (bucketOrd < 0 || bucketOrd >= bucketCount) {
            throw new IOException("Accessing bucket beyond size! bucketOrd : " + bucketOrd + ", size : " + bucketCount);
        }
        docCounts[bucketOrd]++;
    }

    public final void collectNullBucket() throws IOException {
        nullBucketDocCount++;
    }

    /** -1 selects the null bucket. */
    public final long getBucketDocCount(int bucketOrd) {
        if (bucketOrd == -1) {
            return nullBucketDocCount;
        }
        // Ordinals at or past bucketCount read as 0 instead of failing.
        return bucketOrd < bucketCount ? docCounts[bucketOrd] : 0L;
    }

    public final long getNullBucketDocCount() {
        return nullBucketDocCount;
    }

    public final int getBucketCount() {
        return bucketCount;
    }

    public Map<String, Object> metaData() {
        return metaData;
    }
}
