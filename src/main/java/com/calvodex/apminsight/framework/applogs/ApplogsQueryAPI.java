/*
 * Runs app-log queries for APM traces, exceptions, events and memory-leak data through
 * InsightUtilApi and turns the JSON rows into positional Object[] rows or per-transaction
 * aggregates. A typical call first appends a sort clause to the query text with getQueryWithSort,
 * then queries a fixed log type with an order and an optional "start-end" range string, then maps
 * each row to a fixed index layout that callers read by position. No state is kept between calls.
 * Helpers at the end build text filter fragments that split long id lists into groups of 25 joined
 * by "or".
 */
package com.calvodex.apminsight.framework.applogs;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Only static methods and no fields, so calls can run in any order and share nothing.
 */
public class ApplogsQueryAPI {

    /**
     * Reads the "s247apmtraces" log type, newest first, with no range string, and hands back
     * InsightUtilApi's JSONArray unchanged.
     */
    public static JSONArray executeTraceQuery(String query, Long[] timeWindow){
        return InsightUtilApi.queryDataFromAppLogs("s247apmtraces", timeWindow, "DESC", query);
    }

    /**
     * The limit is a range string; the methods in this class build it as "1-"+n, e.g. n=50 gives
     * "1-50".
     */
    public static JSONArray executeTraceQuery(String query, Long[] timeWindow, String limit){
        return InsightUtilApi.queryDataFromAppLogs("s247apmtraces", timeWindow, "DESC", limit, query);
    }

    /**
     * orderBy does two jobs: it is the direction in the appended sort clause and the order
     * argument of the query. query must be non-null because getQueryWithSort trims it. A null or
     * empty result gives a new empty list, so callers never get null from here.
     */
    public static List<Object[]> executeTraceQueryWithSort(String query, Long[] timeWindow, String limit, String sortByField, String orderBy){
        query = getQueryWithSort(query, sortByField, orderBy);
        JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247apmtraces", timeWindow, orderBy, limit, query);

        if(queryResult!=null && !queryResult.isEmpty()){
            return processResultJson(queryResult);
        }
        return new ArrayList<>();
    }

    /**
     * A sort clause is added only for a non-empty field other than datacollectiontime; ordering by
     * collection time is left to the DESC order that the three-argument overload passes. An int
     * limit of 20 becomes the range "1-20", and rows come back in the processResultJson layout.
     */
    public static List<Object[]> executeTraceQuery(String query, Long[] timeWindow, int limit, String orderBy){
        if(!StringUtils.isEmptyString(orderBy) && !orderBy.equals(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name())){
            query = getQueryWithSort(query, orderBy, "DESC");
        }
        JSONArray queryResult = executeTraceQuery(query, timeWindow, "1-"+limit);
        if(queryResult!=null && !queryResult.isEmpty()){
            return processResultJson(queryResult);
        }
        return new ArrayList<>();
    }

    /**
     * Uses the matched-count query, so the result is an object rather than an array; sort is both
     * the clause direction and the query order.
     */
    public static JSONObject executeTraceFilterQuery(String query, Long[] timeWindow, String queryLimit, String orderBy, String sort) {
        if (!StringUtils.isEmptyString(orderBy) && !orderBy.equals(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name())) {
            query = getQueryWithSort(query, orderBy, sort);
        }
        JSONObject queryResult = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtraces", timeWindow, sort, queryLimit, query);
        if (queryResult != null && !queryResult.isEmpty()) {
            // The "values" array is swapped for a "traces" list of processed rows, and
            // "matched_count" is renamed "total_count"; any other keys in the result stay as
            // returned.
            JSONArray traces = (JSONArray) queryResult.remove("values");
            queryResult.put("traces", processResultJson(traces));
            queryResult.put("total_count", queryResult.remove("matched_count"));
            return queryResult;
        }
        return new JSONObject();
    }

    /**
     * startLimit 0 and endLimit 50 give the range string "0-50".
     */
    public static JSONObject executeTraceFilterQuery(String query, Long[] timeWindow, int startLimit, int endLimit, String orderBy, String sort) {
        return executeTraceFilterQuery(query, timeWindow, startLimit + "-" + endLimit, orderBy, sort);
    }

    /**
     * Same sort rule and "1-"+limit range as the four-argument executeTraceQuery, but rows use the
     * shorter processTxnTraceJson layout.
     */
    public static List<Object[]> executeTxnTraceQuery(String query, Long[] timeWindow, int limit, String orderBy, boolean includeIsErrorTrace){
        if(!StringUtils.isEmptyString(orderBy) && !orderBy.equals(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name()) ){
            query = getQueryWithSort(query, orderBy, "DESC");
        }
        JSONArray queryResult = executeTraceQuery(query, timeWindow, "1-"+limit);
        if(queryResult!=null && !queryResult.isEmpty()){
            return processTxnTraceJson(queryResult, includeIsErrorTrace);
        }
        return new ArrayList<>();
    }

    /**
     * Same flow as executeTraceQueryWithSort, but rows go through processTxnTraceJson.
     */
    public static List<Object[]> executeTxnTraceQueryWithSort(String query, Long[] timeWindow, String limit, String sortByField, String orderBy, boolean includeIsErrorTrace){
        query = getQueryWithSort(query, sortByField, orderBy);
        JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247apmtraces", timeWindow, orderBy, limit, query);

        if(queryResult!=null && !queryResult.isEmpty()){
            return processTxnTraceJson(queryResult, includeIsErrorTrace);
        }
        return new ArrayList<>();
    }

    /**
     * Maps each trace to 23 slots. Slot 2 joins instance id, transaction id and collection time
     * with underscores, so instance 7, transaction 42 and time 1000 give "7_42_1000". Slots 4 to
     * 17 are converted with getAsDouble, and slots 19 to 22 hold the raw JSON values. Callers read
     * these slots by index, so adding or moving a field shifts every later position.
     */
    private static List<Object[]> processResultJson(JSONArray traceJsonList){
        List<Object[]> traceDetailsList=new ArrayList<>();
        for(Object eachData : traceJsonList){
            JSONObject eachTrace = (JSONObject) eachData;
            Object[] traceDetails = new Object[23];
            Object txnId = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name()));
            Object collectionTime = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name()));
            Object insId = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name()));
            int arrayIndex = 0;
            traceDetails[arrayIndex++] = txnId; //0
            traceDetails[arrayIndex++] = collectionTime; //1
            traceDetails[arrayIndex++] = insId + "_" + txnId + "_" + collectionTime; //2
            traceDetails[arrayIndex++] = insId; //3
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.responsetime.name())); //4
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.iserrortrace.name())); //5
            traceDetails[arrayIndex++] = eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.tracereason.name()); //6
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.cputime.name())); //7
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.externalcomponentcount.name())); //8
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name())); //9
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.sqltime.name())); //10
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.httpstatuscode.name())); //11
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.bytesin.name())); //12
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.bytesout.name())); //13
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.memoryallocated.name())); //14
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.internalcomponentcount.name())); //15
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.methodcallscount.name())); //16
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount.name())); //17
            // Any failure is caught: a missing value, a non-string value, malformed JSON, or a top
            // level that is not an object. Slot 18 then holds an empty JSONObject, so it never
            // stays null.
            try {
                String parameters = (String) eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.parameters.name());
                traceDetails[arrayIndex] = (JSONObject) new JSONParser().parse(parameters); //18
            } catch (Exception e) {
                traceDetails[arrayIndex] = new JSONObject();
            }
            // arrayIndex was not advanced after slot 18, so pre-increment makes the remaining four
            // writes land on 19 to 22.
            traceDetails[++arrayIndex] = eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.exceptions.name()); //19
            traceDetails[++arrayIndex] = eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.operations.name()); //20
            traceDetails[++arrayIndex] = eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.exacttransactionname.name()); //21
            traceDetails[++arrayIndex] = eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.childtype.name()); //22
            traceDetailsList.add(traceDetails);
        }
        return traceDetailsList;
    }

    /**
     * The order differs from processResultJson: collection time, instance id and transaction id
     * come first, and bytesout comes before bytesin. With includeIsErrorTrace false the array has
     * 18 slots and every field after response time moves down one, so the trailing index comments
     * hold only when the flag is true. The exact transaction name ends up at 18 with the flag and
     * at 17 without it.
     */
    private static List<Object[]> processTxnTraceJson(JSONArray traceJsonList, boolean includeIsErrorTrace){
        List<Object[]> traceDetailsList = new ArrayList<>();
        for(Object eachData : traceJsonList){
            JSONObject eachTrace = (JSONObject) eachData;
            Object[] traceDetails = includeIsErrorTrace? new Object[19]: new Object[18];
            Object txnId = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name()));
            Object collectionTime = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name()));
            Object insId = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name()));
            int arrayIndex = 0;
            traceDetails[arrayIndex++] = collectionTime; //0
            traceDetails[arrayIndex++] = insId; //1
            traceDetails[arrayIndex++] = txnId; //2
            traceDetails[arrayIndex++] = insId + "_" + txnId + "_" + collectionTime; //3
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.responsetime.name())); //4
            if(includeIsErrorTrace) {
                traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.iserrortrace.name())); //5
            }
            traceDetails[arrayIndex++] = eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.tracereason.name()); //6
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.cputime.name())); //7
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.externalcomponentcount.name())); //8
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name())); //9
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.sqltime.name())); //10
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.httpstatuscode.name())); //11
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.bytesout.name())); //12
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.bytesin.name())); //13
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.memoryallocated.name())); //14
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.internalcomponentcount.name())); //15
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.methodcallscount.name())); //16
            traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount.name())); //17
            traceDetails[arrayIndex++] = eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.exacttransactionname.name());
            traceDetailsList.add(traceDetails);
        }
        return traceDetailsList;
    }

    /**
     * The comparator compares json2 against json1, so the plain sort is descending on the field
     * read as a Double and reverseSort gives ascending. Sorting is done in place on the given
     * array.
     */
    public static void sortResultJson(JSONArray traceJSON, final String sortBy, boolean reverseSort){
        Comparator<Object> compareMapByValue = new Comparator<Object>() {
            @Override
            public int compare(Object obj1, Object obj2) {
                JSONObject json1 = (JSONObject)obj1;
                JSONObject json2 = (JSONObject)obj2;
                return StringUtils.getAsDouble(json2.get(sortBy)).compareTo( StringUtils.getAsDouble(json1.get(sortBy)));
            }
        };
        if(reverseSort) {
            Collections.sort(traceJSON, Collections.reverseOrder(compareMapByValue));
        }else{
            Collections.sort(traceJSON, compareMapByValue);
        }
    }

    /**
     * Sorts the rows in place, largest value first, on column sortBy. Each cell is turned into a
     * string before conversion, so a null cell becomes the text "null".
     */
    public static void sortResultJson(List<Object[]>  traceList, final int sortBy){
        Comparator<Object[]> compareByValue = new Comparator<Object[]>() {
            @Override
            public int compare(Object[] obj1, Object[] obj2) {
                return StringUtils.getAsDouble(obj2[sortBy]+"").compareTo( StringUtils.getAsDouble(obj1[sortBy]+""));
            }
        };
        Collections.sort(traceList, compareByValue);
    }

    /**
     * Unlike the trace methods, any non-empty orderBy adds a sort clause, datacollectiontime
     * included. Rows are then merged per transaction by processTxnResult.
     */
    public static List<Object[]> executeTxnQuery(String query, Long[] timeWindow, boolean isBgTxn, int limit, String orderBy){
        if(!StringUtils.isEmptyString(orderBy)) {
            query = getQueryWithSort(query, orderBy, "DESC");
        }
        JSONArray queryResult = executeTraceQuery(query, timeWindow, "1-"+limit);
        if(queryResult!=null && !queryResult.isEmpty()){
            return processTxnResult(queryResult, isBgTxn);
        }
        return new ArrayList<>();
    }

    /**
     * Merges trace rows into one accumulator per transaction id. Background rows have 8 slots: id,
     * trace count, error-trace count, exception total, response-time sum, min, max and CPU-time
     * sum. Other rows add 8 to 11 for bytes-in sum/min/max/count and 12 to 15 for bytes-out. The
     * output follows HashMap iteration order, not query order, so callers must sort it themselves
     * if order matters.
     */
    public static List<Object[]> processTxnResult(JSONArray queryResult, boolean isBgTxn){
        List<Object[]> txnList = new ArrayList<>();
        Map<Long, Object[]> txnDetailsMap = new HashMap<>();
        if(isBgTxn){
            for(Object eachData : queryResult) {
                JSONObject eachTrace = (JSONObject) eachData;
                Long txnId = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name()));
                // A repeated id reuses its existing array, which is updated in place. The put
                // stores the array the first time an id is seen and re-stores the same array after
                // that.
                Object[] txnData = txnDetailsMap.containsKey(txnId)? txnDetailsMap.get(txnId)
                        : new Object[]{txnId, 0L, 0L, 0L, 0d, null, null, 0d};
                populateTxnData(txnData, eachTrace);
                txnDetailsMap.put(txnId,txnData);
            }
        }else{
            for(Object eachData : queryResult) {
                JSONObject eachTrace = (JSONObject) eachData;
                Long txnId = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name()));
                Object[] txnData = txnDetailsMap.containsKey(txnId)? txnDetailsMap.get(txnId)
                        : new Object[]{txnId, 0L, 0L, 0L, 0d, null, null, 0d, null, null, null, null, null, null, null, null};
                populateTxnData(txnData, eachTrace);
                populateBytesData(txnData, eachTrace);
                txnDetailsMap.put(txnId,txnData);
            }
        }
        for(Long eachTxnId : txnDetailsMap.keySet()){
            txnList.add(txnDetailsMap.get(eachTxnId));
        }
        return txnList;
    }

    /**
     * Each trace adds 1 to slot 1. It adds 1 to slot 2 when iserrortrace is above 0, and adds only
     * positive exception counts to slot 3. A trace without a response time still counts in slot 1
     * but adds nothing to slots 4 to 6.
     */
    private static void populateTxnData(Object[] txnData, JSONObject trace){
        txnData[1] = StringUtils.getAsLong(txnData[1])+1;
        int isError = StringUtils.getAsInteger(trace.get(APMInsightConstants.APM_APPLOG_KEYS.iserrortrace.name()));
        txnData[2] = StringUtils.getAsLong(txnData[2])+(isError>0?1:0);
        long excepCount = StringUtils.getAsLong(trace.get(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name()));
        txnData[3] = StringUtils.getAsLong(txnData[3])+(excepCount>0?excepCount:0);
        Double respTime = StringUtils.getAsDouble(trace.get(APMInsightConstants.APM_APPLOG_KEYS.responsetime.name()));
        if(respTime!=null) {
            txnData[4] = StringUtils.getAsDouble(txnData[4]) + respTime;
            Double minRt = StringUtils.getAsDouble(txnData[5]);
            Double maxRt = StringUtils.getAsDouble(txnData[6]);
            // On the first timed trace, slots 5 and 6 are still null, so both take that response
            // time. For example, times 120, 80 and 200 leave a sum of 400, a min of 80 and a max
            // of 200.
            txnData[5] = minRt != null && minRt < respTime ? txnData[5] : respTime;
            txnData[6] = maxRt != null && respTime < maxRt ? txnData[6] : respTime;
        }
        Double cpuTime = StringUtils.getAsDouble(trace.get(APMInsightConstants.APM_APPLOG_KEYS.cputime.name()));
        if(cpuTime != null) {
            txnData[7] = StringUtils.getAsDouble(txnData[7]) + cpuTime;
        }
    }

    /**
     * The first non-null bytesin seeds sum, min and max with that value and a count of 1. Later
     * values add to the sum, update min and max, and add 1 to the count. Values 500 then 300 give
     * sum 800, min 300, max 500, count 2. Slot 11 counts only traces that carried bytesin, so it
     * can be lower than slot 1; bytesout works the same way in slots 12 to 15.
     */
    private static void populateBytesData(Object[] txnData, JSONObject trace){
        Double bytesin = StringUtils.getAsDouble(trace.get(APMInsightConstants.APM_APPLOG_KEYS.bytesin.name()));
        if(bytesin!=null) {
            if(txnData[8] == null) {
                txnData[8] = bytesin;
                txnData[9] = bytesin;
                txnData[10] = bytesin;
                txnData[11] = 1L;
            }else {
                txnData[8] = StringUtils.getAsDouble(txnData[8]) + bytesin;
                txnData[9] = StringUtils.getAsDouble(txnData[9]) < bytesin ? txnData[9] : bytesin;
                txnData[10] = bytesin > StringUtils.getAsDouble(txnData[10]) ? bytesin : txnData[10];
                txnData[11] = StringUtils.getAsLong(txnData[11])+1;
            }
        }
        Double bytesout = StringUtils.getAsDouble(trace.get(APMInsightConstants.APM_APPLOG_KEYS.bytesout.name()));
        if(bytesout!=null) {
            if(txnData[12] == null) {
                txnData[12] = bytesout;
                txnData[13] = bytesout;
                txnData[14] = bytesout;
                txnData[15] = 1L;
            }else {
                txnData[12] = StringUtils.getAsDouble(txnData[12]) + bytesout;
                txnData[13] = bytesout < StringUtils.getAsDouble(txnData[13]) ? bytesout : txnData[13];
                txnData[14] = bytesout > StringUtils.getAsDouble(txnData[14]) ? bytesout : txnData[14];
                txnData[15] = StringUtils.getAsLong(txnData[15])+1;
            }
        }
    }

    /**
     * Reads the "s247apmexceptions" log type with DESC order and no range string.
     */
    public static JSONArray executeExceptionQuery(String query, Long[] timeWindow){
        return executeExceptionQuery(query, timeWindow, "DESC");
    }

    public static JSONArray executeExceptionQuery(String query, Long[] timeWindow, String sortBy){
        return InsightUtilApi.queryDataFromAppLogs("s247apmexceptions", timeWindow, sortBy, query);
    }

    /**
     * Each row must carry the aggregate column "sum(exceptioncount)", so the query has to produce
     * that sum. Rows at or above threshold become [value of idField, count]. With threshold 5,
     * counts 3, 5 and 9 keep only the rows with 5 and 9.
     */
    public static List<Object[]> getExceptionCountList(String query, Long[] timeWindow, String idField, long threshold, int limit){
        List<Object[]> exceptionList=new ArrayList<>();
        JSONArray queryResult=executeExceptionQuery(query, timeWindow);
        if(queryResult!=null){
            for(Object eachException: queryResult){
                JSONObject excepJson = (JSONObject)eachException;
                Long count = StringUtils.getAsLong( excepJson.get("sum("+ APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name()+")") );
                if(count>=threshold){
                    Object[] excepData = new Object[2];
                    excepData[0] = excepJson.get(idField);
                    excepData[1] = count;
                    exceptionList.add(excepData);
                }
            }
        }
        return exceptionList;
    }


    public static List<Object[]> getTimeVsExceptionCount(String query, Long[] timeWindow, long renderInterval){
        List<Object[]> exceptionList=new ArrayList<>();
        // ASC order makes the points come out oldest first, which is the order a time series
        // needs.
        JSONArray queryResult=executeExceptionQuery(query, timeWindow, "ASC");
        if(queryResult!=null){
            for(Object eachdata: queryResult){
                JSONObject dataJson = (JSONObject)eachdata;
                Long sumValue = StringUtils.getAsLong( dataJson.get("sum("+APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name()+")") );
                // Rows with negative sums are dropped. Rows that fall in the same interval are not
                // merged; each kept row yields its own point.
                if(sumValue>=0){
                    Object[] excepData = new Object[2];
                    Long collectionTime=StringUtils.getAsLong( dataJson.get(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name()) );
                    // collectionTime and the interval are both longs, so the division truncates
                    // before Math.floor. renderInterval 5 gives 300000 ms, and 1000123456 maps to
                    // 3333*300000 = 999900000.
                    excepData[0] = StringUtils.getAsLong(Math.floor(collectionTime/ (renderInterval*60*1000l) )*(renderInterval*60*1000l)); //rounds the collection time down to the start of its render interval
                    excepData[1] = sumValue;
                    exceptionList.add(excepData);
                }
            }
        }
        return exceptionList;
    }

    /**
     * Trims the query and appends " sort <field> <direction> " with a trailing space. "a=1 " with
     * responsetime and DESC becomes "a=1 sort responsetime DESC ". A null query throws here.
     */
    private static String getQueryWithSort(String query, String orderBy, String sort){
        query=query.trim()+" sort "+orderBy+" "+sort+" ";
        return query;
    }

    /**
     * The log type comes from the caller, and the range starts at 0 here, where the trace methods
     * start at 1.
     */
    public static JSONArray executeMemoryLeakQuery(String logType, String query, Long[] timePair , String sort, int limit){
        return InsightUtilApi.queryDataFromAppLogs(logType, timePair, sort,"0-"+limit, query);
    }

    /**
     * Returns a filter that depends on scope. Serverless scope filters on applicationid, and
     * scopes other than application and serverless filter on instanceid, both equal to the scope
     * id. Application scope uses the comma-separated instance ids from the request, and each piece
     * must parse as a long.
     */
    public static String constructResourceIdCheck(RequestInfo requestInfo){
        StringBuilder builder=new StringBuilder();

        if(requestInfo.getScope().equals(ResourceType.APPLICATION)){
            String instanceIds=requestInfo.checkAndGetSubResourceParam();
            String[] tempInstanceIdArray = instanceIds.split(",");
            Object[] instanceIdArray;

            // With more than 200 ids, the list is first narrowed to the instances returned for the
            // request's time pair. If more than 200 still remain, the whole application is
            // filtered by id instead.
            if(tempInstanceIdArray.length>200){
                List<Long> instanceIdList=InsightUtilApi.getInstanceListByTimeWindow(tempInstanceIdArray, requestInfo.getTimePair());
                instanceIdArray = instanceIdList.toArray();
            }else {
                instanceIdArray = new Object[tempInstanceIdArray.length];
                for (int i = 0; i < tempInstanceIdArray.length; i++) {
                    instanceIdArray[i] = Long.valueOf(tempInstanceIdArray[i].trim());
                }
            }

            if(instanceIdArray.length>200){
                builder.append(APMInsightConstants.APM_APPLOG_KEYS.applicationid).append("=").append(requestInfo.getScopeId());
            }else {
                // Ids go into "instanceid in (...)" groups of 25, joined by " or ". The group that
                // reaches the end of the array gets no trailing " or ". For example, 60 ids give
                // groups of 25, 25 and 10 with two "or"s, and exactly 25 ids give a single group.
                for (int i = 0; i < instanceIdArray.length; i+=25) {
                    if(i+25 >= instanceIdArray.length){
                        instanceIds = StringUtils.getAsCSV(Arrays.copyOfRange(instanceIdArray, i, instanceIdArray.length),false);
                        builder.append(APMInsightConstants.APM_APPLOG_KEYS.instanceid).append(" in (").append(instanceIds).append(")");

                    }else {
                        instanceIds = StringUtils.getAsCSV(Arrays.copyOfRange(instanceIdArray, i, i+25),false);
                        builder.append(APMInsightConstants.APM_APPLOG_KEYS.instanceid).append(" in (").append(instanceIds).append(")").append(" or ");
                    }
                }
            }
        }else if(requestInfo.getScope().equals(ResourceType.SERVERLESS)){
            builder.append(APMInsightConstants.APM_APPLOG_KEYS.applicationid).append("=").append(requestInfo.getScopeId());
        }else{
            builder.append(APMInsightConstants.APM_APPLOG_KEYS.instanceid).append("=").append(requestInfo.getScopeId());
        }
        return builder.toString();
    }


    /**
     * Builds an IN condition for the given values, split into groups of 25
     * values that are joined with "or".
     *
     **/
    public static String constructLargeINQueryCheck(List<String> valList, String keyWord, boolean includeQuotes){
        // Returns "" unless both the list and the keyword are non-null and non-empty.
        if(valList!=null && !valList.isEmpty() && keyWord!=null && !keyWord.isEmpty()){

            StringBuilder joiner = new StringBuilder();
            List<String> tempList= new ArrayList<>();

            joiner.append("(");
            for(int i=0; i<valList.size();i++ ){
                tempList.add(valList.get(i));
                // A group is flushed when it reaches 25 values or at the last element, so a final
                // partial group is still written.
                if(tempList.size()==25 || valList.size()-1==i){
                    // Only the opening "(" is in the builder before the first group, so no ") or "
                    // goes ahead of it.
                    if(joiner.length()>1){
                        joiner.append(") or ");
                    }
                    // The IN list is left open here. It is closed by the next ") or " or by the
                    // first of the two closing parentheses at the end.
                    joiner.append(keyWord).append(" IN(").append(StringUtils.getAsCSV(tempList, includeQuotes,includeQuotes));
                    tempList.clear();
                }
            }

            // The last ")" closes the outer parenthesis. 30 values give "(kw IN(<25 values>) or kw
            // IN(<5 values>))".
            return joiner.append(")").append(")").toString();
        }

        return "";
    }

    /**
     * Reads the "s247oneindex" log type, newest first, with a range string supplied by the caller.
     */
    public static JSONArray executeEventQuery(String query, Long[] timeWindow, String limit){
        return InsightUtilApi.queryDataFromAppLogs("s247oneindex", timeWindow, "DESC", limit, query);
    }
}
