/*
 * Static request handlers for archive operations: loading archived files, reading and editing
 * archive configurations, location and port checks, and on-demand zipping. Each handler reads
 * fields from the request JSONObject and delegates the work to ArchiveConfigurationManager,
 * ArchiveScheduler, ArchiveLoadExecutor or Container. Success is reported as a custom message on
 * the ResponseBuilder, and failures as a thrown BaseStatusCode; some handlers also return their
 * result that way. The handlers that change configurations are static synchronized, so they share
 * the class lock and run one at a time. editConfigForID checks the location and then the name
 * before it adds or updates a policy.
 */
package com.calvodex.ela.server.archive.client;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.ELAPortCheckerUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.server.archive.config.ArchiveSharedStorageConfigHandler;
import com.calvodex.ela.server.archive.config.CentralizedArchiveSSHConfiguration;
import com.calvodex.ela.server.archive.config.ChangesHandler;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.config.DisableOrDeleteHandler;
import com.calvodex.ela.server.archive.config.PriorityChangeHandler;
import com.calvodex.ela.server.archive.load.ArchiveLoadExecutor;
import com.calvodex.ela.server.archive.load.ArchiveLoadManager;
import com.calvodex.ela.server.archive.scheduler.ArchiveScheduler;
import com.calvodex.ela.server.archive.tools.RebuildIndexUtil;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state apart from the shared SSH configuration singleton; every handler is
 * static.
 */
public class ArchiveOperationHandler {

    private static final Logger LOGGER = Logger.getLogger(ArchiveOperationHandler.class.getName());
    /**
     * Fetched once when the class loads; the one-argument-plus-builder portCheck reads the stored
     * SSH port from it.
     */
    private static CentralizedArchiveSSHConfiguration centralSSH = CentralizedArchiveSSHConfiguration.getInstance();

    /**
     * Validates a load-type request, builds the query that selects its archived files and hands it
     * to ArchiveLoadExecutor; the query is not run here. OPERATION is read with optString, so an
     * absent key yields null, which the LOAD checks below treat as a non-LOAD operation.
     */
    public static void loadOperations(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            String operation = reqJsonObject.optString("OPERATION", null);

            // A suspended loader rejects LOAD only when a reason is set: reason 1 gives 11041 and
            // reason 2 gives 11042, while any other reason falls through to the default case and
            // the load goes ahead.
            if("LOAD".equals(operation) && ArchiveLoadManager.isSuspended() && ArchiveLoadManager.getSuspendedReason() != null){
                switch (ArchiveLoadManager.getSuspendedReason()){
                    case 1 :
                       throw BaseStatusCode.getBaseStatusCode(11041);
                    case 2 :
                        throw  BaseStatusCode.getBaseStatusCode(11042);
                    default:break;
                }
            }

            Long[] afidList;
            // Every operation except ARCHIVE_REBUILD names its files explicitly in ARCHIVE_IDS. A
            // rebuild instead derives the AFIDs from a START_TIME/END_TIME range and a
            // DEVICE_SELECTION object, after a delete on ESLoader with no criteria and a call to
            // Container.stopArchiveRebuild(false).
            if (!operation.equalsIgnoreCase("ARCHIVE_REBUILD")) {
                afidList = ArchiveUtil.jsonArrayToLongarray(reqJsonObject.getJSONArray("ARCHIVE_IDS"));
            } else {
                DataAccess.delete("ESLoader", (Criteria) null);
                Long calendarStartTime = reqJsonObject.getLong("START_TIME");
                Long calendarEndTime = reqJsonObject.getLong("END_TIME");
                JSONObject device = reqJsonObject.getJSONObject("DEVICE_SELECTION");
                afidList = RebuildIndexUtil.getAfid(calendarStartTime, calendarEndTime,device);
                Container.stopArchiveRebuild(false);
            }

            SelectQuery archiveSql = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
            archiveSql.addSelectColumn(Column.getColumn("SysArchivedFiles", "*"));
            // Selects every column of SysArchivedFiles, filtered on AFID against afidList, using
            // the library's criteria operator 8.
            archiveSql.setCriteria(new Criteria(Column.getColumn("SysArchivedFiles", "AFID"), afidList, 8));

            // The acceptability check runs only for LOAD on a non-admin server. Admin servers and
            // the other operations skip it, and a failed check yields 47000.
            if(!ServerDetailsBean.getInstance().isAdminServer() && "LOAD".equals(operation) && !ArchiveUtil.isArchiveLoadAcceptable(archiveSql)){
                throw BaseStatusCode.getBaseStatusCode(47000);
            }

            // The current user's login name goes to the executor as the performer of the
            // operation.
            Credential cred = AuthUtil.getUserCredential();
            String actionPerformedBy = cred.getLoginName();
            ArchiveLoadExecutor.addLoadOperationToExecutor(operation, archiveSql, actionPerformedBy, responseBuilder);
        } catch (JSONException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        } catch (DataAccessException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    /**
     * On the admin server, returns the centralized configuration and ignores the request entirely.
     * On other servers, looks up a configuration by ID, and a null result is reported as 11091.
     */
    public static void getConfigForID(JSONObject reqJsonObj,
                                      ResponseBuilder responseBuilder) throws BaseStatusCode {
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            JSONObject resJsonObj = ArchiveConfigurationManager.getCentralizedArchiveConfiguration();
            responseBuilder.setResponse(resJsonObj);
        } else {
            try {
                Long configID = reqJsonObj.getLong("ID");
                JSONObject resJsonObj = ArchiveConfigurationManager.getArchiveConfiguration(configID);
                if (resJsonObj == null) {
                    throw BaseStatusCode.getBaseStatusCode(11091);
                }
                responseBuilder.setResponse(resJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
                // getLong throws when ID is absent or not numeric, so this branch covers both
                // cases under 11092.
                LOGGER.log(Level.WARNING, "No CONFIG_ID in request JSONObject: {0}", reqJsonObj.toString());
                throw BaseStatusCode.getBaseStatusCode(11092);
            } catch (Exception exception) {
                LOGGER.log(Level.WARNING, "View Settings failed", exception);
                throw BaseStatusCode.getBaseStatusCode(11092);
            }
        }
    }

    /**
     * Applies a request to the default centralized archive settings and passes the list of changed
     * settings to the scheduler, so it can act only on what changed. The audit entry and the 11181
     * message follow only when both steps succeed, and JSON or data-access errors become 11182.
     */
    public synchronized static void editASConfig(JSONObject reqJsonObj, ResponseBuilder responseBuilder)
            throws BaseStatusCode {
        try {
            ArrayList<String> configChanged = new ArrayList<String>();
            configChanged.addAll(ArchiveConfigurationManager.updateDefaultCentralizedArchiveConfigurations(reqJsonObj));
            ArchiveScheduler.getInstance().configSchedulerAS(configChanged);
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ARCHIVE, ELATechnicianAuditEntry.AuditActions.UPDATE,
                    "AUDIT_UPDATE_ARCHIVE", "Archive Updated", "ads.technician_audit.success.message").commitEntry();
            CommonUtil.setCustomMsg(11181, responseBuilder);
        } catch (JSONException | DataAccessException e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Cant edit Archive configuration for: {0}", reqJsonObj);
            throw BaseStatusCode.getBaseStatusCode(11182);
        }
    }

    /**
     * Adds or updates one archive policy. The order matters: the location is validated (or a
     * network share is updated), then the name is checked for uniqueness, and only then is
     * anything written. Because of that order, a bad location or a duplicate name stops the
     * request before the scheduler or audit log is touched.
     */
    public synchronized static void editConfigForID(JSONObject reqJsonObj, ResponseBuilder responseBuilder)
            throws BaseStatusCode {

        try {
            boolean isLocAlreadyVerified = false;
            Long locationType = reqJsonObj.getLong("LOCATION_TYPE");
            // A REMOTE location that needs authentication goes through updateNetworkShare. Its
            // result replaces the plain location check, so locCheck is not run again for it.
            if(locationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue())){
                boolean isAuthRequired = reqJsonObj.getBoolean("IS_AUTH_REQUIRED");
                if(isAuthRequired) {
                    BaseStatusCode statusCode = ArchiveSharedStorageConfigHandler.updateNetworkShare(reqJsonObj);
                    // Any status other than the one getBaseStatusCode(0) returns is thrown as-is
                    // to the caller.
                    if (statusCode != BaseStatusCode.getBaseStatusCode(0)) {
                        throw statusCode;
                    }
                    isLocAlreadyVerified = true;
                }
            }
            Long configID = reqJsonObj.getLong("ID");
            if(!isLocAlreadyVerified) {
                locCheck(reqJsonObj);
            }
            configNameCheck(reqJsonObj,configID);
            // The Long is unboxed here, so this is a numeric test, and an ID of -1 means a new
            // policy is being created.
            if (configID == -1) {
                // Caps policies at 50: with 49 configured the add proceeds, and with 50 it fails
                // with 11095. addConfig is also synchronized, but this thread already holds the
                // class lock, so the call re-enters it without blocking.
                if(ArchiveConfigurationManager.getNoOfPoliciesConfigured() < 50) {
                    addConfig(reqJsonObj, responseBuilder);
                }else {
                    throw BaseStatusCode.getBaseStatusCode(11095);
                }
            } else {
                // updateConfig returns a ChangesHandler whose disable flag and change list tell
                // the scheduler how to react to this edit. Container.setArchivingDisabledDevices
                // runs after the scheduler has been updated.
                ChangesHandler deviceSelection = ArchiveConfigurationManager.updateConfig(reqJsonObj, configID);
                ArchiveScheduler.getInstance().configChange(deviceSelection, configID,
                        deviceSelection.isDisableReq(), deviceSelection.getConfigChanges());
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ARCHIVE,
                        ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_ARCHIVE", "Archive Updated", "ads.technician_audit.success.message").commitEntry();
                Container.setArchivingDisabledDevices();
                CommonUtil.setCustomMsg(11081, responseBuilder);
            }
        } catch (JSONException | DataAccessException e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Cant edit Archive configuration for: {0}", reqJsonObj);
            throw BaseStatusCode.getBaseStatusCode(11086);
        }


    }

    /**
     * Same flow as the update branch of editConfigForID, but it goes through
     * ArchiveConfigurationManager.disableArchiving and audits a DISABLE action. On success it
     * sends the same 11081 message as an edit, and on failure the same 11086.
     */
    public synchronized static void disableArchiving(JSONObject reqJsonObj, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            Long configID = reqJsonObj.getLong("ID");
            ChangesHandler deviceSelection = ArchiveConfigurationManager.disableArchiving(reqJsonObj, configID);
            ArchiveScheduler.getInstance().configChange(deviceSelection, configID, deviceSelection.isDisableReq(),
                    deviceSelection.getConfigChanges());
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ARCHIVE, ELATechnicianAuditEntry.AuditActions.DISABLE,
                    "AUDIT_DISABLE_ARCHIVE", "Archive Disabled", "ads.technician_audit.success.message").commitEntry();
            Container.setArchivingDisabledDevices();
            CommonUtil.setCustomMsg(11081, responseBuilder);

        } catch (JSONException | DataAccessException e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Cant disable Archiving for: {0}", reqJsonObj);
            throw BaseStatusCode.getBaseStatusCode(11086);
        }

    }

    /**
     * Stores the new policy priorities and passes the resulting handler to scheduleFileCloser with
     * flags (false, true). Success sends 11082, and JSON or data-access errors become 11087.
     */
    public synchronized static void priorityChange(JSONObject reqJsonObj, ResponseBuilder responseBuilder)
            throws BaseStatusCode {
        try {
            PriorityChangeHandler priorityChange = ArchiveConfigurationManager.updatePriority(reqJsonObj);
            ArchiveScheduler.getInstance().scheduleFileCloser(priorityChange, false, true);
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ARCHIVE, ELATechnicianAuditEntry.AuditActions.UPDATE,
                    "AUDIT_UPDATE_ARCHIVE", "Archive Priority Updated", "ads.technician_audit.success.message").commitEntry();
            CommonUtil.setCustomMsg(11082, responseBuilder);
        } catch (JSONException | DataAccessException e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Cant change priority for: {0}", reqJsonObj.toString());
            throw BaseStatusCode.getBaseStatusCode(11087);
        }
    }

    /**
     * Uses the thrown status as its result. When DBUtil.getCountInt on ArchiveConfigurations (with
     * null criteria) returns less than 2, the default configuration ID is put in the response and
     * code 1 is thrown, so the caller gets both. Otherwise the method returns normally with
     * nothing set.
     */
    public static void checkConfigTable(ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        if (DBUtil.getCountInt("ArchiveConfigurations", null) < 2) {
            responseBuilder.setResponse(Container.getDefaultConfigID());
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    /**
     * Disables the configuration, or deletes it when deleteConfig is true. Both paths go through
     * scheduleFileCloser with flags (true, true) and are audited as an UPDATE, with a resource
     * name that differs by path. Success sends 11085 for a delete and 11084 for a disable, and
     * failure sends 11090 or 11089 respectively.
     */
    public synchronized static void disableOrDeleteConfig(JSONObject reqJsonObj, boolean deleteConfig,
                                                          ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            DisableOrDeleteHandler disableOrDeleteHandler = ArchiveConfigurationManager
                    .disableOrDeleteConfig(reqJsonObj, deleteConfig);
            ArchiveScheduler.getInstance().scheduleFileCloser(disableOrDeleteHandler, true, true);
            String resourceName = "Archive configuration disabled";

            if (deleteConfig) {
                resourceName = "Archive configuration deleted";
                CommonUtil.setCustomMsg(11085, responseBuilder);
            } else {
                CommonUtil.setCustomMsg(11084, responseBuilder);
            }

            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ARCHIVE, ELATechnicianAuditEntry.AuditActions.UPDATE,
                    "AUDIT_UPDATE_ARCHIVE", resourceName, "ads.technician_audit.success.message").commitEntry();

            // When the handler reports a default configuration or an already-disabled one, a
            // QUEUE_MSG entry is added. Its text is looked up in ProductBundle under the key the
            // handler supplies.
            if (disableOrDeleteHandler.hasDefaultConfig() || disableOrDeleteHandler.isDisabledAlready()) {
                responseBuilder.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString(disableOrDeleteHandler.getResponseQueueMsg()));
            }
        } catch (JSONException | DataAccessException e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Cant disable/delete config for:  {0}  to delete: {1}",
                    new Object[]{reqJsonObj.toString(), deleteConfig});

            if (deleteConfig) {
                throw BaseStatusCode.getBaseStatusCode(11090);
            }

            throw BaseStatusCode.getBaseStatusCode(11089);
        }
    }

    /**
     * Creates a policy with newConfig and schedules it with flags (false, false), then audits an
     * ADD and sends 11093; errors become 11094. The location check, name check and 50-policy cap
     * are applied in editConfigForID, not here, so a direct call skips them.
     */
    public synchronized static void addConfig(JSONObject reqJsonObj, ResponseBuilder responseBuilder)
            throws BaseStatusCode {
        try {
            ChangesHandler deviceSelection = ArchiveConfigurationManager.newConfig(reqJsonObj);
            ArchiveScheduler.getInstance().scheduleFileCloser(deviceSelection, false, false);
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ARCHIVE, ELATechnicianAuditEntry.AuditActions.ADD,
                    "AUDIT_ADD_ARCHIVE", "Archive Added", "ads.technician_audit.success.message").commitEntry();
            CommonUtil.setCustomMsg(11093, responseBuilder);
        } catch (JSONException | DataAccessException e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Cant create new Archive configuration for: {0}", reqJsonObj.toString());
            throw BaseStatusCode.getBaseStatusCode(11094);
        }
    }

    /**
     * Picks the path to validate from the request keys. When both flat-file and zip keys are
     * present, the zip path and the request's LOCATION_TYPE are used; when only the flat-file key
     * is present, the flat-file path is used with type LOCAL; otherwise ARCHIVE_LOCATION is used.
     * If none of these keys exist, new File(null) throws a NullPointerException, which the final
     * catch turns into 11003. With fixpath true the success code is returned; with fixpath false
     * it is set as a message and null is returned.
     */
    public static BaseStatusCode verifyLoc(JSONObject reqJsonObject, ResponseBuilder responseBuilder, Boolean fixpath)
            throws BaseStatusCode {
        try {
            String archiveLocation = null;
            Long locationType = ArchiveConstants.ArchiveZipLocation.LOCAL.getValue();
            boolean flatfileExist = reqJsonObject.has("ARCHIVE_FLATFILES_LOCATION");
            boolean zipFileExist = reqJsonObject.has("ARCHIVE_ZIPFILES_LOCATION");

            if(flatfileExist && zipFileExist) {
                archiveLocation = reqJsonObject.getString("ARCHIVE_ZIPFILES_LOCATION");
                locationType = reqJsonObject.getLong("LOCATION_TYPE");
            } else if(flatfileExist) {
                archiveLocation = reqJsonObject.getString("ARCHIVE_FLATFILES_LOCATION");
            } else if(reqJsonObject.has("ARCHIVE_LOCATION")) {
                archiveLocation = reqJsonObject.getString("ARCHIVE_LOCATION");
            }

            // Only the branch with both keys can yield CLOUD, because the other branches keep
            // LOCAL. A CLOUD location returns null with no file-system checks at all.
            if(locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
                return null;
            }

            File archiveFile = new File(archiveLocation);
            // Only a non-empty path is resolved, so an empty string skips
            // ArchiveUtil.resolveArchiveLocation and reaches the blacklist check unchanged.
            if (archiveLocation.length() > 0) {
                archiveLocation = ArchiveUtil.resolveArchiveLocation(archiveFile, archiveLocation);
            }

            if (SecurityFileUtil.isListedDirectory(archiveLocation, Container.getBlacklistedPaths())) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            LOGGER.log(Level.INFO, "Archive location : {0} ",archiveLocation);

            // Rebuilt from the resolved path, because the earlier File object still points at the
            // unresolved input.
            archiveFile = new File(archiveLocation);

            FileUtils.createTestDir(archiveLocation);
            // The results work out as follows: a path that exists and is readable and writable
            // gives 11001, a path that exists without those permissions gives 11033, and a path
            // newly created by mkdirs gives 11002.
            if (archiveFile.exists()) {
                if (FileUtils.checkReadWritePermissionForLocation(archiveFile)) {
                    if (fixpath) {
                        return BaseStatusCode.getBaseStatusCode(11001);
                    } else {
                        CommonUtil.setCustomMsg(11001, responseBuilder);
                        return null;
                    }
                } else {
                    LOGGER.log(Level.WARNING, "New archive location exists, but no read/write permissions: {0}",
                            archiveFile.getAbsolutePath());
                    throw BaseStatusCode.getBaseStatusCode(11033);
                }
            } else if (!archiveFile.mkdirs()) {
                // When mkdirs fails, the parent decides the code: a valid parent means the problem
                // is permissions (11033), and anything else means an invalid location (11003).
                if (FileUtils.checkIfLocationIsValid(archiveFile.getParentFile())) {
                    LOGGER.log(Level.WARNING, "Cant create new archive location, as no read/write permissions: {0}",
                            archiveFile.getAbsolutePath());
                    throw BaseStatusCode.getBaseStatusCode(11033);
                } else {
                    LOGGER.log(Level.WARNING, "Cant create new archive location, as location is invalid or no read/write permissions: " +
                            " {0}", archiveFile.getAbsolutePath());
                    throw BaseStatusCode.getBaseStatusCode(11003);
                }
            } else {
                if (fixpath) {
                    return BaseStatusCode.getBaseStatusCode(11002);
                } else {
                    CommonUtil.setCustomMsg(11002, responseBuilder);
                    return null;
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(11003);
        }
    }

    /**
     * Runs verifyLoc with a throwaway ResponseBuilder and fixpath false, so any success message is
     * discarded. A thrown 11001 or 11002 is also treated as success; every other thrown status
     * reaches the caller.
     */
    public static void locCheck(JSONObject reqJsonObject) throws BaseStatusCode {
        try {
            verifyLoc(reqJsonObject, new ResponseBuilder(), false);
        } catch (BaseStatusCode statusCode) {
            if (!CommonUtil.checkBaseStatusCodesInPossibleStatusCodes(statusCode,
                    11001, 11002)) {
                throw statusCode;
            }
        }
    }

    /**
     * Asks the scheduler to zip the configuration with the given ID right away and replies 11011.
     * A missing or non-numeric ID becomes 1.
     */
    public static void configZip(JSONObject reqJsonObj, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            Long configID = reqJsonObj.getLong("ID");
            ArchiveScheduler.getInstance().zipNow(configID);
            CommonUtil.setCustomMsg(11011, responseBuilder);
        } catch (JSONException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    /**
     * Always throws, and the status itself is the answer. For example, an admin server with
     * centralized archiving enabled gets 11021, one with it disabled gets 11022, and any non-admin
     * server gets 11020.
     */
    public static void cenrtralizedArchiveStatus() throws BaseStatusCode {
        int status;
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            if (Container.getCentralizedConfig().isCentralizedArchivingEnabled()) {
                status = 11021;
            } else {
                status = 11022;
            }
        } else {
            status = 11020;
        }
        throw BaseStatusCode.getBaseStatusCode(status);
    }

    public static void portCheck(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            ELAPortCheckerUtil checker = new ELAPortCheckerUtil();
            int newPort = reqJsonObject.getInt("SSH_PORT");
            Long oldPort = centralSSH.getSSHPort();
            // Long == int unboxes the Long, so the ports are compared numerically. Availability is
            // checked only when there is no stored port or the port has changed. For example, with
            // 22 stored, a request for 22 skips the check and replies 11031, while a request for
            // 2222 that is not available throws 11032.
            if ((oldPort == null || !(oldPort == newPort)) && !checker.checkPortAvailability(newPort, true)) {
                throw BaseStatusCode.getBaseStatusCode(11032);
            }
            CommonUtil.setCustomMsg(11031, responseBuilder);
        } catch (JSONException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    /**
     * Unlike the overload above, always checks availability, even for the port already in use, and
     * sets no success message. It only throws on failure.
     */
    public static void portCheck(JSONObject reqJsonObject) throws BaseStatusCode {
        try {
            ELAPortCheckerUtil checker = new ELAPortCheckerUtil();
            int newPort = reqJsonObject.getInt("SSH_PORT");
            if (!checker.checkPortAvailability(newPort, true)) {
                throw BaseStatusCode.getBaseStatusCode(11032);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    /**
     * Throws 11013 when the filtered query below returns any ArchiveConfigurations row. A missing
     * CONFIG_NAME gives 7427, and a database failure gives 1. editConfigForID calls this after the
     * location check and before any write.
     */
    public static void configNameCheck(JSONObject reqJsonObject, Long currentID) throws BaseStatusCode {

        try {
            String currentName = reqJsonObject.getString("CONFIG_NAME");
            Table table = new Table("ArchiveConfigurations");
            SelectQueryImpl selectQueryImpl = new SelectQueryImpl(table);
            Column column = new Column("ArchiveConfigurations", "*");
            // another configuration (different ID) already using the same name
            Criteria filterID = new Criteria( new Column("ArchiveConfigurations","ID"), currentID, 1);
            Criteria filterName = new Criteria(  new Column("ArchiveConfigurations","CONFIG_NAME"), currentName, 0);
            selectQueryImpl.setCriteria(filterID.and(filterName));
            selectQueryImpl.addSelectColumn(column);
            DataObject dataObj = DataAccess.get(selectQueryImpl);
            if(dataObj.size("ArchiveConfigurations") > 0){
                throw BaseStatusCode.getBaseStatusCode(11013);
            }

        }catch (DataAccessException e){
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(1);
        }catch (JSONException e){
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
