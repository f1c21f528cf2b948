/*
 * Takes one batch of transaction traces from one application instance and turns each kept trace
 * into a stored trace file plus a row of column values. run walks the batch and calls
 * processTraceData for each trace. That method normalizes and groups the transaction name, finds
 * its stored id, and keeps the trace only if it passes the threshold, error, log or marker checks.
 * Kept traces fill two shared maps: trace JSON by date directory and file path, and a column map
 * by file path. When app logs are enabled, it also collects a detail map per trace. After the
 * loop, run writes both maps as files, copies each file's block id into the detail maps and pushes
 * them to logs.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.FunctionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.APMInsightLogsAPI;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.TransactionTraceFileAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The batch and every result map are instance state, filled by one call to run; the lookup tables
 * are loaded once in the constructor and then only read or extended.
 */
public class TransactionTraceProcessor extends ThreadLocalsPropagator implements Runnable, MetricConstants, APMInsightConstants {

    private final long applicationId;
    private final long instanceId;
    /**
     * Each element is a List whose index 0 is the transaction detail map and index 1 is the trace
     * data list.
     */
    private final List traceList;
    private final OperationContext context;
    private Map allWebTxnsInfo;
    private Map allBGTxnsInfo;
    /**
     * Maps a transaction id, as a string, to that transaction's JSON, which is read back into a
     * TransactionInfo.
     */
    private Map<String, String> allTxnsInfoMap;
    private AgentConfigInfo agentConfigInfo;
    private Map allDBOperationInfo;
    private Map allExceptions;
    private Map allComponentsInfo;
    private List<Map<String, Object>> traceMetrics = new ArrayList<>();//each input trace metric(transaction/bckgrnd/ and http)
    /**
     * Keyed by date directory, then by file path, with the trace JSON as the value; filled per
     * trace and written in one call at the end of run.
     */
    private Map<String, Map<String, String>> dateWiseTracesMap = new HashMap<>();//traces to be stored into a file
    /**
     * Keyed by the same file path as dateWiseTracesMap, so run can find each trace metric's block
     * id through its path.
     */
    private Map<String, Map<String, String>> metaDataValues = new HashMap<>();
    private String externalCallsRegex;
    private boolean isAppLogsSupported;
    private String skipTxnPattern;
    /**
     * Maps a regex that must match the whole transaction name to the name that replaces it.
     */
    private Map transactionGrouping;             //user defined transaction grouping
    /**
     * Maps a whole-name regex to a String array of {segment position, replacement segment}.
     */
    private Map transactionGroupingByPosition;
    /**
     * Each key is a comma-separated list of prefixes and its value is the prefix written in their
     * place.
     */
    private Map prefixMatching;
    private ResourceLimit limit;
    private boolean isServerless;
    private InstanceInfo insInfo;
    private String skipGroupingTxnPattern;

    public TransactionTraceProcessor(long appId, long instanceId, List traces, OperationContext context) {
        this.applicationId = appId;
        this.instanceId = instanceId;
        this.traceList = traces;
        this.context = context;
        // Web and background names are looked up in separate maps, so a name used by both types
        // resolves to the id of its own type.
        allWebTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(appId, TransactionType.HTTP, true);
        allBGTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(appId, TransactionType.BGT, true);
        allTxnsInfoMap = APMInsightDBUtil.getAllTransactionsByApp(appId);
        agentConfigInfo = APMInsightDBUtil.getAgentConfigForInstanceId(instanceId);
        allDBOperationInfo = APMInsightDBUtil.getAllDBOperationsByApp(appId, "DBOPERATION_INFO_MAP_NAME_VS_ID");
        allExceptions = APMInsightDBUtil.getAllExceptionsByApp(appId, "EXCEPTION_INFO_MAP_NAME_VS_ID");
        allComponentsInfo = APMInsightDBUtil.getAllComponentsInfoByApp(appId, "APPLICATION_COMP_LIST_NAME_VS_OBJECT");
        externalCallsRegex = getExternalCallsRegex();
        isAppLogsSupported = InsightUtilApi.isAppLogsEnabled();
        skipTxnPattern = APMInsightDBUtil.getSkipTxnPattern(appId);
        // Serverless applications bypass the trace-enabled flag in run and the response time
        // threshold in processTraceData.
        isServerless = InsightUtilApi.getServerlessApplicationIds().contains(appId);
        limit = InsightUtilApi.getUserResourceLimit();
        AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(appId);
        transactionGrouping = (Map) APMInsightDBUtil.getTransactionConfig(appId,"transaction.grouping",agentConfig);
        transactionGroupingByPosition =(Map) APMInsightDBUtil.getTransactionConfig(appId,"transaction.grouping.by.position",agentConfig);
        prefixMatching = (Map) APMInsightDBUtil.getTransactionConfig(appId,"transaction.prefix.grouping",agentConfig);
        // A null application config leaves the skip-grouping pattern null, which the next check
        // turns into an empty string.
        if(agentConfig != null){
            skipGroupingTxnPattern = (String)agentConfig.getAgentSpecificConfig().get("transaction.keyword.skip.grouping");
        }
        if (StringUtils.isEmptyString(skipGroupingTxnPattern)) {
            skipGroupingTxnPattern = "";
        } else {     // e.g. transaction.keyword.skip.grouping=api keeps path segments like /api/ from being normalized
            // Each listed keyword must be followed by a slash or the end of the name. For "api,v1"
            // the result is (?!api(\/|\z)|v1(\/|\z)), a negative lookahead placed in front of the
            // segment pattern so that those segments are not replaced by *.
            skipGroupingTxnPattern = skipGroupingTxnPattern+"(\\/|\\z)";
            skipGroupingTxnPattern = "(?!"+skipGroupingTxnPattern.replaceAll(",","(\\\\/|\\\\z)|")+")";
        }

        // A failed lookup leaves insInfo null; getFailedComponentIdList then keeps loopback hosts
        // as they are.
        try{
            insInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
        }catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting instance info for id : "+instanceId,e);
        }
        // Replaces null web, background, DB operation and exception maps with empty ones, so the
        // later containsKey and get calls have a map to work on.
        checkNull();
    }

    @Override
    public void run() {
        // Nothing is processed, written or pushed unless tracing is enabled for the instance or
        // the application is serverless.
        if ((agentConfigInfo != null && agentConfigInfo.isTraceEnabled()) || this.isServerless) {
            for (Iterator iterator = traceList.iterator(); iterator.hasNext ();) {
                List transactionTrace = (List) iterator.next();
                // Entries with fewer than two elements are skipped without a log line.
                if (transactionTrace.size() >= 2) {              // must contain transaction details (map) and trace data (list)
                    Map transactionDetails = (Map) transactionTrace.get(0);
                    // The name is removed from the detail map, so it does not reach the JSON of
                    // leftover details stored with the trace.
                    String transactionName = (String) transactionDetails.remove("t_name");
                    // A name with the marker string, or without a background or http prefix, is
                    // skipped here; the same prefix test follows again below.
                    if (transactionName.contains("0verf10w") || (!transactionName.startsWith("transaction/bckgrnd/") && !transactionName.startsWith("transaction/http/"))) {  // Overflow check
                        APMInsightLogger.getLogger().log(Level.INFO, "TransactionTrace Processor ======> Overflow occured for userId :: {0}", new Object[]{InsightUtilApi.getActualUserId()});
                        continue;
                    }
                    if (!transactionName.startsWith("transaction/bckgrnd/") && !transactionName.startsWith("transaction/http/")) {
                        APMInsightLogger.getLogger().log(Level.INFO, "TransactionTrace Processor ======> txn name space missing for txn :: {0}, userId :: {0}", new Object[]{transactionName, InsightUtilApi.getActualUserId()});
                        continue;
                    }
                    List traceData = (List) transactionTrace.get(1);
                    // The trace data list needs at least two elements before the trace is
                    // processed.
                    if(traceData.size() > 1){
                        long t1 = System.currentTimeMillis();
                        processTraceData(transactionName, transactionDetails, traceData);                       
                        APMInsightLogger.getLogger().log(Level.FINER, "TransactionTrace Processor  ======> time taken for each metric :: {0}", new Object[]{System.currentTimeMillis() - t1});
                    }
                }
            }
            try {
                // Writes every collected trace file in one call; any exception from here on is
                // logged, and no trace metric is pushed.
                TransactionTraceFileAPI.writeTracesDataIntoFiles(instanceId, dateWiseTracesMap, metaDataValues);   //writing traces into the file
                if (traceMetrics.size() > 0) {
                    // Each metric's file path is removed, so it is not pushed, and is used to copy
                    // that file's block id from metaDataValues.
                    for (Map<String, Object> eachTraceMetric : traceMetrics) {
                        String filePath = (String) eachTraceMetric.remove("filePath");
                        eachTraceMetric.put("blockid", metaDataValues.get(filePath).get("blockid"));
                    }
                    if (!APMInsightLogsAPI.pushTraceData(applicationId, traceMetrics)) {     //pushing trace metrics to logs
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Pushing trace data to logs failed.");

                    }
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "TransactionTrace Processor  ======> unable to store traces", e);
            }
        }
    }

    /**
     * Normalizes and groups the name, resolves its id, and then checks whether the trace is kept.
     * A kept trace adds its JSON and column map to the shared maps and, when app logs are enabled,
     * a detail map to traceMetrics.
     */
    private void processTraceData(String transactionName, Map transactionDetails, List traceData) {
        // Any name not starting with the background prefix is handled as HTTP.
        TransactionType tType = transactionName.startsWith("transaction/bckgrnd/") ? TransactionType.BGT : TransactionType.HTTP;

        // Everything from the first ? onward is dropped. For example, transaction/http/find?id=5
        // becomes transaction/http/find.
        if (transactionName.indexOf("?") > -1) {//with Query String
            transactionName = transactionName.substring(0, transactionName.indexOf("?"));
        }
        transactionName = transactionName.replaceAll("(?<!^)(\\/)"+skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))", "$1*");    // Normalizing URL For Grouping
        // Strips the type prefix, whose length comes from getTxnNamePrefix, so grouping rules and
        // id lookups see the name without it.
        transactionName = transactionName.substring(tType.getTxnNamePrefix().length());
        // A name longer than 150 characters is cut to its first 149 characters.
        transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149): transactionName;
        // Grouping rules apply in a fixed order; an empty result means the name matched the skip
        // pattern and the trace is dropped.
        transactionName = checkTransactionConfig(transactionName);       // will return empty string if skiped
        if (StringUtils.isEmptyString(transactionName)) {
            return;
        }
        // -1 marks "not found". The cached map is tried first, and the database is queried only on
        // a miss.
        long transactionId = -1l;
        try {
            transactionId = tType.equals(TransactionType.HTTP) ? StringUtils.getAsLong(allWebTxnsInfo.get(transactionName)) : StringUtils.getAsLong(allBGTxnsInfo.get(transactionName));
            if (transactionId == -1l) {
                transactionId = APMInsightDBUtil.getTransactionIdByName(transactionName, applicationId, tType.name());
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to fetch transaction id to process trace data.", ex);
        }
        // Only serverless applications create a missing transaction; the new id is cached so later
        // traces in this batch find it.
        if (transactionId == -1l && this.isServerless) {       // In serverless, create the transaction if it does not exist
            if (tType.equals(TransactionType.HTTP)) {
                transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId, transactionName, TransactionType.HTTP.name());
                allWebTxnsInfo.put(transactionName, String.valueOf(transactionId));
            } else if (tType.equals(TransactionType.BGT)) {
                transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId, transactionName, TransactionType.BGT.name());
                allBGTxnsInfo.put(transactionName, String.valueOf(transactionId));
            }
        }
        if (transactionId == -1l) {
            return;
        }
        // The agent threshold is multiplied by 1000 to compare it with the response time. For
        // example, 2 becomes 2000. In serverless mode the threshold is -1 and agentConfigInfo is
        // not read.
        float traceThreshold = (this.isServerless)? -1 :(agentConfigInfo.getTraceThreshold() * 1000);

        TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(allTxnsInfoMap.get(String.valueOf(transactionId)), TransactionInfo.class);

        // Under this collector name, a transaction with a key transaction id uses that
        // transaction's own threshold, picked by its type.
        if (!this.isServerless && (InsightUtil.COLLECTORNAME.SITE24X7.equals(InsightUtilApi.getCollectorName()))) {
            if (txnInfo != null && txnInfo.getKeyTransactionId() > 0) {
                Map txnConfig = APMInsightDBUtil.getTransactionConfig(applicationId, txnInfo.getKeyTransactionId());
                traceThreshold = StringUtils.getAsFloat(txnConfig.get(txnInfo.getType().equals(TransactionType.HTTP.name()) ? "transaction.trace.threshold" : "bgtransaction.trace.threshold")) * 1000;
            }
        }
        // A null info only affects the threshold override above; processing goes on.
        if (txnInfo == null) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Transaction Info is null for application (transaction id) - " + applicationId + "(" + transactionId + ")");
        }

        // A trace is an error trace if it has an error stack, or an HTTP code above 400. For
        // example, 404 counts but 400 does not.
        boolean isErrorTrace = Boolean.valueOf(transactionDetails.get("err_st") != null);
        isErrorTrace = (!isErrorTrace && StringUtils.getAsLong(transactionDetails.get("httpcode")) > 400L) ? true : isErrorTrace;
        // r_time and s_time must be present as Long values, since these casts unbox them.
        long responseTime = (Long) transactionDetails.remove("r_time");
        long startTimeInMillis = (Long) transactionDetails.remove("s_time");
        List err_stacktrace = (List) transactionDetails.remove("err_st");
        Map additional = new HashMap(); //column values keyed by RawTableSchema column names

        // Log entries are only read here, so they stay in the detail map until
        // processAdditionalMetrics moves them out.
        List<JSONObject> logInfo = transactionDetails.containsKey("loginfo") ? (List<JSONObject>) transactionDetails.get("loginfo") : new ArrayList<>();
        Boolean hasSyntheticKey = false;
        // HTTP input params are removed from the details, while background input params are only
        // read. Either map holding the synthetic key forces the trace to be kept.
        Map customParams = (transactionDetails.get("http_input_params") != null) ? (Map) transactionDetails.remove("http_input_params") 
                           : transactionDetails.get("bckgrnd_input_params") != null ? (Map)transactionDetails.get("bckgrnd_input_params"):null;
        if (customParams != null && !customParams.isEmpty() && customParams.containsKey("Site24x7SyntheticKey")) {
            hasSyntheticKey = true;
        }
        // A trace is kept in serverless mode, or when it is slow, an error, has log entries, or
        // carries the synthetic key.
        if (this.isServerless || responseTime >= traceThreshold || isErrorTrace || logInfo.size() > 0 || hasSyntheticKey) {
            // Read before processAdditionalMetrics, which moves every non-MiMetrics key such as
            // exact_url out of the detail map.
            String actualTxnName = (String) transactionDetails.get("exact_url");
            // Insertion order is kept, and the cast at formatParameters needs this to be a
            // LinkedHashMap.
            Map httpArgs = new LinkedHashMap();
            httpArgs.put("HTTP Method", transactionDetails.remove("http_method_name"));
            if (customParams != null && !customParams.isEmpty()) {
                httpArgs.put("Query String", transactionDetails.remove("http_query_str"));
                httpArgs.put("Custom Parameters", customParams);
            }
            if (transactionDetails.get("http_headers") != null) {
                httpArgs.put("http_headers", (Map) transactionDetails.remove("http_headers"));
            }
            if (transactionDetails.get("custom_params") != null) {
                httpArgs.put("appcode_params",(Map) transactionDetails.remove("custom_params"));
            }

            StringBuilder exceptionNames = new StringBuilder();
            StringBuilder dbOperations = new StringBuilder();

            // processExceptions appends the matched exception names to exceptionNames and returns
            // their ids in multi-value form.
            additional.put(RawTableSchema.Column.exceptions.name(), processExceptions(logInfo, exceptionNames));
            additional.put(RawTableSchema.Column.exccount.name(), logInfo.size());

            // db_opn is removed so the operation list is not stored again among the leftover
            // details.
            List dbOpn = transactionDetails.containsKey("db_opn") ? (List)transactionDetails.remove("db_opn") : new ArrayList();
            additional.put(RawTableSchema.Column.operations.name(), processDbOpns(dbOpn, dbOperations));
            
           
            // After this call, transactionDetails holds only MiMetrics keys; every other key has
            // been moved into additional under its own name.
            additional.putAll(processAdditionalMetrics(transactionDetails));
            
            // The creator gets the details while their MiMetrics keys are still present; they are
            // removed only after it has run.
            TransactionTraceDataCreator ttDataCreator = new TransactionTraceDataCreator(transactionDetails, traceData, err_stacktrace, startTimeInMillis, responseTime, httpArgs, externalCallsRegex);
            long traceInfo = 0l;
            String traceJson = ttDataCreator.getTraceAsJSON();
            // The trace's start time, not the current time, picks the date directory.
            String dateDir = TRACE_DIR_FMT.format(new Date(startTimeInMillis));
           

            additional.put(RawTableSchema.Column.sqltime.name(), ttDataCreator.sqlTime);
            // Bytes in comes from hbytesin, or else from hreqsize. A missing value is stored as
            // the literal DEFAULT, which later marks "not sent".
            Object bytesInValue = additional.containsKey(RawTableSchema.Column.hbytesin.name()) ? additional.remove(RawTableSchema.Column.hbytesin.name()) : additional.remove(RawTableSchema.Column.hreqsize.name());
            additional.put(RawTableSchema.Column.bytesin.name(), bytesInValue != null ? bytesInValue : "DEFAULT");
            
            Object bytesOutValue = additional.remove(RawTableSchema.Column.hbytes.name());
            additional.put(RawTableSchema.Column.bytesout.name(), bytesOutValue != null ? bytesOutValue : "DEFAULT");
           
            // method_count and dt_count arrive among the moved keys and are renamed to their
            // column names.
            Object methodCount = additional.remove("method_count");
            additional.put(RawTableSchema.Column.methodcount.name(), methodCount != null ? methodCount : "DEFAULT");           
            
            Object dtCount = additional.remove("dt_count");
            additional.put(RawTableSchema.Column.distributedtracecount.name(), dtCount != null ? dtCount : "DEFAULT");
           
           
            String paramsString = APMInsightLogsAPI.formatParameters((LinkedHashMap) httpArgs);
            additional.put(RawTableSchema.Column.parameters.name(), paramsString == null ? new JSONObject().toString() : paramsString);
            // For example, instance 5, transaction 12 and start 1000 give dateDir, the separator,
            // and 5_12_1000.json.
            String filePath = dateDir + File.separator + instanceId + "_" + transactionId + "_" + startTimeInMillis + ".json";  // constructing path for saving file
            // Each backslash is doubled, so a\b becomes a\\b.
            filePath = filePath.replaceAll("\\\\", "\\\\\\\\");
            try {                
                // The inner map per date is created on first use. If storing fails, the trace is
                // dropped before its column map is built.
                if (!dateWiseTracesMap.containsKey(dateDir) || dateWiseTracesMap.get(dateDir) == null) {// existance check for avoiding error
                    dateWiseTracesMap.put(dateDir, new HashMap<>());
                }
                dateWiseTracesMap.get(dateDir).put(filePath, traceJson);
            } catch (Exception ex) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while generating trace json and writing it to a file.", ex);
                return;
            }
            // Removing the MiMetrics keys leaves only the leftover details, which are escaped and
            // stored as JSON.
            MiMetrics.removeProcessedMetrics(transactionDetails);    
            // traceInfo is still 0 here, and the error flag is stored as 1 or 0.
            Object[] metrics = {transactionId, instanceId, startTimeInMillis, responseTime, EscapeUtil.escSplCharsAsSQL(JSONObject.toJSONString(transactionDetails)), traceInfo, isErrorTrace ? 1 : 0};
         
            // The column map is stored under the same path as the trace JSON, which is how run
            // finds the block id later.
            Map mapData = APMDataTableType.TRACE_INFO.constructMap(DataType.META, applicationId, metrics, additional);
            metaDataValues.put(filePath, mapData);
            if (isAppLogsSupported) {
                Map<String, Object> traceDetailsMap = new HashMap<>();
                traceDetailsMap.putAll(mapData);
                traceDetailsMap.put("complete_txnName", actualTxnName);
                traceDetailsMap.put(RawTableSchema.Column.exceptions.name(), exceptionNames.length() > 0  ? exceptionNames.toString() : null);
                traceDetailsMap.put(RawTableSchema.Column.operations.name(), dbOperations.length() > 0  ? dbOperations.toString() : null);
                traceDetailsMap.put(RawTableSchema.Column.parameters.name(), paramsString);
                traceDetailsMap.put("txnName", transactionName);
                traceDetailsMap.put("filePath", filePath);
                // Returns four lists in fixed order: external ids, failed ids, external names,
                // failed names.
                List<List> compIdList = getFailedComponentIdList(traceJson);
                traceDetailsMap.put("externalComponents", StringUtils.getAsCSV(compIdList.get(0), false));
                traceDetailsMap.put("failedComponents", StringUtils.getAsCSV(compIdList.get(1), false));        
                traceDetailsMap.put("externalComponentNames",StringUtils.getAsCSV(compIdList.get(2), false));
                traceDetailsMap.put("failedComponentNames",StringUtils.getAsCSV(compIdList.get(3), false));
                // DEFAULT marks a method count not sent by the agent. The count is then parsed
                // from traceData index 1, but only when the list has more than two elements.
                if (traceDetailsMap.get(RawTableSchema.Column.methodcount.name()).equals("DEFAULT")) {     //if the agent did not send method count
                    traceDetailsMap.put(RawTableSchema.Column.methodcount.name(), traceData.size() > 2 ? getMethodCallsCount((String) traceData.get(1)) : null);
                }
                traceDetailsMap.put("loginfo", logInfo);
                traceDetailsMap.put("message", getMethodCalls(traceJson));
                // Serverless entries are typed by function subtype or as applogic. A serverless id
                // found in neither list gets no childType.
                if (isServerless) {
                    ServerlessApplicationInfo appInfo = APMInsightDBUtil.getServerlessApplicationInfo(applicationId);
                    if (appInfo != null) {
                        if (appInfo.getFunctionIds().contains(instanceId)) {
                            FunctionInfo funInfo = appInfo.getFunctionInfoById(instanceId);
                            traceDetailsMap.put("childType",funInfo.getSubType());
                        } else if (appInfo.getAppLogicIds().contains(instanceId)) {
                            traceDetailsMap.put("childType", "applogic");
                        }
                    }
                }else{
                    traceDetailsMap.put("childType",ResourceType.INSTANCE.getShortName());
                }
                traceMetrics.add(traceDetailsMap);
            }
        } else {
            APMInsightLogger.getLogger().log(Level.INFO,"Skiping trace for txn :: " + traceThreshold);
        }
    }
    
    /**
     * Each detail key named by MiMetrics stays in txnDetails and adds its processed value under
     * its meta column. Every other key is copied under its own name and removed through the
     * iterator, so removal during iteration is allowed.
     */
    private Map processAdditionalMetrics(Map txnDetails){
        Map miData = new HashMap();
        Iterator<Map.Entry<String,Object>> itr = txnDetails.entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry<String,Object> entry = itr.next();
            String key = entry.getKey();
            if(MiMetrics.contains(key)){
                MiMetrics each = MiMetrics.valueOf(key);
                miData.put(each.getMetaColumn(), each.processMetaData(txnDetails));
            }else{
                miData.put(key, entry.getValue());
                itr.remove();
            }
        }
        return miData;
    }
    /**
     * Only operations known for the application are kept. The names go to dbOpnStr as a sorted
     * CSV, and the ids are capped at 40.
     */
    private String processDbOpns(List dbOpns, StringBuilder dbOpnStr) {
        TreeSet opnIds = new TreeSet();
        TreeSet opnNames = new TreeSet();
        for(Object dbOpn : dbOpns ){
            String dbopn = (String) dbOpn;
             if (allDBOperationInfo.containsKey(dbopn)) {
                    opnNames.add(dbOpn);// for log search, does not have space between comma
                    Long opnId = StringUtils.getAsLong(allDBOperationInfo.get(dbopn));
                    opnIds.add(opnId);
                }
        }

        if (!opnNames.isEmpty()) {
            dbOpnStr.append(StringUtils.getAsCSV(opnNames.toArray(), false));
        }

        return toMultiValueFormat(opnIds, 40L);
    }

    /**
     * Joins the external component names with |, so the result works as a regex alternation for
     * getMethodCalls. On error, the stack trace is printed and null is returned.
     */
    private String getExternalCallsRegex() {
        try {
            String extComponentsQuery = SQLQueryAPI.getSQLString("get.extcomponents.byapp",
                    new Object[]{StringUtils.getAsCSV(new Object[]{0, applicationId}, false)});
            return SQLQueryAPI.getAsCSV(extComponentsQuery, 1, '|', false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Log entries without err_clz, or naming an unknown exception, are ignored. Matched names go
     * to excepStr as a sorted CSV, and the ids are capped at 20.
     */
    public String processExceptions(List<JSONObject> logInfo, StringBuilder excepStr) {
        TreeSet<Long> excIds = new TreeSet<>();
        TreeSet<String> excNames = new TreeSet();
        for (JSONObject each : logInfo) {
            String excName = (String)each.get("err_clz");
             if (excName != null && allExceptions.containsKey(excName)) {
                    excNames.add(excName);
                    Long excId = StringUtils.getAsLong(allExceptions.get(excName));
                    excIds.add(excId);
                }
        }
        if (!excNames.isEmpty()) {
            excepStr.append(StringUtils.getAsCSV(excNames.toArray(), false));
        }
        return toMultiValueFormat(excIds, 20L);
    }

    /**
     * Keeps the smallest limit ids by taking the set below the id at index limit. For example, {3,
     * 7, 9} with limit 2 gives {3, 7} and the string _3__7_. An empty set returns "".
     */
    public String toMultiValueFormat(TreeSet<Long> ts, Long limit) {
        StringBuilder sb = new StringBuilder();
        // keep only the first 'limit' ids
        SortedSet sortSet = ts.size() > limit ? ts.headSet(new ArrayList<>(ts).get(limit.intValue())) : ts;
        Iterator<Long> itr = sortSet.iterator();
        while (itr.hasNext()) {
            sb.append("_").append(itr.next()).append("_");
        }
        return sortSet.size() > 0 ? sb.toString() : "";
    }

    /**
     * Covers only these four maps; allTxnsInfoMap and allComponentsInfo are used as loaded.
     */
    private void checkNull() {//sanity check 
        allWebTxnsInfo = allWebTxnsInfo != null ? allWebTxnsInfo : new ConcurrentHashMap<>();
        allBGTxnsInfo = allBGTxnsInfo != null ? allBGTxnsInfo : new ConcurrentHashMap<>();
        allDBOperationInfo = allDBOperationInfo != null ? allDBOperationInfo : new ConcurrentHashMap<>();
        allExceptions = allExceptions != null ? allExceptions : new ConcurrentHashMap<>();
    }

    /**
     * Builds a component key from each call in the trace's first array, in the form
     * component-encrypted host:port, and looks it up in allComponentsInfo. Only external
     * components are listed, each id once. A call counts as failed when hasExcTrace is true. A
     * call that throws is logged and skipped, and a parse failure returns four empty lists.
     */
    private List getFailedComponentIdList(String traceStr) {
        String ipRegex = "\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}:\\d{1,5}";
        Pattern ipPattern = Pattern.compile(ipRegex);
        List<List> result = new ArrayList<>();
        List<Long> compIdList = new ArrayList<>();
        List<Long> failedCompIdList = new ArrayList<>();
        List<String> extCompNames = new ArrayList<>();
        List<String> failedCompNames = new ArrayList<>();
        try {
            JSONArray traceDataArray = (JSONArray) (new JSONParser()).parse(traceStr);
            List<JSONObject> traceDataList = (List) traceDataArray.get(0);
            for (JSONObject traceJson : traceDataList) {
                String metric = (String) traceJson.get("metric");
                String compName = (String) traceJson.get("component");
                Matcher ipMatcher = ipPattern.matcher(metric);
                String key = "";
                try {
                    if (ipMatcher.find()) {
                        String[] hostDataArray = ipMatcher.group().split(":");
                        // A loopback address is replaced by the instance host, so it maps to the
                        // same key as the real host.
                        if (hostDataArray[0].matches("localhost|127.0.0.1|0.0.0.0") && insInfo != null) {
                            hostDataArray[0] = insInfo.getHost();
                        }
                        key = compName + "-" + InsightUtilApi.getEncryptedValue(applicationId, hostDataArray[0]) + ":" + hostDataArray[1];
                    } else if (compName.equalsIgnoreCase("HTTP CALL")) {
                        String[] metricData = metric.split("- ");
                        String hostName = "";
                        String host = metricData[metricData.length - 1];
                        if (host.startsWith("http")) {
                            hostName = metric.split("/")[2];
                        } else if (host.startsWith("/")) {
                            hostName = host.split("/")[1];
                        } else {
                            hostName = host.split("/")[0];
                        }
                        key = compName + "-";
                        if (hostName.contains(":")) {
                            String[] hostDataArray = hostName.split(":");
                            key += InsightUtilApi.getEncryptedValue(applicationId, hostDataArray[0]) + ":" + hostDataArray[1];
                        } else {
                            // With no port in the host, the port is 443 when the metric starts
                            // with https:, otherwise 80.
                            key += InsightUtilApi.getEncryptedValue(applicationId, hostName) + ":" + (metric.startsWith("https:") ? "443" : "80");
                        }
                    }
                    if (!StringUtils.isEmptyString(key) && allComponentsInfo.containsKey(key)) {
                        ComponentInfo compInfo = (ComponentInfo) JSONConverter.getDataAsObject((String) allComponentsInfo.get(key), ComponentInfo.class);
                        if (compInfo.isExtComponent()) {
                            Long compId = compInfo.getComponentId();
                            if (!compIdList.contains(compId)) {
                                compIdList.add(compInfo.getComponentId());
                                if(!extCompNames.contains(compInfo.getComponentName())){
                                    extCompNames.add(compInfo.getComponentName());
                                }
                            }
                            if (!failedCompIdList.contains(compId) && traceJson.containsKey("hasExcTrace") && (Boolean) traceJson.get("hasExcTrace")) {
                                failedCompIdList.add(compId);
                                if(!failedCompNames.contains(compInfo.getComponentName())){
                                    failedCompNames.add(compInfo.getComponentName());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting failed external component id : "+metric,e);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in getting component id list from trace data.", e);
        }
        result.add(compIdList);
        result.add(failedCompIdList);
        result.add(extCompNames);
        result.add(failedCompNames);
        return result;
    }

    /**
     * For example, "Total Calls: 57" splits on spaces into three parts and returns 57. Any other
     * text returns null.
     */
    private Integer getMethodCallsCount(String traceInfo) {
        if (!StringUtils.isEmptyString(traceInfo) && traceInfo.startsWith("Total Calls: ")) {
            return StringUtils.getAsInteger(traceInfo.split(" ")[2]);
        }
        return null;
    }

    /**
     * Collects the metrics of the trace's first array, skipping its first element, external
     * components and Un-Instrumented entries. It returns them comma-joined, or null if none are
     * left. An exception is logged and returns the names gathered so far.
     */
    private String getMethodCalls(String traceStr) {
        String methodNames = "";
        try {
            JSONArray traceData = (JSONArray) (new JSONParser()).parse(traceStr);
            JSONArray methodsArray = (JSONArray) traceData.get(0);
            methodsArray.remove(0);                                    // skip the first element
            for (Object eachMethodData : methodsArray) {
                Map eachMethodMap = (Map) eachMethodData;
                String metric = (String) eachMethodMap.get("metric");
                // Pattern.matches needs the whole component name to equal one of the external
                // names.
                if (!Pattern.matches(externalCallsRegex, (String)eachMethodMap.get("component")) && !metric.startsWith("Un-Instrumented")) {
                   methodNames = methodNames + metric + ",";     
                }
            }
        } catch (Exception e) {         
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting method names from trace.",e);
        }
        return StringUtils.isEmptyString(methodNames) ? null : methodNames.substring(0, methodNames.length() - 1);
    }

  
    /**
     * Applies user grouping, then prefix grouping, then grouping by position, and finally the skip
     * pattern, which empties the name. An exception is logged, and the name as far as it was
     * processed is returned.
     */
    private String checkTransactionConfig(String transactionName) {
        try {
            // Same segment normalization as processTraceData, applied again because a replacement
            // name may bring in new digit segments.
            String normalizeRegex = "(?<!^)(\\/)" + skipGroupingTxnPattern + "[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))";
            if (transactionGrouping != null) {
                String groupPattern = (String) transactionGrouping.get("transaction.grouping");
                Set<String> keys = transactionGrouping.keySet();
                for (String key : keys) {
                    // Only the first key, in map order, that matches the whole name is applied.
                    if (Pattern.matches(key, transactionName)) {     //group is defined with user defined groups
                        transactionName = (String) transactionGrouping.get(key);
                        transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
                        transactionName = transactionName.replaceAll(normalizeRegex, "$1*");
                        break;
                    }
                }
            }
            if (prefixMatching != null) {
                Set<String> keys = prefixMatching.keySet();
                for (String key : keys) {//key is a comma separated list of prefixes, value is the replacement prefix
                    // "a,b" becomes the alternation (a)|(b). Only a match starting at index 0
                    // replaces the prefix, and each key is tried in turn on the updated name.
                    Pattern pattern = Pattern.compile("(" + key.replaceAll(",", ")|(") + ")");
                    Matcher matcher = pattern.matcher(transactionName);
                    while (matcher.find()) {
                        if (matcher.start() == 0) {
                            transactionName = (String) prefixMatching.get(key) + transactionName.substring(matcher.end());
                            transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;//for Strings > 150
                            transactionName = transactionName.replaceAll(normalizeRegex, "$1*");
                            break;
                        }
                    }
                }
            }
            if (transactionGroupingByPosition != null) {
                Set<String> keys = transactionGroupingByPosition.keySet();
                for (String key : keys) {//value holds the segment position and its replacement
                    if (Pattern.matches(key, transactionName)) {
                        // The name is split on /. For example, /users/42/x with position 2 and
                        // replacement id gives /users/id/x. A position past the end leaves the
                        // name unchanged and tries the next key.
                        String[] input = (String[]) transactionGroupingByPosition.get(key);
                        String[] tnxArray = transactionName.split("/");
                        int position = Integer.parseInt(input[0]);
                        if (position < tnxArray.length) {
                            tnxArray[position] = input[1];
                            transactionName = String.join("/", tnxArray);
                            break;
                        }
                    }
                }
            }
            // The skip pattern has to match the whole grouped name, not just part of it.
            if (!StringUtils.isEmptyString(skipTxnPattern)) {
                if (Pattern.matches(skipTxnPattern, transactionName)) {
                    transactionName = "";
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while checking transaction config for txn"+transactionName,e);
        }
        return transactionName;
    }
}
