package com.calvodex.apminsight.framework.partition;

/**
 * One partition table: the lookup info it belongs to and the time span [startTime, endTime) whose
 * rows it holds.
 */
public class PartitionInfo {

    private final String lookupInfo;
    private final String tableName;
    private final long startTime;
    private final long endTime;

    public PartitionInfo(String lookupInfo, String tableName, long startTime, long endTime) {
        this.lookupInfo = lookupInfo;
        this.tableName = tableName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getLookupInfo() {
        return lookupInfo;
    }

    public String getTableName() {
        return tableName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
