/*
 * Serves GUID to UNIQUE_ID lookups for one table of one app config from a cache hash, loading the
 * whole table into it the first time its key is missing. Loading buffers rows in a reusable map
 * and flushes every 500 through updateCache, which writes and then clears the map.
 * addNewGUIDVsUniqueCache pushes extra pairs into the same hash.
 */
package com.calvodex.idmf.fw.app_fw.cache.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class APFSyncUVHCacheHandler {

    private static final String GUID_VS_UNIQUE_ID_CACHE_PREFIX = "GUID_VS_UNIQUE_ID_";
    private static final String UNIQUE_ID = "UNIQUE_ID";
    private static final Integer CACHE_INITIALIZE_SIZE = 500;

    /**
     * Example: appConfigId 12 and table Orders give GUID_VS_UNIQUE_ID_12_Orders; load, read and
     * add all build their key here, so they reach the same hash.
     */
    private static String getCacheKey(Long appConfigId, String baseTableName) {
        return GUID_VS_UNIQUE_ID_CACHE_PREFIX + appConfigId + "_" + baseTableName;
    }

    public static String getUniqueId(Long appConfigId, String baseTableName, String guidColumnName, String guid) throws Exception {
        String cacheKey = getCacheKey(appConfigId, baseTableName);
        boolean isCacheAlreadyInitiated = containsKey(cacheKey);
        if(!isCacheAlreadyInitiated) {
            initializeGUIDVsUVHCache(appConfigId, baseTableName, guidColumnName);
        }
        return APFCacheImplCopy.getInstance().getHash(cacheKey, guid);
    }

    //Loads the table's GUID vs unique id pairs into the cache, 500 records at a time
    private static void initializeGUIDVsUVHCache(Long appConfigId, String tableName, String guidColumnName) throws Exception {
        String cacheKey = getCacheKey(appConfigId, tableName);
        boolean hasGuidVsUniqueIdCache = containsKey(cacheKey);
        if(hasGuidVsUniqueIdCache) {
            return;
        }
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // No criteria are added, so every row of the table is read, two columns each.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, UNIQUE_ID));
            selectQuery.addSelectColumn(Column.getColumn(tableName, guidColumnName));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            int addedCount = 0;
            Map<String, String> guidVsUniqueIdMap = new HashMap<String, String>(CACHE_INITIALIZE_SIZE);
            while (dataSet.next()) {
                // These casts require UNIQUE_ID to come back as a Long and the GUID column as a
                // String.
                Long uniqueId = (Long) dataSet.getValue(UNIQUE_ID);
                String guid = (String) dataSet.getValue(guidColumnName);

                guidVsUniqueIdMap.put(guid, String.valueOf(uniqueId));
                addedCount += 1;
                // Example: 1,201 rows flush at the 500th and 1,000th row, then flush the last 201
                // after the loop; an empty table makes no cache write at all.
                if(addedCount == CACHE_INITIALIZE_SIZE) {
                    addedCount = 0;
                    updateCache(cacheKey, guidVsUniqueIdMap);
                }
            }
            if(addedCount > 0) {                        //To update the remaining records
                updateCache(cacheKey, guidVsUniqueIdMap);
            }
        } finally {
            // Runs on success and failure alike, closing the result set and connection; batches
            // flushed before a failure stay written.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }    
    }

    private static void updateCache(String cacheKey, Map<String, String> guidVsUniqueIdMap) {
        APFCacheImplCopy.getInstance().putHash(cacheKey, guidVsUniqueIdMap);
        // Clearing lets the loader refill the same map, and it also empties any map a caller
        // passes to addNewGUIDVsUniqueCache.
        guidVsUniqueIdMap.clear();
    }

    private static boolean containsKey(String cacheKey) throws Exception {
        return APFCacheImplCopy.getInstance().containsKey(cacheKey);
    }

    public static void addNewGUIDVsUniqueCache(Long appConfigId, String baseTableName, Map<String, String> newGuidVsUvhMappings) {
        String cacheKey = getCacheKey(appConfigId, baseTableName);
        updateCache(cacheKey, newGuidVsUvhMappings);
    }
}
