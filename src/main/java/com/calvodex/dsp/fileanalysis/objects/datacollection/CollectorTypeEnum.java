/*
 * Maps each known collector kind to its collector id, schedule id and report table prefix. The ids
 * are resolved at class load through DBObjectUtil.getUVHValues. Two static maps give reverse
 * lookups by either id.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.calvodex.dsp.framework.utils.query.DBObjectUtil;

import java.util.HashMap;

public enum CollectorTypeEnum {
    METADATA_COLLECTOR("DataCollectors:COLLECTOR_ID:1", "DataCollectionSchedules:SCHEDULE_ID:13","DspFANMetadataReport"),
    SECURITY_COLLECTOR("DataCollectors:COLLECTOR_ID:11", "DataCollectionSchedules:SCHEDULE_ID:11","DspFANSecurityDescriptorReport"),
    DISK_USAGE_COLLECTOR("DataCollectors:COLLECTOR_ID:2", "DataCollectionSchedules:SCHEDULE_ID:2","DspFANDiskUsageReport"),
    INCREMENTAL_COLLECTOR("DataCollectors:COLLECTOR_ID:13", "DataCollectionSchedules:SCHEDULE_ID:12","DspFANMetadataReport"),
    ;
    public final long collectorID;
    public final long scheduleID;
    public final String tablePrefix;
    public static final HashMap<Long, CollectorTypeEnum> COLLECTOR_TYPE_ENUM_SCH = new HashMap<Long, CollectorTypeEnum>();
    public static final HashMap<Long, CollectorTypeEnum> COLLECTOR_TYPE_ENUM_COL = new HashMap<Long, CollectorTypeEnum>();

    static {
        // Enum constants are built before this block runs, so values() is complete. If two
        // constants share an id, the later one wins in that map. METADATA_COLLECTOR and
        // INCREMENTAL_COLLECTOR share a table prefix but differ in both ids.
        CollectorTypeEnum[] collectorEnum = CollectorTypeEnum.values();
        for (CollectorTypeEnum collectors : collectorEnum) {
            COLLECTOR_TYPE_ENUM_SCH.put(collectors.scheduleID, collectors);
            COLLECTOR_TYPE_ENUM_COL.put(collectors.collectorID, collectors);
        }
    }

    CollectorTypeEnum(String collectorIdUVH,String scheduleIdUVH,String tablePrefix) {
        this.collectorID=DBObjectUtil.getUVHValues("DataCollectors",collectorIdUVH);
        this.scheduleID=DBObjectUtil.getUVHValues("DataCollectionSchedules",scheduleIdUVH);
        this.tablePrefix=tablePrefix;
    }
    /**
     * Returns null for a schedule id that no constant holds.
     */
    public static CollectorTypeEnum getCollectorEnumBySchID(long scheduleID){
        return COLLECTOR_TYPE_ENUM_SCH.get(scheduleID);
    }
    /**
     * Returns null for a collector id that no constant holds.
     */
    public static CollectorTypeEnum getCollectorEnumByCollID(long collectorID){
        return COLLECTOR_TYPE_ENUM_COL.get(collectorID);
    }
}
