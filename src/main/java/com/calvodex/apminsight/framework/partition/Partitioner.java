package com.calvodex.apminsight.framework.partition;

/**
 * Creates partition tables for the parameters it was made for; the host hands one out through
 * InsightUtil.getPartitioner.
 */
public interface Partitioner {

    /** Creates the partition table that holds rows of the given time and describes it. */
    PartitionInfo createPartition(long time) throws Exception;
}
