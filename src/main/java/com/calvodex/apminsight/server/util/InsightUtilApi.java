/*
 * Serves as a static front door to server utilities: almost every method forwards its arguments
 * unchanged to one InsightUtil instance, and getLicenseHandler hands back a license handler, both
 * stored by init. init must run before any forwarding call, because until then the stored instance
 * is null and every forwarding method fails with a NullPointerException. A few methods do their
 * own work: getStreamData reads a request body, optionally gzip-compressed, under a size limit.
 * editDisplayNames builds one SQL update for many instance names and clears cached application
 * info, and auditData(RequestInfo, ...) formats audit fields. Three flag checks pair a cache
 * lookup with a user-property or database fallback.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.partition.PartitionInfo;
import com.calvodex.apminsight.framework.partition.PartitionParams;
import com.calvodex.apminsight.framework.partition.Partitioner;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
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
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.license.APMInsightLicenseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class InsightUtilApi {

    /**
     * Shared by every static method; set only by init, so all callers in the process see the same
     * instance and a later init call replaces it for everyone.
     */
    private static InsightUtil insightUtil = null;
    /**
     * Only init writes it and only getLicenseHandler reads it; no other method in this class uses
     * the handler.
     */
    private static APMInsightLicenseHandler apmInsightLicenseHandler = null;

    /**
     * Both references are replaced together with no null check, so passing null here puts the
     * facade back into its unusable pre-init state.
     */
    public static void init(InsightUtil apmInsightUtil, APMInsightLicenseHandler insightLicenseHandler) {
        insightUtil = apmInsightUtil;
        apmInsightLicenseHandler = insightLicenseHandler;
    }

    public static String getAPMInsightHome() {
        return insightUtil.getAPMInsightHome();
    }

    public static InsightUtil.COLLECTORNAME getCollectorName() {
        return insightUtil.getCollectorName();
    }

    /**
     * Any exception from the permission check passes straight through to the caller; nothing is
     * caught or logged here.
     */
    public static boolean checkOperatorPermission(HttpServletRequest request) throws Exception {
        return insightUtil.checkOperatorPermission(request);
    }

    /**
     * Reads the whole request body into a String, 1024 chars at a time, failing with
     * MORE_THAN_MAX_LENGTH once the char count passes the operation's limit. It returns null when
     * the operation is null or an IOException occurs, so callers must treat null as "no body".
     */
    public static String getStreamData(HttpServletRequest request, Operation operation) throws APMException { //No I18N
        // Without an operation there is no size limit to apply, so the body is not read at all and
        // the method falls through to return null.
        if (operation != null) {
            long maxLen = operation.getMaxSize(); //-1 if no limit is set
            int read = 0;
            StringBuilder content = new StringBuilder();
            long streamSize = 0;
            // Fixed chunk size; it only bounds each read call, not the total, which is governed by
            // maxLen.
            int BUFFER_SIZE = 1024;                //1KB
            char[] buffer = new char[BUFFER_SIZE];
            // Declared outside the try so the finally block can close whichever reader was
            // actually created.
            Reader reader = null;
            try {
                // Compression is chosen from the content-encoding header alone; any value
                // containing "gzip", such as "x-gzip", selects the GZIP decoder, and a missing
                // header means plain reading.
                String requestEncoding = request.getHeader("content-encoding");    //No I18N
                if (requestEncoding != null && requestEncoding.contains("gzip")) {  //No I18N
                    // InputStreamReader without a charset decodes with the platform default
                    // charset, so the limit below is measured in decoded chars, not raw or
                    // compressed bytes.
                    reader = new InputStreamReader(new GZIPInputStream(request.getInputStream()));
                } else {
                    reader = new InputStreamReader(request.getInputStream());
                }
                // A do-while is used so at least one read happens; the loop ends when read returns
                // -1 at end of stream.
                do {
                    read = reader.read(buffer, 0, BUFFER_SIZE);      //reads the data into the buffer
                    // Only positive counts are appended; a zero or -1 result adds nothing to the
                    // content.
                    if (read > 0) {
                        content.append(buffer, 0, read);
                    }
                    // The total is updated on every pass, including the final -1 at end of stream.
                    streamSize += read;
                    // Example with maxLen 2048: two full reads bring the total to 2048, which is
                    // not greater than the limit, so a 2048-char body passes; any third chunk
                    // pushes it past 2048 and the request is rejected. A maxLen of -1 skips the
                    // check entirely.
                    if (maxLen != -1 && streamSize > maxLen) {
                        APMInsightLogger.getLogger().log(Level.WARNING, "Inputstream exceed the maximum allowable length " + maxLen, "MORE_THAN_MAX_LENGTH");  //No I18N
                        // This exception is not an IOException handler target here, so it leaves
                        // the method to the caller after the finally block closes the reader.
                        throw new APMException("MORE_THAN_MAX_LENGTH");  //No I18N
                    }
                }
                while (read >= 0);
                // Leading and trailing whitespace is removed, so a body of only whitespace comes
                // back as an empty string rather than null.
                return content.toString().trim();
            } catch (IOException io) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception occured while reading input stream reason UNABLE_TO_READ_INPUTSTREAM", io);  //No I18N
            } finally {
                // Closing the reader also closes the wrapped request stream; a close failure is
                // only logged at INFO, so it never hides the result or the size exception.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    APMInsightLogger.getLogger().log(Level.INFO, "Unable to close inputstream reader", ex);  //No I18N
                }
            }
        }

        return null;
    }

    /**
     * Returns null, not an empty list, when the lookup throws, because the exception is logged and
     * the still-null variable is returned.
     */
    public static List<Long> getAllApplicationIds() {
        List<Long> applicationIds = null;
        try {
            // Delegates to the list-returning lookup with the single application type name.
            applicationIds = getResourceIdsAsListForTypes(new String[] {ResourceType.APPLICATION.getName()});
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.INFO, "Unable to fetch all apminsight application ids", e);  //No I18N
        }
        return applicationIds;
    }

    /**
     * Unlike getAllApplicationIds, this lets lookup exceptions reach the caller.
     */
    public static List<Long> getResourceIdsAsListForTypes(String[] rTypes) throws Exception {
        return insightUtil.getResourceIdsAsListForTypes(rTypes);
    }

    /**
     * Passes a null id filter to the two-argument overload and wraps the returned array with
     * Arrays.asList, giving a fixed-size list backed by that array, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static List<Long> getResourceIdsForTypes(String[] rTypes) throws Exception {
        return Arrays.asList(getResourceIdsForTypes(rTypes, null));
    }

    /**
     * The resourceIds argument is passed as given; editDisplayNames passes a normalised
     * comma-separated string here to limit the result to those ids.
     */
    public static Long[] getResourceIdsForTypes(String[] rTypes, String resourceIds) throws Exception {
        return insightUtil.getResourceIdsForTypes(rTypes, resourceIds);
    }

    public static boolean isApminsightMonitor(long monitorId, ResourceType resourceType) throws Exception {
        return insightUtil.isApminsightMonitor(monitorId, resourceType);
    }

    public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> appIds) {
        return insightUtil.getAllApplicationInfo(appIds);
    }

    public static String getResourceName(long resourceId) throws Exception {
        return insightUtil.getResourceName(resourceId);
    }

    /**
     * Also used by isManuallySuspendedApp, which only consults the suspension cache when this
     * returns true.
     */
    public static boolean isUnManaged(Long resourceId) {
        return insightUtil.isUnManaged(resourceId);
    }

    public static HashMap<Long, Long> getMonitorStatus(List<Long> resIds) {
        return insightUtil.getMonitorStatus(resIds);
    }

    public static void updateUnManagedNodes() {
        insightUtil.updateUnManagedNodes();
    }

    public static boolean isUnderMaintenance(Long resourceId) {
        return insightUtil.isUnderMaintenance(resourceId);
    }

    public static String getMappedApmInsightUserName() {
        return insightUtil.getMappedApmInsightUserName();
    }

    public static void insertParentChildMapper(Long parentId, Long childId) {
        insightUtil.insertParentChildMapper(parentId, childId);
    }

    public static Boolean isMonitorDeleted(long agentId) {
        return insightUtil.isMonitorDeleted(agentId);
    }

    public static Boolean isMonitorActive(Long resourceId) {
        return insightUtil.isMonitorActive(resourceId);
    }

    /**
     * Renames several instances in one statement: each requested id that is an instance gets its
     * new name from a request parameter named after that id, and the cached application info for
     * each instance's application is then removed so later reads see the new names.
     */
    public static void editDisplayNames(HttpServletRequest request) throws Exception { //No I18N
        String resIds = request.getParameter("resids"); //No I18N
        // The resids parameter is split and rejoined, so the same normalised comma-separated
        // string feeds both the type filter and the update query.
        String resIdsString = StringUtils.getAsCSV(StringUtils.getAsArrayFromCSV(resIds), false);
        // Only ids that belong to the instance type survive; ids of other types in resids are
        // dropped and never renamed.
        Long[] apmInsightIds = getResourceIdsForTypes(new String[] {ResourceType.INSTANCE.getName()}, resIdsString);
        // With no matching instances nothing is written and no cache entry is touched.
        if (apmInsightIds != null && apmInsightIds.length > 0) {
            StringBuilder queryParam = new StringBuilder();
            // Example: for ids 5 and 7 with names a and b the fragment becomes " WHEN 5 THEN 'a'
            // WHEN 7 THEN 'b'", closed below with " END".
            for (Long insightId : apmInsightIds) {
                String displayName = request.getParameter(insightId.toString());
                // quotes are doubled so the name stays a single SQL string literal
                queryParam.append(" WHEN ").append(insightId).append(" THEN '").append(displayName == null ? null : displayName.replace("'", "''")).append('\'');
            }
            // The closing END completes the WHEN/THEN list that the update.instance.names template
            // receives as its first argument; the id list is its second.
            queryParam.append(" END"); //No I18N
            String query = SQLQueryAPI.getSQLString("update.instance.names", new Object[] {queryParam, resIdsString}); //No I18N
            // The update runs before the cache removals, so a failed update throws before any
            // cached application info is discarded.
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

            // Cache entries are keyed by application id, so each instance id is mapped to its
            // application first; several instances of one application remove the same entry
            // repeatedly, which is harmless.
            for (Long insightId : apmInsightIds) {
                String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP"); //No I18N
                APMInsightCacheAPI.removeFromMap(appInfoCacheKey, APMInsightDBUtil.getAppIdForInsId(insightId));
            }
        }
    }

    public static String getUserApiKey(String userName) {
        return insightUtil.getUserApiKey(userName);
    }

    public static long getResourceIdRange() {
        return insightUtil.getResourceIdRange();
    }

    /**
     * Returns the exact object stored by init, or null if init has not run.
     */
    public static InsightUtil getInsightUtilInstance() {
        return insightUtil;
    }

    /**
     * The handler is stored here but never consulted by this class; callers get whatever init
     * supplied.
     */
    public static APMInsightLicenseHandler getLicenseHandler() {
        return apmInsightLicenseHandler;
    }

    public static void schedulePartitionTablesSwapperTask() {
        insightUtil.schedulePartitionTablesSwapperTask();
    }

    public static void scheduleUserPartitionTablesSwapperTask() {
        insightUtil.scheduleUserPartitionTablesSwapperTask();
    }

    /**
     * The partition parameters are passed through untouched; which partitioner comes back is
     * decided entirely by the delegate.
     */
    public static Partitioner getPartitioner(PartitionParams pParams) {
        return insightUtil.getPartitioner(pParams);
    }
    
    /**
     * Paired with getMappedKeyForInstanceId below, which goes the other way from id to key.
     */
    public static Long getInstanceIdFromMappedKey(String instanceIdKey) {
        return insightUtil.getInstanceIdFromMappedKey(instanceIdKey);
    }

    public static String getMappedKeyForInstanceId(Long instanceId) {
        return insightUtil.getMappedKeyForInstanceId(instanceId);
    }

    public static int getRawDataRetentionPeriod() {
        return insightUtil.getRawDataRetentionPeriod();
    }

    public static long getActualUserId() {
        return insightUtil.getActualUserId();
    }

    public static String getZaaId(String apiKey) {
        return insightUtil.getZaaId(apiKey);
    }

    /**
     * Takes the user id for the thread-local setup; cleanCassandraThreadLocal below is its
     * no-argument counterpart.
     */
    public static void setCassandraThreadLocal(Long userid) {
        insightUtil.setCassandraThreadLocal(userid);
    }

    public static void cleanCassandraThreadLocal() {
        insightUtil.cleanCassandraThreadLocal();
    }

    public static String convertHtmlToPDF(String content, String filename) throws Exception {
        return insightUtil.convertHtmlToPDF(content, filename);
    }

    public static InputStream getNewAgentInputStream(long agentIdLong, String agentType) {
        return insightUtil.getNewAgentInputStream(agentIdLong, agentType);
    }

    public static String getNewAgentDownloadUrl(long agentIdLong, String agentType) {
        return insightUtil.getNewAgentDownloadUrl(agentIdLong, agentType);
    }

    public static JSONObject getMappedRUMApplication(Long applicationId) {
        return insightUtil.getMappedRUMApplication(applicationId);
    }

    public static JSONObject getMappedRUMApplication(Long applicationId, boolean isAPMApplication, boolean isRumInjectionAllowed) {
        return insightUtil.getMappedRUMApplication(applicationId, isAPMApplication, isRumInjectionAllowed);
    }

    public static Map<Long, JSONObject> getMappedRUMApplications(List<Long> applicationIds) {
        return insightUtil.getMappedRUMApplications(applicationIds);
    }

    public static Object getIisDetails(RequestInfo requestInfo) {
        return insightUtil.getIisDetails(requestInfo);
    }
    
    public static void mapIISMonitor(RequestInfo requestInfo) {
        insightUtil.mapIISMonitor(requestInfo);
    }

    public static void initializeThreadLocals(String apiKey) {
        insightUtil.initializeThreadLocals(apiKey);
    }

    public static boolean isTraceUnderMaintenance() {
        return insightUtil.isTraceUnderMaintenance();
    }

    public static boolean isMigrationInProgress() {
        return insightUtil.isMigrationInProgress();
    }

    public static String readStoredDateFromFile(String filePath, String blockId) {
        return insightUtil.readStoredDateFromFile(filePath, blockId);
    }
    /**
     * Overload that targets an application and one instance, with applyToAPP passed through; the
     * overload further down targets a config profile id instead.
     */
    public static void writeConfigData(ApplicationInfo appInfo, long instanceId, String queryName, AgentConfigInfo config, boolean applyToAPP) throws Exception {
        insightUtil.writeConfigData(appInfo, instanceId, queryName, config, applyToAPP);
    }

    public static Hashtable writeDataIntoFile(String filePath, String content, boolean overWrite) {
        return insightUtil.writeDataIntoFile(filePath, content, overWrite);
    }

    /**
     * Profile-based overload: takes no application or instance, only the profile id, the query
     * name and the config.
     */
    public static void writeConfigData(Long agentConfigProfileId, String queryName, AgentConfigInfo config) throws Exception {
        insightUtil.writeConfigData(agentConfigProfileId, queryName, config);
    }

    /**
     * Same as the single-instance overload but takes an array of instance ids in one call.
     */
    public static void writeConfigDataToMultiple(ApplicationInfo appInfo, Long[] instanceIds, String queryName, AgentConfigInfo config, boolean applyToAPP) throws Exception {
        insightUtil.writeConfigDataToMultiple(appInfo, instanceIds, queryName, config, applyToAPP);
    }

    public static JSONObject writeKeyTxnConfigData(Long profileId, TransactionConfigInfo config) throws Exception {
        return insightUtil.writeKeyTxnConfigData(profileId, config);
    }

    public static void removeConfigFile(String regex) {
        insightUtil.removeConfigFile(regex);
    }

    public static void checkandUpdateEnv(long instanceId,String envName){
        insightUtil.checkandUpdateEnv(instanceId,envName);
    }

    public static boolean isCloudApp(long applicationId) {
        return insightUtil.isCloudApp(applicationId);
    }

    public static Map<Long, Boolean> isCloudApps(Map<Long, ApplicationInfo> appInfoMapper) {
        return insightUtil.isCloudApps(appInfoMapper);
    }

    public static boolean isAutoScaleSupported(long applicationId, String type) {
        return insightUtil.isAutoScaleSupported(applicationId, type);
    }

    public static List<Long> getActiveCloudInstances(Long applicationId) {
        return insightUtil.getActiveCloudInstances(applicationId);
    }

    public static List<Long> getActiveHosts(long userId, List<Long> hostIds) throws Exception {
        return insightUtil.getActiveHosts(userId, hostIds);
    }

    public static void markEvent(long resourceId, long parentId, APMInsightUtil.APMEvent event) {
        insightUtil.markEvent(resourceId, parentId, event);
    }

    public static ApplicationConfig getAppConfig(long applicationId) {
        return insightUtil.getAppConfig(applicationId);
    }

    public static Map<Long, ApplicationConfig> getAppConfigs(List<Long> applicationIds) {
        return insightUtil.getAppConfigs(applicationIds);
    }

    public static ApplicationConfig updateAppConfig(long applicationId, JSONObject newConfig) {
        return insightUtil.updateAppConfig(applicationId, newConfig);
    }

    public static void updateHostLicense(long instanceId, Long hostId, boolean hostLicense){
        insightUtil.updateHostLicense(instanceId, hostId, hostLicense);
    }

    public static ResourceLimit getUserResourceLimit() {
        return insightUtil.getUserResourceLimit();
    }
    
    /**
     * Builds the audit fields from the request's scope: the scope id becomes the resource id, its
     * name is looked up, and the scope type picks the "Application" or "Instance" label. Any
     * failure, including the name lookup, is logged at SEVERE and swallowed, so the declared
     * exception is never actually thrown.
     */
    public static void auditData(RequestInfo rInfo, String operation, String message) throws Exception {
        try {
            long scopeId = rInfo.getScopeId();
            String resourceName = getResourceName(scopeId);
            // Any scope other than APPLICATION is labelled "Instance".
            String resorceType = rInfo.getScope().equals(ResourceType.APPLICATION) ? "Application" : "Instance"; //No I18N
            String type = "Apminsight, " + resorceType + ", " + operation; //No I18N
            // Example: scope id 12 of an application with operation "Edit" yields type
            // "Apminsight, Application, Edit" and last argument "Application_id=12".
            auditData(String.valueOf(scopeId), resourceName, type, message, (resorceType + "_id=" + scopeId));  //No I18N
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while audit", e); //No I18N
        }
    }

    /**
     * Five-string overload with no formatting or error handling of its own; the RequestInfo
     * overload above funnels into it.
     */
    public static void auditData(String resourceID,String resourceName,String url,String message,String jsonInput){
        insightUtil.auditData(resourceID,resourceName,url,message,jsonInput);
    }

    public static void checkAndScheduleStrayEntriesRemovalTask(boolean remove){
        insightUtil.checkAndScheduleStrayEntriesRemovalTask(remove);
    }

	/**
	 * Forwards the host id and returns nothing to the caller.
	 */
	public static void checkAndSuspendHost(long hostId){
    	insightUtil.checkAndSuspendHost(hostId); 
    }

    public static String getServerNameForDocker(String containerKey) {
        return insightUtil.getServerNameForDocker(containerKey);
    }

    public static Map<Long, String> getHostNameForDockerInstances(List<Long> userSpecificInsIds) {
        return insightUtil.getHostNameForDockerInstances(userSpecificInsIds);
    }

    public static Properties getHostLicenseDetails(){
        return insightUtil.getHostLicenseDetails();
    }

    public static Long getHostIdByName(String hostName)  throws Exception {
        return insightUtil.getHostIdByName(hostName);
    }

    public static Set<String> getAllUniqueHosts(long userId) throws Exception{
        return insightUtil.getAllUniqueHosts(userId);
    }
    
    public static List<InstanceInfo> getAllActiveInstancesInfoByHostName(long userId, String hostName) {
        return insightUtil.getAllActiveInstancesInfoByHostName(userId, hostName);
    }

    /**
     * Despite its name, this takes a host name and forwards to the by-host-name lookup.
     */
    public static List<Long> getAllInstancesByHostId(String hostName) throws Exception {
        return insightUtil.getAllInstancesByHostName(hostName);
    }

    /**
     * Forwards to the delegate's getAllInstancesByHostId with the given host id.
     */
    public static List<Long> getActiveInstancesByHostId(long hostId) throws Exception {
        return insightUtil.getAllInstancesByHostId(hostId);
    }

    public static List<Long> getAllDockerInstances() {
        return insightUtil.getAllDockerInstances();
    }

    /**
     * Reads a per-user cached flag first; only when the cache holds no value does it fall back to
     * the user property, store that result under the same key and return it.
     */
    public static boolean isAccountLevelAutoscaleEnabled() {
        String redisKey = APMInsightCacheAPI.getCacheKeyWithUserId("APM_ACCOUNT_LEVEL_AUTO_SCALE_ENABLED"); //No I18N
        String cacheValue = (String) APMInsightCacheAPI.getSimpleValue(redisKey);
        // An empty string is treated like a missing entry, so the property is read again.
        if (StringUtils.isEmptyString(cacheValue)) {
            boolean isAutoScaleEnabled = getUserProperty("APM_ACCOUNT_LEVEL_AUTOSCALING_ENABLED"); //No I18N
            APMInsightCacheAPI.addToCache(redisKey, isAutoScaleEnabled);
            return isAutoScaleEnabled;
        } else {
            // Only the exact text "true" counts as enabled; any other cached text, including
            // "TRUE", means disabled.
            return cacheValue.equals("true"); //No I18N
        }
    }
    
    /**
     * Uses one system-wide cached value rather than a per-user key, holding user ids as text; the
     * user property is consulted only when that value is empty.
     */
    public static boolean isDataArchivingEnabled() {
        String archivingSupportedUsers = APMInsightCacheAPI.getSystemValue("APM_ARCHIVING_SUPPORTED_USER_LIST"); //No I18N
        if(StringUtils.isEmptyString(archivingSupportedUsers)) {
            boolean isArchivingEnabled = getUserProperty("APM_DATA_ARCHIVING_ENABLED"); //No I18N
            // Only a positive result is cached; a user without archiving leaves the value empty,
            // so the property is read again on every call.
            if(isArchivingEnabled) {
                // Stores the current user's id as the whole value, turning the empty entry into a
                // one-user list.
                APMInsightCacheAPI.setSystemValue("APM_ARCHIVING_SUPPORTED_USER_LIST", String.valueOf(getActualUserId())); //No I18N
            }
            return isArchivingEnabled;
        }
        // Decides by plain substring search for the user id's text in the stored value.
        return archivingSupportedUsers.contains(getActualUserId() + "");
    }
	
    public static String getEncryptedValue(Long uniqueId, String plainText) {
        return insightUtil.getEncryptedValue(uniqueId, plainText);
    }

    public static String getDecryptedValue(Long uniqueId, String encryptedText) {
        return insightUtil.getDecryptedValue(uniqueId, encryptedText);
    }

    public static JSONArray getAPMGroupInfo(boolean grpIdsOnly) {
        return insightUtil.getAPMGroupInfo(grpIdsOnly);
    }

    public static JSONObject getAPMGroupData(long groupId) throws Exception {
        return insightUtil.getAPMGroupData(groupId);
    }

    public static List<Properties> getCassandraData(Long groupId, Integer period,Integer granularity ,List<Long> applicationIds, String chartName, String startDate, String endDate) {
        return insightUtil.getCassandraData(groupId, period, granularity, applicationIds, chartName, startDate, endDate);
    }

    public static List<List<Properties>> getCassandraData(Long groupId, Integer period,Integer granularity ,List<Long> applicationIds, String startDate, String endDate) {
        return insightUtil.getCassandraData(groupId, period, granularity, applicationIds, startDate, endDate);
    }

    public static List<Properties> getGroupsData(long groupId, int period, boolean isApmGroup, String startDate, String endDate, List<Long> applicationIds) {
        return insightUtil.getGroupsData(groupId, period, isApmGroup, startDate, endDate, applicationIds);
    }

    public static void addAutoMonitorGroupsTags(List<String> groupName, JSONObject tagName, long applicationId) {
        insightUtil.addAutoMonitorGroupsTags(groupName, tagName, applicationId);
    }

    public static String getMonitorGroupNamesForAppId(long applicationId) {
        return insightUtil.getMonitorGroupNamesForAppId(applicationId);
    }

    public static void updateInstanceNames(long instanceId, String instanceName, String hostName, String port){
        insightUtil.updateInstanceNames(instanceId, instanceName, hostName, port);
    }
    public static String getAssociatedTagNames(long applicationId) {
        return insightUtil.getAssociatedTagNames(applicationId);
    }

    public static String getUserEmailId() {
        return insightUtil.getUserEmailId();
    }

    public static boolean insertDataToAppLogs(String logType, JSONArray metricData) {
        return insightUtil.insertDataToAppLogs(logType, metricData);
    }

    /**
     * Four-argument form with no limit; the overloads below add a limit, a search flag, or a
     * matched-count result.
     */
    public static JSONArray queryDataFromAppLogs(String logType, Long[] timeWindow, String orderBy, String query) {
         return insightUtil.queryDataFromAppLogs(logType, timeWindow, orderBy, query);
    }

    public static JSONArray queryDataFromAppLogs(String logType, Long[] timeWindow, String orderBy, String limit, String query) {
        return insightUtil.queryDataFromAppLogs(logType, timeWindow, orderBy, limit, query);
    }
    public static JSONArray queryDataFromAppLogs(String logType, Long[] timeWindow, String orderBy, String query, Boolean isSearchRumApi) {
        return insightUtil.queryDataFromAppLogs(logType, timeWindow, orderBy, query, isSearchRumApi);
    }

    /**
     * Returns a JSONObject instead of a JSONArray, carrying the query result together with a
     * matched count.
     */
    public static JSONObject queryDataFromAppLogsWithMatchedCount(String logType, Long[] timeWindow, String orderBy, String limit, String query) {
        return insightUtil.queryDataFromAppLogsWithMatchedCount(logType, timeWindow, orderBy, limit, query);
    }

    public static boolean isAppLogsEnabled() {
        return insightUtil.isAppLogsEnabled();
    }

    public static boolean checkAndEnableApplogs() {
        return insightUtil.checkAndEnableApplogs();
    }

    /**
     * Backs both cached flag methods above, which pass the column names for autoscaling and data
     * archiving.
     */
    public static boolean getUserProperty(String columnName) {
        return insightUtil.getUserProperty(columnName);
    }

    public static void checkAndCreateAPMAgentConfigProfileForExistingApplication( Long appId ){
        insightUtil.checkAndCreateAPMAgentConfigProfileForExistingApplication( appId );
    }

    public static Long getAssociatedAPMAgentConfigProfileId(Long monitorId) {
        return insightUtil.getAssociatedAPMAgentConfigProfileId(monitorId);
    }
    public static List<Long> getApplicationsAssociatedWithAPMAgentConfigProfile(Long apmAgentConfigProfileId) {
        return insightUtil.getApplicationsAssociatedWithAPMAgentConfigProfile(apmAgentConfigProfileId);
    }
    public static boolean deleteAgentConfiguration(String resourceIds, String redisKey) {
        return insightUtil.deleteAgentConfiguration(resourceIds, redisKey);
    }

    public static void pushOneIndexExceptionEvent(String excName, String transactionName, Long instanceId, Long collectionTime) throws Exception {
        insightUtil.pushOneIndexExceptionEvent(excName, transactionName, instanceId, collectionTime);
    }

    public static long getHostIdByInstanceId(long insId) throws Exception {
        return insightUtil.getHostIdByInstanceId(insId);
    }

    public static boolean isDockerApp(long insId) throws Exception {
        return insightUtil.isDockerApp(insId);
    }

    public static void updateMonitorStatusInCass(Long applicationId, Long resourceId, ResourceType resourceType, Long collectionTime) {
        insightUtil.updateMonitorStatusInCass(applicationId, resourceId, resourceType, collectionTime);
    }

    public static Integer getMonitorCurrentStatusFromRedis(Long resourceId) {
        return insightUtil.getMonitorCurrentStatusFromRedis(resourceId);
    }
    public static JSONObject getMilestoneDetailsList(Long monitorId, Integer pageNo, Long[] timePair, Long markerTime) {
        return insightUtil.getMilestoneDetailsList(monitorId, pageNo, timePair, markerTime);
    }
    public static Long getNextMilestoneTime(Long monitorId, Long markerTime) {
        return insightUtil.getNextMilestoneTime(monitorId, markerTime);
    }

    public static boolean isZohoCorpUser() {
        return insightUtil.isZohoCorpUser();
    }

    public static String mapServerMonitor(long applicationId, long instanceId, String cloudId, boolean isDocker, String uuid, String fqdn) {
        return insightUtil.mapServerMonitor(applicationId, instanceId,cloudId, isDocker, uuid, fqdn);
    }
    public static long getMappedServerMonitor(long instanceId) {
        return insightUtil.getMappedServerMonitor(instanceId);
    }

    /**
     * The cloud check runs first and short-circuits, so non-cloud applications never reach the
     * suspension cache or the database.
     */
    public static boolean isSuspendedCloudApp(long applicationId) {
        return isCloudApp(applicationId) && isManuallySuspendedApp(applicationId); // to check if app is auto-suspended or not, 
                                                                                  // true if manually suspended, false if auto-suspended
    }

    /**
     * Reports true only for an unmanaged application not known to be auto-suspended: the per-user
     * cache map is checked first, then the database list of auto-suspended applications. Managed
     * applications always return false.
     */
    public static boolean isManuallySuspendedApp(long applicationId) {
        String cacheValue;
        boolean isManuallySuspended = false;
        if (isUnManaged(applicationId)) {
            // The cache map is keyed by application id; its values are written as "true" for
            // auto-suspended applications.
            cacheValue = APMInsightCacheAPI.getMapValue(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_APPLICATIONS"), applicationId); //No I18N
            if (!StringUtils.isEmptyString(cacheValue)) {
                // Only the text "false" marks a manual suspension; "true" or any other value
                // leaves the result false.
                isManuallySuspended = cacheValue.equals("false");
            } else {
                // On a cache miss the full auto-suspended list is fetched, and the application
                // counts as manually suspended when it is absent from that list.
                List<Long> autoSuspendedApplications = getAutoSuspendedApplicationListFromDB();
                isManuallySuspended = !autoSuspendedApplications.contains(applicationId);
                // Only auto-suspended ids are cached, each with value "true"; an application found
                // to be manually suspended gets no entry, so every later call for it goes to the
                // database again.
                Map<String ,String > cacheMap = new HashMap<>();
                if (autoSuspendedApplications != null) {
                    for (Long appId: autoSuspendedApplications) {
                        cacheMap.put(String.valueOf(appId), String.valueOf(true));
                    }
                    // The whole map is added under the per-user key in one call, refreshing
                    // entries for every auto-suspended application at once.
                    APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_APPLICATIONS"), cacheMap); //No I18N
                }
            }
        }
        return isManuallySuspended;
    }
    public static Map<String, Double> getDataMapFromCasResult(RequestInfo requestInfo, String attribute) {
        return insightUtil.getDataMapFromCasResult(requestInfo, attribute);
    }
    public static List<Map<String, Double>>getDataMapListFromCasResult(RequestInfo requestInfo, String[] attributes) {
        return insightUtil.getDataMapListFromCasResult(requestInfo, attributes);
    }

    public static List<Long> getServerlessApplicationIds() {
        return insightUtil.getServerlessApplicationIds();

    }

    /**
     * Returns nothing, so any result has to come back through the maps passed in; callers should
     * supply mutable maps.
     */
    public static void getUserSpecificApplicationsProperties(String[] rTypes, List<Long> appIds, Map<Long, Integer> resIdVsType, Map<Long,List<String>> resIdVsTags,Map<Long,Boolean> showInstancePortMap){
        insightUtil.getUserSpecificApplicationsProperties(rTypes, appIds, resIdVsType, resIdVsTags, showInstancePortMap);
    }

    public static boolean isValidMonitor(long monitorId) throws Exception {
        return insightUtil.isValidMonitor(monitorId);
    }

    public static Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo(List<Long> appIds) {
        return insightUtil.getAllServerlessApplicationInfo(appIds);
    }

    /**
     * Generic counterpart of getInstanceIdFromMappedKey, taking an application id key here.
     */
    public static Long getIdFromMappedKey(String applicationIdKey) {
        return insightUtil.getIdFromMappedKey(applicationIdKey);
    }

    public static String getZaaId() {
        return insightUtil.getZaaId();
    }

    public static String getMonitorType(Long urlid) {
        return insightUtil.getMonitorType(urlid);
    }

    public static String getAPIKey(String zaaid) {
        return insightUtil.getAPIKey(zaaid);
    }

    public static JSONObject getTransactionConfiguration(Long keyTransactionId) {
        return insightUtil.getTransactionConfiguration(keyTransactionId);
    }

    public static boolean isAgentUpdateAllowed(Long instanceId) {
        return insightUtil.isAgentUpdateAllowed(instanceId);
    }
    
    public static float getCurrentAgentVersion(InstanceType iType) {
        return insightUtil.getCurrentAgentVersion(iType);
    }

    public static Long getMonitorIdForComp(String group,String host) {
        return insightUtil.getMonitorIdForComp(group, host);
    }
    public static Map<String,Object> getTopBand(Long monId, TimeWindow tw, String startDate , String endDate) {
        return insightUtil.getTopBand(monId, tw, startDate, endDate);
    }

    public static List<Long> getServerIdsForIns(Long applicationId) {
        return insightUtil.getServerIdsForIns(applicationId);
    }

    public static Map<String, Object> getServerIdsForComp(Long applicationId) {
        return insightUtil.getServerIdsForComp(applicationId);
    }

    public static Map<Long, Properties> getServerDetailsForServerIds(List<Long> serverIds, TimeWindow tw, String startDate, String endDate) {
        return insightUtil.getServerDetailsForServerIds(serverIds, tw, startDate, endDate);
    }

    public static Map<Long, Object[]> getMonitorNameWithStatus(List<Long> urlIds) {
        return insightUtil.getMonitorNameWithStatus(urlIds);
    }

    public static boolean isHttpComponent(String componentName) {
        return insightUtil.isHttpComponent(componentName);
    }

    public static Map<String, Map<String,Object>> getServerMetricsForMappedComponents(Long applicationId, List<Object[]> componentsList, int period) {
        return insightUtil.getServerMetricsForMappedComponents(applicationId, componentsList, period);
    }

    public static JSONObject getServerDetailsForServerId(Long serverId) {
        return insightUtil.getServerDetailsForServerId(serverId);
    }
    public static boolean enableOtelLogs()throws Exception{
        return insightUtil.enableOtelLogs();
    }
    public static Map<String, String> getExistingSerivceWithMonitor(Long userID) {
        return insightUtil.getExistingSerivceWithMonitor(userID);
    }
    public static List<Long> getAzureIdsForIns(Long applicationId,String type) {
        return insightUtil.getAzureIdsForIns(applicationId, type);
    }

    public static Map<Long, Properties> getAzureDetailsForAzureIds(List<Long> azureIds, String type) {
        return insightUtil.getAzureDetailsForAzureIds(azureIds, type);
    }

    public static Long getThresholdForOtel(Long monitorId) {
        return insightUtil.getThresholdForOtel(monitorId);
    }

    public static boolean isAPMInsightDataArchived() {
        return insightUtil.isAPMInsightDataArchived();
    }
	
    public static String getAgentCheckSumUrl(String agentType) {
        return insightUtil.getAgentCheckSumUrl(agentType);
    }
    
    public static boolean storeThreadDumpFile(HttpServletRequest request, Long applicationId, Long instanceId, String actionId) {
        return insightUtil.storeThreadDumpFile(request, applicationId, instanceId, actionId);
    }

    public static String getMappedRumScript(Long parentMonitorId){
        return insightUtil.getMappedRumScript(parentMonitorId);
    }
	
    public static JSONObject updateInstanceConfig(long applicationId, JSONObject newAppConfig) {
        return insightUtil.updateInstanceConfig(applicationId, newAppConfig);
    }

    public static JSONObject getInstanceConfig(long applicationId) {
        return insightUtil.getInstanceConfig(applicationId);
    }
    public static JSONObject storeAnalysedThreadDumpFile(RequestInfo rInfo ,Object[] dumpRow) {
        return insightUtil.storeAnalysedThreadDumpFile(rInfo, dumpRow);
    }
    
    public static void pushMemleakToOneIndex(Long applicationId, Long instanceId, Long memleakObjId, Long collectionTime) {
        insightUtil.pushMemleakToOneIndex(applicationId, instanceId, memleakObjId, collectionTime);
    }

    public static String unescapeHTMLContent(String content) {
        return insightUtil.unescapeHTMLContent(content);
    }

    public static List<Long> getFilteredAppIdForFlowMap(Long groupId, Long tagId, String monitorName, Long monitorId) {
        return insightUtil.getFilteredAppIdForFlowMap(groupId, tagId, monitorName, monitorId);
    }

    /**
     * Returns a raw Map, so callers must cast its keys and values themselves; the overload below
     * takes application ids instead of info objects.
     */
    public static Map getInstanceCountByState(List<ApplicationInfo> appInfoList) {
        return insightUtil.getInstanceCountByState(appInfoList);
    }
    public static Map<Long, Integer[]> getInstanceCountByStateFromAppIds(List<Long> appIds) {
        return insightUtil.getInstanceCountByStateFromAppIds(appIds);
    }
    public static void syncNewTableName(PartitionInfo partition) {
        insightUtil.syncNewTableName(partition);
    }

    public static String getServiceCurrentVersion() {
        return insightUtil.getServiceCurrentVersion();
    }

    public static void pushNewComponentEventToOneIndex(ComponentInfo compInfo, Long appId, Long insId, long eventTime) {
        insightUtil.pushNewComponentEventToOneIndex(compInfo,appId,insId,eventTime);
    }

    public static boolean insertTxnDataToAppLogs(String logType, JSONArray metricData) {
        return insightUtil.insertTxnDataToAppLogs(logType, metricData);
    }

    public static List<Long> getAutoSuspendedInstanceListFromDB() {
        return insightUtil.getAutoSuspendedInstanceListFromDB();
    }

    public static Long getMonitorGrpIdForFlowMapBasedOnMaxCount() {
        return insightUtil.getMonitorGrpIdForFlowMapBasedOnMaxCount();
    }

    /**
     * Source of the fallback list in isManuallySuspendedApp; its result is what gets cached there
     * as "true" entries.
     */
    public static List<Long> getAutoSuspendedApplicationListFromDB() {
        return insightUtil.getAutoSuspendedApplicationListFromDB();
    }

    public static List<Long> getInstanceListByTimeWindow(Object[] instanceIds, Long[] timeWindow) {
        return insightUtil.getInstanceListByTimeWindow(instanceIds, timeWindow);
    }

    /**
     * Forwards the instance id with no result; whatever mapping mapServerMonitor recorded is
     * handled by the delegate.
     */
    public static void removeServerMapping(Long instanceId) {
        insightUtil.removeServerMapping(instanceId);
    }
}
