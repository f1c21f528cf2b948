/*
 * Declares the InsightUtil interface, which has only abstract method signatures and one nested
 * enum, with no fields, state or method bodies, so all behaviour comes from whichever class
 * implements it. Its signatures pass ids as long or Long alongside the server's DAO types, such as
 * ApplicationInfo and InstanceInfo, partition types, servlet requests and json-simple JSONObject
 * and JSONArray values. The interface itself imposes no order of calls. Many methods declare
 * checked exceptions, so callers must catch or rethrow them.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.framework.partition.PartitionInfo;
import com.calvodex.apminsight.framework.partition.PartitionParams;
import com.calvodex.apminsight.framework.partition.Partitioner;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionConfigInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Every member here is implicitly public and abstract, so a concrete implementing class must
 * supply a body for every listed method, including each overload.
 */
public interface InsightUtil {
    /**
     * A nested enum in an interface is implicitly public and static, so callers refer to it as
     * InsightUtil.COLLECTORNAME.APM. Its two constants have ordinals 0 and 1. Any stored ordinal()
     * value would shift if a constant were inserted before SITE24X7, while name() values would
     * not.
     */
    enum COLLECTORNAME{
        APM,
        SITE24X7;
    }
    /**
     * Returns one of the nested enum's constants, so callers can switch on the result. A switch on
     * a null enum reference throws NullPointerException before any case is tested.
     */
    COLLECTORNAME getCollectorName();
    String getAPMInsightHome();
    /**
     * The throws clause names Exception itself, the broadest checked type, so each caller must
     * catch it or declare it in turn.
     */
    boolean checkOperatorPermission(HttpServletRequest request) throws Exception;
    /**
     * Takes a String array of types plus a fetchType string and returns a Long array.
     * getResourceIdsAsListForTypes further down takes only the types and returns a List<Long>
     * instead.
     */
    Long[] getResourceIdsForTypes(String[] types,String fetchType) throws Exception;
    boolean isApminsightMonitor(long resourceId, ResourceType resourceType) throws Exception;
    boolean isValidMonitor(long id) throws Exception;
    Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> allAppIds);
    List<Long> getServerlessApplicationIds();
    /**
     * Returns void while taking one array, one list and three maps. Any result it produces can
     * only reach the caller through those passed collections or through side effects.
     */
    void getUserSpecificApplicationsProperties(String[] userNames,List<Long> wantedApps,Map<Long,Integer> appsResourceMap,Map<Long,List<String>> appsAutoTagMap,Map<Long,Boolean> appsStatusMap);
    String getResourceName(long resourceID) throws Exception;
    boolean isUnManaged(Long appId);
    /**
     * Declares the concrete HashMap rather than Map as its return type, so an implementation must
     * return a HashMap or a subclass of it.
     */
    HashMap<Long,Long> getMonitorStatus(List<Long> appIds);
    boolean isUnderMaintenance(Long appId);
    /**
     * Both of these return the Boolean wrapper rather than boolean. A caller that assigns the
     * result to a boolean or tests it in an if statement gets a NullPointerException when the
     * implementation returns null.
     */
    Boolean isMonitorDeleted(Long appId);
    Boolean isMonitorActive(Long appId);
    void updateUnManagedNodes();
    /**
     * Overloaded with a no-argument form. The compiler picks between them purely by whether a
     * String argument is passed.
     */
    String getZaaId(String application);
    String getZaaId();
    long getResourceIdRange();
    String getMappedApmInsightUserName();
    void insertParentChildMapper(Long parentAppId, Long childAppId);
    /**
     * This method and the getStoredTraceInfo and deleteStoredTraceInfo variants share the same
     * (long appId, long instanceId, long traceId) triple. The write declares Exception, the read
     * only IOException, and the delete declares nothing checked.
     */
    void writeTraceDataIntoFile(long appId,long instanceId, long traceId, String data) throws Exception;
    void writeTracesDataIntoFiles(long appId,Map<String, Map<String, String>> traceKeysMap,Map<String, Map<String, String>> errorKeyMap) throws Exception;
    void updateTracesDataIntoFiles(long accountId,Map<String, String> writeTracesArray) throws Exception;
    String getStoredTraceInfo(long appId,long instanceId, long traceId) throws IOException;
    /**
     * The Map parameter is a raw type, so the compiler checks neither its keys nor its values, and
     * callers get unchecked-conversion warnings when passing a parameterized map.
     */
    String getStoredTraceInfo(long appId,Map params) throws IOException;
    boolean deleteStoredTraceInfo(long appId,long instanceId,long traceId);
    void schedulePartitionTablesSwapperTask();
    void scheduleUserPartitionTablesSwapperTask();
    /**
     * Builds its result from a PartitionParams argument alone. Nothing in the signature ties it to
     * the two no-argument scheduling methods above it.
     */
    Partitioner getPartitioner(PartitionParams partitionParams);
    String getUserApiKey(String userName);
    Long getInstanceIdFromMappedKey(String cassandraInsId);
    String getMappedKeyForInstanceId(Long instanceID);
    int getRawDataRetentionPeriod();
    Long getActualUserId();
    void setCassandraThreadLocal(Long userId);
    void cleanCassandraThreadLocal();
    String convertHtmlToPDF(String content,String urlPostfix)throws Exception;
    InputStream getNewAgentInputStream(long type, String version);
    String getNewAgentDownloadUrl(long type, String version);
    JSONObject getMappedRUMApplication(Long rumAppID);
    /**
     * The one-argument overload above takes only the id. This one adds two boolean flags, so the
     * two are told apart by arity and never clash at compile time.
     */
    JSONObject getMappedRUMApplication(Long rumAppID, boolean mapPropertyRequired, boolean isAdditionMap);
    Map<Long, JSONObject> getMappedRUMApplications(List<Long> rumAppIds);
    void initializeThreadLocals(String accountPrefix);
    Object getIisDetails(RequestInfo requestInfo);
    void mapIISMonitor(RequestInfo requestInfo);
    boolean isTraceUnderMaintenance();
    boolean isMigrationInProgress();
    /**
     * Pairs with getStoredTraceInfo(long, Map) in taking a raw Map of parameters instead of the id
     * triple. The two deleteStoredTraceInfo overloads differ in arity, three longs versus a long
     * and a Map, so calls never resolve ambiguously.
     */
    boolean deleteStoredTraceInfo(long accId,Map params);
    String readStoredDateFromFile(String filename,String property);
    /**
     * The five-argument form takes an ApplicationInfo and a status flag, while the three-argument
     * overload below takes only the config id, name and info. writeConfigDataToMultiple takes an
     * array of application ids in place of the single configID.
     */
    void writeConfigData(ApplicationInfo appDetails, Long configID, String configName, AgentConfigInfo configInfo, boolean statusInd) throws Exception;
    void writeConfigData(Long configID, String configName, AgentConfigInfo configInfo) throws Exception;
    void writeConfigDataToMultiple(ApplicationInfo appDetails, Long[] applicationIDs, String configName, AgentConfigInfo configInfo, boolean statusInd) throws Exception;
    void removeConfigFile(String configPath);
    void checkandUpdateEnv(long configID, String environmentValue);
    boolean isCloudApp(long monitorID);
    Map<Long, Boolean> isCloudApps(Map<Long, ApplicationInfo> appInfoMap);
    ApplicationConfig getAppConfig(long appId);
    Map<Long, ApplicationConfig> getAppConfigs(List<Long> appIds);
    ApplicationConfig updateAppConfig(long appId, JSONObject configObj);
    void updateHostLicense(long appId, Long insId, boolean status);
    boolean isAutoScaleSupported(long appId, String agentType);
    List<Long> getActiveCloudInstances(Long agentAutoPollingID);
    List<Long> getActiveHosts(long agentAutoPollingID, List<Long> secondarySubMonitorIdsList) throws Exception;
    /**
     * APMEvent is reached through APMInsightUtil without an import, so it resolves as a nested
     * type of a class in this same package.
     */
    void markEvent(long deploymentId, long timestamp, APMInsightUtil.APMEvent apmEvent);
    ResourceLimit getUserResourceLimit();
    void auditData(String propertyName, String prevPropertyValue, String currentPropertyValue, String dateFormat, String propertyListName);
    void checkAndScheduleStrayEntriesRemovalTask(boolean alreadyTaskExists);
    void checkAndSuspendHost(long suspendedHostEntry);
    String getServerNameForDocker(String containerId);
    Map<Long, String> getHostNameForDockerInstances(List<Long> appList);
    Properties getHostLicenseDetails();
    Long getHostIdByName(String hostName) throws Exception;
    Set<String> getAllUniqueHosts(long app_id) throws Exception;
    List<InstanceInfo> getAllActiveInstancesInfoByHostName(long app_id, String hostName);
    List<Long> getAllInstancesByHostName(String hostName) throws Exception;
    List<Long> getAllInstancesByHostId(long host_id) throws Exception;
    List<Long> getActiveInstancesByHostId(long host_id) throws Exception;
    List<Long> getAllDockerInstances();
    String getEncryptedValue(Long userId, String originalValue);
    String getDecryptedValue(Long userId, String encryptedValue);
    JSONArray getAPMGroupInfo(boolean data);
    JSONObject getAPMGroupData(long group_id) throws Exception;
    /**
     * The two getCassandraData overloads differ only by the trailing String message. The
     * seven-argument form returns a flat List<Properties>, and the six-argument form returns a
     * List<List<Properties>>. The int-like parameters are boxed Integer, so null can be passed for
     * them.
     */
    List<Properties> getCassandraData(Long accountId, Integer utcTime, Integer timeRange, List<Long> instanceIds, String tableName, String primaryKey, String message);
    List<List<Properties>> getCassandraData(Long accountId, Integer utcTime, Integer timeRange, List<Long> instanceIds, String tableName, String primaryKey);
    List<Properties> getGroupsData(long count,int sessionTime,boolean data,String range,String status,List<Long> instanceList);
    void addAutoMonitorGroupsTags(List<String> autoGroups, JSONObject currentAutoGroup, long instanceId) ;
    String getMonitorGroupNamesForAppId(long appId);
    String getAssociatedTagNames(long appId);
    void updateInstanceNames(long id, String name, String instanceName, String tagValue);
    String getUserEmailId();
    boolean insertDataToAppLogs(String index_name, JSONArray contentArray);
    JSONArray queryDataFromAppLogs(String query, Long[] instanceIDs, String fromTime, String toTime);
    /**
     * This overload and the next differ only in the declared type of the fifth parameter, String
     * versus Boolean. A call such as queryDataFromAppLogs(q, ids, from, to, null) fails to compile
     * as ambiguous, and needs a cast like (String) null to choose one.
     */
    JSONArray queryDataFromAppLogs(String query, Long[] instanceIDs, String fromTime, String toTime, String timeZone);
    JSONArray queryDataFromAppLogs(String query, Long[] instanceIDs, String fromTime, String toTime, Boolean insId);
    JSONObject queryDataFromAppLogsWithMatchedCount(String query, Long[] instanceIDs, String fromTime, String toTime, String insId);
    boolean isAppLogsEnabled() ;
    boolean checkAndEnableApplogs();
    boolean getUserProperty(String key);
    List<Long> getResourceIdsAsListForTypes(String[] types) throws Exception;
    /**
     * The explicit public on this and the next three declarations changes nothing, since interface
     * methods are public anyway.
     */
    public void checkAndCreateAPMAgentConfigProfileForExistingApplication(Long initialAuditInfoId);
    public Long getAssociatedAPMAgentConfigProfileId(Long manageAppId);
    public  List<Long> getApplicationsAssociatedWithAPMAgentConfigProfile(Long appProfileId);
    public boolean deleteAgentConfiguration(String mappedMonitorId, String configType);
    void pushOneIndexExceptionEvent(String throwableName, String throwableMessage, Long managedId, Long monitorInsId) throws Exception;
    long getHostIdByInstanceId(long instance_id) throws Exception;
    boolean isDockerApp(long appId) throws Exception;
    void updateMonitorStatusInCass(Long monitorId, Long instanceId, ResourceType resourceType, Long interval);
    Integer getMonitorCurrentStatusFromRedis(Long monitorId);
    boolean isZohoCorpUser();
    Long getIdFromMappedKey(String mappedKey);
    String getMonitorType(Long appId);
    String getAPIKey(String userName);
    Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo(List<Long>  resourceIds);
    /**
     * Returns a raw Hashtable. Hashtable throws NullPointerException on any null key or value put
     * into it, so an implementation filling it must skip or replace nulls.
     */
    Hashtable writeDataIntoFile(String key,String value,boolean append);
    JSONObject getMilestoneDetailsList(Long appId,Integer utcTime,Long[] selectedInsIds,Long createdTime);
    Long getNextMilestoneTime(Long appId,Long utcTime);
    String mapServerMonitor(long appId,long monitorId, String app_type, boolean is_apm_agent, String mapped_monitor_server, String isServerlessApp);
    long getMappedServerMonitor(long appId);
    Map<String,Double> getDataMapFromCasResult(RequestInfo requestInfo,String property);
    List<Map<String, Double>> getDataMapListFromCasResult(RequestInfo requestInfo,String[] properties);
    JSONObject writeKeyTxnConfigData(Long appID, TransactionConfigInfo transactionConfigInfo) throws Exception;
    JSONObject getTransactionConfiguration(Long appId);
    boolean isAgentUpdateAllowed(Long applicationID);
    float getCurrentAgentVersion(InstanceType agentType);
    /**
     * Each map value is an untyped Object array, so callers must know the element order and cast
     * each element themselves.
     */
    Map<Long,Object[]> getMonitorNameWithStatus(List<Long> monitorIds);
    Long getMonitorIdForComp(String mappedServerNode,String hostName);
    Map<String,Object> getTopBand(Long instanceID,TimeWindow timeWindow,String method,String process);
    List<Long> getServerIdsForIns(Long insId);
    Map<String,Object> getServerIdsForComp(Long appId);
    Map<Long,Properties> getServerDetailsForServerIds(List<Long> serverIds,TimeWindow timeWindow,String method,String process);
    boolean isHttpComponent(String componentName);
    /**
     * Takes the component data as a list of Object arrays plus an int limit and returns a map of
     * maps keyed by String. The element types inside each array are not checked by the compiler.
     */
    Map<String, Map<String, Object>> getServerMetricsForMappedComponents(Long instance_id,List<Object[]> compIdAndProcessesList,int limit);
    JSONObject getServerDetailsForServerId(Long mappedServerNodeComponentId);
    boolean enableOtelLogs() throws Exception;
    Map<String,String> getExistingSerivceWithMonitor(Long instanceId);
    List<Long> getAzureIdsForIns(Long insId, String connectionType);
    Map<Long,Properties> getAzureDetailsForAzureIds(List<Long> azureIds,String connectionTYpe);
    Long getThresholdForOtel(Long appid);
    boolean isAPMInsightDataArchived();
    String getAgentCheckSumUrl(String version);
    boolean storeThreadDumpFile(HttpServletRequest req, Long resourceId, Long instanceId, String threadDumpId);
    String getMappedRumScript(Long managed_monitor_id);
    JSONObject updateInstanceConfig(long insId, JSONObject jsonObject);
	JSONObject getInstanceConfig(long insId);
	JSONObject storeAnalysedThreadDumpFile(RequestInfo req, Object[] analyzerResult);
	void pushMemleakToOneIndex(Long appId, Long insId, Long heapId, Long milestoneTime);
	String getServiceCurrentVersion();
	String unescapeHTMLContent(String content);
	List<Long> getFilteredAppIdForFlowMap(Long monitorGrpId,Long primarySubMonitorId,String tag,Long status);
	/**
	 * Returns a raw Map, whereas the companion getInstanceCountByStateFromAppIds below returns
	 * Map<Long,Integer[]>. Callers of this one must cast both keys and values.
	 */
	Map getInstanceCountByState(List<ApplicationInfo> appIdList);
	Map<Long,Integer[]> getInstanceCountByStateFromAppIds(List<Long> appIds);
	void syncNewTableName(PartitionInfo newPartition);
	void pushNewComponentEventToOneIndex(ComponentInfo memberBean, Long appID, Long appInsightID, long eventTime);
	boolean insertTxnDataToAppLogs(String indexName, JSONArray inputArray);
	List<Long> getAutoSuspendedInstanceListFromDB();
	Long getMonitorGrpIdForFlowMapBasedOnMaxCount();
	List<Long> getAutoSuspendedApplicationListFromDB();
	/**
	 * The time window arrives as an untyped Object array and the instances as a Long array, so
	 * neither element types nor array lengths are enforced at compile time.
	 */
	List<Long> getInstanceListByTimeWindow(Object[] timeWindow, Long[] instanceListArray);
	/**
	 * Takes a boxed Long, so a null id compiles. Because the method returns void, any effect is
	 * visible only through whatever state the implementation changes.
	 */
	void removeServerMapping(Long primarySubMonitorId);
}
