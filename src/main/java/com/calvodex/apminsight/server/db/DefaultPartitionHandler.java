/*
 * Resolves the partition table for an owner's data type and lists all of that owner's partitions.
 * getCurrentPartitionTable first reads a per-owner cache map keyed by the type's lookup info. On a
 * miss it reads the partition info table, and only then asks the partitioner for a new partition,
 * which it records in that table and in the cache so later calls stop at the first step. getTables
 * reads the info table alone and bypasses the cache. The private cache helper writes the
 * "table|end time" string that the cache check parses back.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.partition.PartitionInfo;
import com.calvodex.apminsight.framework.partition.PartitionParams;
import com.calvodex.apminsight.framework.partition.Partitioner;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Finds the partition tables of a data table type. Partitions of application tables are listed in
 * APM_PARTITIONINFO and those of account tables in APM_USER_PARTITIONINFO, each with the time span
 * it holds. The current one is cached per owner as "table|end time"; when none covers the present,
 * the host's partitioner creates it.
 */
public class DefaultPartitionHandler {

    /** The partition table that holds rows of the present time, or null when there is none and none could be made. */
    public static String getCurrentPartitionTable(DataTableType dtType, DataType dType, long id) {
        // Whether partitioning is at user level picks both the cache map name and the info table
        // below, so the two always stay paired.
        boolean userLevel = dtType.isPartitionAtUserLevel(dType);
        String lookupInfo = dtType.getLookupInfo(dType, id);
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(userLevel ? "AVAILABLE_USER_PARTITION_MAP" : "AVAILABLE_PARTITION_MAP", id);
        long now = System.currentTimeMillis();
        String cached = APMInsightCacheAPI.getMapValue(cacheKey, lookupInfo);
        if (cached != null) {
            // lastIndexOf keeps a table name that contains '|' intact, since only the text after
            // the last '|' is the end time.
            int separator = cached.lastIndexOf('|');
            // The end time is exclusive: with "T1|5000", a now of 4999 returns T1, while a now of
            // 5000 falls through to the database lookup.
            if (Long.parseLong(cached.substring(separator + 1)) > now) {
                return cached.substring(0, separator);
            }
        }
        String infoTable = userLevel ? "APM_USER_PARTITIONINFO" : "APM_PARTITIONINFO";
        try {
            // A partition covers now when STARTTIME <= now < ENDTIME; if several do, the
            // latest-starting one is taken and cached with its own end time.
            List<Object[]> rows = SQLQueryAPI.executeQuery("SELECT TABLENAME, ENDTIME FROM " + infoTable
                    + " WHERE LOOKUPINFO = ? AND STARTTIME <= ? AND ENDTIME > ? ORDER BY STARTTIME DESC",
                    SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), lookupInfo, now, now);
            if (!rows.isEmpty()) {
                cache(cacheKey, lookupInfo, (String) rows.get(0)[0], ((Number) rows.get(0)[1]).longValue());
                return (String) rows.get(0)[0];
            }
            Partitioner partitioner = InsightUtilApi.getPartitioner(new PartitionParams(dtType, dType, id));
            if (partitioner == null) {
                APMInsightLogger.getLogger().log(Level.WARNING, "No partitioner for {0}", lookupInfo);
                return null;
            }
            // Reached only when no recorded partition covers now.
            PartitionInfo partition = partitioner.createPartition(now);
            // The new partition is recorded before it is cached, so the cache never names a table
            // absent from the info table; the owner id goes to USERID or APPLICATIONID to match
            // the chosen info table.
            SQLQueryAPI.executeUpdate("INSERT INTO " + infoTable + " (LOOKUPINFO, " + (userLevel ? "USERID" : "APPLICATIONID")
                    + ", TABLENAME, STARTTIME, ENDTIME) VALUES (?, ?, ?, ?, ?)", SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(),
                    lookupInfo, id, partition.getTableName(), partition.getStartTime(), partition.getEndTime());
            cache(cacheKey, lookupInfo, partition.getTableName(), partition.getEndTime());
            InsightUtilApi.syncNewTableName(partition);
            return partition.getTableName();
        } catch (Exception e) {
            // A failure in the query, the partitioner, the insert or the sync is logged, and the
            // caller gets null.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to find the current partition of " + lookupInfo, e);
            return null;
        }
    }

    /** All partition tables of the type for the owner, oldest first; none when the lookup fails. */
    public static String[] getTables(DataTableType dtType, DataType dType, long id) {
        String infoTable = dtType.isPartitionAtUserLevel(dType) ? "APM_USER_PARTITIONINFO" : "APM_PARTITIONINFO";
        String lookupInfo = dtType.getLookupInfo(dType, id);
        try {
            // Ascending STARTTIME gives oldest first; an owner with no recorded partitions gets an
            // empty array.
            List<Object[]> rows = SQLQueryAPI.executeQuery("SELECT TABLENAME FROM " + infoTable + " WHERE LOOKUPINFO = ? ORDER BY STARTTIME",
                    SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), lookupInfo);
            String[] tables = new String[rows.size()];
            for (int i = 0; i < tables.length; i++) {
                tables[i] = (String) rows.get(i)[0];
            }
            return tables;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list the partitions of " + lookupInfo, e);
            return new String[0];
        }
    }

    private static void cache(String cacheKey, String lookupInfo, String tableName, long endTime) {
        // The value format must match the parse in the cache check: table name, '|', then the end
        // time in milliseconds.
        APMInsightCacheAPI.addToCache(cacheKey, Collections.singletonMap(lookupInfo, tableName + "|" + endTime));
    }
}
