package com.calvodex.apminsight.server.util;

import java.util.Map;

/**
 * The trace files of the host. Traces are written by date directory: each map entry of
 * dateWiseTraces holds file path to trace JSON. The host puts the "blockid" under which it stored
 * each file into the trace's meta data, found under the same file path.
 */
public class TransactionTraceFileAPI {

    public static void writeTracesDataIntoFiles(long instanceId, Map<String, Map<String, String>> dateWiseTraces,
            Map<String, Map<String, String>> metaData) throws Exception {
        InsightUtilApi.getInsightUtilInstance().writeTracesDataIntoFiles(instanceId, dateWiseTraces, metaData);
    }
}
