/*
 * Loads archive settings from the database into in-memory singletons and the Container cache,
 * serves them as JSON, and writes create, update, disable, delete and priority changes back to the
 * ArchiveConfigurations, extended, centralized and SSH tables. Each update method compares request
 * JSON keys with the stored row through addOrUpdateRow and collects the names of changed columns.
 * It writes to the database only when that list is non-empty, then reloads the in-memory copy.
 * Configurations whose location type is not LOCAL also pass through a handler from
 * ArchiveStorageConfigHandlerFactory for location-specific data. A map from lower-cased server
 * name to SERVER_ID is shared by addServerEntry, iterateServerTable and
 * deleteStorageSummaryServers, and updateStorageMap fills it.
 */
package com.calvodex.ela.server.archive.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.client.ArchiveOperationHandler;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.aws.AWSUtils;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.ela.server.settings.systemdiagnostics.modules.ELAModule;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so all state lives in the static fields below and in the Container
 * and singleton objects they touch.
 */
public class ArchiveConfigurationManager {

    private static final Logger LOGGER = Logger.getLogger(ArchiveConfigurationManager.class.getName());
    /**
     * Singleton captured once at class load. loadExtendedArchiveConfigurations overwrites its
     * fields in place, and getCentralizedArchiveConfiguration reads the notifier email from it.
     */
    private static ExtendedArchiveConfiguration extendedConfig = ExtendedArchiveConfiguration.getInstance();
    /**
     * Singleton for the SSH settings of centralized archiving. It is filled only when a
     * CentralizedArchiveSSHConfigurations row exists; otherwise it keeps its earlier values.
     */
    private static CentralizedArchiveSSHConfiguration centralSSH = CentralizedArchiveSSHConfiguration.getInstance();


    /**
     * Loads only the extended settings; loadCentralizedArchiveConfigurations loads these as well
     * and adds the centralized and SSH settings.
     */
    public static void loadDefaultArchiveConfigurations() {

        loadExtendedArchiveConfigurations();

    }

    /**
     * Maps a lower-cased server name to its SERVER_ID in ArchiveConfiguredServers. Keys are
     * lower-cased on both insert and lookup, so names that differ only in case share one ID. It is
     * a plain HashMap with no locking around it.
     */
    private static HashMap<String, Long> archiveServerStatusMap = new HashMap<>();


    /**
     * Returns the live map, not a copy, so callers see the shared entries and can change them.
     */
    public static HashMap<String, Long> getArchiveServerStatusMap() {
        return archiveServerStatusMap;
    }

    /**
     * Reloads the extended settings first. It then copies the single centralized row into the
     * Container's centralized config and, if one exists, the single SSH row into centralSSH. A
     * DataAccessException is printed, and fields not yet set keep their earlier values.
     */
    public static void loadCentralizedArchiveConfigurations() {

        loadExtendedArchiveConfigurations();

        SelectQuery query = new SelectQueryImpl(Table.getTable("CentralizedArchiveConfigurations"));
        query.addSelectColumn(Column.getColumn("CentralizedArchiveConfigurations", "*"));

        SelectQuery sshQuery = new SelectQueryImpl(Table.getTable("CentralizedArchiveSSHConfigurations"));
        sshQuery.addSelectColumn(Column.getColumn("CentralizedArchiveSSHConfigurations", "*"));

        try {

            DataObject configDO = PersistenceDBUtil.getPersistence().get(query);
            Row row = configDO.getFirstRow("CentralizedArchiveConfigurations");

            Container.getCentralizedConfig().setCentralizedArchivingEnabled((Boolean) row.get("ENABLE_CENTRALIZED_ARCHIVING"));
            Container.getCentralizedConfig().setArchiveStoreRetentionTime((Long) row.get("ARCHIVE_STORE_RETENTION_TIME"));
            Container.getCentralizedConfig().setArchiveStoreRetentionMode((String) row.get("ARCHIVE_STORE_RETENTION_MODE"));
            Container.getCentralizedConfig().setLoadedArchiveRetentionTime((Long) row.get("LOADED_ARCHIVE_RETENTION_TIME"));
            Container.getCentralizedConfig().setLoadedArchiveRetentionMode((String) row.get("LOADED_ARCHIVE_RETENTION_MODE"));
            Container.getCentralizedConfig().setArchiveIntegrity((Boolean) row.get("ENABLE_INTEGRITY"));

            DataObject sshConfigDO = PersistenceDBUtil.getPersistence().get(sshQuery);
            // With no SSH row, centralSSH is left untouched; getCentralizedArchiveConfiguration
            // then falls back to a default location when its archive location is null.
            if(!sshConfigDO.isEmpty()) {
                Row sshRow = sshConfigDO.getFirstRow("CentralizedArchiveSSHConfigurations");
                centralSSH.setArchiveLocation((String) sshRow.get("ARCHIVE_LOCATION"));
                centralSSH.setSSHServerName((String) sshRow.get("SSH_SERVERNAME"));
                centralSSH.setSSHUserName((String) sshRow.get("SSH_USERNAME"));
                centralSSH.setSSHPassword((String) sshRow.get("SSH_PASSWORD"));
                centralSSH.setSSHPort((Long) sshRow.get("SSH_PORT"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }


    }

    /**
     * Reads the first ExtendedArchiveConfigurations row and copies its seven columns into the
     * extendedConfig singleton. updateExtendedArchiveConfigurations calls it again after writing,
     * so the singleton matches the table.
     */
    private static void loadExtendedArchiveConfigurations(){

        SelectQuery query = new SelectQueryImpl(Table.getTable("ExtendedArchiveConfigurations"));
        query.addSelectColumn(Column.getColumn("ExtendedArchiveConfigurations", "*"));

        try {

            DataObject configDO = PersistenceDBUtil.getPersistence().get(query);
            Row row = configDO.getFirstRow("ExtendedArchiveConfigurations");


            extendedConfig.setArchiveNotifierEmail((String) row.get("ARCHIVE_NOTIFIER_EMAIL"));
            extendedConfig.setArchiveFileSizeLimit((Long) row.get("ARCHIVE_FILE_SIZE_LIMIT"));
            extendedConfig.setArchiveFileSizeMode((String) row.get("ARCHIVE_FILE_SIZE_MODE"));
            extendedConfig.setNumberOfFilesInArchive((Long) row.get("NUMBER_OF_FILES_LIMIT"));
            extendedConfig.setLoadingProcessorThreads((Long) row.get("LOADING_PROCESSOR_THREADS"));
            extendedConfig.setLastRetentionScheduleTime((Long) row.get("LAST_RETENTION_SCHEDULE_TIME"));
            extendedConfig.setIndexDataAvailableStartTime((Long) row.get("INDEX_DATA_AVAILABLE_START_TIME"));

        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the JSON view of one cached configuration and returns null when the Container has no
     * entry for configID. Device and group selections are added only for non-default configs. For
     * location types other than LOCAL, the storage handler adds location-specific keys to the same
     * object. On JSONException the partly filled object is still returned.
     */
    public static JSONObject getArchiveConfiguration(Long configID) {
        JSONObject resJsonObj = new JSONObject();
        try {
            ArchiveConfiguration config = Container.getConfigFromID(configID);
            if(config == null) {
                LOGGER.log(Level.WARNING, "No ArchiveConfiguration found for configID: {0}", configID);
                return null;
            }
            if(!config.isDefault()){
                selectedDevices(resJsonObj,configID);
            }
            resJsonObj.put("IS_DEFAULT_CONFIG", config.isDefault());
            resJsonObj.put("ENABLE_ARCHIVING", config.isArchivingEnabled());
            resJsonObj.put("CONFIG_NAME", config.getName());
            resJsonObj.put("ENABLE_ARCHIVE_ENCRYPTION", config.isEncryptionEnabled());
            resJsonObj.put("ENABLE_ARCHIVE_TIMESTAMPING", config.isTimeStampingEnabled());
            resJsonObj.put("LOCATION_TYPE", config.getLocationType());
            resJsonObj.put("ARCHIVE_FLATFILES_LOCATION", config.getArchiveFlatFilesLocation());
            resJsonObj.put("ARCHIVE_ZIPFILES_LOCATION", config.getArchiveZipFilesLocation());
            resJsonObj.put("ZIP_CREATION_INTERVAL_TIME", config.getZipCreationtTime());
            resJsonObj.put("ZIP_CREATION_INTERVAL_MODE", config.getZipCreationIntervalMode());
            resJsonObj.put("FILE_CREATION_INTERVAL_TIME", config.getFileCreationTime());
            resJsonObj.put("FILE_CREATION_INTERVAL_MODE", config.getFileCreationIntervalMode());
            resJsonObj.put("ARCHIVE_STORE_RETENTION_TIME", config.getArchiveStoreRetentionTime());
            resJsonObj.put("ARCHIVE_STORE_RETENTION_MODE", config.getArchiveStoreRetentionMode());
            resJsonObj.put("ARCHIVE_LOG_TYPE", config.getArchiveLogType());
            resJsonObj.put("LOADED_ARCHIVE_RETENTION_TIME", config.getLoadedArchiveRetentionTime());
            resJsonObj.put("LOADED_ARCHIVE_RETENTION_MODE", config.getLoadedArchiveRetentionMode());
            resJsonObj.put("ENABLE_INTEGRITY", config.isIntegrityEnabled());

            Long locationType = config.getLocationType();
            // LOCAL has no storage handler; any other type, such as CLOUD or REMOTE, gets its
            // handler from the factory keyed by the location type value.
            if(!locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue())){
                AbstractArchiveStorageConfigHandler abstractArchiveStorageConfigHandler = ArchiveStorageConfigHandlerFactory.getArchiveConfigurationObject(locationType);
                abstractArchiveStorageConfigHandler.getArchiveConfiguration(resJsonObj,config);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Exception in setting resJsonObj: {0}", resJsonObj.toString());
        }
        return resJsonObj;
    }



    /**
     * Adds the configured group and host IDs as JSON arrays, plus a DISPLAY_TEXT string that
     * ArchiveUtil builds from both sets. It reads the Container entry directly, so configID must
     * already be cached.
     */
    public static void selectedDevices(JSONObject resJsonObj,Long configID){

        try {
            Set<Long> selectedGroups = Container.getConfigFromID(configID).groupIDsConfigured();
            Set<Long> selectedDevices = Container.getConfigFromID(configID).hostIDsConfigured();
            resJsonObj.put("selectedGroups", new JSONArray(selectedGroups));
            resJsonObj.put("selectedDevices", new JSONArray(selectedDevices));
            resJsonObj.put("DISPLAY_TEXT", ArchiveUtil.getHostNameFromHostIdAndGroupId(selectedGroups,selectedDevices));

        } catch (JSONException e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Exception in setting populateSelectedDevicesData: {0}", resJsonObj.toString());
        }
    }


    /**
     * Copies every listed column of an ArchiveConfigurations row into the given in-memory config,
     * casting each to its expected type, so the row must carry all these columns.
     */
    public static void setConfig(Row row,ArchiveConfiguration archiveConfig) throws DataAccessException {

        archiveConfig.setIsDefault((Boolean)row.get("IS_DEFAULT_CONFIG"));
        archiveConfig.setArchivingStatus((Boolean)row.get("ENABLE_ARCHIVING"));
        archiveConfig.setPriority((Long) row.get("CONFIG_PRIORITY"));
        archiveConfig.setEnableConfig((Boolean)row.get("IS_ENABLED"));
        archiveConfig.setName((String)row.get("CONFIG_NAME"));
        archiveConfig.setEncryptionStatus((Boolean) row.get("ENABLE_ARCHIVE_ENCRYPTION"));
        archiveConfig.setArchiveStoreRetentionTime((Long)row.get("ARCHIVE_STORE_RETENTION_TIME"));
        archiveConfig.setArchiveStoreRetentionMode((String)row.get("ARCHIVE_STORE_RETENTION_MODE"));
        archiveConfig.setArchiveLogType((String)row.get("ARCHIVE_LOG_TYPE"));
        archiveConfig.setArchiveFlatFilesLocation((String)row.get("ARCHIVE_FLATFILES_LOCATION"));
        archiveConfig.setArchiveZipFilesLocation((String) row.get("ARCHIVE_ZIPFILES_LOCATION"));
        archiveConfig.setLocationType((Long)row.get("LOCATION_TYPE"));
        archiveConfig.setLoadedArchiveRetentionTime((Long) row.get("LOADED_ARCHIVE_RETENTION_TIME"));
        archiveConfig.setLoadedArchiveRetentionMode((String)row.get("LOADED_ARCHIVE_RETENTION_MODE"));
        archiveConfig.setFileCreationTime((Long) row.get("FILE_CREATION_INTERVAL_TIME"));
        archiveConfig.setFileCreationMode((String)row.get("FILE_CREATION_INTERVAL_MODE"));
        archiveConfig.setZipCreationTime((Long) row.get("ZIP_CREATION_INTERVAL_TIME"));
        archiveConfig.setZipCreationMode((String)row.get("ZIP_CREATION_INTERVAL_MODE"));
        archiveConfig.setTimeStampingStatus((Boolean) row.get("ENABLE_ARCHIVE_TIMESTAMPING"));
        archiveConfig.setNativeFileHandleProperty((Boolean) row.get("NATIVE_HANDLE_FOR_ARCHIVE"));
        archiveConfig.setArchiveIntegrity((Boolean) row.get("ENABLE_INTEGRITY"));
        archiveConfig.setServerId((Long)row.get("SERVER_ID"));
    }

    /**
     * Re-reads the stored row for configID and applies it to the Container's cached object, so
     * call it after a change has been written. Any exception, including a missing row or cache
     * entry, is only logged.
     */
    public static void setConfig(Long configID) {

        try {
            DataObject archiveConfigDO = ArchiveUtil.getDOForTableWithRespectToID("ArchiveConfigurations", "ID", configID);
            Row row = archiveConfigDO.getFirstRow("ArchiveConfigurations");

            setConfig(row, Container.getConfigFromID(configID));

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in setting archive config for configID: {0} , {1}", new Object[]{configID, e.toString()});
        }
    }



    /**
     * Merges the centralized config, the notifier email from the extended singleton and the SSH
     * settings into one JSON object. SSH_PASSWORD is not put in the response. On JSONException the
     * partly filled object is returned.
     */
    public static JSONObject getCentralizedArchiveConfiguration() {
        JSONObject archiveConfig = new JSONObject();

        try {

            CentralizedArchiveConfiguration centralizedConfig = Container.getCentralizedConfig();
            archiveConfig.put("ENABLE_CENTRALIZED_ARCHIVING", centralizedConfig.isCentralizedArchivingEnabled());
            archiveConfig.put("ARCHIVE_STORE_RETENTION_TIME", centralizedConfig.getarchiveStoreRetentionTime());
            archiveConfig.put("ARCHIVE_STORE_RETENTION_MODE",centralizedConfig.getArchiveStoreRetentionMode());
            archiveConfig.put("LOADED_ARCHIVE_RETENTION_TIME", centralizedConfig.getLoadedArchiveRetentionTime());
            archiveConfig.put("LOADED_ARCHIVE_RETENTION_MODE", centralizedConfig.getLoadedArchiveRetentionMode());
            archiveConfig.put("ARCHIVE_NOTIFIER_EMAIL", extendedConfig.getArchiveNotifierEmail());
            archiveConfig.put("ENABLE_INTEGRITY", centralizedConfig.isIntegrityEnabled());

            // With no stored location, the default is the server.dir system property joined with
            // an archive folder; for example, /opt/server becomes /opt/server/archive on a Unix
            // separator.
            if(centralSSH.getArchiveLocation() == null){
                archiveConfig.put("ARCHIVE_LOCATION", System.getProperty("server.dir") + File.separator + "archive");
            }
            else{
                archiveConfig.put("ARCHIVE_LOCATION", centralSSH.getArchiveLocation());
            }
            archiveConfig.put("SSH_SERVERNAME", centralSSH.getSSHServerName());
            archiveConfig.put("SSH_USERNAME", centralSSH.getSSHUserName());
            archiveConfig.put("SSH_PORT", centralSSH.getSSHPort());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return archiveConfig;
    }

    /**
     * Compares each of seven request keys with the single stored row and returns the names that
     * differ. The row is written and the singleton reloaded only when something changed. Keys
     * absent from the request stay as stored.
     */
    public static ArrayList<String> updateExtendedArchiveConfigurations(JSONObject reqJsonObject) throws Exception {

        ArrayList<String> configChanges = new ArrayList<>();
        SelectQuery extendedArchConfigQuery = new SelectQueryImpl(Table.getTable("ExtendedArchiveConfigurations"));
        extendedArchConfigQuery.addSelectColumn(Column.getColumn("ExtendedArchiveConfigurations", "*"));

        DataObject extendedArchConfigDO = PersistenceDBUtil.getPersistence().get(extendedArchConfigQuery);
        Row row = extendedArchConfigDO.getFirstRow("ExtendedArchiveConfigurations");

        //Changes made in Notifier Email
        addOrUpdateRow(extendedArchConfigDO.isEmpty(),row, reqJsonObject, configChanges, "ARCHIVE_NOTIFIER_EMAIL",  new String());
        // The last argument only selects the comparison type in addOrUpdateRow; its value is never
        // stored.
        addOrUpdateRow(extendedArchConfigDO.isEmpty(),row, reqJsonObject, configChanges, "ARCHIVE_FILE_SIZE_LIMIT",  new Long(1));
        addOrUpdateRow(extendedArchConfigDO.isEmpty(),row, reqJsonObject, configChanges, "ARCHIVE_FILE_SIZE_MODE",  new String());
        addOrUpdateRow(extendedArchConfigDO.isEmpty(),row, reqJsonObject, configChanges, "NUMBER_OF_FILES_LIMIT",  new Long(1));
        addOrUpdateRow(extendedArchConfigDO.isEmpty(),row, reqJsonObject, configChanges, "LOADING_PROCESSOR_THREADS",  new Long(1));
        addOrUpdateRow(extendedArchConfigDO.isEmpty(),row, reqJsonObject, configChanges, "LAST_RETENTION_SCHEDULE_TIME",  new Long(1));
        addOrUpdateRow(extendedArchConfigDO.isEmpty(),row, reqJsonObject, configChanges, "INDEX_DATA_AVAILABLE_START_TIME",  new Long(1));

        // An unchanged request makes no database write and leaves the singleton as loaded.
        if(!configChanges.isEmpty()){
            extendedArchConfigDO.updateRow(row);
            PersistenceDBUtil.getPersistence().update(extendedArchConfigDO);
            loadExtendedArchiveConfigurations();

        }
        return configChanges;
    }

    /**
     * Applies only the ENABLE_ARCHIVING key from the request to the stored row, writing it and
     * refreshing the cache when it differs. For a config whose type is not LOCAL, the storage
     * handler is asked to refresh its settings whether or not the flag changed. The returned
     * handler carries the changed column names.
     */
    public static ChangesHandler disableArchiving(JSONObject reqJsonObject, Long configID) throws JSONException, DataAccessException {

        ArrayList<String> configsChanged = new ArrayList<String>();
        DataObject configDO = ArchiveUtil.getDOForTableWithRespectToID("ArchiveConfigurations","ID",configID);
        Row row = configDO.getFirstRow("ArchiveConfigurations");
        Long locationType = (Long) row.get("LOCATION_TYPE");
        String zipLocation = (String) row.get("ARCHIVE_ZIPFILES_LOCATION");
        String flatfileLocation = (String) row.get("ARCHIVE_FLATFILES_LOCATION");
        String configName =(String) row.get("CONFIG_NAME");

        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configsChanged, "ENABLE_ARCHIVING", Boolean.TRUE);
        // The true flag marks an existing config, as in updateConfig; newConfig passes false.
        ChangesHandler changesHandler = new ChangesHandler(configID,true);

        if(!configsChanged.isEmpty()){
            configDO.updateRow(row);
            PersistenceDBUtil.getPersistence().update(configDO);
            setConfig(configID);
        }
        changesHandler.setConfigChanges(configsChanged);

        if(!locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue())) {
            AbstractArchiveStorageConfigHandler abstractArchiveStorageConfigHandler = ArchiveStorageConfigHandlerFactory.getArchiveConfigurationObject(locationType);
            abstractArchiveStorageConfigHandler.setConfig(configID);
        }
        LOGGER.log(Level.INFO, "Config Disabled for :- {0} , Zipfileslocation : {1} , Tempfilelocation: {2} ", new Object[]{configName, zipLocation, flatfileLocation});
        return changesHandler;
    }

    private static String getZipFilePath(JSONObject reqJsonObject){
        Long locationType = reqJsonObject.getLong("LOCATION_TYPE");
        String zipFilePath = reqJsonObject.getString("ARCHIVE_ZIPFILES_LOCATION");
        if(locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())){
            String bucketName = reqJsonObject.getString("BUCKET_NAME");
            zipFilePath = "s3://"+bucketName+"/"+zipFilePath;
            // The regex \\\\ matches one literal backslash, so Windows-style separators from the
            // request become URL separators.
            zipFilePath = zipFilePath.replaceAll("\\\\","/");
        }
        else{
            if(!SecurityFileUtil.isListedDirectory(zipFilePath,Container.getBlacklistedPaths())){
                File zipFile = new File(zipFilePath);
                zipFilePath = ArchiveUtil.resolveArchiveLocation(zipFile,zipFilePath);
            }
        }
        return zipFilePath;
    }

    /**
     * Applies the same blacklist check and resolution as the non-cloud branch of getZipFilePath,
     * this time to the flat file location.
     */
    private static String getFlatFilePath(String flatFilePath){
            if(!SecurityFileUtil.isListedDirectory(flatFilePath,Container.getBlacklistedPaths())) {
                File flatFile = new File(flatFilePath);
                flatFilePath =  ArchiveUtil.resolveArchiveLocation(flatFile,flatFilePath);
            }
        return flatFilePath;
    }

    /**
     * Looks up the cloud account for HOST_ID and stores it in the request as CLOUD_ACCOUNT_ID so
     * later handlers can read it, then returns it. A DataAccessException is logged and gives null.
     */
    private static Long getCloudAccountIdFromHostId(JSONObject reqJsonObject) {
        String hostId = reqJsonObject.getString("HOST_ID");
        try {
            Long cloudAccountId = Long.parseLong(CommonFunctions.getCloudAccountId(hostId));
            reqJsonObject.put("CLOUD_ACCOUNT_ID",cloudAccountId);
            return cloudAccountId;
        } catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "Exception in fetching cloudaccountId", dataAccessException);
            return null;
        }
    }

    /**
     * Creates a policy. It resolves both paths and writes them back into the request, then fills a
     * new row from the request keys and takes the next priority from the Container. It registers
     * or reuses a server entry, generates the row ID, writes the row and adds the selected device
     * and group mappings. For types other than LOCAL, the request, now holding CONFIG_ID and
     * SERVER_ID, also goes to the storage handler.
     */
    public static ChangesHandler newConfig(JSONObject reqJsonObject) throws JSONException, DataAccessException {
        DataObject configDO = DataAccess.constructDataObject();

        String flatFilePath =  getFlatFilePath(reqJsonObject.getString("ARCHIVE_FLATFILES_LOCATION"));
        String zipFilePath =  getZipFilePath(reqJsonObject);
        // Writing the resolved paths back means addToRowFromJSONReq and the storage handler store
        // the resolved values rather than the raw input.
        reqJsonObject.put("ARCHIVE_FLATFILES_LOCATION", flatFilePath);
        reqJsonObject.put("ARCHIVE_ZIPFILES_LOCATION", zipFilePath);

        Boolean integrityStatus = reqJsonObject.getBoolean("ENABLE_INTEGRITY");
        Row configRow = new Row("ArchiveConfigurations");

        configRow.set("CONFIG_PRIORITY", Container.getNewPriority());
        // Each call copies a key only if the request has it; the default argument just picks
        // getString, getLong or getBoolean.
        addToRowFromJSONReq(configRow, reqJsonObject, "ENABLE_ARCHIVING", Boolean.TRUE);
        addToRowFromJSONReq(configRow, reqJsonObject, "CONFIG_NAME", "");
        addToRowFromJSONReq(configRow, reqJsonObject, "ENABLE_ARCHIVE_ENCRYPTION", Boolean.TRUE);
        addToRowFromJSONReq(configRow, reqJsonObject, "ENABLE_ARCHIVE_TIMESTAMPING", Boolean.TRUE);
        addToRowFromJSONReq(configRow, reqJsonObject, "ENABLE_INTEGRITY", Boolean.TRUE);
        addToRowFromJSONReq(configRow, reqJsonObject, "ARCHIVE_FLATFILES_LOCATION", "");
        addToRowFromJSONReq(configRow, reqJsonObject, "ARCHIVE_ZIPFILES_LOCATION", "");
        addToRowFromJSONReq(configRow, reqJsonObject, "LOCATION_TYPE", 1L);
        addToRowFromJSONReq(configRow, reqJsonObject, "ARCHIVE_LOG_TYPE", "");
        addToRowFromJSONReq(configRow, reqJsonObject, "FILE_CREATION_INTERVAL_TIME", 1L);
        addToRowFromJSONReq(configRow, reqJsonObject, "FILE_CREATION_INTERVAL_MODE", "");
        addToRowFromJSONReq(configRow, reqJsonObject, "ZIP_CREATION_INTERVAL_TIME", 1L);
        addToRowFromJSONReq(configRow, reqJsonObject, "ZIP_CREATION_INTERVAL_MODE", "");
        addToRowFromJSONReq(configRow, reqJsonObject, "ARCHIVE_STORE_RETENTION_TIME", 1L);
        addToRowFromJSONReq(configRow, reqJsonObject, "ARCHIVE_STORE_RETENTION_MODE", "");
        addToRowFromJSONReq(configRow, reqJsonObject, "LOADED_ARCHIVE_RETENTION_TIME", 1L);
        addToRowFromJSONReq(configRow, reqJsonObject, "LOADED_ARCHIVE_RETENTION_MODE", "");

        Long locationType = reqJsonObject.getLong("LOCATION_TYPE");
        String serverName;
        // Non-cloud locations take their server name from the zip path, while CLOUD takes it from
        // the account found through HOST_ID.
        if(!locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
            serverName = ELAModule.getServerFromLocation(zipFilePath);
        }
        else{
            Long cloudAccountId = getCloudAccountIdFromHostId(reqJsonObject);
            serverName = AWSUtils.getCloudNameFromID(cloudAccountId);
        }
        // addServerEntry reuses the existing ID for a known name, so several policies on one
        // server share a SERVER_ID.
        Long serverID = addServerEntry(serverName, locationType);
        reqJsonObject.put("SERVER_ID",serverID);
        addToRowFromJSONReq(configRow, reqJsonObject, "SERVER_ID", 1L);

        // Generates the ID before the write so CONFIG_ID can go into the request and be used for
        // the mappings and the storage handler.
        DataAccess.generateValues(configRow);
        Long configID = (Long) configRow.get("ID");
        reqJsonObject.put("CONFIG_ID", configID);

        configDO.addRow(configRow);
        DataAccess.update(configDO);
        // SELECTED_DEVICE_LIST is required at this point; getJSONObject throws JSONException when
        // it is missing.
        ChangesHandler changesHandler = new ChangesHandler(reqJsonObject.getJSONObject("SELECTED_DEVICE_LIST"), configID, false);
        processSelectedDevices(changesHandler, configID, false);
        // Sets the in-memory integrity flag from the request value read above and the server ID
        // just obtained.
        Container.getConfigFromID(configID).setArchiveIntegrity(integrityStatus);
        Container.getConfigFromID(configID).setServerId(serverID);
        if(!locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue())) {
            AbstractArchiveStorageConfigHandler abstractArchiveStorageConfigHandler = ArchiveStorageConfigHandlerFactory.getArchiveConfigurationObject(locationType);
            abstractArchiveStorageConfigHandler.newConfig(reqJsonObject);
        }
       // getArchiveConfiguration returns null for an uncached ID, so this log line needs the new
       // config to be in the Container by now.
       LOGGER.log(Level.INFO,"New archive Configuration created : {0} ", new Object[]{getArchiveConfiguration(configID).toString()});
       return changesHandler;
    }

    /**
     * Renumbers the configs in ORDERED_LIST to consecutive priorities starting at STARTFROM. For
     * example, STARTFROM 3 with list [7, 5] gives config 7 priority 3 and config 5 priority 4.
     * Only rows whose priority actually changes are updated, in both the row and the cache. Their
     * IDs are returned in list order.
     */
    public static PriorityChangeHandler updatePriority(JSONObject reqJsonObject) throws JSONException, DataAccessException {
        long startRange = reqJsonObject.getLong("STARTFROM");
        JSONArray orderedConfigIDs = reqJsonObject.getJSONArray("ORDERED_LIST");
        LinkedHashSet<Long> configIDsWithChange = new LinkedHashSet<>();

        DataObject configDO = ArchiveUtil.getDOForTable("ArchiveConfigurations");
        for(int index = 0; index < orderedConfigIDs.length(); index++) {
            Long configID = orderedConfigIDs.getLong(index);
            // configDO holds all ArchiveConfigurations rows, so no query runs per ID. Each listed
            // ID is expected to have a row here.
            Row configRow = configDO.getRow("ArchiveConfigurations",new Criteria(new Column("ArchiveConfigurations","ID"),configID,0));
            Long oldPriority = (Long) configRow.get("CONFIG_PRIORITY");
            // The Long unboxes against the long sum, so this compares values, not references.
            if(oldPriority != (startRange + index)) {
                configRow.set("CONFIG_PRIORITY", (startRange + index));
                Container.getConfigFromID(configID).setPriority(startRange + index);
                configDO.updateRow(configRow);
                configIDsWithChange.add(configID);
                LOGGER.log(Level.INFO, "Priority changed for configId {0} from {1} to {2} ", new Object[]{configID, oldPriority, (startRange + index)});
            }
        }
        // One update call writes all changed rows together; it runs even when nothing changed.
        PersistenceDBUtil.getPersistence().update(configDO);
        return new PriorityChangeHandler(configIDsWithChange);
    }

    /**
     * Disables or deletes the configs in CONFIG_ID_LIST. The first default config met is skipped
     * and reported through hasDefaultConfig. When disabling, only enabled configs are processed,
     * and any already disabled one sets disabledAlready. When deleting, every non-skipped ID is
     * processed. Each processed config is marked disabled in the cache at once.
     */
    public static DisableOrDeleteHandler disableOrDeleteConfig(JSONObject reqJsonObject, boolean deleteConfig) throws JSONException, DataAccessException {
        Set<Long> configIDs = JSONUtil.convertJSONArrayToSet(reqJsonObject.getJSONArray("CONFIG_ID_LIST"));
        Set<Long> configIDsToProcess = new HashSet<>();
        HashSet<Long> deleteServerIDs = new HashSet<>();
        boolean disabledAlready = false;
        boolean hasDefaultConfig = false;

        for(Long eachID : configIDs) {
            // The hasDefaultConfig test comes first, so once a default config has been skipped,
            // later IDs go straight to the enable check.
            if (!hasDefaultConfig && Container.ifDefaultConfig(eachID)) {
                hasDefaultConfig = true;
                continue;
            }

            // In delete mode an already disabled config is still processed, so it is deleted too.
            if(deleteConfig || Container.getConfigFromID(eachID).isEnabled()) {
                configIDsToProcess.add(eachID);
                Container.getConfigFromID(eachID).setEnableConfig(false);
            }
            else{
                disabledAlready = true;
            }
        }

        // Deletion walks all rows in ascending priority, collects the rows to delete and closes
        // the priority gaps among the rest. With priorities 1, 2, 3, 4 and 2 deleted, the counter
        // does not advance past the deleted row, so rows 3 and 4 become 2 and 3. Rows before the
        // first deleted one keep their stored values.
        if(deleteConfig) {
            List<Row> deleteRows = new ArrayList<>();
            HashSet<String> networkShares = new HashSet<>();
            DataObject configDO = ArchiveUtil.getDOForTableWithSorting("ArchiveConfigurations","CONFIG_PRIORITY",true,null);
            Iterator configIterator = configDO.getRows("ArchiveConfigurations");
            long priorityCounter = 1L;
            boolean resetPriority = false;
            while(configIterator.hasNext()){
                Row row = (Row)configIterator.next();
                Long configID = (Long) row.get("ID");
                if(configIDsToProcess.contains(configID)){
                    deleteRows.add(row);
                    resetPriority = true;
                    continue;
                }
                if(resetPriority) {
                    row.set("CONFIG_PRIORITY", priorityCounter);
                    configDO.updateRow(row);
                    Container.getConfigFromID(configID).setPriority(priorityCounter);
                }
                priorityCounter++;
            }

            // For each deleted row, the code remembers a REMOTE zip share and marks the
            // location-specific table entry inactive when the type maps to a table. It then
            // collects the server ID for cleanup and removes the row.
            for(Row eachRow : deleteRows){
                Long configID = (Long) eachRow.get("ID");
                Long locationType = (Long) eachRow.get("LOCATION_TYPE");
                Long serverId = (Long)eachRow.get("SERVER_ID");

                String tableName = ArchiveUtil.getTableNameForLocationType(locationType);
                String zipLocation = (String) eachRow.get("ARCHIVE_ZIPFILES_LOCATION");
                String flatfileLocation = (String) eachRow.get("ARCHIVE_FLATFILES_LOCATION");
                String configName = (String) eachRow.get("CONFIG_NAME");

                if (locationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue())){
                    networkShares.add(zipLocation);
                }

                if(tableName != null) {
                    ArchiveUtil.setActiveFalse(tableName,configID);
                }
                deleteServerIDs.add(serverId);
                configDO.deleteRow(eachRow);
                LOGGER.log(Level.INFO, "Config Deleted for :- {0} , Zipfileslocation : {1} , Tempfilelocation: {2} ", new Object[]{configName, zipLocation, flatfileLocation});
            }
            // All deletions and priority rewrites reach the database in one update before server
            // cleanup, so the cleanup query no longer sees these policies.
            DataAccess.update(configDO);
            deleteStorageSummaryServers(deleteServerIDs);
            // Re-sorts the cache after the priority rewrite.
            Container.sortConfigs();
            // A network share is removed only if no remaining policy uses it, so two policies on
            // one share keep it until both are gone.
            for(String networkShare : networkShares) {
                if(!ArchiveSharedStorageConfigHandler.isShareConfiguredForAnotherPolicies(networkShare)) {
                    CommonUtil.removeSharedPath(networkShare);
                }
            }
        }
        else if(!configIDsToProcess.isEmpty()) {
            // Disabling writes IS_ENABLED false for the processed IDs; the cache was already
            // updated in the loop above.
            toggleConfig(configIDsToProcess, false);
        }
        return new DisableOrDeleteHandler(configIDsToProcess, deleteConfig, disabledAlready, hasDefaultConfig);
    }

    /**
     * Sets IS_ENABLED to the given value on every stored row among configIDs and writes them in
     * one update; it does not touch the in-memory configs.
     */
    public static void toggleConfig(Set<Long> configIDs, boolean valueToChange) throws DataAccessException {
        DataObject configDO = ArchiveUtil.getDOForTableWithRespectToIDS("ArchiveConfigurations","ID",configIDs);
        Iterator configIterator = configDO.getRows("ArchiveConfigurations");
        while(configIterator.hasNext()){
            Row row = (Row)configIterator.next();
            row.set("IS_ENABLED",valueToChange);
            configDO.updateRow(row);
        }
        PersistenceDBUtil.getPersistence().update(configDO);
    }

    /**
     * Applies the device and group mapping changes computed by the handler, and calcBufferChanges
     * must run first to fill the add and remove sets. Removals apply only to existing, non-default
     * configs. Additions insert one mapping row per host or group ID for any config.
     */
    public static void processSelectedDevices(ChangesHandler changesHandler, Long configID, boolean existingConfig) throws JSONException, DataAccessException{
        changesHandler.calcBufferChanges();
        Set<Long> hostIDsToAdd = changesHandler.getHostIDsToAdd();
        Set<Long> groupIDsToAdd = changesHandler.getGroupIDsToAdd();

        if(existingConfig && !Container.ifDefaultConfig(configID)){
            Set<Long> hostIDsToRemove = changesHandler.getHostIDsToRemove();
            Set<Long> groupIDsToRemove = changesHandler.getGroupIDsToRemove();
            if(!hostIDsToRemove.isEmpty()) {
                // Loads all device mappings for this config, deletes those matching the criteria
                // built from the remove set and writes the result.
                DataObject deviceDO = ArchiveUtil.getDOForTableWithRespectToID("DeviceArchiveConfigMapping", "ARCHIVE_CONFIG_ID", configID);
                Criteria deviceCriteria = new Criteria(new Column("DeviceArchiveConfigMapping", "HOST_ID"), hostIDsToRemove.toArray(), 8);
                deviceDO.deleteRows("DeviceArchiveConfigMapping", deviceCriteria);
                DataAccess.update(deviceDO);
            }
            if(!groupIDsToRemove.isEmpty()) {
                DataObject groupDO = ArchiveUtil.getDOForTableWithRespectToID("GroupArchiveConfigMapping", "ARCHIVE_CONFIG_ID", configID);
                Criteria groupCriteria = new Criteria(new Column("GroupArchiveConfigMapping", "GROUP_ID"), groupIDsToRemove.toArray(), 8);
                groupDO.deleteRows("GroupArchiveConfigMapping", groupCriteria);
                DataAccess.update(groupDO);
            }
        }

        // The add sets are filled by calcBufferChanges, so an empty selection change makes no
        // database call.
        if(!hostIDsToAdd.isEmpty()) {
            DataObject deviceDO = DataAccess.constructDataObject();
            for (Long eachID : hostIDsToAdd) {
                Row deviceRow = new Row("DeviceArchiveConfigMapping");
                deviceRow.set("HOST_ID", eachID);
                deviceRow.set("ARCHIVE_CONFIG_ID", configID);
                deviceDO.addRow(deviceRow);
            }
            DataAccess.update(deviceDO);
        }
        if(!groupIDsToAdd.isEmpty()) {
            DataObject groupDO = DataAccess.constructDataObject();
            for (Long eachID : groupIDsToAdd) {
                Row groupRow = new Row("GroupArchiveConfigMapping");
                groupRow.set("GROUP_ID",eachID);
                groupRow.set("ARCHIVE_CONFIG_ID",configID);
                groupDO.addRow(groupRow);
            }
            DataAccess.update(groupDO);
        }
    }

    /**
     * Returns the SERVER_ID for a server name. The first time a lower-cased name is seen, it
     * inserts an ArchiveConfiguredServers row with the current time and the location type. If the
     * insert fails, the error is logged and the lookup returns whatever the map holds, which is
     * null for a new name. For a name already in the map, the stored location type is not updated.
     */
    public static Long addServerEntry(String server,Long locationType) {

        try {
            if (!archiveServerStatusMap.containsKey(server.toLowerCase())) {
                Row row = new Row("ArchiveConfiguredServers");
                row.set("SERVER_NAME", server);
                row.set("LAST_MODIFIED_TIME", new Date().getTime());
                row.set("LOCATION_TYPE", locationType);
                // createNewRowGETDO returns the stored row, from which the generated SERVER_ID is
                // read.
                row = ITSFDBUtil.createNewRowGETDO(row).getFirstRow("ArchiveConfiguredServers");
                Long serverId = (Long) row.get("SERVER_ID");
                archiveServerStatusMap.put(server.toLowerCase(), serverId);
            }
        }
        catch (DataAccessException dataAccessException){
            LOGGER.log(Level.SEVERE,"Exception in adding server details",dataAccessException);
        }
        Long serverId = archiveServerStatusMap.get(server.toLowerCase());
        return serverId;
    }

    /**
     * Fills the server map from every stored server row. With no rows, it registers the default
     * server as LOCAL and writes that ID to the first ArchiveConfigurations row.
     */
    private static void iterateServerTable() {
        try {
            DataObject adsDataObject = ArchiveUtil.getDOForTable("ArchiveConfiguredServers");

            if (!adsDataObject.isEmpty()) {

                Iterator iterator = adsDataObject.getRows("ArchiveConfiguredServers");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long serverId = (Long) row.get("SERVER_ID");
                    String serverName = (String) row.get("SERVER_NAME");
                    archiveServerStatusMap.put(serverName.toLowerCase(), serverId);
                }
            }
            else {
                // ArchiveUtil.getDefaultServerName supplies the name; deleteStorageSummaryServers
                // looks up this same lower-cased name to protect it.
                Long serverId = addServerEntry(ArchiveUtil.getDefaultServerName(),ArchiveConstants.ArchiveZipLocation.LOCAL.getValue());
                DataObject dataObject = ArchiveUtil.getDOForArchiveTable("ArchiveConfigurations");
                Row archiveRow = dataObject.getFirstRow("ArchiveConfigurations");
                archiveRow.set("SERVER_ID",serverId);
                dataObject.updateRow(archiveRow);
                PersistenceDBUtil.getPersistence().update(dataObject);
            }

        } catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "Exception in ArchiveConfiguredServers table", dataAccessException);
        }
    }

    /**
     * Reloads storage caches in order: shared-storage credentials, shared configs, network share
     * entries, AWS configs, then the server map. Any exception stops the remaining steps and is
     * logged.
     */
    public static void updateStorageMap() {
        try {
            ArchiveSharedStorageConfigHandler.initAdsCredentialMap();
            ArchiveSharedStorageConfigHandler.initSharedConfigMap();
            ArchiveSharedStorageConfigHandler.initOrUpdateNetworkShareEntries(null);
            ArchiveAwsStorageConfigHandler.initAwsConfigMap();
            iterateServerTable();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception in updating storage", exception);
        }

    }

    /**
     * currentLocationType is the requested type and locationType the stored one. When a policy
     * moves from a non-LOCAL type to LOCAL, the entry in the old type's table is marked inactive;
     * for example, REMOTE to LOCAL deactivates the REMOTE entry. Other moves change nothing here.
     */
    private static void updateOldLocActiveStatus(Long currentLocationType, Long locationType, Long configID) {
        if(!locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue()) && currentLocationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue())) {
            ArchiveUtil.setActiveFalse(ArchiveUtil.getTableNameForLocationType(locationType), configID);
        }
    }

    /**
     * Updates an existing policy from the request. It first reads the stored values it needs
     * later: the integrity flag, old locations, location type and server ID. It then resolves and
     * writes back the paths, compares each key with addOrUpdateRow, applies device mappings and
     * refreshes the server entry. The row is written and the cache reloaded only if some column
     * changed.
     */
    public static ChangesHandler updateConfig(JSONObject reqJsonObject, Long configID) throws JSONException, BaseStatusCode, DataAccessException {

        ArrayList<String> configChanges = new ArrayList<String>();
        HashSet<Long> serverIds = new HashSet<>();
        DataObject configDO = ArchiveUtil.getDOForTableWithRespectToID("ArchiveConfigurations", "ID", configID);
        Row row = configDO.getFirstRow("ArchiveConfigurations");
        Boolean integrityStatus = (Boolean)row.get("ENABLE_INTEGRITY");
        String oldLoc = (String)row.get("ARCHIVE_FLATFILES_LOCATION");
        String oldZipLoc = (String)row.get("ARCHIVE_ZIPFILES_LOCATION");
        Long locationTypeDb = (Long) row.get("LOCATION_TYPE");
        Long serverIdDb = (Long)row.get("SERVER_ID");
        Long currentlocation = reqJsonObject.getLong("LOCATION_TYPE");
        // Runs with the stored location type before the row is changed, since it needs the old
        // value.
        updateOldLocActiveStatus(currentlocation,locationTypeDb,configID);

        String flatFilePath =  getFlatFilePath(reqJsonObject.getString("ARCHIVE_FLATFILES_LOCATION"));
        String zipFilePath =  getZipFilePath(reqJsonObject) ;
        reqJsonObject.put("ARCHIVE_FLATFILES_LOCATION", flatFilePath);
        reqJsonObject.put("ARCHIVE_ZIPFILES_LOCATION", zipFilePath);

        // Logged before the row changes, so together with the log at the end the old and new
        // states are both recorded.
        LOGGER.log(Level.INFO, "Archive Configuration before updating the config : {0} ", new Object[]{getArchiveConfiguration(configID).toString()});
        LOGGER.log(Level.INFO, "new Archive Flat File Path updated as : {0}", flatFilePath);
        LOGGER.log(Level.INFO, "new Archive Zip File Path updated as : {0}", zipFilePath);

        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ENABLE_ARCHIVING", Boolean.TRUE);
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "CONFIG_NAME", "");
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ENABLE_ARCHIVE_ENCRYPTION",Boolean.TRUE);
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ENABLE_ARCHIVE_TIMESTAMPING", Boolean.TRUE);
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ENABLE_INTEGRITY",  Boolean.TRUE);
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ARCHIVE_FLATFILES_LOCATION", new String());
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ARCHIVE_ZIPFILES_LOCATION", new String());
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "LOCATION_TYPE", 1L );
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ARCHIVE_LOG_TYPE", "");
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "FILE_CREATION_INTERVAL_TIME", 1L);
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "FILE_CREATION_INTERVAL_MODE", "");
        addOrUpdateRow(configDO.isEmpty(),row, reqJsonObject, configChanges, "ZIP_CREATION_INTERVAL_TIME", 1L);
        addOrUpdateRow(configDO.isEmpty(),row, reqJsonObject, configChanges, "ZIP_CREATION_INTERVAL_MODE",  "");
        addOrUpdateRow(configDO.isEmpty(),row, reqJsonObject, configChanges, "ARCHIVE_STORE_RETENTION_TIME", 1L);
        addOrUpdateRow(configDO.isEmpty(),row, reqJsonObject, configChanges, "ARCHIVE_STORE_RETENTION_MODE", "");
        addOrUpdateRow(configDO.isEmpty(),row, reqJsonObject, configChanges, "LOADED_ARCHIVE_RETENTION_TIME", 1L);
        addOrUpdateRow(configDO.isEmpty(),row, reqJsonObject, configChanges, "LOADED_ARCHIVE_RETENTION_MODE", "");


        ChangesHandler changesHandler = new ChangesHandler(reqJsonObject.getJSONObject("SELECTED_DEVICE_LIST"), configID, true);
        processSelectedDevices(changesHandler, configID, true);

        Long locationType = reqJsonObject.getLong("LOCATION_TYPE");
        String serverName;
        if(!locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
            serverName = ELAModule.getServerFromLocation(zipFilePath);
        }
        else{
            Long cloudAccountId = getCloudAccountIdFromHostId(reqJsonObject);
            serverName = AWSUtils.getCloudNameFromID(cloudAccountId);
        }
        Long serverId = addServerEntry(serverName, locationType);
        // A different server adds SERVER_ID to the changes and queues the old ID, so
        // deleteStorageSummaryServers can drop that server once nothing refers to it.
        if(!(serverId.equals(serverIdDb))) {
            reqJsonObject.put("SERVER_ID",serverId);
            addOrUpdateRow(configDO.isEmpty(),row, reqJsonObject, configChanges, "SERVER_ID", serverId);
            serverIds.add(serverIdDb);
        }

        // Keeps the previous flat file location on the cached config when it changed.
        if(configChanges.contains("ARCHIVE_FLATFILES_LOCATION")){
            Container.getConfigFromID(configID).setOldArchiveLocation(oldLoc);
        }

        // integrityStatus is the stored value read before the update; when columns changed,
        // setConfig below reloads the cache from the new row.
        Container.getConfigFromID(configID).setArchiveIntegrity(integrityStatus);
        Container.getConfigFromID(configID).setServerId(serverId);

        if(!configChanges.isEmpty()){
            configDO.updateRow(row);
            PersistenceDBUtil.getPersistence().update(configDO);
            setConfig(configID);
        }
        deleteStorageSummaryServers(serverIds);
        changesHandler.setConfigChanges(configChanges);
        // Copies the request's ID into CONFIG_ID before the storage handler reads the request.
        reqJsonObject.put("CONFIG_ID",reqJsonObject.get("ID"));
        // For types other than LOCAL, the storage handler gets the request, the ID and the stored
        // location type as well.
        if(!locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue())) {

            AbstractArchiveStorageConfigHandler abstractArchiveStorageConfigHandler = ArchiveStorageConfigHandlerFactory.getArchiveConfigurationObject(locationType);
            abstractArchiveStorageConfigHandler.updateConfig(reqJsonObject, configID, locationTypeDb);
        }
        // A policy that was REMOTE releases its old share only if no other policy uses it, whether
        // or not the location changed.
        if(locationTypeDb.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue()) && !ArchiveSharedStorageConfigHandler.isShareConfiguredForAnotherPolicies(oldZipLoc)){
                CommonUtil.removeSharedPath(oldZipLoc);
        }
        LOGGER.log(Level.INFO,"Archive Configuration after updating the config : {0} ", new Object[]{getArchiveConfiguration(configID).toString()});
        return changesHandler;
    }

    /**
     * Updates the single centralized row and the SSH row. When ENABLE_CENTRALIZED_ARCHIVING is
     * true in the request, it checks the port and location and compares the retention and
     * integrity keys. It also makes the location absolute and compares the SSH keys, creating an
     * SSH row if none exists. The enable flag is compared in every case, and a change to either
     * row writes both and triggers a full reload.
     */
    public static ArrayList<String> updateDefaultCentralizedArchiveConfigurations(JSONObject reqJsonObject) throws JSONException, BaseStatusCode, DataAccessException {

        ArrayList<String> configChanges = new ArrayList<>();
        Row sshRow = null;
        boolean sshAddRow = false;
        DataObject sshConfigDO = ArchiveUtil.getDOForArchiveTable("CentralizedArchiveSSHConfigurations");
        DataObject configDO = ArchiveUtil.getDOForArchiveTable("CentralizedArchiveConfigurations");
        Row row = configDO.getFirstRow("CentralizedArchiveConfigurations");


        if (reqJsonObject.getBoolean("ENABLE_CENTRALIZED_ARCHIVING")) {
            // The port is checked when no port is stored or the requested one differs; with stored
            // 22 and requested 2222 the check runs, while an unchanged port skips it.
            if (centralSSH.getSSHPort() == null || reqJsonObject.getLong("SSH_PORT") != (centralSSH.getSSHPort().longValue())) {
                ArchiveOperationHandler.portCheck(reqJsonObject);
            }
            ArchiveOperationHandler.locCheck(reqJsonObject);

            addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ARCHIVE_STORE_RETENTION_TIME", new Long(1));
            addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ARCHIVE_STORE_RETENTION_MODE", new String());
            addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "LOADED_ARCHIVE_RETENTION_TIME", new Long(1));
            addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "LOADED_ARCHIVE_RETENTION_MODE", new String());
            addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ENABLE_INTEGRITY", Boolean.TRUE);

            // With no SSH row, sshAddRow makes addOrUpdateRow copy every present key without
            // comparing, and the new row is added rather than updated below.
            if(sshConfigDO.isEmpty()) {
                sshAddRow = true;
                sshConfigDO = PersistenceDBUtil.getPersistence().constructDataObject();
                sshRow = new Row("CentralizedArchiveSSHConfigurations");
            }
            else{
                sshRow = sshConfigDO.getFirstRow("CentralizedArchiveSSHConfigurations");
            }

            // Converted before the comparison, so the stored and requested locations are compared
            // in the same absolute form.
            String absPath = FileUtils.getAbsolutePathOfaFileObj(reqJsonObject.getString("ARCHIVE_LOCATION"));
            reqJsonObject.put("ARCHIVE_LOCATION",absPath);
            LOGGER.log(Level.INFO, "new Archive Path updated as : {0}", absPath);

            addOrUpdateRow(sshAddRow, sshRow, reqJsonObject, configChanges, "ARCHIVE_LOCATION", new String());
            addOrUpdateRow(sshAddRow, sshRow, reqJsonObject, configChanges, "SSH_SERVERNAME", new String());
            addOrUpdateRow(sshAddRow, sshRow, reqJsonObject, configChanges, "SSH_USERNAME", new String());
            addOrUpdateRow(sshAddRow, sshRow, reqJsonObject, configChanges, "SSH_PASSWORD", new String());
            addOrUpdateRow(sshAddRow, sshRow, reqJsonObject, configChanges, "SSH_PORT", new Long(1));
        }

        // Compared outside the enable branch, so turning centralized archiving off only flips this
        // flag and leaves the SSH row as stored.
        addOrUpdateRow(configDO.isEmpty(), row, reqJsonObject, configChanges, "ENABLE_CENTRALIZED_ARCHIVING", Boolean.TRUE);

        // configChanges holds names from both rows, so a change to either writes the centralized
        // row and, if one was built, the SSH row.
        if(!configChanges.isEmpty()) {
            configDO.updateRow(row);
            PersistenceDBUtil.getPersistence().update(configDO);

            if (sshRow != null) {
                if(sshAddRow) {
                    sshConfigDO.addRow(sshRow);
                    PersistenceDBUtil.getPersistence().add(sshConfigDO);
                }
                else{
                    sshConfigDO.updateRow(sshRow);
                    PersistenceDBUtil.getPersistence().update(sshConfigDO);
                }
            }
            // Reloads so the Container and centralSSH match what was written.
            loadCentralizedArchiveConfigurations();
        }
        return configChanges;

    }

    /**
     * Copies one request key into the row when it is present and different, adding its name to
     * changedList. The type of ob chooses a string, long or boolean comparison, and when isDOEmpty
     * is true the value is copied without comparing. A key absent from the request leaves the row
     * and list untouched. With stored SSH_PORT 22, a request of 22 changes nothing; 2222 sets 2222
     * and records SSH_PORT.
     */
    protected static void addOrUpdateRow(boolean isDOEmpty, Row row, JSONObject reqJsonObject,ArrayList<String> changedList, String configName, Object ob) throws JSONException {
        if (reqJsonObject.has(configName)) {
            // Strings are compared by equals against the stored value, using optString with a null
            // default for both the test and the set.
            if (ob instanceof String && (isDOEmpty || !(reqJsonObject.optString(configName, null).equals((String) row.get(configName))))) {
                row.set(configName, reqJsonObject.optString(configName, null));
                changedList.add(configName);
            }
            if (ob instanceof Long && (isDOEmpty || !(reqJsonObject.getLong(configName) == (((Long) row.get(configName)).longValue())))) {
                row.set(configName, reqJsonObject.getLong(configName));
                changedList.add(configName);
            }
            if (ob instanceof Boolean && (isDOEmpty || (!(reqJsonObject.getBoolean(configName) == (((Boolean) row.get(configName)).booleanValue()))))) {
                row.set(configName, reqJsonObject.getBoolean(configName));
                changedList.add(configName);
            }
        }
    }

    /**
     * Sets a column from the request without comparing, for a new row; keys absent from the
     * request leave the column unset.
     */
    protected static void addToRowFromJSONReq (Row row, JSONObject reqJsonObject, String configName, Object object) throws JSONException {
        if (reqJsonObject.has(configName)) {
            if (object instanceof String) {
                row.set(configName, reqJsonObject.getString(configName));
            }
            if (object instanceof Long) {
                row.set(configName, reqJsonObject.getLong(configName));
            }
            if (object instanceof Boolean) {
                row.set(configName, reqJsonObject.getBoolean(configName));
            }
        }
    }

    /**
     * Reads the cached flag, which reflects the database only after
     * loadCentralizedArchiveConfigurations has run.
     */
    public static boolean isCentralizedArchivingEnabled(){

        return (Container.getCentralizedConfig().isCentralizedArchivingEnabled());
    }

    /**
     * Counts all ArchiveConfigurations rows; any exception is logged and 0 is returned.
     */
    public static int getNoOfPoliciesConfigured(){
        int policyConfigured = 0;

        try {
            policyConfigured = DBUtil.getCountInt("ArchiveConfigurations", null);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in getNoOfPoliciesConfigured {0}", e.toString());
        }

        return policyConfigured;
    }

    /**
     * Removes server entries that nothing uses any more, and does nothing for an empty set or on
     * the admin server. The default server's ID is never removed. For each other ID, one query
     * joins ArchiveConfiguredServers with policies and archived files by SERVER_ID. Qualifying IDs
     * are dropped from the map and then deleted together with a criteria that also involves
     * LOCATION_TYPE and the LOCAL value.
     */
    public static void deleteStorageSummaryServers(HashSet<Long> serverIds){
        try {
            if (!serverIds.isEmpty() && !ServerDetailsBean.getInstance().isAdminServer()) {
                HashSet<Long> deletionIDs = new HashSet<>();
                Long defaultServerId = archiveServerStatusMap.get(ArchiveUtil.getDefaultServerName().toLowerCase());
                for (Long serverId : serverIds) {
                    // defaultServerId is looked up in the map by the lower-cased default server
                    // name.
                    if (!defaultServerId.equals(serverId)) {
                        Criteria configCriteria, policyCriteria;
                        configCriteria = new Criteria(Column.getColumn("SysArchivedFiles", "SERVER_ID"), serverId, 0);
                        policyCriteria = new Criteria(Column.getColumn("ArchiveConfigurations", "SERVER_ID"), serverId, 0);
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ArchiveConfiguredServers"));
                        query.addSelectColumn(Column.getColumn("ArchiveConfiguredServers", "*"));
                        query.addSelectColumn(Column.getColumn("ArchiveConfigurations", "*"));
                        query.addSelectColumn(Column.getColumn("SysArchivedFiles", "*"));
                        query.addJoin(new Join("ArchiveConfiguredServers", "ArchiveConfigurations", new String[]{"SERVER_ID"}, new String[]{"SERVER_ID"}, 1));
                        query.addJoin(new Join("ArchiveConfiguredServers", "SysArchivedFiles", new String[]{"SERVER_ID"}, new String[]{"SERVER_ID"}, 1));
                        query.setCriteria(configCriteria.or(policyCriteria));
                        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
                        int policiesCount = dataObject.size("ArchiveConfigurations");
                        int archivesCount = dataObject.size("SysArchivedFiles");
                        // The ID qualifies only when the query reports -1 for both the policies
                        // table and the archived files table.
                        if(archivesCount == -1 && policiesCount == -1) {
                            deletionIDs.add(serverId);
                            // Removes every map entry whose value is this ID through the iterator,
                            // which avoids a ConcurrentModificationException while looping.
                            Iterator<Map.Entry<String, Long>> itr = archiveServerStatusMap.entrySet().iterator();
                            while(itr.hasNext()) {
                                Map.Entry<String, Long> entry = itr.next();
                                if(entry.getValue().equals(serverId)) {
                                   itr.remove();
                                }
                            }
                        }
                    }
                }
                if(!deletionIDs.isEmpty()) {
                    Criteria configCriteria;
                    // All qualifying IDs go into one criteria, so a single delete call handles
                    // them.
                    configCriteria = new Criteria(Column.getColumn("ArchiveConfiguredServers","SERVER_ID"), deletionIDs.toArray(new Long[0]), 8);
                    configCriteria = configCriteria.and(Column.getColumn("ArchiveConfiguredServers", "LOCATION_TYPE"), ArchiveConstants.ArchiveZipLocation.LOCAL.getValue(), 1);
                    PersistenceDBUtil.getPersistence().delete(configCriteria);
                    LOGGER.log(Level.INFO, "Storage servers has been deleted successfully : {0}", deletionIDs);
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in deleting storage summary servers", e);
        }
    }


}
