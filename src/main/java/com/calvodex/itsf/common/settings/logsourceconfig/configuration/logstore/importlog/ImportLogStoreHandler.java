/*
 * Manages log-import sources as a log store: it builds their collection configuration, schedules
 * them, enables or disables them, and deletes them with the data that belongs only to them.
 * includeParentConfig builds a new config DataObject with one collection row and one remote-node
 * mapping row per import source. includeConfigInfo schedules sources that have not started and
 * merges its row changes into the store's config DataObject, so that DataObject must already be
 * set, for example by includeParentConfig. enableOrDisable and delete read the configuration rows
 * by SOURCE_ID, change the import status or remove rows, report the change count to the feature
 * adapter, and then update the scheduler. Across these methods a SCHEDULE_ID of -1 is treated as a
 * source with no schedule to toggle or delete.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.importlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapter;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.cache.ImportLogCacheHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportUtils;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.BaseLogStoreImpl;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.util.Constants;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared through getInstance; apart from the singleton reference and a constant list of format
 * identities it holds no state, so each call works only on its arguments.
 */
public class ImportLogStoreHandler extends BaseLogStoreImpl{

    private static final Logger LOGGER = Logger.getLogger(ImportLogStoreHandler.class.getName());

    private static ImportLogStoreHandler instance = null;

    /**
     * Synchronized, so two threads making the first call at once still get a single instance.
     */
    public static synchronized ImportLogStoreHandler getInstance() {
        if(instance == null) {
            instance = new ImportLogStoreHandler();
        }
        return instance;
    }

    /**
     * Format identities whose configured log formats delete(Criteria) removes once no remaining
     * import source uses them; formats with any other identity are kept even when unused.
     */
    private static final String[] APP_FORMAT_TO_DELETE_AFTER_IMPORT_DELETE = {"win_archive", "sys_archive", "syslog", "ibm_as400"};

    @Override
    public boolean configure(LogStoreInfo storeInfo) throws BaseStatusCode {
        boolean isConfigure = super.configure(storeInfo);

        // The post-configure action runs only when the base configure succeeds; a false result is
        // returned unchanged.
        if(isConfigure) {
            ImplProvider.getPostActionsImpl().postConfigureLogSource(storeInfo);
        }
        return isConfigure;
    }

    @Override
    public boolean includeConfigInfo(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        try {
            ImportLogAdapter importLogAdapter = ImportLogAdapterHandler.getImportLogAdapter();
            JSONObject commonParams = logStoreInfo.getRequestInfo().getJSONObject("COMMON_PARAMS");
            boolean isLocalImport = commonParams.optBoolean("IS_LOCAL_IMPORT");
            // SCHEDULE_PARAMS is optional; when it is absent, null is handed to the adapter, which
            // must then supply the default schedule details.
            JSONObject scheduleParams = commonParams.has("SCHEDULE_PARAMS") ? commonParams.getJSONObject("SCHEDULE_PARAMS") : null;
            DataObject currentDataObject = logStoreInfo.getLogSourceInfo().getLogsourceConfigDO();
            Iterator<?> importSourceRows = currentDataObject.getRows("ITSImportSourceConfigurations");
            List<HashMap<String, String>> defaultInputsList = new ArrayList<>();
            List<JSONObject> scheduleParamsList = new ArrayList<>();
            JSONObject basicScheduleParams = importLogAdapter.getScheduleDetails(scheduleParams);
            // These values are shared by every source's schedule; each source later gets its own
            // copy with its own SCHEDULE_NAME added.
            basicScheduleParams.put("EXECUTE_IMMEDIATELY", true);
            basicScheduleParams.put("MODULE", Constants.LogCollectionType.IMPORT.getType());
            String scheduleType;

            // FREQUENCY alone picks the schedule type: 0 gives a one-time schedule, 3, 4 and 6 or
            // more give a calendar schedule, and 1, 2, 5 or negative values give a periodic one.
            // For example FREQUENCY 5 fails the != 5 test and becomes periodic.
            if(basicScheduleParams.getInt("FREQUENCY") == 0) {
                scheduleType = "ONE_TIME_SCHEDULE";

            } else if(basicScheduleParams.getInt("FREQUENCY") >= 3 && (basicScheduleParams.getInt("FREQUENCY") != 5)) {
                scheduleType = "CALENDAR_SCHEDULE";

            } else {
                scheduleType = "PERIODIC_SCHEDULE";
            }

            while(importSourceRows.hasNext()) {
                // A copy made through toString, so the SCHEDULE_NAME put on one source's params
                // never leaks into the shared base object or into other sources.
                JSONObject params = new JSONObject(basicScheduleParams.toString());
                Row importSource = (Row) importSourceRows.next();
                // Walks from the source row to its file config row and then to its log config row
                // through the DataObject's row links; a missing link makes the next call throw,
                // and that lands in the catch below.
                Row importFileConfigRow = currentDataObject.getRow("ITSImportFileConfigurations", importSource);
                Row importConfigRow = currentDataObject.getRow("ITSImportLogConfigurations", importFileConfigRow);
                Long importStatus = (Long) importConfigRow.get("IMPORT_STATUS");

                // Only imports that have not started yet are scheduled.
                if(!importStatus.equals(ImportStatus.NOT_STARTED.getStatusCode())) {
                    continue;
                }
                HashMap<String, String> defaultInputs = new HashMap<>();
                Long sourceId = (Long) importSource.get("SOURCE_ID");
                defaultInputs.put("SOURCE_ID", String.valueOf(sourceId));

                //Enter status as Not started when configuring import.
                ImportLogCacheHandler.addImportLogDetailsCache(new JSONObject().put("status", ImportStatus.NOT_STARTED.getStatusCode()), sourceId);

                // Local imports are scheduled by the adapter itself, so they stay out of the bulk
                // lists and get no SCHEDULE_ID update here, though their cache entry was still
                // added above.
                if(isLocalImport) {
                    importLogAdapter.createImportSchedule((Long) importSource.get("SOURCE_ID"), (String) importConfigRow.get("IMPORT_TYPE"));
                    continue;
                }
                params.put("SCHEDULE_NAME", "ImportSchedule_" + sourceId);
                // Both lists grow together, so index i in either list and in the bulk result
                // refers to the same source.
                defaultInputsList.add(defaultInputs);
                scheduleParamsList.add(params);
            }

            if(scheduleParamsList.size() > 0) {
                // A single bulk call covers every non-local source; the thread pool name comes
                // from a service property and is null when that property is unset.
                JSONArray result = ScheduleManager.addBulkSchedule(scheduleType, scheduleParamsList ,defaultInputsList, ObjectFactory.getServiceProperty("its.importlog.threadpoolname", null));

                // Relies on the bulk result keeping the order of the input lists, because the
                // SOURCE_ID in defaultInputsList.get(i) is the only link from a response back to
                // its source.
                for(int i = 0; i < result.length(); i++) {
                    HashMap<String, String> defaultInputs = defaultInputsList.get(i);
                    JSONObject scheduleResponse = (JSONObject) result.get(i);

                    if(scheduleResponse != null) {
                        if(scheduleResponse.getBoolean("JobCreated")) {
                            // Finds the source row again by the SOURCE_ID string stored for this
                            // index, then follows the same chain to the log config row that
                            // receives the schedule ID.
                            Row importSourceConfigRow = currentDataObject.getRow("ITSImportSourceConfigurations", new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), defaultInputs.get("SOURCE_ID"), 0));
                            Row importFileConfigRow = currentDataObject.getRow("ITSImportFileConfigurations", importSourceConfigRow);
                            Row importLogConfigRow = currentDataObject.getRow("ITSImportLogConfigurations", importFileConfigRow);

                            // One-time schedules leave SCHEDULE_ID as it was; only periodic and
                            // calendar jobs store the returned ScheduleId, which enableOrDisable
                            // and delete later act on.
                            if(!scheduleType.equals("ONE_TIME_SCHEDULE")) {
                                Long scheduleId = scheduleResponse.getLong("ScheduleId");
                                importLogConfigRow.set("SCHEDULE_ID", scheduleId);
                                currentDataObject.updateRow(importLogConfigRow);
                            }
                        }
                    }
                }
            }
            // Merges the source and log config rows, with their new SCHEDULE_IDs, into the store's
            // config DataObject so those changes go with it.
            logStoreInfo.getConfigDO().merge(currentDataObject);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred configuring import", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    @Override
    public boolean validateCollectorID(LogStoreInfo logSourceInfo) throws BaseStatusCode {
        // Never rejects the request: a given collector ID is kept, and only a missing one is
        // replaced.
        if(logSourceInfo.getLogCollectorID() == null) {
            logSourceInfo.setLogCollectorID(LCCommonDataProvider.getInbuildJDKCollector()); // Set the collector as InBuild collector.
        }
        return true;
    }

    @Override
    protected boolean includeParentConfig(LogStoreInfo storeInfo) throws BaseStatusCode {
        try {
            storeInfo.setConfigDO(initializeLogStoreConfigDO(storeInfo));
            return true;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred configuring import", exp);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Builds one ELAConfiguredLogCollection row and one ITSCollectionVsRemoteNodeMapping row for
     * each import source. It links each source row to its collection row through
     * COLLECTION_CONFIG_ID, then merges the log source's DataObject so the updated source rows are
     * in the result.
     */
    private DataObject initializeLogStoreConfigDO(LogStoreInfo storeInfo) throws Exception {
        DataObject dataObject = PersistenceHandler.getPersistence().constructDataObject();
        JSONObject commonParams = storeInfo.getRequestInfo().getJSONObject("COMMON_PARAMS");
        JSONObject credentialJson = commonParams.optJSONObject("CREDENTIAL_JSON");
        // Default authentication applies only when IS_AUTH_REQUIRED is present, not null and
        // false; a missing or null flag counts as authentication required.
        boolean useDefaultAuthentication = !credentialJson.isNull("IS_AUTH_REQUIRED") &&
                !credentialJson.getBoolean("IS_AUTH_REQUIRED");
        String userName = credentialJson.optString("USERNAME", "");
        String secretKey = credentialJson.optString("SECRET_KEY", "");
        LogSourceInfo logSourceInfo = storeInfo.getLogSourceInfo();
        Iterator<?> importSourceIterator = logSourceInfo.getLogsourceConfigDO().getRows("ITSImportSourceConfigurations");
        // Every source in the request maps to the same remote device, and the device name is used
        // as both the node name and the IP address for the cache lookup.
        String remoteDeviceName = commonParams.getJSONObject("CREDENTIAL_JSON").getJSONObject("REMOTE_DEVICE").getString("DEVICE_NAME");
        NetworkNodeInfo info = new NetworkNodeInfo();
        info.setName(remoteDeviceName);
        info.setIpaddress(remoteDeviceName);
        // Only for the AWS-S3 protocol is the site ID set to "-1" before the lookup.
        if(credentialJson.optString("PROTOCOL_NAME","").equals("AWS-S3")) {
        	info.setSiteID("-1");
        }
        // The looked-up node replaces the probe object; its serial ID is what each mapping row
        // stores.
        info =  NodeCacheHandler.findNetworkNodeInfo(info);

        while (importSourceIterator.hasNext()) {

            Row configuredCollectionRow = new Row("ELAConfiguredLogCollection");
            configuredCollectionRow.set("FORMAT_CONFIG_ID", storeInfo.getFormatConfigID());
            configuredCollectionRow.set("COLLECTOR_ID", storeInfo.getLogCollectorID());
            configuredCollectionRow.set("TIME_ZONE", commonParams.optString("TIME_ZONE"));

            // The credential is resolved from the same request data on every pass of the loop.
            BaseCredential credential = ImportUtils.getCredential(storeInfo.getRequestInfo());

            // An existing credential ID is reused. Otherwise a new credential entry is created
            // only when authentication is required and a username or secret key was given, and
            // that happens on each pass, so two sources get two entries. In all other cases
            // AUTH_CREDENTIAL_ID stays unset.
            if (credential.getAuthCredentialId() != null) {
                configuredCollectionRow.set("AUTH_CREDENTIAL_ID", credential.getAuthCredentialId());
            } else if(!useDefaultAuthentication && (!userName.isEmpty() || !secretKey.isEmpty())) {
                DataObject credentialDataObject = DBHandler.getPersistenceObject().constructDataObject();
                CredentialHandler.createNewCredentialEntry(credential, credentialDataObject, true);
                configuredCollectionRow.set("AUTH_CREDENTIAL_ID", credentialDataObject.getFirstValue("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
            }

            dataObject.addRow(configuredCollectionRow);

            Row importSourceRow = (Row) importSourceIterator.next();
            // The COLLECTION_CONFIG_ID read from the newly added collection row is copied to the
            // source row and to the mapping row, so all three stay linked in the DataObjects.
            importSourceRow.set("COLLECTION_CONFIG_ID", configuredCollectionRow.get("COLLECTION_CONFIG_ID"));
            logSourceInfo.getLogsourceConfigDO().updateRow(importSourceRow);

            Row remoteNodeMappingRow = new Row("ITSCollectionVsRemoteNodeMapping");
            remoteNodeMappingRow.set("COLLECTION_CONFIG_ID", configuredCollectionRow.get("COLLECTION_CONFIG_ID"));
            remoteNodeMappingRow.set("NODE_INFO_ID", info.getSerialID());
            dataObject.addRow(remoteNodeMappingRow);
        }

        dataObject.merge(logSourceInfo.getLogsourceConfigDO());
        return dataObject;
    }

    @Override
    public boolean enable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        return enableOrDisable(logStoreInfo, true);
    }

    private boolean enableOrDisable(LogStoreInfo logStoreInfo, boolean status) throws BaseStatusCode {
        // BaseStatusCode errors pass through unchanged so their specific codes survive; any other
        // exception, such as a missing IMPORT_IDS array, becomes a generic status code.
        try{
            JSONArray importIdsJsonArray = logStoreInfo.getRequestInfo().getJSONArray("IMPORT_IDS");
            Long[] sourceIds = JSONUtil.toLongArray(importIdsJsonArray);
            return enableOrDisable(sourceIds, status);
        } catch (BaseStatusCode be){
            throw be;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while enabling/disabling import schedule", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Sets every listed source that has a schedule to DISABLED, or from DISABLED back to SUCCESS.
     * It then reports the number of changed sources to the feature adapter, which persists the
     * DataObject, and toggles only the schedules of those sources.
     */
    public boolean enableOrDisable(Long[] sourceIds, boolean status) throws BaseStatusCode{
        SelectQuery selectQuery = LogSourceConfigUtil.getCommonSelectQuery();
        ImportUtils.includeSelectQueryConfigurationInput(selectQuery);

        try{
            selectQuery.setCriteria(new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceIds, 8));
            DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
            Iterator<?> importSourceConfigIterator = dataObject.getRows("ITSImportSourceConfigurations");
            List<Long> scheduleIdList = new ArrayList<>();

            while(importSourceConfigIterator.hasNext()) {
                Row importSourceConfigRow = (Row) importSourceConfigIterator.next();
                Row importFileConfigRow = dataObject.getRow("ITSImportFileConfigurations", importSourceConfigRow);
                Row importLogConfigRow = dataObject.getRow("ITSImportLogConfigurations", importFileConfigRow);
                Long statusCode = (Long) importLogConfigRow.get("IMPORT_STATUS");
                Long scheduleId = (Long) importLogConfigRow.get("SCHEDULE_ID");

                // Sources without a schedule (SCHEDULE_ID -1) are skipped entirely: their status
                // stays as it is and they are not counted.
                if(scheduleId.longValue() != -1L) {
                    // && binds tighter than ||, so disabling changes any source not already
                    // DISABLED, while enabling changes only DISABLED sources. For example,
                    // enabling a source already in SUCCESS neither changes nor counts it.
                    if(!status && !statusCode.equals(ImportStatus.DISABLED.getStatusCode())
                            || status && statusCode.equals(ImportStatus.DISABLED.getStatusCode())) {
                        // A re-enabled source always becomes SUCCESS, whatever its status was
                        // before it was disabled.
                        importLogConfigRow.set("IMPORT_STATUS", status ? ImportStatus.SUCCESS.getStatusCode() : ImportStatus.DISABLED.getStatusCode());
                        dataObject.updateRow(importLogConfigRow);

                        // The cache entry is dropped only when disabling; enabling leaves the
                        // cache as it is.
                        if(!status) {
                            ImportLogCacheHandler.removeImportLogDetailsCache((Long) importSourceConfigRow.get("SOURCE_ID"));
                        }
                        scheduleIdList.add(scheduleId);
                    }
                }
            }
            // Update Module status
            ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("IMPORT_LOGS", status, scheduleIdList.size(), Persistence.class.getMethod("update", DataObject.class), DBHandler.getPersistenceObject(), dataObject);
            // Schedules are toggled only after the feature adapter has validated and persisted the
            // status changes; if that step throws, no schedule is changed.
            ObjectFactory.getInstance().getScheduler().enableOrDisableSchedule(JSONUtil.longListToJsonArray(scheduleIdList), status);
            return true;
        } catch (BaseStatusCode be){
            throw be;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while enabling/disabling import schedule", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    public boolean disable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        return enableOrDisable(logStoreInfo, false);
    }

    @Override
    public boolean update(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        // Updating an import store is not supported; the call always reports false and changes
        // nothing.
        return false;
    }

    @Override
    public boolean delete(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        try {
            JSONArray importIdsJsonArray = logStoreInfo.getRequestInfo().getJSONArray("IMPORT_IDS");
            Long[] sourceIds = JSONUtil.toLongArray(importIdsJsonArray);
            Criteria criteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceIds, 8);
            return delete(criteria);
        } catch (BaseStatusCode be){
            throw be;
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting import schedule", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Deletes every import source matched by the criteria, together with its schedule, collection
     * row and cache entry, and also its credential and configured format when no other source
     * still uses them. Exceptions propagate as thrown.
     */
    public boolean delete(Criteria criteria) throws Exception {
        SelectQuery selectQuery = LogSourceConfigUtil.getCommonSelectQuery();
        ImportUtils.includeSelectQueryConfigurationInput(selectQuery);
        HashSet<Long> appIdDeleteList = new HashSet<>();
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        ImportLogAdapter importLogAdapter = ImportLogAdapterHandler.getImportLogAdapter();
        // The adapter gets the full DataObject before any row is removed from it.
        importLogAdapter.deleteImport(dataObject);
        Iterator<?> importSourceRows = dataObject.getRows("ITSImportSourceConfigurations");
        List<Long> scheduleIdList = new ArrayList<>();
        HashSet<Long> credentialIdList = new HashSet<>();
        ArrayList<Row> rowsToDelete = new ArrayList<>();
        // The number of matched sources decides which of the two reference checks below is used.
        int sourceCount = dataObject.size("ITSImportSourceConfigurations");
        int deleteCount = 0;

        while (importSourceRows.hasNext()) {
            Row importSourceRow = (Row) importSourceRows.next() ;
            Row importFileConfigRow = dataObject.getRow("ITSImportFileConfigurations", importSourceRow);
            Row importLogConfigRow = dataObject.getRow("ITSImportLogConfigurations", importFileConfigRow);
            Long scheduleId = (Long) importLogConfigRow.get("SCHEDULE_ID");
            Long status = (Long) importLogConfigRow.get("IMPORT_STATUS");

            // deleteCount counts sources that are running or have a schedule; it is passed to the
            // feature adapter as the number of entries leaving the feature.
            if(ImportStatus.getImportStatus(status).isImportRunning() || scheduleId.longValue() != -1L){
                deleteCount++;
            }
            Row configuredCollectionRow = dataObject.getRow("ELAConfiguredLogCollection", importSourceRow);
            Long appId = (Long) importSourceRow.get("FORMAT_CONFIG_ID");
            Long authCredentialId = (Long) configuredCollectionRow.get("AUTH_CREDENTIAL_ID");
            Criteria appIdCriteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "FORMAT_CONFIG_ID"), appId, 0);
            // Both totals count matching rows across the whole database, not just among the
            // sources being deleted.
            int totalAppIdCount = ImplProvider.getDBUtilImpl().getCountInt("ITSImportSourceConfigurations", appIdCriteria);
            Criteria credentialIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"), authCredentialId, 0);
            int totalCredentialIdCount = ImplProvider.getDBUtilImpl().getCountInt("ELAConfiguredLogCollection", credentialIdCriteria);

            // With several sources, the app or credential counts as unused only if every database
            // row using it is also matched by the deletion criteria. For example, an app used by 3
            // sources with 2 being deleted gives 3 != 2, so it is kept. With a single source, a
            // total of 1 means this source is the only user.
            if(sourceCount > 1) {
                SelectQuery sourceSelectQuery = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));
                sourceSelectQuery.addJoin(new Join("ITSImportSourceConfigurations", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
                sourceSelectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
                sourceSelectQuery.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"));
                sourceSelectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
                sourceSelectQuery.setCriteria(appIdCriteria.and(criteria));
                DataObject appListDataObject = PersistenceHandler.getPersistence().get(sourceSelectQuery);

                // Delete the app only if every source using it is being deleted.
                if(totalAppIdCount == appListDataObject.size("ITSImportSourceConfigurations")) {
                    appIdDeleteList.add(appId);
                }
                // The same join query is reused with the credential criteria; here the rows
                // counted are the collection rows.
                sourceSelectQuery.setCriteria(credentialIdCriteria.and(criteria));
                DataObject credentialDataObject = PersistenceHandler.getPersistence().get(sourceSelectQuery);

                if(totalCredentialIdCount == credentialDataObject.size("ELAConfiguredLogCollection")) {
                    credentialIdList.add(authCredentialId);
                }

            } else{
                if(totalAppIdCount == 1) {
                    appIdDeleteList.add(appId);
                }
                if(totalCredentialIdCount == 1) {
                    credentialIdList.add(authCredentialId);
                }
            }

            if(scheduleId.longValue() != -1L) {
                scheduleIdList.add(scheduleId);
            }
            // Collection rows are gathered here and removed only after the loop, and after any
            // schedules have been deleted.
            rowsToDelete.add(configuredCollectionRow);
            ImportLogCacheHandler.removeImportLogDetailsCache((Long) importSourceRow.get("SOURCE_ID"));
        }

        // The scheduler is called only when at least one matched source had a schedule.
        if(!scheduleIdList.isEmpty()) {
            ObjectFactory.getInstance().getScheduler().deleteSchedule(JSONUtil.longListToJsonArray(scheduleIdList));
        }

        for(Row deleteRow : rowsToDelete) {
            dataObject.deleteRow(deleteRow);
        }
        // Update Module status
        ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("IMPORT_LOGS", false, deleteCount, Persistence.class.getMethod("update", DataObject.class), DBHandler.getPersistenceObject(), dataObject);

        // Credentials are removed only after that step has run; a false result from
        // deleteCredential is only logged and does not stop the deletion.
        for(Long authCredentialID : credentialIdList) {
            if(CredentialHandler.deleteCredential(authCredentialID)) {
                LOGGER.log(Level.INFO, "Credential deleted successfully for import deletion");
            } else {
                LOGGER.log(Level.INFO, "Unable to delete credential, it's maybe used by other modules. So skipping credential deletion.");
            }
        }
        // Formats in appIdDeleteList whose identity is not in the constant list are left in place.
        if(appIdDeleteList.size() > 0) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ELAConfiguredLogFormats");
            deleteQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
            Criteria appDeleteCriteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), APP_FORMAT_TO_DELETE_AFTER_IMPORT_DELETE, 8);
            appDeleteCriteria = appDeleteCriteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), appIdDeleteList.toArray(new Long[0]), 8));
            deleteQuery.setCriteria(appDeleteCriteria);
            PersistenceHandler.getPersistence().delete(deleteQuery);
        }
        return true;
    }
}
