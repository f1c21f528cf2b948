/*
 * Turns one batch of agent metric entries for a single application and instance into database
 * rows, log records and data-lake payloads. The constructor loads the application's known
 * transactions, DB operations, components, exceptions and app parameters, plus its grouping
 * configuration and resource limits. run() then walks each entry through processMetricData, which
 * routes it by namespace to the instance, web transaction, background transaction or app parameter
 * handlers. The handlers resolve or create entity ids and feed rows into addOrUpdateInsertQuery.
 * That method merges rows of each table into one multi-row insert, and run() executes those
 * inserts only after every entry has been handled, together with the gathered log and data-lake
 * data.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.APMInsightLogsAPI;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.server.dao.DataLakeHistogramNumericData;
import com.calvodex.logs.server.dao.DataLakeNumericData;
import com.calvodex.logs.server.dao.DataLakePayload;
import com.calvodex.logs.server.util.DataLakeCommonUtil;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Each instance serves a single batch and is run once. The name-to-id maps and limit flags live in
 * the object and grow as new entities are created during that run.
 */
public class MetricDataProcessor extends ThreadLocalsPropagator implements Runnable, MetricConstants{

    private final long applicationId;
    private final long instanceId;
    private final List metricDataList;
    private final OperationContext context;
    /**
     * The maps are caches of the application's entities keyed by name. New ids are put back into
     * them so that later entries in the same batch reuse them instead of creating duplicates.
     */
    private Map allWebTxnsInfo, allBGTxnsInfo, allWebTxnInfoMap, allBGTxnInfoMap, allDBOperationInfo, allComponentsInfo, allExceptions, allAppParameters, allKeyParamIdMap;
    private String skipTxnPattern;
    private Map transactionGrouping, transactionGroupingByPosition, prefixMatching;
    private ResourceLimit limit;
    /**
     * Holds one SQL insert statement per insert query name. Each new row adds another values
     * group, so run() issues a single statement per table.
     */
    private Map<String, String> insertQueries = new HashMap<>();
    /**
     * Rows for exceptions and HTTP error codes that run() pushes to the logs store in one call
     * after all entries are processed.
     */
    private List<Object[]> exceptionDataForLogs = new ArrayList<>();
    private boolean isAppLogsSupported;
    private boolean isDBOperationNormalizationEnabled;
    /**
     * Caches instance ids resolved from agent keys in component data, so each key is resolved at
     * most once per batch.
     */
    private Map<String, Long> agentKeyVsInsId = new HashMap<>();
    private String skipGroupingTxnPattern;
    private List<com.calvodex.logs.server.dao.DataLakePayload> appParamPayload, componentPayload;
    private DataLakeCommonUtil datalakeCommonUtil;
    private ApplicationInfo appInfo;
    private String monitorKey;
    /**
     * Per-entity summary objects built by formatAPMData. run() sends them to the app logs at the
     * end when app logs are enabled.
     */
    JSONArray txnList = new JSONArray();
    /**
     * Set when an entity type has reached its limit. The constructor seeds them from local map
     * sizes, and the handlers can set them later once the shared cache count reaches the limit.
     * After that, new names of that type are rejected without another cache lookup.
     */
    private boolean iswebTxnsLimitExceeded, isBGTxnsLimitExceeded, isDBOperationLimitExceeded, isComponentsLimitExceeded, isExceptionsLimitExceeded, isAppParametersLimitExceeded;

    /**
     * Reads all lookup data and configuration eagerly, so building the object costs several cache
     * or database reads even if run() is never called.
     */
    public MetricDataProcessor(long applicationId, long instanceId, List metricDataList, OperationContext context) {
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.metricDataList = metricDataList;
        this.context = context;
        this.limit = com.calvodex.apminsight.server.util.InsightUtilApi.getUserResourceLimit();
        // The maps built with true are keyed by transaction name and used to resolve ids. The maps
        // built with false (the next two lines) are keyed by id string and read by
        // updateLastCommunicationTime.
        this.allWebTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, true);
        this.allBGTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, true);
        this.allWebTxnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, false);
        this.allBGTxnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, false);
        this.allDBOperationInfo = APMInsightDBUtil.getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_NAME_VS_ID");
        this.allComponentsInfo = APMInsightDBUtil.getComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_NAME_VS_OBJECT");
        this.allExceptions = APMInsightDBUtil.getAllExceptionsByApp(applicationId, "EXCEPTION_INFO_MAP_NAME_VS_ID");
        this.allAppParameters = APMInsightDBUtil.getAllAppParametersByApp(applicationId, "APP_PARAMETER_INFO_MAP_NAME_VS_ID");
        this.allKeyParamIdMap = APMInsightDBUtil.getAllKeyAppParamIdsMap(applicationId);
        this.isAppLogsSupported = InsightUtilApi.isAppLogsEnabled();
        this.appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        this.appParamPayload = new ArrayList<>();
        this.componentPayload = new ArrayList<>();
        this.datalakeCommonUtil = new DataLakeCommonUtil();
        this.monitorKey = com.calvodex.apminsight.server.util.InsightUtilApi.getMappedKeyForInstanceId(this.applicationId);


        AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(applicationId);
        this.skipTxnPattern = (String) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.skip.patterns", agentConfig);
        this.transactionGrouping = (Map) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.grouping", agentConfig);
        this.transactionGroupingByPosition = (Map) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.grouping.by.position", agentConfig);
        this.prefixMatching = (Map) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.prefix.grouping", agentConfig);
        this.isDBOperationNormalizationEnabled =  APMInsightDBUtil.getDBOperationNormalizationConfig(agentConfig);

        
        // The keyword list to skip from grouping is optional and comes only from the
        // agent-specific config.
        if(agentConfig!=null) {
        		this.skipGroupingTxnPattern = (String) agentConfig.getAgentSpecificConfig().get("transaction.keyword.skip.grouping");
        }
        // With no keywords, the pattern is an empty string and drops out of the grouping regexes
        // built later.
        if(StringUtils.isEmptyString(this.skipGroupingTxnPattern)) {
        		this.skipGroupingTxnPattern = "";
        }
        else {
        		// negative lookahead so that segments starting with the listed keywords are not grouped
        		this.skipGroupingTxnPattern = this.skipGroupingTxnPattern + "(\\/|\\z)";
        		// Each comma-separated keyword becomes an alternative that must be followed by a
        		// slash or the end of input. For keywords "api,v1" the result is
        		// (?!api(\/|\z)|v1(\/|\z)), so a path segment that is exactly one of these words
        		// is left ungrouped.
        		this.skipGroupingTxnPattern = "(?!"+this.skipGroupingTxnPattern.replaceAll(",", "(\\\\/|\\\\z)|")+")";
        }
       
        // Must run before the limit checks below, which call size() on these maps.
        checkNull();
        // A limit is treated as reached when the known count is equal to or above it. For example,
        // 100 known web transactions with a limit of 100 block new ones from the start.
        iswebTxnsLimitExceeded = allWebTxnsInfo.size() >= limit.getWebTxnLimit();
        isBGTxnsLimitExceeded = allBGTxnsInfo.size() >= limit.getBgTxnLimit();
        isComponentsLimitExceeded = allComponentsInfo.size() >= limit.getCompLimit();
        isDBOperationLimitExceeded = allDBOperationInfo.size() >= limit.getDbOpnsLimit();
        isExceptionsLimitExceeded = allExceptions.size() >= limit.getExcLimit();
        isAppParametersLimitExceeded = allAppParameters.size() >= limit.getAppParamLimit();
    }

    /**
     * Processes every entry first and only then flushes the data-lake payloads, batched inserts,
     * exception rows and app-log records. Nothing is written to the database until the whole list
     * has been handled.
     */
    public void run() {
        if (this.metricDataList != null) {
            for (Object metricObj : this.metricDataList) {
                List metricInfo = (List) metricObj;
                // Entries with no name map or no data are skipped quietly rather than failing the
                // whole batch.
                if(metricInfo == null || metricInfo.size() < 2 || metricInfo.get(0) == null || metricInfo.get(1) == null) {
                    continue;
                }
                Map metricNameInfo = (Map) metricInfo.get(0);
                List eachMetricDataList = (List) metricInfo.get(1);
                Map additionalMetrics = null;
                List metricData;
                // The data is either a flat list of numbers, or a list whose first element is that
                // list and whose optional second element is a map of additional metrics such as
                // components, logmetric, httpcode, cputime or bytes_in and bytes_out.
                if (eachMetricDataList.get(0) instanceof List) {
                    metricData = (List) eachMetricDataList.get(0);
                    if(eachMetricDataList.size()==2) {
                    		additionalMetrics = (Map) eachMetricDataList.get(1);
                    }
                } else {
                    metricData = eachMetricDataList;
                }
                String metricNameSpace = (String) metricNameInfo.get("ns");
                String metricName = (String) metricNameInfo.get("name");
                this.processMetricData(metricName, metricNameSpace, metricData, additionalMetrics);
            }

            // App-parameter data-lake payloads are sent only when the account passes the
            // corporate-user check, which is the same check used when they were gathered.
            if(com.calvodex.apminsight.server.util.InsightUtilApi.isZohoCorpUser()) {
                if(this.isAppLogsSupported && !this.appParamPayload.isEmpty()) {
                    String appKey = APMInsightDBUtil.getAppKeyForDataLake(InsightUtilApi.getActualUserId(), "APP_PARAM_DATA_LAKE_", "App Param Data Lake");
                    if(DataLakeLogsUtilService.getInstance() != null) {
                        DataLakeLogsUtilService.getInstance().pushPayloadToDataLake(appKey, appParamPayload);
                    }
                }
            }

            // Component data-lake payloads are sent only for one specific collector name, and only
            // for corporate or data-lake beta users.
            if (com.calvodex.apminsight.server.util.InsightUtilApi.getCollectorName().equals(com.calvodex.apminsight.server.util.InsightUtil.COLLECTORNAME.SITE24X7)) {
                if(this.isAppLogsSupported && (InsightUtilApi.isZohoCorpUser() || this.datalakeCommonUtil.isDataLakeBetaUser()) && !this.componentPayload.isEmpty()) {
                    String appKey = APMInsightDBUtil.getAppKeyForDataLake(InsightUtilApi.getActualUserId(), "COMPONENT_DATA_LAKE_", "Component Data Lake");
                    if(DataLakeLogsUtilService.getInstance() != null) {
                        DataLakeLogsUtilService.getInstance().pushPayloadToDataLake(appKey, componentPayload);
                    }
                }
            }

            // Runs each batched multi-row insert built by addOrUpdateInsertQuery, one per query
            // name.
            for (Map.Entry<String, String> eachQuery : this.insertQueries.entrySet()) {
                DataProcessorAPI.insertData(eachQuery.getValue()); 
            }
            if(!this.exceptionDataForLogs.isEmpty()) {
                // A failed push is logged and otherwise ignored. Database rows written above are
                // not rolled back.
                if(!APMInsightLogsAPI.pushExceptionData(applicationId, exceptionDataForLogs)){
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Pushing exception data to logs failed.");
                }
            }
            if(this.isAppLogsSupported && txnList.size()>0) {
	            	InsightUtilApi.insertTxnDataToAppLogs("s247metricsapmdata", this.txnList);
            }
        }
    }

    /**
     * Checks run in order, and the empty-namespace instance case comes first. Transaction
     * namespaces have any query string after "?" removed, so "transaction/http/cart?id=5" is
     * treated as "transaction/http/cart". Namespaces that match none of the checks are dropped.
     */
    private void processMetricData(final String metricName, String metricNameSpace, List metricData, Map additionalMetrics) {
        if (this.isInstanceMetric(metricNameSpace, metricName)) {
            this.handleInstanceMetric(metricName, metricNameSpace, metricData, additionalMetrics);
        } else if (this.isWebTransactionMetric(metricNameSpace, metricName)) {
            if(metricNameSpace.indexOf("?")>-1) {
            		metricNameSpace = metricNameSpace.substring(0,metricNameSpace.indexOf("?"));
            }
            this.handleWebTransactionMetric(metricName, metricNameSpace, metricData, additionalMetrics);
        } else if (this.isBGTxnMetric(metricNameSpace, metricName)) {
            if(metricNameSpace.indexOf("?")>-1) {
        			metricNameSpace = metricNameSpace.substring(0,metricNameSpace.indexOf("?"));
        		}
            this.handleBGTxnMetric(metricName, metricNameSpace, metricData, additionalMetrics);
        } else if (this.isOverflowMetric(metricNameSpace, metricName)) {
					APMInsightLogger.getLogger().log(Level.INFO,
							"Overflow metric occured for userid :: " + InsightUtilApi.getActualUserId());
        } else if (this.isAppParameter(metricNameSpace)) {
        		this.handleAppParameterMetrics(metricData, metricName);
        }
    }

    /**
     * Handles metrics with an empty namespace. apdex and jvm rows are written for the instance, a
     * bckgrnd entry is passed on to the background transaction handler, and db/ names become
     * instance-level DB operation rows.
     */
    private void handleInstanceMetric(final String metricName, String metricNameSpace, List metricData, Map additionalMetrics) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling instance level metric");
        if (metricName.equals("apdex")) {
        		long lastConfDCPersistanceForApp = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_APP_CT", applicationId)));
        		// When data arrives for a time earlier than the cached application collection
        		// time, the cached value is moved back to the start of that minute. For example,
        		// end time 125000 gives 125000/60000 = 2 in integer division, times 60000 =
        		// 120000.
        		if( lastConfDCPersistanceForApp>-1 && context.getEndTime() < lastConfDCPersistanceForApp) {
        			Long maxCt = (long) Math.floor(context.getEndTime()/60000L * 60 * 1000);
        			APMInsightCacheAPI.addToCache( APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_APP_CT", applicationId), maxCt);
	
        		}
        		long lastConfDCPersistanceForInstance = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT", instanceId)));
        		if( lastConfDCPersistanceForInstance>-1 && context.getEndTime() < lastConfDCPersistanceForInstance) {
        			Long maxCt = (long) Math.floor(context.getEndTime()/60000L * 60 * 1000);
        			APMInsightCacheAPI.addToCache( APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT", instanceId), maxCt);
        		}
        		
            // apdex lowers the archiving markers keyed by application id, while jvm (below) lowers
            // those keyed by the actual user id.
            this.updateLastArchivingTime(applicationId, context.getEndTime());
            this.handleApdexMetric(instanceId, applicationId, ResourceType.INSTANCE, metricData, additionalMetrics);
        } else if (metricName.equals("jvm")) {
             this.updateLastArchivingTime(InsightUtilApi.getActualUserId(), context.getEndTime());
        		this.handleJvmMetric(instanceId, applicationId, ResourceType.INSTANCE, metricData);
        } else if(metricName.equals("bckgrnd")) {
        		this.handleBGTxnMetric(metricName, metricNameSpace, metricData, additionalMetrics);
        } else if (isDBOperationMetric(metricNameSpace, metricName)) {
            this.handleDBOperationMetric(instanceId,0, applicationId, ResourceType.INSTANCE, metricName, metricNameSpace, metricData);
        }
        if(additionalMetrics != null && additionalMetrics.size()>0) {
            // Additional metrics for the instance bckgrnd entry use transaction id -1 and all
            // other instance metrics use 0. handleBGTxnMetric skips them for instance entries, so
            // this is where they are handled.
            long transactionId = metricName.equals("bckgrnd") ? -1 : 0;
            this.handleAdditionalMetrics(transactionId, ResourceType.INSTANCE, additionalMetrics, StringUtils.getAsLong(metricData.get(0)));
        }
    }

    /**
     * Resolves the web transaction id for the namespace, creating the transaction if needed and
     * allowed by the limit, then writes apdex or DB operation rows and any additional metrics for
     * it.
     */
    private void handleWebTransactionMetric(final String metricName, String metricNameSpace, List metricData, Map additionalMetrics) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling transaction level metric");
        String transactionName = this.handleAlphaNumeric(metricNameSpace, "(?<!^)(\\/)"+this.skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))");
        transactionName = transactionName.substring("transaction/http/".length());
        // Names longer than 150 characters are cut to their first 149 characters. The same cut is
        // used for background transactions, exceptions and grouped names.
        transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
        // A name containing a single quote is dropped, because these names end up inside SQL text
        // built by addOrUpdateInsertQuery.
        if (StringUtils.isEmptyString(transactionName) || this.isEscapePresent(transactionName)) {
            return;
        }
        // The grouping rules can rename the transaction or return an empty string, which means the
        // skip pattern matched and the metric is dropped.
        transactionName = checkTransactionConfig(transactionName);
        if (StringUtils.isEmptyString(transactionName)) {
        		return;
        }
        Long transactionId = StringUtils.getAsLong(this.allWebTxnsInfo.get(transactionName));
        // A name not found in the map yields -1 and is treated as a new transaction.
        if (transactionId == -1) {
            if(this.iswebTxnsLimitExceeded) {
					APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add Web Transaction - {0} metrics. WEB_TXNS_LIMIT reached for the application :: {1}.",
						new Object[] { transactionName, applicationId });
               return;
            }
            // The local flag may be stale because other batches can add transactions too, so the
            // shared cache count is checked before a transaction is created.
            Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID", applicationId));
            if (size >= limit.getWebTxnLimit()) {
                this.iswebTxnsLimitExceeded = true;
					APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add Web Transaction - {0} metrics. WEB_TXNS_LIMIT reached for the application :: {1}.",
						new Object[] { transactionName, applicationId });
                return;
            } else {
                transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId, transactionName, TransactionType.HTTP.name());
                // The id is stored as a string, which matches how this map's values are read
                // through getAsLong.
                this.allWebTxnsInfo.put(transactionName, String.valueOf(transactionId));
            }
        } else {
        		// Only transactions that already exist get their key-transaction communication
        		// time refreshed.
        		this.updateLastCommunicationTime(transactionId,false);
        }
        if (metricName.equals("apdex")) {
        		// formatAPMData runs before handleApdexMetric, so it sees the metric list before
        		// that method pads or trims it in place.
        		this.formatAPMData(transactionName, metricName, metricData, additionalMetrics, ResourceType.TRANSACTION); 
        		this.handleApdexMetric(transactionId, instanceId, ResourceType.TRANSACTION, metricData, additionalMetrics);
        } else if(this.isDBOperationMetric(metricNameSpace, metricName)) {
            this.handleDBOperationMetric(instanceId,transactionId, applicationId, ResourceType.TRANSACTION, metricName,metricNameSpace,metricData);
        }
		if (additionalMetrics != null && additionalMetrics.size() > 0) {
			// Adds the transaction name to the caller's map so that the exception and error
			// handlers can tag their log rows with it.
			additionalMetrics.put("transaction_name", transactionName);
			this.handleAdditionalMetrics(transactionId, ResourceType.TRANSACTION, additionalMetrics,
					StringUtils.getAsLong(metricData.get(0)));
		}
    }

    /**
     * Returns the exception id, or null when the exception limit blocks a new one. If the lookup
     * or creation throws, it returns whatever id it had reached, which is -1 when that happens
     * before any id is found. Callers skip any result that is not positive.
     */
    private Long handleExceptionMetric(String exceptionName, String transactionName) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling Exception metric");
        Long exceptionId = -1l;
        try{
	        exceptionName = exceptionName.length() > 150 ? exceptionName.substring(0, 149) : exceptionName;
	        exceptionId = StringUtils.getAsLong(allExceptions.get(exceptionName));
	        if (exceptionId !=-1) {
	            return exceptionId;
	        }
	        if(!this.isExceptionsLimitExceeded) {
	            Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID", applicationId));
	            if (size >= limit.getExcLimit()) {
	                this.isExceptionsLimitExceeded = true;
						APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add Exception - {0} metrics. EXCEPTION_LIMIT reached for the application :: {1}",
							new Object[] { exceptionName, applicationId });
	                // The flag is set so later exceptions in this batch are rejected without
	                // querying the cache again.
	                return null;
	            } else {
	                exceptionId = ApmInsightMOCreater.checkAndCreateException(applicationId, exceptionName, transactionName, instanceId, context.getEndTime());
	                this.allExceptions.put(exceptionName, exceptionId.toString());
	            }
	        } else {
					APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add Exception - {0} metrics. EXCEPTION_LIMIT reached for the application :: {1}",
							new Object[] { exceptionName, applicationId });
	            return null;
	        }
        }
        catch(Exception e) {
        		APMInsightLogger.getLogger().log(Level.WARNING, "Exception Occured in HandleExceptionMetric"+e);
        }
        return exceptionId;
    }

    /**
     * Also handles the instance-level bckgrnd entry, which has an empty namespace. In that case
     * the name stays empty and the transaction id is forced to 0 below.
     */
    private void handleBGTxnMetric(final String metricName, String metricNameSpace, List metricData, Map additionalMetrics) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling background transaction level metric");

        String transactionName = "";
        if(!metricNameSpace.isEmpty()) {
            transactionName = this.handleAlphaNumeric(metricNameSpace,"(?<!^)(\\/)"+this.skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))");
        		transactionName = metricNameSpace.substring("transaction/bckgrnd/".length());
            transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;

            if(StringUtils.isEmptyString(transactionName)|| this.isEscapePresent(transactionName) ) {
                return;
            }
            transactionName = this.checkTransactionConfig(transactionName);
            if(StringUtils.isEmptyString(transactionName)) {
                return;
            }
        }

        Long transactionId = StringUtils.getAsLong(this.allBGTxnsInfo.get(transactionName));
        // The instance-level background total is stored against transaction id 0 instead of a real
        // background transaction.
        if(this.isInstanceMetric(metricNameSpace, metricName) && metricName.equals("bckgrnd")) {
        		transactionId = 0l;
        }
        if(transactionId == -1) {
             if(this.isBGTxnsLimitExceeded) {
					APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add BG Transaction - {0} metrics. BG_TXNS_LIMIT reached for the application :: {1}.",
						new Object[] { transactionName, applicationId });
                return;
            }
            Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_NAME_VS_ID",applicationId));
            if(size >= limit.getBgTxnLimit()) {
                this.isBGTxnsLimitExceeded = true;
					APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add BG Transaction - {0} metrics. BG_TXNS_LIMIT reached for the application :: {1}.",
						new Object[] { transactionName, applicationId });
                return;
            } else {
                transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId, transactionName, TransactionType.BGT.name());
                this.allBGTxnsInfo.put(transactionName, transactionId.toString());
            }
        } else {
            this.updateLastCommunicationTime(transactionId,true);
        }

        // Instance-level totals are logged as an INSTANCE entity and named after the instance.
        // Per-transaction totals are logged as BG_TRANSACTION.
        if(metricName.equals("bckgrnd") && this.isInstanceMetric(metricNameSpace, metricName)) {
        		this.formatAPMData(transactionName, metricName, metricData, additionalMetrics, ResourceType.INSTANCE);
        }
        else if(metricName.equals("bckgrnd")) {	
             this.formatAPMData(transactionName, metricName, metricData, additionalMetrics, ResourceType.BG_TRANSACTION);  	
        }

        if(metricName.equals("bckgrnd")) {
            this.handleRTMetric(transactionId, instanceId, ResourceType.BG_TRANSACTION, metricData, additionalMetrics);
        } else if(this.isDBOperationMetric(metricNameSpace, metricName)) {
            this.handleDBOperationMetric(instanceId,transactionId, applicationId,ResourceType.BG_TRANSACTION, metricName,metricNameSpace, metricData);
        }
        // Instance-level entries are excluded here because handleInstanceMetric handles their
        // additional metrics with transaction id -1.
        if (additionalMetrics != null && additionalMetrics.size() > 0 && !this.isInstanceMetric(metricNameSpace, metricName)) {
        		additionalMetrics.put("transaction_name", transactionName);
            this.handleAdditionalMetrics(transactionId, ResourceType.BG_TRANSACTION, additionalMetrics, StringUtils.getAsLong(metricData.get(0)));
        }
    }
    
	/**
	 * Builds one app-log record for a transaction or instance and adds it to txnList. It reads
	 * positions 0 to 3 as response time, minimum, maximum and request count, and position 4 as
	 * error count for background transactions or apdex for the others. Any exception is logged and
	 * that record is skipped.
	 */
	private void formatAPMData(String entityname, final String metricName, List<Number> metricData,Map additionalMetrics, ResourceType resourceType) {	
		try{
			if (this.isAppLogsSupported && (resourceType.equals(ResourceType.TRANSACTION) || resourceType.equals(ResourceType.BG_TRANSACTION) || resourceType.equals(ResourceType.INSTANCE)) ) {
				JSONObject txnDetailsMap = new JSONObject();
				InstanceInfo insInfo = this.appInfo != null ? this.appInfo.getInstanceInfoById(Long.valueOf(instanceId)) : null;
				if(resourceType.equals(ResourceType.INSTANCE)){
					// Instance records are named after the instance, whatever entity name was
					// passed in.
					entityname =  insInfo.getInstanceName();
				}
				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.s247agentuid, this.monitorKey);
				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid, this.instanceId);
				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid, this.applicationId);
				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityname, entityname);
				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime, context.getEndTime());
				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.responsetime, metricData.get(0));
				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.minresponsetime, metricData.get(1));
				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.maxresponsetime, metricData.get(2));	
				txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.requestcount, metricData.get(3));	
				if(resourceType.equals(ResourceType.BG_TRANSACTION)) {
					txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entitytype, "BG_TRANSACTION");					
					txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.errorcount, metricData.get(4));
					Long transactionId = StringUtils.getAsLong(this.allBGTxnsInfo.get(entityname));
					txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityid, transactionId);
				}	
				else if(resourceType.equals(ResourceType.TRANSACTION) || resourceType.equals(ResourceType.INSTANCE)) {
					txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entitytype, resourceType.equals(ResourceType.TRANSACTION) ? "TRANSACTIONS" : resourceType.getDisplayName());
					Long entityid = resourceType.equals(ResourceType.TRANSACTION) ? Long.valueOf(StringUtils.getAsLong(this.allWebTxnsInfo.get(entityname))) : Long.valueOf(this.instanceId);
					Long apdex =  metricData.get(4).longValue();
					txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.entityid, entityid);
					txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.parententityid, resourceType.equals(ResourceType.INSTANCE) ? applicationId : "");	
					txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.apdex, apdex);
					// The satisfied, tolerating, frustrated and error counts are at positions 5 to
					// 8 and are added only when the list is longer than five elements.
					if(metricData.size()>5) {
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.satisfied, metricData.get(5));	
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.tolerating, metricData.get(6));
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.frustrated, metricData.get(7));
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.errorcount, metricData.get(8));
					}
				}
				if(additionalMetrics != null && additionalMetrics.size() > 0) {
					List<Object> bytes_out = additionalMetrics.containsKey("bytes_out") ? (ArrayList<Object>)additionalMetrics.get("bytes_out") : new ArrayList<>();
					List<Object> bytes_in = additionalMetrics.containsKey("bytes_in") ?	(ArrayList<Object>)additionalMetrics.get("bytes_in") : new ArrayList<>();
					txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.cputime, additionalMetrics.get("cputime"));

					// Adds up the counts of every status code starting with 4 or 5. For {"404":3,
					// "500":2, "503":1}, the 4xx total is 3 and the 5xx total is 3.
					Map<String,Long> httpcode = (Map<String,Long>) additionalMetrics.get("httpcode");
						if(httpcode != null && httpcode.size() > 0) {
							long fivexxcount = 0l, fourxxcount = 0l;
							for (String key: httpcode.keySet()) {
									if(key.startsWith("5") || key.startsWith("4")){
										fivexxcount = (key.startsWith("5") ? (fivexxcount + httpcode.get(key)) : fivexxcount);
										fourxxcount = (key.startsWith("4") ? (fourxxcount+ httpcode.get(key)) : fourxxcount);
									}
							}
							txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.fivexxcount, fivexxcount);
							txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.fourxxcount,fourxxcount);
						}
					
					txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.errorresponsetime, additionalMetrics.get("error_rt"));		
					// warning and fatal are read here before handleAdditionalMetrics removes them
					// from the logmetric map. An absent count is written as an empty string.
					if(additionalMetrics.containsKey("logmetric")) {
						Map exceptionMetrics = (Map) additionalMetrics.get("logmetric");
						if(exceptionMetrics != null) {
							Long warning = exceptionMetrics.get("warning") != null ? ((Number)exceptionMetrics.get("warning")).longValue() : null;
							Long fatal = exceptionMetrics.get("fatal") !=null ? ((Number)exceptionMetrics.get("fatal")).longValue() : null;
							txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.warning, (warning == null) ? "" : warning);							
							txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.fatal, (fatal == null) ? "" : fatal);	
						}
					}
					// Byte statistics are copied only when exactly four values are present: total,
					// minimum, maximum and count.
					if(bytes_in.size() ==4) {	
							txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.bytesin, bytes_in.get(0));
							txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.minbytesin, bytes_in.get(1));
							txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.maxbytesin, bytes_in.get(2));
							txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.bytesincount, bytes_in.get(3));
					} 
					if(bytes_out.size() == 4) { 	
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.bytesout, bytes_out.get(0));
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.minbytesout , bytes_out.get(1));
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.maxbytesout , bytes_out.get(2));
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.bytesoutcount , bytes_out.get(3));
					}
				}
				String instanceName = "";
				if(this.appInfo != null)	{	
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname, this.appInfo.getApplicationName());	
						instanceName = insInfo.getInstanceName();
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.instancename, instanceName);
						Long serverid =  insInfo != null ? insInfo.getServerId() : -1l;
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.serverid, serverid);
				}
				else {
						ServerlessApplicationInfo serverAppInfo = APMInsightDBUtil.getServerlessApplicationInfo(applicationId);
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname, serverAppInfo.getApplicationName());
						instanceName = serverAppInfo.getFunctionInfoById(instanceId)!=null ? serverAppInfo.getFunctionInfoById(instanceId).getFunctionName() : serverAppInfo.getAppLogicInfoById(instanceId).getAppName();
						txnDetailsMap.put(APMInsightConstants.APM_APPLOG_KEYS.instancename, instanceName);
				}
				this.txnList.add(txnDetailsMap);  
				}

		}
		catch(Exception e) {
				APMInsightLogger.getLogger().log(Level.WARNING, "Exception while pushing "+resourceType.getDisplayName()+"data to APM DATA logs",e);
		}

    }

    /**
     * Splits the transaction's time across components and writes rows for components, exceptions
     * and HTTP errors. Callers run apdex handling before this method, because it removes warning
     * and fatal from the logmetric map.
     */
    private void handleAdditionalMetrics(long transactionId, ResourceType rType, Map additionalMetrics, Long txnRespTime) {
        if (additionalMetrics.containsKey("components")) {
            Long internalCompCount = 0l;
            Long internalCompFailedCount = 0l;
            Long externalCompRespTime = 0l;
            Long mandatoryInternalCompRespTime = 0l;
            Long txnErrorRt = 0l;
            List<Map> componentList = (List<Map>) additionalMetrics.get("components");
            // The error response time is added to the transaction time when computing the
            // unattributed OTHERS share at the end.
            txnErrorRt =  additionalMetrics.containsKey("error_rt") ? ((Long) additionalMetrics.get("error_rt")).longValue() : 0l;
            if (componentList != null && !componentList.isEmpty()) {
                boolean isComponentInfoUpdated = false;
                for (Map componentMap : componentList) {
                    // isExt is 1 for an external call and 0 for a named internal component. Any
                    // other value counts only toward the OTHERS call and failure totals.
                    Number isExt = (Number) componentMap.get("isExt");
                    String compName = (String) componentMap.get("name");
                    Long compCt = (Long) componentMap.get("ct");
                    Long failedCompCt = (Long) (componentMap.containsKey("error") && componentMap.get("error") != null ?  componentMap.get("error") : 0l);
                    String mappedInstanceKey = (String) componentMap.get("instance_id");
                    Long mappedInstanceId = -1l;
					if (!StringUtils.isEmptyString(mappedInstanceKey)) {
							if (this.agentKeyVsInsId.containsKey(mappedInstanceKey)) {
								mappedInstanceId = this.agentKeyVsInsId.get(mappedInstanceKey);
							} else {
								mappedInstanceId = InsightUtilApi.getInstanceIdFromMappedKey(mappedInstanceKey);
								this.agentKeyVsInsId.put(mappedInstanceKey, mappedInstanceId);
							}
					}
                    if(isExt.intValue() == 1) {
                        Long compRt = (Long) componentMap.get("rt");
                        String ip = (String) (componentMap.containsKey("ip") && componentMap.get("ip") != null ?  componentMap.get("ip") : "");
                        String hostName = (String) (componentMap.containsKey("host") && componentMap.get("host") != null ?  componentMap.get("host") : "");
                        Long port = (Long) (componentMap.containsKey("port") && componentMap.get("port") != null ?  componentMap.get("port") : -1l);
                        String host = "";
                        String rawHost = "";
                        
                        // HTTP calls are identified by host name and fall back to the IP address.
                        // Other external components use the IP first and the host name second.
                        if(compName.equals("HTTP CALL")){
                        		host = (StringUtils.isEmptyString(hostName)) ? ip : hostName;
                        }
                        else {
                        		host = (StringUtils.isEmptyString(ip)) ? hostName : ip; 
                        }
                    		// A loopback address is replaced with the host recorded for this
                    		// instance. If that lookup fails, the loopback value is kept and an
                    		// error is logged.
                    		if(host.matches("localhost|127.0.0.1|0.0.0.0")) {
	                    			try {
	                    				host = APMInsightDBUtil.getInstanceInfoForInsId(instanceId).getHost();
	                    			}
	                    			catch(Exception e) {
	                    				APMInsightLogger.getLogger().log(Level.SEVERE, " Exception while getting instance host name from instance info {0} for Component - {1}",
										new Object[] { instanceId, host }
							);
	                    			}
	                    		}
	                    		
						rawHost = host;
						// The component key and stored host use the encrypted host, and the raw
						// host is passed separately for the data-lake tags.
						host = com.calvodex.apminsight.server.util.InsightUtilApi.getEncryptedValue(applicationId, host);

						String key = compName + "-" + host + ":" + port;
						// Time is counted as attributed only for components that exist or can
						// still be created. The time of components rejected by the limit therefore
						// stays in the OTHERS share.
						if (allComponentsInfo.containsKey(key)
								|| allComponentsInfo.size() < limit.getCompLimit()) {
							externalCompRespTime += compRt;
						}

						if (this.handleComponentMetrics(compName, isExt, host, port, transactionId,
								mappedInstanceId, rType, new Object[] { compRt, compCt, failedCompCt }, rawHost)) {
							isComponentInfoUpdated = true;
						}
                    }
                    else if(isExt.intValue() == 0){
                        Long compRt = (Long) componentMap.get("rt");
                        String key = compName + "-" + ":" + -1l;
						if (allComponentsInfo.containsKey(key)
								|| allComponentsInfo.size() < limit.getCompLimit()) {
							mandatoryInternalCompRespTime += compRt;
						}
                        if(this.handleComponentMetrics(compName, isExt, "", -1l, transactionId, mappedInstanceId, rType,new Object[]{compRt,compCt,failedCompCt},"")) {
                            isComponentInfoUpdated = true;
                        }
                    }
                    else {

                        internalCompCount += compCt;
                        internalCompFailedCount += failedCompCt;
                    }
                }
                // Any change to an existing component's metadata clears the application's
                // component cache keys.
                if(isComponentInfoUpdated) {
                    ResourceType.COMPONENT.removeRelevantCacheKeys(applicationId);
                }
            }
				// The remaining time goes to a synthetic OTHERS component. For a transaction time
				// of 500 with no error time, 200 of external calls and 100 of internal components,
				// OTHERS gets 200, with a call count of the counted internal calls plus one.
				if (txnRespTime + txnErrorRt > externalCompRespTime + mandatoryInternalCompRespTime) {
			Long internalCompRt = (txnRespTime + txnErrorRt) - (externalCompRespTime + mandatoryInternalCompRespTime);
                this.handleComponentMetrics("OTHERS", 0, "", -1l, transactionId, -1l, rType, new Object[]{internalCompRt,(internalCompCount+1), internalCompFailedCount},"");
            }
        }
        if (additionalMetrics.containsKey("logmetric")) {
            Map exceptionMetrics = (Map) additionalMetrics.get("logmetric");
            if(exceptionMetrics!=null) {
                // warning and fatal are summary counts and not exception names, so they are
                // removed before each remaining key is treated as an exception.
                exceptionMetrics.remove("warning");
                exceptionMetrics.remove("fatal");
                this.handleExceptionsMetric(transactionId, additionalMetrics.containsKey("transaction_name") ? (String) additionalMetrics.get("transaction_name") : "", rType, instanceId, exceptionMetrics);
            }
        }
        if(additionalMetrics.containsKey("httpcode")){
               Map errorMetrics = (Map) additionalMetrics.get("httpcode");
               this.handleErrorsMetric(transactionId,additionalMetrics.containsKey("transaction_name") ? (String) additionalMetrics.get("transaction_name") : "" , rType,instanceId, errorMetrics);
        }
    }

    /**
     * Finds or creates the component with key name-host:port, writes its row, and returns true
     * only when an existing component's external flag or mapped instance was updated.
     */
    private boolean handleComponentMetrics(String componentName, Number isExtComponent, String host, Long port, Long transactionId, Long mappedInsId, ResourceType rType,Object[] compData, String rawHost) {
        Long compId = 0l;
        String key = componentName + "-"+host+":"+port;
        boolean isComponentInfoUpdated = false;
        if(this.isEscapePresent(key)) {
            return isComponentInfoUpdated;
        }
        if (compId == 0  && this.allComponentsInfo.containsKey(key)) {
            String jsonString = (String) this.allComponentsInfo.get(key);
            ComponentInfo existingCompInfo = (ComponentInfo) JSONConverter.getDataAsObject(jsonString, ComponentInfo.class);
            compId = existingCompInfo.getComponentId();
            boolean isExt = isExtComponent.intValue() == 0 ? false : true;
            // Differences in the external flag or mapped instance are written back so that the
            // stored component matches what the agent now reports.
            if (isExt != existingCompInfo.isExtComponent() || mappedInsId.longValue() != existingCompInfo.getMappedInstanceId() ) {
                APMInsightUtil.updateComponentMetaInfo(compId, applicationId, isExtComponent, mappedInsId, false);
                isComponentInfoUpdated = true;
            }
        }
        if(compId == 0) {
            if(this.isComponentsLimitExceeded) {
					APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add Component - {0} metrics. COMP_LIMIT reached for the application :: {1}",
						new Object[] { componentName, applicationId });
                return isComponentInfoUpdated;
            }
            Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_NAME_VS_OBJECT", applicationId));
            if(size >= limit.getCompLimit()) {
                this.isComponentsLimitExceeded = true;
					APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add Component - {0} metrics. COMP_LIMIT reached for the application :: {1}",
						new Object[] { componentName, applicationId });
                return isComponentInfoUpdated;
            }  else {
                ComponentInfo compInfo = ApmInsightMOCreater.checkAndCreateComponent(applicationId,componentName,isExtComponent,host,port,instanceId,context.getEndTime());
                compId = compInfo.getComponentId();
                this.allComponentsInfo.put(key,compInfo.toJSONString());
            }
        }
		// The row has the layout transaction, instance, time, component id, response time, call
		// count, failed count. processDataForComponentDataLake reads values from it by these
		// positions.
		Object[] txnInfo = { transactionId, instanceId, context.getEndTime(), compId };
		Object[] rtData = new Object[txnInfo.length + compData.length];
		System.arraycopy( txnInfo, 0, rtData, 0, txnInfo.length );
		System.arraycopy( compData, 0, rtData, txnInfo.length, compData.length );
		if (com.calvodex.apminsight.server.util.InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)) {
			if(this.isAppLogsSupported && (InsightUtilApi.isZohoCorpUser() || this.datalakeCommonUtil.isDataLakeBetaUser())) {
				String componentObject = (String) this.allComponentsInfo.get(key);
				ComponentInfo componentInfo = (ComponentInfo) JSONConverter.getDataAsObject(componentObject, ComponentInfo.class);
				this.processDataForComponentDataLake(componentName, rtData, rawHost, port, componentInfo);
			}
		}
		this.addOrUpdateInsertQuery(APMDataTableType.COMPONENTDETAILS_DATA,rtData);
		return isComponentInfoUpdated;
    }

    /**
     * Writes an apdex row for an instance or web transaction. The metric list is changed in place
     * to exactly nine values: eight values get a trailing 0, and ten values lose the last one.
     */
    private void handleApdexMetric(long resourceId, long parentId, ResourceType rType, List metricData,Map additionalMetrics) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling apdex metric");
        Object[] idAndTimeInfo = {resourceId, parentId, context.getEndTime()};
        if(metricData.size() == 8) {
    				metricData.add(0);
    		}
    		if(metricData.size() == 10) {
    				metricData.remove(9);
    		}
        Object[] metricDataArray = metricData.toArray();
        Object[] rtData = Utils.mergeArrays(idAndTimeInfo, metricDataArray);
        DataTableType dtType = (rType.equals(ResourceType.INSTANCE)) ?  APMDataTableType.INS_APDEX_DATA : APMDataTableType.WT_APDEX_DATA;
        if(additionalMetrics != null) {
            Map logMetrics = (Map) additionalMetrics.get("logmetric");
            logMetrics = logMetrics == null ? new HashMap() : logMetrics;
            // Absent log, CPU and error time values are written as the string "DEFAULT" in their
            // row positions, so the column layout stays fixed.
            Object defaultWarning = logMetrics.containsKey("warning") ? (Long) logMetrics.get("warning") : "DEFAULT";
            Object defaultFatal = logMetrics.containsKey("fatal") ? (Long) logMetrics.get("fatal") : "DEFAULT";
            Object cpu = additionalMetrics.containsKey("cputime") ? (Long) additionalMetrics.get("cputime") : "DEFAULT";
            Object errorRt = additionalMetrics.containsKey("error_rt") ? additionalMetrics.get("error_rt") : "DEFAULT";
            // Bytes out comes before bytes in, and each defaults to four zeros, so the row always
            // ends with eight byte values when additional metrics exist.
            List<Object> bytes_out = (ArrayList<Object>)additionalMetrics.getOrDefault("bytes_out", new ArrayList<>(Arrays.asList(0,0,0,0)));
           List<Object> bytes_in = (ArrayList<Object>)additionalMetrics.getOrDefault("bytes_in", new ArrayList<>(Arrays.asList(0,0,0,0)));
           Object[] bytesData = Utils.mergeArrays(bytes_out.toArray(), bytes_in.toArray());
            rtData = Utils.mergeArrays(rtData, new Object[]{defaultWarning, defaultFatal, cpu, errorRt});
            if(bytesData.length>0) {
                rtData = Utils.mergeArrays(rtData, bytesData);
            }
        }
        if(rType.equals(ResourceType.INSTANCE)) {
        		// Instance records are logged here, after padding, so they carry the normalised
        		// nine-value list.
        		this.formatAPMData("", "apdex", metricData, additionalMetrics, ResourceType.INSTANCE);
        }
        Map data = dtType.constructMap(DataType.RAW, applicationId, rtData, null);
        // Rows with no requests and no errors are not stored.
        if (hasRequestCount(data)) {
            this.addOrUpdateInsertQuery(dtType, data);
        }
    }

    /**
     * Returns the id of the parameter named name - type, creating it when it is new and the limit
     * allows. The return value is -1 when blocked. Sum creates type 1, average creates type 2, and
     * any other type creates type 0.
     */
    private int handleAppParameter(String parameterName, String parameterType) {
			APMInsightLogger.getLogger().log(Level.FINE, "Handling App Parameter");
        int parameterId = -1;
       
        if(this.allAppParameters != null) {
            // Both "name-type" and "name - type" keys are tried, and new parameters are created
            // under the spaced form.
            parameterId = StringUtils.getAsInteger(this.allAppParameters.get(parameterName + "-" + parameterType));
            parameterId = (parameterId > 0) ? parameterId : StringUtils.getAsInteger(this.allAppParameters.get(parameterName + " - " + parameterType));
        }
        if(parameterId == -1) {
            parameterId = (StringUtils.getAsInteger(this.allAppParameters.get(parameterName + "-" + parameterType)));
            parameterId = parameterId > 0 ? parameterId : StringUtils.getAsInteger(this.allAppParameters.get(parameterName + " - " + parameterType));
            if(parameterId == -1 && this.allAppParameters != null) {
                if (this.isAppParametersLimitExceeded) {
						APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add AppParameter - {0} metrics. APP_PARAMETER_LIMIT reached for the application :: {1}.",
							new Object[] { parameterName + " - " + parameterType, applicationId});
                    return -1;
                }
                Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID", applicationId));
                if (size >= limit.getAppParamLimit()) {
                    isAppParametersLimitExceeded = true;
						APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add AppParameter - {0} metrics. APP_PARAMETER_LIMIT reached for the application :: {1}.",
							new Object[] { parameterName + " - " + parameterType, applicationId });
                    return -1;
                }
                int type = 0;
                if(parameterType.equals("sum")) {
                    type = 1;
                } else if(parameterType.equals("average")) {
                    type = 2;
                }
                parameterId = ApmInsightMOCreater.checkAndCreateAppParameter(parameterName + " - " + parameterType, type, applicationId);
            }
        }
        else {
            // Existing parameters refresh the communication time of their key parameter, if they
            // have one.
            this.updateAppParamLastCommunicationTime(parameterId);
        }
        return parameterId;
    }	

    /**
     * Expects the first data element to map parameter names to values: a single number for sum, or
     * a list of four numbers for average. Any other type is ignored.
     */
    private void handleAppParameterMetrics(List metricData, String parameterType) {
			APMInsightLogger.getLogger().log(Level.FINE, "Handling App Parameter Metrics");
        Map appParams = (Map) metricData.get(0);
        DataTableType dtType = APMDataTableType.INS_PARAM_DATA;
        if("sum".equals(parameterType)) {
            for (Object paramKey : appParams.keySet()) {
                if(this.isEscapePresent(paramKey + "-" + parameterType)) {
                    continue;
                }
                int parameterId = StringUtils.getAsInteger(this.handleAppParameter((String)paramKey, parameterType));
                if(parameterId <= 0) {
                    continue;
                }
                // Sum rows store zeros in the three statistic positions before the value. Average
                // rows (below) fill all four positions from the list.
                Object[] paramInfo = {instanceId, context.getEndTime(), parameterId, 0, 0, 0, appParams.get(paramKey)};
                Map data = dtType.constructMap(DataType.RAW, applicationId, paramInfo, null);
                this.addOrUpdateInsertQuery(dtType, data);
                if(com.calvodex.apminsight.server.util.InsightUtilApi.isZohoCorpUser()) {
                    this.processDataForAppParamDataLake(paramKey, data);
                }
            }
        } else if("average".equals(parameterType)) {
            for (Object paramKey : appParams.keySet()) {
                if(this.isEscapePresent(paramKey + "-" + parameterType)) {
                    continue;
                }
                int parameterId = StringUtils.getAsInteger(this.handleAppParameter((String)paramKey, parameterType));
                if(parameterId <= 0) {
                    continue;
                }
				List paramList = (List) appParams.get(paramKey);
				Object[] paramInfo = { instanceId, context.getEndTime(), parameterId, paramList.get(0),
						paramList.get(1), paramList.get(2), paramList.get(3) };
                Map data = dtType.constructMap(DataType.RAW, applicationId, paramInfo, null);
                this.addOrUpdateInsertQuery(dtType, data);
                if(com.calvodex.apminsight.server.util.InsightUtilApi.isZohoCorpUser()) {
                    this.processDataForAppParamDataLake(paramKey, data);
                }
            }
        }
    }

    /**
     * Builds a data-lake payload from a stored parameter row. The count is read as Double or Long,
     * anything else becomes 0, and missing total, minimum or maximum values become 0.
     */
    private void processDataForAppParamDataLake(Object paramKey, Map data) {
        int count = 0;
        if(data.get("count") != null) {
            if(data.get("count") instanceof Double) {
                count = ((Double)data.get("count")).intValue();
            } else if (data.get("count") instanceof Long) {
                count = ((Long)data.get("count")).intValue();
            }
        }
        List<DataLakeNumericData> numericData = new ArrayList<>();
        numericData.add(new DataLakeNumericData("Total", count, data.get("total") != null ? Double.parseDouble(data.get("total").toString()) : 0));
        numericData.add(new DataLakeNumericData("Min", 1, data.get("min") != null ? Double.parseDouble(data.get("min").toString()) : 0));
        numericData.add(new DataLakeNumericData("Max", 1, data.get("max") != null ? Double.parseDouble(data.get("max").toString()) : 0));
        numericData.add(new DataLakeNumericData("AppParam Count", 1, count));

        Map<String, String> tagsMap = new HashMap<>();
        try {
            InstanceInfo instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
            tagsMap.put("Application ID", String.valueOf(applicationId));
            tagsMap.put("Instance ID", String.valueOf(instanceId));
            tagsMap.put("Application Name", instanceInfo.getApplicationName() + "("+instanceInfo.getiType()+")");
            tagsMap.put("Instance Name", instanceInfo.getInstanceName() + "("+instanceInfo.getiType()+")");
            tagsMap.put("App Param", paramKey.toString());
            tagsMap.put("App Param ID", data.get("parameterkey").toString());
        } catch (Exception e) {
            // the payload is still sent with whatever tags could be filled
        }

        this.appParamPayload.add(new DataLakePayload(numericData, System.currentTimeMillis(), tagsMap));
    }

    /**
     * Sends a single component sample. The histogram has one observation, so every percentile
     * equals that response time.
     */
    private void processDataForComponentDataLake(String componentName, Object[] rtData, String host, Long port, ComponentInfo componentInfo) {
        List<DataLakeNumericData> numericData = new ArrayList<>();
        double responseTime = Double.parseDouble(String.valueOf(rtData[4]));
        DataLakeHistogramNumericData responseTimeHistogramData = new DataLakeHistogramNumericData.
                DataLakeHistogramNumericDataBuilder("Response Time",1,responseTime).
                setP0(responseTime).setP50(responseTime).setP95(responseTime).
                setP99(responseTime).setP100(responseTime).build();
        numericData.add(responseTimeHistogramData);
        numericData.add(new DataLakeNumericData("Component Count", 1, Double.parseDouble(String.valueOf(rtData[5]))));
        numericData.add(new DataLakeNumericData("Failed Count", 1, Double.parseDouble(String.valueOf(rtData[6]))));

        String instanceIdStr = String.valueOf(rtData[1]);

        Map<String, String> tagsMap = new HashMap<>();
        tagsMap.put("Transaction ID", String.valueOf(rtData[0]));
        tagsMap.put("Instance ID", instanceIdStr);
        tagsMap.put("Component Id", String.valueOf(rtData[3]));
        tagsMap.put("Application Id", String.valueOf(applicationId));
        tagsMap.put("Component Name", componentName);

        // Mapped instance tags are added only for a positive mapped instance id. If resolving its
        // application fails, those tags are left out and a warning is logged.
        if(componentInfo.getMappedInstanceId() > 0) {
            long appIdForInsId = 0l;
            try {
                appIdForInsId = APMInsightDBUtil.getAppIdForInsId(componentInfo.getMappedInstanceId());
                tagsMap.put("Mapped Instance Id", String.valueOf(componentInfo.getMappedInstanceId()));
                tagsMap.put("Mapped Application Id", String.valueOf(appIdForInsId));
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING,"Exception while fetching applicationId for instanceId {0}",new Object[]{componentInfo.getMappedInstanceId()});
            }
        }

        if(this.datalakeCommonUtil.isDataLakeBetaUser()) {
            tagsMap.put("Application Name", this.appInfo.getApplicationName() + " (" +this.appInfo.getInstanceInfoById(Long.valueOf(instanceIdStr)).getiType()+")");
            tagsMap.put("Instance Name", this.appInfo.getInstanceInfoById(Long.valueOf(instanceIdStr)).getInstanceName());
            // The port is left out of the host tag when it is -1, which is the value used when the
            // agent sent none.
            tagsMap.put("Host Name", host+(port > -1 ? ":"+port : ""));
        }

        this.componentPayload.add(new DataLakePayload(numericData, System.currentTimeMillis(), tagsMap));
    }

    /**
     * Each exception name becomes an errors row {exception id, transaction id, instance id, time,
     * count}. Names with a quote, or whose id cannot be resolved or created, are skipped.
     */
    private void handleExceptionsMetric(long transactionId, String transactionName, ResourceType rTpe,long instanceId, Map exceptionMetric) {
			APMInsightLogger.getLogger().log(Level.FINE, "Handling exception metric");
        DataTableType dtType = APMDataTableType.ERRORS_RAW;
        List<Object[]> exceptionDataList = new ArrayList<>();
        for (Object exceptionName : exceptionMetric.keySet()) {
            String excName = (String) exceptionName;
            if(this.isEscapePresent(excName)) {
                continue;
            }
            long exceptionId = StringUtils.getAsLong(this.handleExceptionMetric(excName, transactionName));
            if(exceptionId <= 0) {
                continue;
            }
            Object count = exceptionMetric.get(exceptionName);
            Object[] excData = {exceptionId, transactionId, instanceId, context.getEndTime(), count};
            Map data = dtType.constructMap(DataType.RAW, applicationId, excData, null);
            this.addOrUpdateInsertQuery(dtType, data);
            // The log copy adds 0, the exception name and the transaction name after the stored
            // fields.
            Object[] exceptionData = new Object[excData.length + 3];
            System.arraycopy(excData, 0, exceptionData, 0, excData.length);
            exceptionData[excData.length] = 0;
            exceptionData[excData.length +1] = excName;
            exceptionData[excData.length +2] = transactionName;
            exceptionDataList.add(exceptionData);
        }
        // Instance-level rows are stored but not sent to the logs.
        if(this.isAppLogsSupported && !rTpe.equals(ResourceType.INSTANCE)) {
            this.exceptionDataForLogs.addAll(exceptionDataList);
        }
    }

    /**
     * HTTP status codes go into the same errors table as exceptions. The code takes the exception
     * id position, and a trailing 1 marks the row as an HTTP error.
     */
    private void handleErrorsMetric(long transactionId, String transactionName, ResourceType rTpe,long instanceId, Map errorMetric) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling exception metric");
        DataTableType dtType = APMDataTableType.ERRORS_RAW;
        List<Object[]> errorDataList = new ArrayList<>();
        for (Object errorCode : errorMetric.keySet()) {
           if(this.isEscapePresent(errorCode+"")) {
               continue;
           }
            Object count = errorMetric.get(errorCode);
            Object[] excData = {errorCode, transactionId, instanceId, context.getEndTime(), count, 1};
            Map data = dtType.constructMap(DataType.RAW, applicationId, excData, null);
            this.addOrUpdateInsertQuery(dtType, data);
            Object [] errorsData = new Object[excData.length + 2];
            System.arraycopy(excData, 0, errorsData, 0, excData.length);
            errorsData[excData.length] = errorCode;
            errorsData[excData.length+1] =transactionName;
            errorDataList.add(errorsData);  
        }
        if(this.isAppLogsSupported && !rTpe.equals(ResourceType.INSTANCE)) {
        		this.exceptionDataForLogs.addAll(errorDataList);
         }
    }

    /**
     * Expects a map with meta and raw lists and gc, mp and dt objects, and writes them straight
     * away through insertJvmData instead of the batched inserts.
     */
    private void handleJvmMetric(long resourceId, long parentId,ResourceType rType, List metricData) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling jvm metric");
        Map jvmMetric = (Map) metricData.get(0);
        List jvmMetaInfoList = (List)jvmMetric.get("meta");
        Object[] jvmMetaData = jvmMetaInfoList.toArray();
        List  jvmRawDataList = (List)jvmMetric.get("raw");
        Object[] jvmRawData = jvmRawDataList.toArray();
        JSONObject garbageCollectorInfo= (JSONObject) jvmMetric.get("gc");
        JSONObject memoryPoolInfo = (JSONObject) jvmMetric.get("mp");
        JSONObject deadlockThreadsInfo = (JSONObject) jvmMetric.get("dt");
        Object[] idAndTimeInfo = {resourceId, parentId,context.getEndTime()};
        DataProcessorAPI.insertJvmData(jvmRawData,jvmMetaData,garbageCollectorInfo,memoryPoolInfo,deadlockThreadsInfo,idAndTimeInfo,com.calvodex.apminsight.server.util.InsightUtilApi.getActualUserId());
    }

    /**
     * Writes response-time rows. A four-value list is padded with a 0 in the error-count position.
     * In this class the only caller passes BG_TRANSACTION, so the rows go to the background time
     * table.
     */
    private void handleRTMetric(long resourceId, long parentId, ResourceType rType, List metricData, Map additionalMetrics) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling response time metric");
        Map partial = null;
        Object[] idAndTimeInfo = {resourceId, parentId, context.getEndTime()};
        if(metricData.size() == 4) {
               metricData.add(0);
       }
        Object[] metricDataArray = metricData.toArray();
        Object[] rtData = Utils.mergeArrays(idAndTimeInfo, metricDataArray);
        DataTableType dtType = (rType.equals(ResourceType.INSTANCE)) ? APMDataTableType.INS_APDEX_DATA : APMDataTableType.BGT_TIME_DATA;
        if(additionalMetrics != null) {
            partial = new HashMap<>();
            partial.put(RawTableSchema.Column.cputime.name(), additionalMetrics.containsKey("cputime") ? additionalMetrics.get("cputime") : "DEFAULT");
            partial.put(RawTableSchema.Column.errorresponsetime.name(), additionalMetrics.containsKey("error_rt") ? additionalMetrics.get("error_rt") : "DEFAULT");
        }
        Map data = dtType.constructMap(DataType.RAW, applicationId, rtData, partial);
        this.addOrUpdateInsertQuery(dtType, data);
    }

    /**
     * Parses names of the form db/operation/table. The operation is cut to 24 characters and the
     * table to 64, and table-name segments after an underscore that contain digits are grouped, so
     * "db/select/orders_42" becomes select on "orders_*".
     */
    private void handleDBOperationMetric(long parentId, long transactionId, long applicationId, ResourceType rType, String metricName, String metricNameSpace, List metricData) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling dboperation metric");
        DataTableType dtType = APMDataTableType.DBO_TIME_DATA;
        String[] dbOperationInfo = this.getDBOperationInfo(metricName);
        String operationName = dbOperationInfo[0].length() > 25 ? dbOperationInfo[0].substring(0, 24) : dbOperationInfo[0];
        String actualTableName = dbOperationInfo[1].length() > 65 ? dbOperationInfo[1].substring(0, 64) : dbOperationInfo[1];
		String tableName = this.handleAlphaNumeric(actualTableName, "(?<!^)(_)[a-zA-Z@]*[0-9]+[a-zA-Z0-9@]*(?=(\\_|\\z|`\\z))");
        if (this.isEscapePresent(tableName) || StringUtils.isEmptyString(tableName) || StringUtils.isEmptyString(operationName)) {
            return;
        }
        Long operationId = 0l;
        Object[] idAndTimeInfo = null;
        // The "all" operation is an aggregate and keeps operation id 0 without any lookup or
        // creation.
        if(!operationName.equals("all")){

        	operationId = StringUtils.getAsLong(this.allDBOperationInfo.get(operationName+"/"+tableName));

            // Operations stored before the table name was normalised are found under the raw table
            // name.
            if(operationId == -1) {
                operationId = StringUtils.getAsLong(this.allDBOperationInfo.get(operationName+"/"+actualTableName));
            }

            if (operationId == -1) { 
                if (this.isDBOperationLimitExceeded) {
							APMInsightLogger.getLogger().log(Level.WARNING,
									"Unable to add DB operation : {0} metrics. DB_OPS_LIMIT reached for the application :: {1}.",
									new Object[] { operationName + "/" + tableName, applicationId });
                    return;
                }
     
                Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID", applicationId));
                if (size >= limit.getDbOpnsLimit()) {
                   this.isDBOperationLimitExceeded = true;
							APMInsightLogger.getLogger().log(Level.WARNING,
									"Unable to add DB operation : {0} metrics. DB_OPS_LIMIT reached for the application :: {1}.",
									new Object[] { operationName + "/" + tableName, applicationId });
                   return;
                }
     
                if(operationId == null || operationId==-1 || operationId == 0) {
                	// The normalization setting decides which table name is stored, but the id is
                	// always cached under the normalised key.
                	operationId = ApmInsightMOCreater.checkAndCreateDBOperation(applicationId, operationName, this.isDBOperationNormalizationEnabled ? tableName : actualTableName);
                	this.allDBOperationInfo.put(operationName+"/"+tableName, operationId);
                }
            }
         }

        // A table named "all" marks the instance-wide total, which goes to a separate table with a
        // different leading column order.
        if(tableName.equals("all")) {
            dtType = APMDataTableType.INS_DB_TIME_DATA;
            idAndTimeInfo = new Object[]{parentId, applicationId, operationId, context.getEndTime()};
        }
        else {
            idAndTimeInfo = new Object[]{operationId, parentId, transactionId, context.getEndTime()};
        }

		if (metricData.size() == 4) {
			metricData.add(0);
		}

         Object[] metricDataArray = metricData.toArray();
         Object[] dbTimeData = Utils.mergeArrays(idAndTimeInfo, metricDataArray);
		 this.addOrUpdateInsertQuery(dtType, dbTimeData);
    }

    /**
     * Matches only the exact marker string used for overflowed metrics.
     */
    private boolean isOverflowMetric(String nameSpace, String metricName) {
        return nameSpace.equals("0verf10w");
    }

    /**
     * An empty namespace marks an instance-level metric, whatever the name.
     */
    private boolean isInstanceMetric(String nameSpace, String name) {
        return StringUtils.isEmptyString(nameSpace);
    }

    private boolean isWebTransactionMetric(String nameSpace, String name) {
        return nameSpace.startsWith("transaction/http/");
    }

    private boolean isBGTxnMetric(String nameSpace, String name) {
        return nameSpace.startsWith("transaction/bckgrnd/");
    }

    private boolean isDBOperationMetric(String nameSpace, String name) {
        return name.startsWith("db/");
    }

    /**
     * "db/select/orders" gives ["select", "orders"].
     */
    private String[] getDBOperationInfo(String metricName) {
        String chippedName = metricName.substring("db/".length());
        String[] dbOperationInfo = chippedName.split("/");
        return dbOperationInfo;
    }

    /**
     * Keeps the captured separator and puts "*" after it in place of the matched segment.
     */
    private String handleAlphaNumeric(String name, String regex) {
    		return name.replaceAll(regex, "$1*");
    }

    /**
     * Callers drop any name that contains a single quote.
     */
    private boolean isEscapePresent(String inputStr) {
    		return inputStr.contains("'");
    }

    public boolean isAppParameter(String nameSpace) {
        return nameSpace.startsWith("appparam");
    }

    private boolean hasRequestCount(Map data) {
        long count = StringUtils.getAsLong(data.get(RawTableSchema.Column.count.name()));
        long errorCount = StringUtils.getAsLong(data.get(RawTableSchema.Column.errorcount.name()));
        return (count+errorCount) > 0;
    }

    /**
     * The first row for a query name creates the full insert statement. Each later row adds ", "
     * and a values-only fragment, giving one multi-row insert. Array rows get the current
     * partition table as their first parameter only when the statement is first created. If no
     * partition table exists, nothing is stored and the next row tries again. Rows that fail to
     * format are logged and dropped.
     */
    private void addOrUpdateInsertQuery(DataTableType dtType, Object metricData) {
        String queryName = dtType.getInsertQueryName();
        Object[] data = null;
	
        try {
			if (metricData instanceof Map) {
				Map metricMap = (Map) metricData;
				if (this.insertQueries.containsKey(queryName)
						&& !StringUtils.isEmptyString(this.insertQueries.get(queryName))) {
					String newQuery = SQLQueryAPI.getSQLString(queryName + ".valuesonly", metricMap);
					String finalQuery = insertQueries.get(queryName) + ", " + newQuery;
					this.insertQueries.put(queryName, finalQuery);
				} else {
					this.insertQueries.put(queryName, SQLQueryAPI.getSQLString(queryName, metricMap));
				}

			} else if (metricData instanceof Object[]) {
				Object[] metricArray = (Object[]) metricData;
				if (this.insertQueries.containsKey(queryName)
						&& !StringUtils.isEmptyString(this.insertQueries.get(queryName))) {
					String newQuery = SQLQueryAPI.getSQLString(queryName + ".valuesonly", metricArray);
					String finalQuery = insertQueries.get(queryName) + ", " + newQuery;
					this.insertQueries.put(queryName, finalQuery);
				} else {
					data = new Object[metricArray.length + 1];
					String lookupInfo = dtType.getLookupInfo(DataType.RAW, applicationId);
					String tableName = DefaultPartitionHandler.getCurrentPartitionTable(dtType, DataType.RAW,
							applicationId);
					if (tableName != null) {
						data[0] = tableName;
						System.arraycopy(metricArray, 0, data, 1, metricArray.length);
						this.insertQueries.put(queryName, SQLQueryAPI.getSQLString(queryName, data));
					} else {
						APMInsightLogger.getLogger().log(Level.SEVERE,
								"No current partition table exist for lookup" + lookupInfo);
					}
				}
			}
		} catch (Exception ex) {
			APMInsightLogger.getLogger().log(Level.WARNING,
					"Exception while inserting metric data for the query name " + queryName + " with the data " + metricData, ex);
		}
    }

    /**
     * Missing lookups become empty maps, so the size and get calls in the constructor and handlers
     * work on a new application.
     */
    private void checkNull() {
    		this.allWebTxnsInfo = (this.allWebTxnsInfo != null) ? this.allWebTxnsInfo : new ConcurrentHashMap<>();
    		this.allBGTxnsInfo = (this.allBGTxnsInfo != null) ? this.allBGTxnsInfo : new ConcurrentHashMap<>();
    		this.allDBOperationInfo = (this.allDBOperationInfo != null)  ? this.allDBOperationInfo : new ConcurrentHashMap<>();
    		this.allComponentsInfo = (this.allComponentsInfo !=null) ?  this.allComponentsInfo : new ConcurrentHashMap<>();
    		this.allExceptions = (this.allExceptions !=null) ? this.allExceptions : new ConcurrentHashMap<>();
    		this.allAppParameters = (this.allAppParameters != null) ? this.allAppParameters : new ConcurrentHashMap<>();
    }

    /**
     * Moves the hourly and daily archiving markers back when data arrives for an earlier time. For
     * example, a cached 7200000 with a communication time of 3600000 becomes 3600000. Later times
     * leave the markers as they are.
     */
    private void updateLastArchivingTime(Long idValue, Long communicationTime) {
        long lastHourlyArchivingTime = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APM_HOURLY_ARCHIVING_LAST_DC_TIME", idValue)));
        if(communicationTime < lastHourlyArchivingTime) {
            APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_HOURLY_ARCHIVING_LAST_DC_TIME", idValue), communicationTime);
        }
        long lastDailyArchivingTime = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APM_DAILY_ARCHIVING_LAST_DC_TIME", idValue)));
        if(communicationTime < lastDailyArchivingTime) {
            APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_DAILY_ARCHIVING_LAST_DC_TIME", idValue), communicationTime);
        }
    }

    /**
     * Applies the configured rules in a fixed order: full-match grouping, prefix replacement, then
     * position replacement. Each rewrite is cut to length and grouped again. A final full match
     * against the skip pattern returns an empty string, which tells the caller to drop the metric.
     * If a rule throws, the name is returned as it stood at that point.
     */
    private String checkTransactionConfig(String transactionName) {
    		try {
    			String normalizeRegex = "(?<!^)(\\/)"+this.skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))";
    			if(this.transactionGrouping != null) {
    				String groupPattern = (String) this.transactionGrouping.get("transaction.grouping");
    				Set<String> keys = this.transactionGrouping.keySet();
    				// The first key whose regex matches the whole name replaces it, in the map's
    				// iteration order.
    				for (String key : keys) {
    					if(Pattern.matches(key, transactionName)) {
    						transactionName = (String) this.transactionGrouping.get(key);
    						transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
    						
    						transactionName = this.handleAlphaNumeric(transactionName, normalizeRegex);
    						break;
    					}
    				}
    			}
    			if(this.prefixMatching != null) {
    				Set<String> keys = this.prefixMatching.keySet();
    				for (String key : keys) {
    					// Commas in a key separate alternative prefixes: "api/v1,api/v2" becomes
    					// "(api/v1)|(api/v2)".
    					Pattern pattern = Pattern.compile("(" + key.replaceAll(",", ")|(")
								+ ")");
    					Matcher matcher = pattern.matcher(transactionName);
    					while (matcher.find()) {
    						// Only a match at the start counts, and the matched prefix is replaced
    						// with the mapped value, so "api/v2/users" mapped to "api" becomes
    						// "api/users". The break leaves only the match loop, so later prefix
    						// keys may rewrite the name again.
    						if (matcher.start() == 0) {
    							transactionName =  this.prefixMatching.get(key)+transactionName.substring(matcher.end());
    							transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
    							
    							transactionName = this.handleAlphaNumeric(transactionName, normalizeRegex);
    							break;
    						}
    					}
    				}
    			}
    			if(this.transactionGroupingByPosition != null) {
    				Set<String> keys = this.transactionGroupingByPosition.keySet();
    				for (String key : keys) {
    					if(Pattern.matches(key, transactionName)) {
    						// The value holds a zero-based segment position and its replacement.
    						// With ["1", "id"], "orders/42/items" becomes "orders/id/items".
    						// Positions beyond the last segment leave the name unchanged.
    						String []input = (String []) this.transactionGroupingByPosition.get(key);
    						String []tnxArray = transactionName.split("/");
    						int position = Integer.parseInt(input[0]);
    						if(position<tnxArray.length) {
    							tnxArray[position] = input[1];
    							transactionName = String.join("/", tnxArray);
    							transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
    							
    							transactionName = this.handleAlphaNumeric(transactionName, normalizeRegex);
    							break;
    						}
    					}
    				}
    			}
    			if(StringUtils.isEmptyString(this.skipTxnPattern) || !Pattern.matches(this.skipTxnPattern, transactionName) ) {
    				return transactionName;
    			}
    			return "";
    		}
    		catch(Exception e) {
    			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while checking transaction config for txn"+transactionName, e);
    			return transactionName;
    		}
    }
        
	/**
	 * Reads the transaction's stored JSON from the id-keyed map and refreshes the communication
	 * time only when it is linked to a key transaction with a positive id.
	 */
	private void updateLastCommunicationTime(Long transactionId, boolean isBgTxn) {
		String txnInfoStr = (String) (isBgTxn ? this.allBGTxnInfoMap.get(transactionId.toString())
				: this.allWebTxnInfoMap.get(transactionId.toString()));
		TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(txnInfoStr, TransactionInfo.class);
		if (txnInfo != null && txnInfo.getKeyTransactionId() > 0) {
			AttributeAndThresholdAPI.updateAgentCommunicationTime(txnInfo.getKeyTransactionId(),
					this.context.getEndTime());
		}
	}

    
    /**
     * Refreshes the communication time of the key parameter mapped to this parameter id. It does
     * nothing when no positive key parameter id is mapped.
     */
    private void updateAppParamLastCommunicationTime(int appParamId) {
    		Long monId = StringUtils.getAsLong(this.allKeyParamIdMap.get(String.valueOf(appParamId)));
    		if(monId > 0) {
    			AttributeAndThresholdAPI.updateAgentCommunicationTime(monId, this.context.getEndTime());
    		}
    }
}
