/*
 * Manages the domain credentials used by archive configurations that write to network shares.
 * Credentials are read from the credential store into each configuration's in-memory shared
 * storage details, and a static cache holds user, password and domain keyed by credential id.
 * Share paths are registered through CommonUtil. setAdsCredentials and checkDuplicateDeviceEntry
 * use the cache to reuse an existing credential id before creating a new entry, so the init
 * methods must fill the cache first. newConfig, updateConfig and updateRemoteDB maintain history
 * rows whose IS_ACTIVE flag marks the row in effect for a configuration, and setConfig then copies
 * that row's credential into memory.
 */
package com.calvodex.ela.server.archive.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.client.ArchiveOperationHandler;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Storage handler for shared-location archive configurations. The instance overrides act on one
 * configuration at a time, while the static helpers work on the class-wide credential cache and on
 * share registration.
 */
public class ArchiveSharedStorageConfigHandler extends AbstractArchiveStorageConfigHandler {

    /**
     * Maps an ADS credential id to a three-element list in fixed order: index 0 user name, 1
     * password, 2 domain. checkDuplicateDeviceEntry reads by these indexes, so every writer
     * (initAdsCredentialMap, setAdsCredentials, updatePassword) must keep this order. It is a
     * plain static HashMap shared by every caller.
     */
    private static HashMap<Long, List<Object>> adsCredentialMap = new HashMap<>();

        /**
         * Returns the live map itself rather than a copy, so changes made by a caller are seen by
         * the duplicate check here.
         */
        public static HashMap<Long, List<Object>> getAdsCredentialMap() {
            return adsCredentialMap;
        }

    private static final Logger LOGGER = Logger.getLogger(ArchiveSharedStorageConfigHandler.class.getName());

    private static String getFQDNUsername(String userName, String domainName) {
        if(!domainName.equals("")) {
            return domainName + "\\" + userName;
        }
        return userName;
    }
    
    /**
     * For each active history row, in CONFIG_ID order, follows the credential link row to its auth
     * credential, loads the DomainCredentials and writes user, password, domain and credential id
     * into that configuration's storage details held by Container. These are the same steps
     * setConfig takes for one configuration. The try wraps the whole loop, so one failing row logs
     * the error and leaves the remaining rows unprocessed.
     */
    protected static void initSharedConfigMap() {
        try {
            Criteria remoteCriteria = new Criteria(new Column("SharedStorageArchiveConfigurationHistory", "IS_ACTIVE"), true, 0);
            DataObject sharedDataObject = ArchiveUtil.getDOForTableWithSorting("SharedStorageArchiveConfigurationHistory", "CONFIG_ID", true, remoteCriteria);
            if (!sharedDataObject.isEmpty()) {
                Iterator iterator = sharedDataObject.getRows("SharedStorageArchiveConfigurationHistory");
                while (iterator.hasNext()) {
                    Row remoteRow = (Row) iterator.next();
                    Long configId = (Long) remoteRow.get("CONFIG_ID");
                    Long adsCredentialId = (Long) remoteRow.get("ADS_CREDENTIAL_ID");
                    // ADS_CREDENTIAL_ID points at ADSDomainAuthCredentials.CREDENTIAL_ID; that
                    // link row carries AUTH_CREDENTIAL_ID, which is the key CredentialHandler is
                    // queried with.
                    Criteria criteria = new Criteria(new Column("ADSDomainAuthCredentials", "CREDENTIAL_ID"), adsCredentialId, 0);
                    DataObject domainDO = DataAccess.get("ADSDomainAuthCredentials", criteria);
                    Long adsAuthCredId = (Long) domainDO.getFirstRow("ADSDomainAuthCredentials").get("AUTH_CREDENTIAL_ID");
                    BaseCredential credential = CredentialHandler.getCredential(adsAuthCredId);
                    // The cast requires every referenced credential to be a domain credential;
                    // setAdsCredentials creates them with TYPE DOMAIN.
                    DomainCredentials domainCredentials = (DomainCredentials) credential;
                    // Container must already hold a configuration for configId whose storage
                    // details are ArchiveSharedStorageDetails; otherwise the exception ends the
                    // loop.
                    ArchiveSharedStorageDetails archiveSharedStorageDetails = (ArchiveSharedStorageDetails) Container.getConfigFromID(configId).getStorageDetails();
                    archiveSharedStorageDetails.setUsername(domainCredentials.getUserName());
                    archiveSharedStorageDetails.setPassword(domainCredentials.getPassword());
                    archiveSharedStorageDetails.setDomain(domainCredentials.getDomain());
                    archiveSharedStorageDetails.setAdsCredentialId(adsCredentialId);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initialing Shared config", e);
        }
    }
    
    /**
     * Loads the cache from ADSCredentials joined to the history table and to the domain link
     * table. Each link row's AUTH_CREDENTIAL_ID is resolved through CredentialHandler, and the
     * triple is stored under CREDENTIAL_ID, replacing any earlier entry for that id. Entries
     * already cached and absent from the result are kept.
     */
    protected static void initAdsCredentialMap() {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ADSCredentials"));
            sql.addSelectColumn(new Column("ADSCredentials", "*"));
            sql.addSelectColumn(new Column("ADSDomainAuthCredentials", "*"));
            sql.addSelectColumn(new Column("SharedStorageArchiveConfigurationHistory", "*"));
            sql.addJoin(new Join("ADSCredentials", "SharedStorageArchiveConfigurationHistory", new String[]{"CREDENTIAL_ID"}, new String[]{"ADS_CREDENTIAL_ID"}, 2));
            sql.addJoin(new Join("ADSCredentials", "ADSDomainAuthCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));
            DataObject dataObject = DataAccess.get(sql);
            if (!dataObject.isEmpty()) {
                // Only the domain link rows of the joined result are walked; the other selected
                // columns are not read here.
                Iterator iterator = dataObject.getRows("ADSDomainAuthCredentials");
                while (iterator.hasNext()) {
                    Row domainRow = (Row) iterator.next();
                    Long authCredentialId = (Long) domainRow.get("AUTH_CREDENTIAL_ID");
                    Long adsCredentialId = (Long) domainRow.get("CREDENTIAL_ID");
                    BaseCredential credential = CredentialHandler.getCredential(authCredentialId);
                    DomainCredentials domainCredentials = (DomainCredentials) credential;
                    // Order must stay user, password, domain to match the indexes used by
                    // checkDuplicateDeviceEntry.
                    List<Object> credentialList = new ArrayList<>();
                    credentialList.add(domainCredentials.getUserName());
                    credentialList.add(domainCredentials.getPassword());
                    credentialList.add(domainCredentials.getDomain());
                    adsCredentialMap.put(adsCredentialId, credentialList);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initalizing Adscredentials", e);
        }
    }

    /**
     * Builds the payload handed to CommonUtil.addSharedPath: the share path, the domain-qualified
     * user name and the password. If the credential lookup or cast fails, the error is logged and
     * the object is returned possibly empty.
     */
    public static JSONObject getNetworkShareCredentials(String shareName, Long adsAuthCredentialId) {
        JSONObject jsonObject = new JSONObject();
        try {
        BaseCredential credential = CredentialHandler.getCredential(adsAuthCredentialId);
        DomainCredentials domainCredentials = (DomainCredentials) credential;
        jsonObject.put("ARCHIVE_ZIPFILES_LOCATION",shareName);
        jsonObject.put("USERNAME",getFQDNUsername(domainCredentials.getUserName(),domainCredentials.getDomain()));
        jsonObject.put("PASSWORD",domainCredentials.getPassword());
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception in retriving credentials", exception);
        }
        return jsonObject;
    }
    
    /**
     * Re-registers shares that hold archived files tied to the given credential; updatePassword
     * calls it when no active remote configuration uses that credential. The share is the file
     * name up to its last File.separator. For example, with separator '\', a name like
     * \\host\share\a.zip yields \\host\share. A name without a separator makes lastIndexOf return
     * -1 and substring throw, which is logged and ends the loop.
     */
    public static void addNetworkShareFromSysArchives(Long adsCredentialId) {

        try {
            HashSet<String> networkShares = new HashSet<String>();
            SelectQueryImpl sql = new SelectQueryImpl(new Table("SysArchivedFiles"));
            sql.addSelectColumn(new Column("SysArchivedFiles", "*"));
            sql.addSelectColumn(new Column("SharedStorageArchiveConfigurationHistory", "*"));
            sql.addSelectColumn(new Column("ADSDomainAuthCredentials", "*"));
            sql.addJoin(new Join("SysArchivedFiles", "SharedStorageArchiveConfigurationHistory", new String[]{"CONFIG_HISTORY_ID"}, new String[]{"ID"}, 2));
            sql.addJoin(new Join("SharedStorageArchiveConfigurationHistory", "ADSDomainAuthCredentials", new String[]{"ADS_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));
            Criteria criteria = new Criteria(new Column("ADSDomainAuthCredentials", "CREDENTIAL_ID"), adsCredentialId, 0);
            // Only archived-file rows with STATUS 2 that link to this credential are considered.
            criteria = criteria.and(new Criteria(new Column("SysArchivedFiles", "STATUS"), Integer.valueOf(2), 0));
            sql.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(sql);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("SysArchivedFiles");
                while (iterator.hasNext()) {
                    Row sysArchivedRow = (Row) iterator.next();
                    // getRow with a source row follows the join from that row to its related row
                    // in the named table, giving file row, then history row, then credential link
                    // row.
                    Row sharedRow = dataObject.getRow("SharedStorageArchiveConfigurationHistory", sysArchivedRow);
                    Row domainCredRow = dataObject.getRow("ADSDomainAuthCredentials", sharedRow);
                    String fileName = (String)sysArchivedRow.get("FILE_NAME");
                    String shareName = fileName.substring(0,fileName.lastIndexOf(File.separator)).trim();
                    // Many archived files live on one share; the set makes each share be removed
                    // and re-added once per call.
                    if(!networkShares.contains(shareName)) {
                        Long adsAuthCredentialId = (Long)domainCredRow.get("AUTH_CREDENTIAL_ID");
                        networkShares.add(shareName);
                        // The old registration is removed before the share is re-added with the
                        // credentials just read.
                        CommonUtil.removeSharedPath(shareName);
                        JSONObject jsonObject = getNetworkShareCredentials(shareName,adsAuthCredentialId);
                        CommonUtil.addSharedPath(jsonObject);
                    }
                }
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while Accessing Network path", exception);
        }

    }
    
    /**
     * Registers each share location used by an active REMOTE configuration, limited to those whose
     * active credential is adsCredentialId when it is non-null. With an id, each location is
     * removed before being re-added, refreshing it after a credential change; with null, locations
     * are only added. Returns true only when the query finds no rows; after processing rows, or
     * after a logged exception, it returns false.
     */
    public static boolean initOrUpdateNetworkShareEntries(Long adsCredentialId) {

        try {
            HashSet<String> networkShares = new HashSet<String>();
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ArchiveConfigurations"));
            sql.addSelectColumn(new Column("ArchiveConfigurations", "*"));
            sql.addSelectColumn(new Column("SharedStorageArchiveConfigurationHistory", "*"));
            sql.addSelectColumn(new Column("ADSDomainAuthCredentials", "*"));
            Criteria criteria = new Criteria(new Column("ArchiveConfigurations", "LOCATION_TYPE"), ArchiveConstants.ArchiveZipLocation.REMOTE.getValue(), 0);
            if (adsCredentialId != null) {
                criteria = criteria.and(new Criteria(new Column("ADSDomainAuthCredentials", "CREDENTIAL_ID"), adsCredentialId, 0));
            }
            criteria = criteria.and(new Criteria(new Column("SharedStorageArchiveConfigurationHistory", "IS_ACTIVE"), true, 0));
            sql.setCriteria(criteria);
            sql.addJoin(new Join("ArchiveConfigurations", "SharedStorageArchiveConfigurationHistory", new String[]{"ID"}, new String[]{"CONFIG_ID"}, 2));
            sql.addJoin(new Join("SharedStorageArchiveConfigurationHistory", "ADSDomainAuthCredentials", new String[]{"ADS_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));
            DataObject dataObject = DataAccess.get(sql);
            if (dataObject.isEmpty()) {
                return true;
            } else {
                Iterator iterator = dataObject.getRows("ArchiveConfigurations");
                while (iterator.hasNext()) {
                    Row archiveConfigRow = (Row) iterator.next();
                    Row sharedRow = dataObject.getRow("SharedStorageArchiveConfigurationHistory", archiveConfigRow);
                    Row domainCredRow = dataObject.getRow("ADSDomainAuthCredentials", sharedRow);
                    String location = (String) archiveConfigRow.get("ARCHIVE_ZIPFILES_LOCATION");
                    // Several configurations may use the same location; the set registers each
                    // location once, with the credential of the first row met.
                    if(!networkShares.contains(location)) {
                        networkShares.add(location);
                        Long adsAuthCredentialId = (Long)domainCredRow.get("AUTH_CREDENTIAL_ID");
                        JSONObject jsonObject = getNetworkShareCredentials(location, adsAuthCredentialId);
                        if(adsCredentialId != null) {
                            CommonUtil.removeSharedPath(location);
                        }
                        CommonUtil.addSharedPath(jsonObject);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while Accessing Network path", e);
        }

        return false;

    }
    
    /**
     * Forces TYPE to DOMAIN and derives DOMAIN_NAME in the request (which is modified in place),
     * then builds a DomainCredentials from it. If the cache holds an equal triple, that id is
     * returned. Otherwise a new credential entry is created, the CREDENTIAL_ID of the link row
     * carrying its auth id is read back, and the triple is cached. Returns null if an exception
     * occurs before an id is known.
     */
    public static Long setAdsCredentials(JSONObject reqJsonObject){
        Long adsCredentialID = null;
        try {
            reqJsonObject.put("TYPE","DOMAIN");
            reqJsonObject.put("DOMAIN_NAME",ArchiveUtil.getDomainName(reqJsonObject));
            DomainCredentials credential = (DomainCredentials) CredentialHandler.getCustomCredential(reqJsonObject);
            // The duplicate check only consults the cache, so it depends on initAdsCredentialMap
            // having loaded existing credentials first.
            adsCredentialID = checkDuplicateDeviceEntry(credential.getUserName(), credential.getPassword(), credential.getDomain());
            if(adsCredentialID == null) {
                CredentialHandler.createNewCredentialEntry(credential);
                // Reads the link row by the auth id that the credential object holds after
                // createNewCredentialEntry, to get the ADS credential id used in history rows.
                Criteria criteria = new Criteria(new Column("ADSDomainAuthCredentials", "AUTH_CREDENTIAL_ID"), credential.getAuthCredentialId(), 0);
                adsCredentialID = (Long) DataAccess.get("ADSDomainAuthCredentials", criteria).getFirstRow("ADSDomainAuthCredentials").get("CREDENTIAL_ID");
                List<Object> credentialList = new ArrayList<>();
                credentialList.add(credential.getUserName());
                credentialList.add(credential.getPassword());
                credentialList.add(credential.getDomain());
                adsCredentialMap.put(adsCredentialID, credentialList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while updating adscredentials",e);
        }
        return adsCredentialID;
    }

    /**
     * Linear scan of the cache that returns the first matching key in HashMap iteration order, or
     * null. User and domain are compared ignoring case, and the password exactly. For example,
     * cached ["Admin", "pw", "DOM"] matches ("admin", "pw", "dom") but not ("admin", "PW", "dom").
     * A cached null user, password or domain would throw here.
     */
    private static Long checkDuplicateDeviceEntry(String userName, String password, String domainName) throws DataAccessException {
        Long credID = null;
        for (Map.Entry<Long, List<Object>> entry : adsCredentialMap.entrySet()) {
            List<Object> storedCredentials = entry.getValue();
            if (storedCredentials.get(0).toString().equalsIgnoreCase(userName) &&
                storedCredentials.get(1).equals(password) &&
                storedCredentials.get(2).toString().equalsIgnoreCase(domainName)) {
                credID = entry.getKey();
                break;
            }
        }
        return credID;
    }

    @Override
    public void getArchiveConfiguration(JSONObject resJsonObj, ArchiveConfiguration configuration) {
        try {
            ArchiveSharedStorageDetails archiveSharedStorageDetails =
                    (ArchiveSharedStorageDetails) configuration.getStorageDetails();
            DataObject dataObject = ArchiveUtil.getActiveStatus("SharedStorageArchiveConfigurationHistory", configuration.getConfigID(), true);
            if (!dataObject.isEmpty()) {
                resJsonObj.put("USERNAME", getFQDNUsername(archiveSharedStorageDetails.getUsername(),archiveSharedStorageDetails.getDomain()));
                resJsonObj.put("IS_AUTH_REQUIRED",true);
            } else {
                resJsonObj.put("IS_AUTH_REQUIRED",false);
            }
        } catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "Exception in getArchiveConfiguration",dataAccessException);
        }
    }

    /**
     * Copies the active credential of one configuration into its in-memory storage details, using
     * the first active row only. Nothing changes when the configuration has no active row. Errors,
     * including a configuration missing from Container, are logged and swallowed.
     */
    @Override
    public void setConfig(Long configId){
        try {
            DataObject sharedDataObject = ArchiveUtil.getActiveStatus("SharedStorageArchiveConfigurationHistory", configId, true);
            if (!sharedDataObject.isEmpty()) {
                Row remoteRow = sharedDataObject.getFirstRow("SharedStorageArchiveConfigurationHistory");
                Long adsCredentialId = (Long) remoteRow.get("ADS_CREDENTIAL_ID");
                Criteria criteria = new Criteria(new Column("ADSDomainAuthCredentials", "CREDENTIAL_ID"), adsCredentialId, 0);
                DataObject domainDO = DataAccess.get("ADSDomainAuthCredentials", criteria);
                Long adsAuthCredId = (Long) domainDO.getFirstRow("ADSDomainAuthCredentials").get("AUTH_CREDENTIAL_ID");
                DomainCredentials domainCredentials = (DomainCredentials) CredentialHandler.getCredential(adsAuthCredId);
                ArchiveSharedStorageDetails archiveSharedStorageDetails = (ArchiveSharedStorageDetails) Container.getConfigFromID(configId).getStorageDetails();
                archiveSharedStorageDetails.setUsername(domainCredentials.getUserName());
                archiveSharedStorageDetails.setPassword(domainCredentials.getPassword());
                archiveSharedStorageDetails.setDomain(domainCredentials.getDomain());
                archiveSharedStorageDetails.setAdsCredentialId(adsCredentialId);
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while configuring remote configuration",e);
        }

    }

    /**
     * Acts only when IS_AUTH_REQUIRED is true. It resolves or creates the credential id, inserts a
     * new active history row linking CONFIG_ID to it, then calls setConfig so memory matches the
     * database. It does not deactivate earlier rows; updateRemoteDB does that before calling here
     * when the previous type was REMOTE.
     */
    @Override
    public void newConfig(JSONObject reqJsonObject){
        try {
            Long configId = reqJsonObject.getLong("CONFIG_ID");
            boolean isAuthRequired = reqJsonObject.getBoolean("IS_AUTH_REQUIRED");
            if (isAuthRequired) {
                DataObject remoteConfigDO = DataAccess.constructDataObject();
                Row remoteRow = new Row("SharedStorageArchiveConfigurationHistory");
                // Must run before the row is filled, because the credential id is passed to the
                // row through the request JSON.
                Long adsCredentialId = setAdsCredentials(reqJsonObject);
                reqJsonObject.put("ADS_CREDENTIAL_ID",adsCredentialId);
                reqJsonObject.put("IS_ACTIVE",true);
                ArchiveConfigurationManager.addToRowFromJSONReq(remoteRow, reqJsonObject, "CONFIG_ID", 1L);
                ArchiveConfigurationManager.addToRowFromJSONReq(remoteRow, reqJsonObject, "ADS_CREDENTIAL_ID", 1L);
                ArchiveConfigurationManager.addToRowFromJSONReq(remoteRow, reqJsonObject, "IS_ACTIVE", Boolean.TRUE);
                DataAccess.generateValues(remoteRow);
                remoteConfigDO.addRow(remoteRow);
                // The row is written before setConfig runs, since setConfig reads the active row
                // back from the database.
                DataAccess.update(remoteConfigDO);
                setConfig(configId);
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while configuring new remote configuration",e);
        }

    }

    /**
     * Moving from cloud storage first marks the configuration's AWS history inactive. With
     * authentication, USERNAME is split into user and domain and stored under USER_NAME and
     * DOMAIN_NAME, the keys setAdsCredentials reads when newConfig runs. Without authentication,
     * the configuration's shared history rows are marked inactive, so getArchiveConfiguration
     * reports no auth.
     */
    @Override
    public void updateConfig(JSONObject reqJsonObject,Long configID,Long oldLocationType){
        if (oldLocationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
            ArchiveUtil.setActiveFalse("AWSStorageArchiveConfigurationHistory", configID);
        }
        boolean isAuthRequired = reqJsonObject.getBoolean("IS_AUTH_REQUIRED");
        if (isAuthRequired) {
            String[] logonName = reqJsonObject.optString("USERNAME").split("\\\\");
            String username = logonName[logonName.length -1];
            String domainName = logonName.length > 1? logonName[0]:"";
            String password = reqJsonObject.optString("PASSWORD", null);
            reqJsonObject.put("USER_NAME",username);
            // With no PASSWORD in the request the value is null, and org.json's put with a null
            // value removes the key.
            reqJsonObject.put("PASSWORD",password);
            reqJsonObject.put("DOMAIN_NAME",domainName);
            updateRemoteDB(configID,reqJsonObject,oldLocationType);
            setConfig(configID);
        } else {
            ArchiveUtil.setActiveFalse("SharedStorageArchiveConfigurationHistory", configID);
        }
    }

    /**
     * Chooses between reactivating an existing history row and adding one. If the cached triple
     * matches and this configuration already has a row for that credential, an inactive row is
     * switched back on by its ID, and an active row is left as is. In every other case newConfig
     * adds a fresh active row. Earlier rows are cleared first only when the previous location type
     * was REMOTE. Only DataAccessException is caught here; other runtime failures reach
     * updateConfig's caller.
     */
    private void updateRemoteDB(Long configID, JSONObject reqJsonObject,Long oldLocationType){
        try {
            String[] logonName = reqJsonObject.optString("USERNAME").split("\\\\");
            String username = logonName[logonName.length -1];
            String domainName = logonName.length > 1? logonName[0]:"";
            String password = reqJsonObject.optString("PASSWORD", null);
            // Parses USERNAME again rather than reading USER_NAME, so the cache lookup uses the
            // same split as updateConfig.
            Long adsCredentialId = checkDuplicateDeviceEntry(username, password, domainName);
            if(adsCredentialId != null) {
                Criteria sharedCriteria = new Criteria(new Column("SharedStorageArchiveConfigurationHistory", "CONFIG_ID"), configID, 0);
                sharedCriteria = sharedCriteria.and(new Criteria(new Column("SharedStorageArchiveConfigurationHistory", "ADS_CREDENTIAL_ID"), adsCredentialId, 0));
                DataObject sharedDataObject = ArchiveUtil.getDOForTableWithSorting("SharedStorageArchiveConfigurationHistory", "CONFIG_ID", true, sharedCriteria);
                if (!sharedDataObject.isEmpty()) {
                    Row sharedRow = sharedDataObject.getFirstRow("SharedStorageArchiveConfigurationHistory");
                    Long uniqueId = (Long)sharedRow.get("ID");
                    Boolean isActiveStatus = (Boolean) sharedRow.get("IS_ACTIVE");
                    // IS_ACTIVE is unboxed, so a null value would throw a NullPointerException
                    // that this catch does not handle.
                    if(!isActiveStatus) {
                        if(oldLocationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue()))
                            ArchiveUtil.setActiveFalse("SharedStorageArchiveConfigurationHistory",configID);
                        // Reactivates the existing row by its unique ID rather than inserting a
                        // duplicate row for the same configuration and credential.
                        updateIsActiveTrue("SharedStorageArchiveConfigurationHistory", uniqueId);
                    }
                } else {
                    if(oldLocationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue()))
                        ArchiveUtil.setActiveFalse("SharedStorageArchiveConfigurationHistory",configID);
                    newConfig(reqJsonObject);
                }
            }
            else {
                if(oldLocationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue()))
                    ArchiveUtil.setActiveFalse("SharedStorageArchiveConfigurationHistory",configID);
                newConfig(reqJsonObject);
            }
        }catch (DataAccessException dataAccessException){
            LOGGER.log(Level.SEVERE,"Updation failed for Remote config",dataAccessException);
        }
    }
    
    /**
     * Updates the stored password of the first ADSCredentials row matching user and domain, split
     * from USERNAME as in updateConfig. It then replaces the cache entry, stamps
     * LAST_MODIFIED_TIME on the named server, and re-registers shares. Active configurations are
     * refreshed first, and archived-file shares only when no active configuration uses the
     * credential. Returns code 0 whenever no exception occurs, including when no credential
     * matched; after a logged exception it returns code 7432.
     */
    public static BaseStatusCode updatePassword(JSONObject reqJsonObject) {
        String[] logonName = reqJsonObject.optString("USERNAME").split("\\\\");
        String username = logonName[logonName.length - 1];
        String domainName = logonName.length > 1 ? logonName[0] : "";
        String password = reqJsonObject.optString("PASSWORD", null);
        // getString throws when SERVER_NAME is missing; this happens outside the try, so it
        // propagates to the caller.
        String serverName = reqJsonObject.getString("SERVER_NAME");
        List<Object> credentialList = new ArrayList<>();
        credentialList.add(username);
        credentialList.add(password);
        credentialList.add(domainName);
        try {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ADSCredentials"));
        sql.addSelectColumn(new Column("ADSCredentials", "*"));
        sql.addSelectColumn(new Column("SharedStorageArchiveConfigurationHistory", "*"));
        sql.addJoin(new Join("ADSCredentials", "SharedStorageArchiveConfigurationHistory", new String[]{"CREDENTIAL_ID"}, new String[]{"ADS_CREDENTIAL_ID"}, 2));
        Criteria adsCriteria = new Criteria(new Column("ADSCredentials", "USER_NAME"), username, 0);
        adsCriteria = adsCriteria.and(new Criteria(new Column("ADSCredentials", "DOMAIN_NAME"), domainName, 0));
        sql.setCriteria(adsCriteria);
        DataObject dataObject = DataAccess.get(sql);
        if(!dataObject.isEmpty()) {
            Long credentialId = (Long) dataObject.getFirstRow("ADSCredentials").get("CREDENTIAL_ID");
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSCredentials");
            Criteria criteria = new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), credentialId, 0);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("PASSWORD", password);
            PersistenceDBUtil.getPersistence().update(updateQuery);
            // Keeps the cache in step with the new password so later duplicate checks match the
            // updated triple.
            adsCredentialMap.put(credentialId, credentialList);
            // The lookup uses the lower-cased SERVER_NAME, so keys in the status map must be lower
            // case for the server row to be touched.
            Long serverId = (Long) ArchiveConfigurationManager.getArchiveServerStatusMap().get(serverName.toLowerCase());
                if (serverId != null) {
                    UpdateQuery serverUpdateQuery = new UpdateQueryImpl("ArchiveConfiguredServers");
                    Criteria serverCriteria = new Criteria(Column.getColumn("ArchiveConfiguredServers", "SERVER_ID"), serverId, 0);
                    serverUpdateQuery.setCriteria(serverCriteria);
                    // Stored as epoch milliseconds.
                    serverUpdateQuery.setUpdateColumn("LAST_MODIFIED_TIME", new Date().getTime());
                    PersistenceDBUtil.getPersistence().update(serverUpdateQuery);
                }
            // True only when no active remote configuration uses this credential, in which case
            // shares are derived from archived files instead.
            boolean isDOEmpty = initOrUpdateNetworkShareEntries(credentialId);
            if(isDOEmpty) {
                addNetworkShareFromSysArchives(credentialId);
            }
        }
        } catch (Exception exception) {
                LOGGER.log(Level.SEVERE,"Exception in updating password",exception);
                return BaseStatusCode.getBaseStatusCode(7432);
        }
        return BaseStatusCode.getBaseStatusCode(0);
    }


    /**
     * Works in two stages. First it checks the credentials by listing files on SERVER_NAME through
     * the SMB-Windows import protocol; any failure returns code 4097 with a localized message.
     * Then it registers the share. When that returns the same instance as getBaseStatusCode(0)
     * (compared by reference) and the share was not already present, the location is checked; on
     * failure the share is removed and that status returned. Finally the credentials are cached
     * and persisted through setAdsCredentials. Returns the registration status.
     */
    public static BaseStatusCode updateNetworkShare(JSONObject jsonObject) throws BaseStatusCode {
        ProductBundle i18n = ProductBundle.getInstance();
        try {
            JSONObject returnObject = new JSONObject();
            String protocolName = "SMB-Windows";
            String deviceName = jsonObject.getString("SERVER_NAME");
            Long protocolId = ImportProtocolUtils.getProtocolId(protocolName);
            String importProtocolHandler = ImportProtocolUtils.getProtocolHandlerName(protocolId);
            String username = jsonObject.getString("USERNAME");
            String password = jsonObject.getString("PASSWORD");
            ImportProtocolBean importProtocolBean = new ImportProtocolBean(protocolId, username, password);
            importProtocolBean.setDeviceName(deviceName);
            importProtocolBean.setProtocolHandlerClass(importProtocolHandler);
            // The listing is written into returnObject, which is then discarded; the call serves
            // only as the credential check, starting from an empty path.
            ImportUtils.getFileListAsJson(returnObject, "", importProtocolBean);
        } catch (Exception exception) {
                LOGGER.log(Level.SEVERE,"Exception in verifying device credentials",exception);
                return BaseStatusCode.getBaseStatusCode(4097, i18n.getString("ember_verification_failed"));
        }
        BaseStatusCode credential_status = CommonUtil.addSharedPath(jsonObject);
        if (credential_status == BaseStatusCode.getBaseStatusCode(0)) {
            // getBoolean throws when IS_SHARE_ALREADY_PRESENT is absent from the JSON.
            boolean isShareAlredyPresent = jsonObject.getBoolean("IS_SHARE_ALREADY_PRESENT");
            if (!isShareAlredyPresent) {
                try {
                    ArchiveOperationHandler.locCheck(jsonObject);
                } catch (BaseStatusCode baseStatusCode) {
                    LOGGER.log(Level.INFO, "{0} Location Verification failed for the policy : {1}", new Object[]{jsonObject.getString("ARCHIVE_ZIPFILES_LOCATION"), jsonObject.getString("CONFIG_NAME")});
                    String archiveZipFileLocation = jsonObject.optString("ARCHIVE_ZIPFILES_LOCATION").trim();
                    // Removes the registration just added, so a failed location check leaves no
                    // share behind.
                    CommonUtil.removeSharedPath(archiveZipFileLocation);
                    return baseStatusCode;
                }
            }
            // The returned id is not used here; the call creates or reuses the credential and puts
            // it in the cache.
            setAdsCredentials(jsonObject);
        }
        return credential_status;
    }

    /**
     * Returns true when any ArchiveConfigurations row has exactly this location. No configuration
     * is excluded, so a share used by a single policy, including the caller's own, also returns
     * true.
     */
    public static boolean isShareConfiguredForAnotherPolicies(String archiveZipLocation) {
        Criteria criteria = new Criteria(new Column("ArchiveConfigurations", "ARCHIVE_ZIPFILES_LOCATION"), archiveZipLocation, 0);
        DataObject dataObject = ArchiveUtil.getDOForTableWithSorting("ArchiveConfigurations", "ID", true, criteria);
        if (!dataObject.isEmpty()) {
            return true;
        }
        return false;
    }
}
