package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Sends traces and exception counts to the app-log indices of the host, one entry per trace or
 * count, under the APM_APPLOG_KEYS names that ApplogsQueryAPI reads back.
 */
public class APMInsightLogsAPI {

    /** Column or key of a processed trace, and the app-log key it is sent under. */
    private static final String[][] TRACE_KEYS = {
        {"transactionid", "transactionid"}, {"instanceid", "instanceid"}, {"collectiontime", "datacollectiontime"},
        {"responsetime", "responsetime"}, {"iserrortrace", "iserrortrace"}, {"exceptions", "exceptions"},
        {"exccount", "exceptioncount"}, {"operations", "operations"}, {"parameters", "parameters"}, {"sqltime", "sqltime"},
        {"bytesin", "bytesin"}, {"bytesout", "bytesout"}, {"httpstatuscode", "httpstatuscode"}, {"cputime", "cputime"},
        {"methodcount", "methodcallscount"}, {"distributedtracecount", "distributedtracecount"},
        {"txnName", "transactionname"}, {"complete_txnName", "exacttransactionname"}, {"externalComponents", "externalcomponents"},
        {"failedComponents", "failedcomponents"}, {"externalComponentNames", "externalcomponentnames"},
        {"failedComponentNames", "failedcomponentnames"}, {"message", "message"}, {"childType", "childtype"}, {"blockid", "blockid"}
    };

    public static boolean pushTraceData(long applicationId, List<Map<String, Object>> traces) {
        JSONArray entries = new JSONArray();
        for (Map<String, Object> trace : traces) {
            JSONObject entry = new JSONObject();
            entry.put(APM_APPLOG_KEYS.applicationid.name(), applicationId);
            for (String[] key : TRACE_KEYS) {
                Object value = trace.get(key[0]);
                if (value != null && !"DEFAULT".equals(value) && !"".equals(value)) {
                    entry.put(key[1], value);
                }
            }
            String components = (String) trace.get("externalComponents");
            entry.put(APM_APPLOG_KEYS.externalcomponentcount.name(), StringUtils.getAsArrayFromCSV(components).length);
            Object instanceId = trace.get("instanceid");
            if (instanceId != null) {
                entry.put(APM_APPLOG_KEYS.s247agentuid.name(), InsightUtilApi.getMappedKeyForInstanceId(StringUtils.getAsLong(instanceId)));
            }
            entries.add(entry);
        }
        return InsightUtilApi.insertDataToAppLogs(APMInsightConstants.TRACE_LOG_TYPE, entries);
    }

    /**
     * Each row holds: id (exception id or HTTP code), transaction id, instance id, collection time,
     * count, 1 for an HTTP error or 0 for an exception, exception name or code, transaction name.
     */
    public static boolean pushExceptionData(long applicationId, List<Object[]> rows) {
        JSONArray entries = new JSONArray();
        for (Object[] row : rows) {
            JSONObject entry = new JSONObject();
            entry.put(APM_APPLOG_KEYS.applicationid.name(), applicationId);
            entry.put(APM_APPLOG_KEYS.exceptionid.name(), row[0]);
            entry.put(APM_APPLOG_KEYS.transactionid.name(), row[1]);
            entry.put(APM_APPLOG_KEYS.instanceid.name(), row[2]);
            entry.put(APM_APPLOG_KEYS.datacollectiontime.name(), row[3]);
            entry.put(APM_APPLOG_KEYS.exceptioncount.name(), row[4]);
            entry.put(APM_APPLOG_KEYS.ishttperror.name(), row[5]);
            entry.put(APM_APPLOG_KEYS.exceptionname.name(), String.valueOf(row[6]));
            entry.put(APM_APPLOG_KEYS.transactionname.name(), row[7]);
            entries.add(entry);
        }
        return InsightUtilApi.insertDataToAppLogs(APMInsightConstants.EXCEPTION_LOG_TYPE, entries);
    }

    /** The parameters without null values as JSON text, or null when none are left. */
    public static String formatParameters(LinkedHashMap parameters) {
        if (parameters == null) {
            return null;
        }
        Map<Object, Object> values = new LinkedHashMap<Object, Object>(parameters);
        for (Iterator<Object> it = values.values().iterator(); it.hasNext();) {
            if (it.next() == null) {
                it.remove();
            }
        }
        return values.isEmpty() ? null : JSONObject.toJSONString(values);
    }
}
