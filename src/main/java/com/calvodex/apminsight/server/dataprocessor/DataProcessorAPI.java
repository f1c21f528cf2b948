package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;

import java.util.Arrays;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Writes processed agent data to the raw data database.
 */
public class DataProcessorAPI {

    /** Runs an insert statement built by a processor; a failure is logged and the data dropped. */
    public static void insertData(String query) {
        try {
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to insert data with " + query, e);
        }
    }

    /**
     * Stores one JVM sample of an instance: the raw values and their meta data as the agent sent
     * them, with garbage collector, memory pool and deadlocked thread details.
     *
     * @param idAndTimeInfo instance id, application id and collection time
     */
    public static void insertJvmData(Object[] rawData, Object[] metaData, JSONObject garbageCollectors, JSONObject memoryPools,
            JSONObject deadlockThreads, Object[] idAndTimeInfo, long userId) {
        try {
            SQLQueryAPI.executeUpdate("INSERT INTO APM_JVMINFO (INSTANCEID, APPLICATIONID, COLLECTIONTIME, USERID, RAWDATA, METADATA, GCINFO, MEMORYPOOLS, DEADLOCKTHREADS)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter(),
                    idAndTimeInfo[0], idAndTimeInfo[1], idAndTimeInfo[2], userId,
                    JSONArray.toJSONString(Arrays.asList(rawData)), JSONArray.toJSONString(Arrays.asList(metaData)),
                    text(garbageCollectors), text(memoryPools), text(deadlockThreads));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to insert the JVM data of instance " + idAndTimeInfo[0], e);
        }
    }

    private static String text(JSONObject json) {
        return json == null ? null : json.toJSONString();
    }
}
