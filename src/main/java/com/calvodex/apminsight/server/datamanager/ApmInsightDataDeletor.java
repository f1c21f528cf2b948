/*
 * Removes the stored data of applications, instances or child monitors, and clears related cache
 * entries. A constructor fixes the target kind and ids. delete() then picks a builder for that
 * kind, which returns SQL split into a metadata list and a raw-data list. dropData runs the raw
 * list on the raw-data adapter before the metadata list on the default adapter. The builders also
 * delete agent configuration right away and append to a shared file-name pattern, which delete()
 * passes to config-file removal in its finally block; static helpers drop user-level partition
 * tables and evict cache entries by id.
 */
package com.calvodex.apminsight.server.datamanager;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public final class ApmInsightDataDeletor implements APMInsightCacheKeys{
    private Long[] instanceIds;
    private Long[] applicationIds;
    private Long[] resourceIds;
    private ResourceType resourceType;
    /**
     * Map keys under which the builders return their metadata and raw-data query lists; dropData
     * and removeUserPartitionInfo read the same keys.
     */
    private static final String META_DATA_QUERIES = "META_DATA_QUERIES";
    private static final String RAW_DATA_QUERIES = "RAW_DATA_QUERIES";
    /**
     * Alternation of file-name patterns joined with '|', built up by the instance and application
     * builders; it starts with no pattern, so delete() removes config files only when a builder
     * added one.
     */
    private String configFileMatchRegex = new String();
    private Set<String> appNames = new HashSet<>();
    
    /**
     * Targets whole applications; instanceIds and resourceIds stay null, and delete() takes the
     * application branch.
     */
    public ApmInsightDataDeletor(Long[] applicationIds) {
        this.applicationIds = applicationIds;
        this.resourceType = ResourceType.APPLICATION;
    }
    
    /**
     * Targets specific instances; delete() takes the instance branch and passes both arrays on to
     * getInstanceDeleteQueries.
     */
    public ApmInsightDataDeletor(Long[] instanceIds, Long[] applicationIds) {
        this.instanceIds = instanceIds;
        this.applicationIds = applicationIds;
        this.resourceType = ResourceType.INSTANCE;
    }

    /**
     * Any resource type other than APPLICATION or INSTANCE sends delete() to the child-monitor
     * branch, which reads only resourceIds; the other two types read applicationIds or
     * instanceIds, which this constructor leaves null.
     */
    public ApmInsightDataDeletor(Long[] childMonIds, ResourceType resourceType) {
        this.resourceType = resourceType;
        resourceIds = childMonIds;
    }

    /**
     * Builds and runs the queries for the target kind, logging before and after. Any exception is
     * logged as SEVERE and not rethrown, so the caller sees no exception, and the finally block
     * removes matching config files whether or not the SQL ran.
     */
    public void delete() {
        try {
            if (ResourceType.APPLICATION.equals(resourceType)) {
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion started for {0} ({1}).", new String[]{resourceType.getDisplayName(), StringUtils.getAsCSV(applicationIds, false)});
                dropData(getAppDeleteQueries(applicationIds));
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion ended for {0} ({1}).", new String[]{resourceType.getDisplayName(), StringUtils.getAsCSV(applicationIds, false)});
            } else if (ResourceType.INSTANCE.equals(resourceType)) {
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion started for {0} ({1}).", new String[]{resourceType.getDisplayName(), StringUtils.getAsCSV(instanceIds, false)});
                dropData(getInstanceDeleteQueries(instanceIds, applicationIds));
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion ended for {0} ({1}).", new String[]{resourceType.getDisplayName(), StringUtils.getAsCSV(instanceIds, false)});
            } else {
                String resourceIdsString = StringUtils.getAsCSV(resourceIds, false);
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion started for {0} ({1}).", new String[]{resourceType.getDisplayName(), resourceIdsString});
                dropData(getChildMonitorDeleteQueries());
                APMInsightLogger.getClientLogger().log(Level.INFO, "Data deletion ended for {0} ({1}).", new String[]{resourceType.getDisplayName(), resourceIdsString});
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while data deletion for "+resourceType.getDisplayName(), e);
        } finally {
            if (!StringUtils.isEmptyString(configFileMatchRegex)) {
                // The pattern holds one alternative per deleted id, for example
                // '.*_3.json|.*_4.json' after deleting instances 3 and 4.
                InsightUtilApi.removeConfigFile(configFileMatchRegex);
            }
        }
    }

    /**
     * Runs the raw-data queries first on the raw-data adapter, then the metadata queries on the
     * default adapter, each list outside a transaction. A missing or empty list is skipped, which
     * lets the child-monitor builder return only a metadata list; if the raw batch throws, the
     * metadata batch is not attempted.
     */
    private void dropData(Map<String,List<String>> dropQueriesListMap) throws Exception {

        List<String> metaDataDeleteQueries = dropQueriesListMap.get(META_DATA_QUERIES);
        List<String> rawDataDeleteQueries = dropQueriesListMap.get(RAW_DATA_QUERIES);

        if (rawDataDeleteQueries != null && !rawDataDeleteQueries.isEmpty()) { 
            SQLQueryAPI.executeUpdateSQLsInNONTxn(rawDataDeleteQueries, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        }
        if (metaDataDeleteQueries != null && !metaDataDeleteQueries.isEmpty()) {
            SQLQueryAPI.executeUpdateSQLsInNONTxn(metaDataDeleteQueries, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
    }

    /**
     * Instance metadata rows go to the metadata list, while slow-transaction and JVM rows go to
     * the raw list. All queries share one comma-separated id string, so ids 3 and 4 give '3,4' in
     * each.
     */
    private Map<String,List<String>> getInstanceDeleteQueries(Long[] instanceIds, Long[] applicationIds) throws Exception{
        List<String> instanceMetaDataDeleteQueries = new ArrayList<>();
        List<String> instanceRawDataDeleteQueries = new ArrayList<>();

        String instanceIdsString = StringUtils.getAsCSV(instanceIds, false);

        instanceMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_instances.by_resourceid", instanceIdsString));
        instanceMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_applicationdetails.byid", instanceIdsString));
        instanceRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_slowtransactions.by_instanceid", instanceIdsString));
        instanceRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_jvminfo.by_instanceid", instanceIdsString));
        instanceMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_agentconfighistory.byinstanceid", instanceIdsString));

        // Agent configuration is deleted now, while queries are still being built, so it is gone
        // even if the later SQL fails.
        InsightUtilApi.deleteAgentConfiguration(instanceIdsString, "INSTANCE_CONFIG_INFO");
        
        // Adds one pattern per instance, with the id after an underscore. Each Long is unboxed, so
        // a null element throws NullPointerException.
        for (long instanceId : instanceIds) { 
        	String configPathRegex = ".*_"+instanceId+".json";
        	configFileMatchRegex = StringUtils.isEmptyString(configFileMatchRegex ) ? configPathRegex : configFileMatchRegex + '|' + configPathRegex;
        }

        Map<String, List<String>> queriesListMap = new HashMap<>();
        queriesListMap.put(META_DATA_QUERIES, instanceMetaDataDeleteQueries);
        queriesListMap.put(RAW_DATA_QUERIES, instanceRawDataDeleteQueries);
        return queriesListMap;
    }
    
    /**
     * Returns only a metadata list holding one key-transaction delete for all resource ids;
     * dropData skips the absent raw list.
     */
    private Map<String,List<String>> getChildMonitorDeleteQueries() throws Exception{

        List<String> txnMetaDataDeleteQueries = new ArrayList<>();
        String resourceIdsString = StringUtils.getAsCSV(resourceIds, false);
        String queryKey = "delete.apm_keytransactions.by.resourceid";
        
        txnMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString(queryKey, resourceIdsString));

        Map<String, List<String>> queriesListMap = new HashMap<>();
        queriesListMap.put(META_DATA_QUERIES, txnMetaDataDeleteQueries);
        return queriesListMap;
    }
    
    /**
     * Collects row deletes for application-level tables, drop statements for each application's
     * partition tables, and deletes for the rows of every instance found under those applications.
     */
    private Map<String,List<String>> getAppDeleteQueries(Long[] applicationIds) throws Exception {
        
        List<String> appMetaDataDeleteQueries = new ArrayList<>();
        List<String> appRawDataDeleteQueries = new ArrayList<>();
        
        String applicationIdsString = StringUtils.getAsCSV(applicationIds, false);
        String instanceIdsString = "";

        appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_applicationdetails.byid", applicationIdsString));
        appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_applications.by_applicationid", applicationIdsString));
        appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_instances.by_applicationid", applicationIdsString));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_componentsinfo.by_applicationid", applicationIdsString));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_dboperations.by_applicationid", applicationIdsString));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_webtransactions.by_applicationid", applicationIdsString));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_exceptions.by_applicationid", applicationIdsString));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_app_parameters.by_applicationid", applicationIdsString));
        appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_app_param_view.by_applicationid", applicationIdsString));
        // Key-transaction rows are deleted by application id only when the collector name reported
        // by InsightUtilApi equals this constant.
        if(InsightUtil.COLLECTORNAME.SITE24X7.equals(InsightUtilApi.getCollectorName())) {
        	appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_keytransactions.by_applicationid", applicationIdsString));
        }
        
        InsightUtilApi.deleteAgentConfiguration(applicationIdsString, "APPLICATION_CONFIG_INFO");

        // MSSQL uses the 'drop.table' query; every other database type uses 'drop.table.ifexists'.
        String queryName = SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL) ? "drop.table" : "drop.table.ifexists";

        for (long applicationId : applicationIds) {

            for (DataTableType cdtType : APMDataTableType.values()) {

                for(DataType dType : cdtType.getSupportedDataTypes()){

                    // User-level partitions are skipped here; removeUserPartitionInfo drops those
                    // separately, per user.
                    if(!cdtType.isPartitionAtUserLevel(dType)){

                        String[] allPartitionTableNames = DefaultPartitionHandler.getTables(cdtType, dType, applicationId);

                        // All partition tables of one table type and data type go into a single
                        // drop statement as a CSV list; an empty list adds no statement.
                        String tableNamesStr = StringUtils.getAsCSV(allPartitionTableNames,false);

                        if (!StringUtils.isEmptyString(tableNamesStr)) {

                            appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString(queryName, tableNamesStr));
                        }
                    }

                } //End of DataType iteration

            } //End of CDTType iteration

            // Inserting at index 0 puts partition-info deletes ahead of the other metadata
            // deletes, last application first: for apps 5 then 7 the list starts with 7's delete,
            // then 5's.
            appMetaDataDeleteQueries.add(0, SQLQueryAPI.getSQLString("delete.apm_partitioninfo.by_appid", applicationId));

            // Application patterns put the id first: apps 5 and 7 give '5.*.json|7.*.json',
            // appended after any pattern already present.
            String configPathRegex = applicationId + ".*.json";
            configFileMatchRegex = StringUtils.isEmptyString(configFileMatchRegex) ? configPathRegex : configFileMatchRegex + '|' + configPathRegex;

            // A null result, which getInstanceIds returns when the lookup fails, or an empty one
            // adds no ids.
            List instanceIds = getInstanceIds(applicationId);
            if (instanceIds != null  && instanceIds.size() > 0) {
                // Adds a comma only when the string already holds ids: app 5 with instances 11 and
                // 12, then app 7 with 13, gives '11,12' and then '11,12,13'.
                instanceIdsString = (StringUtils.isEmptyString(instanceIdsString) ? instanceIdsString : instanceIdsString + ',') + StringUtils.getAsCSV(instanceIds.toArray(), false);
            }

        } //End of ApplicationId iteration

        // Instance-level deletes run once for the combined ids of all applications, as in
        // getInstanceDeleteQueries, except that apm_instances rows were already deleted by
        // application id above.
        if (!StringUtils.isEmptyString(instanceIdsString)) {

            appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_slowtransactions.by_instanceid", instanceIdsString));
            appRawDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_jvminfo.by_instanceid", instanceIdsString));
            appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_applicationdetails.byid", instanceIdsString));
            appMetaDataDeleteQueries.add(SQLQueryAPI.getSQLString("delete.apm_agentconfighistory.byinstanceid", instanceIdsString));

            InsightUtilApi.deleteAgentConfiguration(instanceIdsString, "INSTANCE_CONFIG_INFO");
        }

        Map<String, List<String>> queriesListMap = new HashMap<>();
        queriesListMap.put(META_DATA_QUERIES, appMetaDataDeleteQueries);
        queriesListMap.put(RAW_DATA_QUERIES, appRawDataDeleteQueries);

        return queriesListMap;
    }
    
    /**
     * Drops the current user's user-level partition tables and their partition-info rows in the
     * same raw-then-metadata order as dropData. It then evicts the user's available-partition map
     * from the cache; a thrown exception leaves that cache entry in place.
     */
    public static void removeUserPartitionInfo() throws Exception{
    	
    	 Map<String,List<String>> dropQueriesListMap = getUserDeleteQueries();
    	 
    	 List<String> metaDataDeleteQueries = dropQueriesListMap.get(META_DATA_QUERIES);
         List<String> rawDataDeleteQueries = dropQueriesListMap.get(RAW_DATA_QUERIES);

         if (rawDataDeleteQueries != null && !rawDataDeleteQueries.isEmpty()) { 
             SQLQueryAPI.executeUpdateSQLsInNONTxn(rawDataDeleteQueries, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
         }
         if (metaDataDeleteQueries != null && !metaDataDeleteQueries.isEmpty()) {
             SQLQueryAPI.executeUpdateSQLsInNONTxn(metaDataDeleteQueries, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
         }
         
         APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithUserId("AVAILABLE_USER_PARTITION_MAP"));
    }
    
    /**
     * Uses InsightUtilApi.getActualUserId() as the partition key. Unlike the application path,
     * each table gets its own drop statement. Each user-level table type and data type adds one
     * partition-info delete at the head of the metadata list, so the last pair visited comes
     * first.
     */
    private static Map<String,List<String>> getUserDeleteQueries() throws Exception{
    	
    	long userId = InsightUtilApi.getActualUserId();
    	List<String> userRawDataDeleteQueries = new ArrayList<>();
        List<String> userMetaDataDeleteQueries = new ArrayList<>();
        
        String queryKey = "drop.table.ifexists";
        
        if (SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL)) {
        	queryKey = "drop.table";
        }
        
        for (APMDataTableType cdtType : APMDataTableType.values()) {

            DataType[] supportedDataTypes = cdtType.getSupportedDataTypes();

            for(DataType dType : supportedDataTypes){
                
                if(cdtType.isPartitionAtUserLevel(dType)){
                   
                	String lookupInfo = cdtType.getLookupInfo(dType, userId);
                	 
                	String[] allUserPartitionTableNames = DefaultPartitionHandler.getTables(cdtType, dType, userId);
                	 
        			for(String tableName :  allUserPartitionTableNames) {
        				
        				userRawDataDeleteQueries.add(SQLQueryAPI.getSQLString(queryKey, tableName));
        			}
        			
        			userMetaDataDeleteQueries.add(0, SQLQueryAPI.getSQLString("delete.apm_user_partitioninfo.by_lookupinfo", lookupInfo));
                }
            }

        } //End of CDTType iteration
        
        Map<String, List<String>> queriesListMap = new HashMap<>();
        queriesListMap.put(META_DATA_QUERIES, userMetaDataDeleteQueries);
        queriesListMap.put(RAW_DATA_QUERIES, userRawDataDeleteQueries);
        
		return queriesListMap;
    }

    /**
     * Reads the instance ids of one application from the default adapter; on any exception it logs
     * and returns null, so callers must check for null.
     */
    private static List getInstanceIds(long applicationId) {

        List insIds = null;

        try {

            String query = SQLQueryAPI.getSQLString("get.instance.byapp", applicationId);

            insIds = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

        } catch (Exception e) {

            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching instance Ids of application ::" + applicationId, e);
        }

        return insIds;
    }

    /**
     * Clears the INSTANCE type's cache keys, three per-instance memory-leak and user-action
     * entries, and this id's entries in the user-level maps.
     */
    public static void clearMemCacheEntriesOfInstance(Long instanceId) {
        ResourceType.INSTANCE.removeRelevantCacheKeys(instanceId);
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", instanceId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_USER_ACTION_LIST", instanceId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_USER_ACTION_VS_OBJECT_ID", instanceId));
        clearInsDataInUserKeys(instanceId);
    }
    
    /**
     * Calls removeRelevantCacheKeys with the application id on every ResourceType constant, not
     * just APPLICATION, then drops the id from the user-level maps.
     */
    public static void clearMemCacheEntriesOfApplication(Long appId) {

        for (ResourceType rType : EnumSet.allOf(ResourceType.class)) {
            rType.removeRelevantCacheKeys(appId);
        }
        clearAppDataInUserKeys(appId);
    }

    /**
     * Removes only this id's entry from the current user's application-info and auto-suspended
     * maps; other entries stay.
     */
    public static void clearAppDataInUserKeys(Long applicationId) {

        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP"), applicationId);
        //To remove entry from list of Applications which was auto suspended.
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_APPLICATIONS"), applicationId);
    }

    /**
     * Removes only this instance id from the current user's auto-suspended and TLS-version-warning
     * maps.
     */
    public static void clearInsDataInUserKeys(Long instanceId) {

        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_INSTANCES"), instanceId);
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"), instanceId);
    }
}
