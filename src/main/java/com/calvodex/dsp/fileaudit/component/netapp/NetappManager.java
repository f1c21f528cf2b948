/*
 * Manages NetApp audit servers: adding one with its SVM management details and collector nodes,
 * editing its shares, SVM details or collectors, deleting servers and collectors, and reading
 * configured details back as JSON. Write paths check input through NetappValidatorUtil first and
 * return the first validator result whose status is not 1, so nothing is saved until the checks
 * pass. Rows are saved through NetappUtil and FAPSharesHandler, and FileServerManager is
 * reinitialized so the AuditServerObject lookups that follow see them. FPolicy is then disabled,
 * created or updated, and enabled through the NetappVserver, and collectors are told of changes
 * through AuditConfigurationSyncQuery entries.
 */
package com.calvodex.dsp.fileaudit.component.netapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.fileaudit.component.sync.FileAuditAgentSync;
import com.calvodex.dsp.fileaudit.objects.netapp.NetappCollector;
import com.calvodex.dsp.fileaudit.objects.netapp.NetappVserver;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditServerSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditServerSearchType;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.fileaudit.objects.server.NetappAuditServer;
import com.calvodex.dsp.fileaudit.objects.server.NetappCollectorServer;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.utils.query.TableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetappManager {

    private static Logger logger = Logger.getLogger(NetappManager.class.getName());
    /**
     * Looked up once, when the class loads, from a UVH value; getConfiguredNetappDetails uses it
     * to build the collector EmberTable.
     */
    private static final Long COLLECTOR_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:FAU_17");
    /**
     * Passed to NotificationManager when a server is logged as added or removed, in addNetapp and
     * deleteNetapp.
     */
    private static Long moduleID = DBObjectUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:1");

    /**
     * Checks run in a fixed order (license, CIFS server, shares, SVM, collectors) before anything
     * is saved. Returns status 1 on full success, 2 when the rows are saved but FPolicy creation
     * or enabling failed, and 0 when the server object cannot be found after reinitializing. The
     * saved server id is returned as netapp_id in all three cases.
     */
    public static JSONObject addNetapp(JSONObject jsonData) throws Exception {
        // The license check comes before any validation; when it fails the call returns status 0
        // with the license_limit_reached key and touches no data.
        if (!FileServerManager.getInstance().checkNASFileServerLicense()) {
            JSONObject errorObj = new JSONObject();
            errorObj.put("message", "dsp.fileaudit.netapp.license_limit_reached");
            errorObj.put("status", 0);
            return errorObj;
        }

        JSONObject returnObj = NetappValidatorUtil.validateNetappCifsServer(jsonData);
        if (returnObj.getInt("status") != 1) {
            return returnObj;
        }

        returnObj = NetappValidatorUtil.validateShare(jsonData);
        if (returnObj.getInt("status") != 1) {
            return returnObj;
        }

        // Besides its status, the SVM validator result supplies vserverName and, when it has one,
        // vserverUUID; both are copied into svmDetail before the management details are saved.
        returnObj = NetappValidatorUtil.validateSVM(jsonData);
        if (returnObj.getInt("status") != 1) {
            return returnObj;
        }
        String vserverName = returnObj.getString("vserverName");
        // Stays null when the validator gave no UUID; with org.json, putting a null value removes
        // the key, so svmDetail then carries no vserverUUID.
        String vServerUUID = null;
        if (returnObj.has("vserverUUID")) {
            vServerUUID = returnObj.getString("vserverUUID");
        }
        // Kept in its own variable because its errorList is read entry by entry in the collector
        // loop below.
        JSONObject collectorReturnObj = NetappValidatorUtil.validateCollector(jsonData);
        if (collectorReturnObj.getInt("status") != 1) {
            return collectorReturnObj;
        }
        logger.log(Level.INFO, "Going to add new netapp server");
        returnObj = new JSONObject();
        Long sourceID = jsonData.getLong("sourceID");
        // The returned row's FILE_SERVER_ID is the key under which the management details, file
        // operation sets and collector mappings are all saved.
        Row netappServerRow = NetappUtil.getNetappServerRow(sourceID, jsonData.getJSONObject("netappServer"));
        Long netappServerID = netappServerRow.getLong("FILE_SERVER_ID");

        JSONObject svmDetail = jsonData.getJSONObject("svmDetail");
        svmDetail.put("vserverName", vserverName);
        svmDetail.put("vserverUUID", vServerUUID);

        NetappUtil.saveManagementDetails(netappServerID, svmDetail);
        NetappUtil.saveFileOperationSetsForServer(netappServerID);

        JSONArray collectorList = jsonData.getJSONArray("collectorList");
        // Entry i of errorList holds the validated collectorIP for entry i of collectorList, so
        // errorList must have at least as many entries, otherwise getJSONObject throws.
        JSONArray collectorValidationResult = collectorReturnObj.getJSONArray("errorList");
        for (int index = 0; index < collectorList.length(); index++) {
            JSONObject collectorDetail = collectorList.getJSONObject(index);
            JSONObject validationDetail = collectorValidationResult.getJSONObject(index);
            Long collectorSourceID = collectorDetail.getLong("collectorSourceID");
            Row collectorServerRow = NetappUtil.getNetappCollectorRow(collectorSourceID, collectorDetail.getJSONObject("collectorServer"));
            // The agent on each collector is configured through its OBJECT_GUID before the
            // collector mapping is saved.
            AgentManager.getInstance().configureAgent((String) collectorServerRow.get("OBJECT_GUID"), 1l, false, true);
            Long collectorServerID = collectorServerRow.getLong("FILE_SERVER_ID");
            // The collector detail gets the server name and the validated IP so that
            // saveCollectorMappingForServer stores them with the mapping.
            collectorDetail.put("collectorServerName", collectorServerRow.getString("SERVER_NAME"));
            collectorDetail.put("collectorIP", validationDetail.get("collectorIP"));
            NetappUtil.saveCollectorMappingForServer(netappServerID, collectorServerID, collectorDetail);
        }
        NotificationManager.getInstance().logAddedOrRemovedServerDetails(netappServerID, netappServerRow.getString("SERVER_NAME"), true, moduleID);
        logger.log(Level.INFO, "Netapp server added successfully");

        // Reinitialized only after every row is written, so the lookup below can load the new
        // server; a null result gives status 0 with configuration_failed.
        FileServerManager.getInstance().initialize();
        AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(netappServerID);
        String message = "dsp.fileaudit.config.netapp.configured_successfully";
        int status = 1;
        if (serverObj != null) {
            // Initialized for machine type 13 from the request before the type 13 object is read
            // and cast to NetappAuditServer.
            serverObj.initializeServer(jsonData, 13);
            NetappAuditServer obj = (NetappAuditServer) serverObj.getMachineTypeObject(13);
            NetappVserver vserverObj = obj.getNetappVserverObj();
            // Disabling comes first so any existing policy is off before it is recreated; a
            // failure here is only logged and does not stop creation.
            try {
                vserverObj.disableFpolicy();
            } catch (Exception ex) {
                logger.log(Level.INFO, "[ADD-NETAPP]- Fpolicy disbale failed", ex.getMessage());
            }
            // Creation and enabling share one try block, so enabling is skipped when creation
            // throws; the response then has status 2, and the saved server rows are kept.
            try {
                vserverObj.createOrUpdateFpolicy();
                vserverObj.enableFpolicy();
            } catch (Exception ex) {
                logger.log(Level.INFO, "Fpolicy creation failed", ex);
                message = "dsp.fileaudit.config.netapp.configured_successfully_but_policy_creation_failed";
                status = 2;
            }
        } else {
            message = "dsp.fileaudit.config.netapp.configuration_failed";
            status = 0;
        }

        returnObj.put("message", message);
        returnObj.put("status", status);
        returnObj.put("netapp_id", netappServerID);
        return returnObj;
    }

    /**
     * Acts on the first true flag among editShare, editSVM and editCollector, in that order. If
     * none is true it returns status 0 with param_not_found. A validation failure returns the
     * validator object as it is. Otherwise the final message and status are written onto
     * returnObj, which may still be the validator result, so other validator keys stay in the
     * response.
     */
    public static JSONObject updateNetapp(JSONObject jsonData) throws Exception {
        JSONObject returnObj = new JSONObject();
        Long netappServerID = jsonData.getLong("netapp_id");
        String message = "dsp.fileaudit.config.netapp.updated_successfully";
        int status = 1;
        if (jsonData.has("editShare") && jsonData.getBoolean("editShare")) {
            returnObj = NetappValidatorUtil.validateShare(jsonData);
            if (returnObj.getInt("status") != 1) {
                return returnObj;
            }
            // The ids are copied into a list of Long for the delete path; the add path passes the
            // raw JSONArray to FAPSharesHandler.
            JSONArray shareArray = jsonData.getJSONArray("shareList");
            ArrayList<Long> shareList = new ArrayList<>();
            for (int index = 0; index < shareArray.length(); index++) {
                shareList.add(shareArray.getLong(index));
            }
            Boolean isAdd = jsonData.getBoolean("isAdd");
            if (isAdd) {
                FAPSharesHandler.addServerShares(netappServerID, shareArray, null);
                message = "dsp.fileaudit.config.netapp.share_added_successfully";
            } else {
                // Deletion is refused with status 0 when isAllShareDelete reports that the given
                // ids would remove every configured share; no share is deleted then.
                if (!FAPSharesHandler.isAllShareDelete(netappServerID, shareList)) {
                    FAPSharesHandler.deleteServerShares(netappServerID, shareList);
                    message = "dsp.fileaudit.config.netapp.share_deleted_successfully";
                } else {
                    message = "dsp.fileaudit.config.netapp.all_configured_share_not_remove";
                    status = 0;
                }

            }
            // A share-list sync for the NetApp server is queued in every share case, including the
            // refused deletion.
            AuditConfigurationSyncQuery syncInfo = AuditConfigurationSyncQuery.builder(netappServerID).shareList(true).build();
            FileAuditAgentSync.getInstance().addSyncInfo(syncInfo);

        } else if (jsonData.has("editSVM") && jsonData.getBoolean("editSVM")) {

            returnObj = NetappValidatorUtil.validateSVM(jsonData);

            if (returnObj.getInt("status") != 1) {
                return returnObj;
            }
            JSONObject svmDetail = jsonData.getJSONObject("svmDetail");
            // Unlike addNetapp, this uses get, which throws when the validator result has no
            // vserverUUID key.
            svmDetail.put("vserverName", returnObj.get("vserverName"));
            svmDetail.put("vserverUUID", returnObj.get("vserverUUID"));

            NetappUtil.saveManagementDetails(netappServerID, svmDetail);

            // The SVM details are saved before the vserver object is reinitialized.
            AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(netappServerID);
            NetappAuditServer netappServer = (NetappAuditServer) serverObj.getMachineTypeObject(13);
            NetappVserver vServerObject = netappServer.getNetappVserverObj();
            vServerObject.reinitializeNetappVserver();

            message = "dsp.fileaudit.config.netapp.management_detail_updated_successfully";

        } else if (jsonData.has("editCollector") && jsonData.getBoolean("editCollector")) {

            returnObj = NetappValidatorUtil.validateCollectorInternal(jsonData);

            if (returnObj.getInt("status") != 1) {
                return returnObj;
            }
            // collectorPort is required both when editing an existing collector and when adding a
            // new one.
            Integer collectorPort = jsonData.getInt("collectorPort");
            // True means the port of a collector that is already mapped changes; false adds a new
            // collector to this server.
            if (jsonData.getBoolean("isEditCollector")) {
                Long collectorServerID = jsonData.getLong("collectorServerID");
                // The stored port is changed first, then the in-memory collector's port, and only
                // then is FPolicy disabled, rebuilt and enabled for that collector.
                NetappUtil.updateCollectorServerPort(netappServerID, collectorServerID, collectorPort);

                AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(netappServerID);
                NetappAuditServer netappServer = (NetappAuditServer) serverObj.getMachineTypeObject(13);
                NetappVserver vserverObject = netappServer.getNetappVserverObj();
                NetappCollector collectorObjct = vserverObject.getcollector(collectorServerID);
                collectorObjct.updateCollectorPort(collectorPort);
                try {
                    vserverObject.disableFpolicyForCollector(collectorServerID);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Fpolicy disbale failed", ex);
                }
                try {
                    vserverObject.createOrUpdateFpolicyForCollector(collectorServerID);
                    vserverObject.enableFpolicyForCollector(collectorServerID);
                } catch (Exception ex) {
                    // A failure here is only logged; the response still reports
                    // collector_updated_successfully with status 1.
                    logger.log(Level.INFO, "Fpolicy Update failed", ex);
                }
                message = "dsp.fileaudit.config.netapp.collector_updated_successfully";
                // This sync is keyed by the collector's server id, not the NetApp server id.
                AuditConfigurationSyncQuery syncInfo = AuditConfigurationSyncQuery.builder(collectorServerID).shareList(true).build();
                FileAuditAgentSync.getInstance().addSyncInfo(syncInfo);
            } else {
                Long sourceID = jsonData.getLong("collectorSourceID");
                // When canAddCollector returns false, nothing is saved and the call returns status
                // 0 with the max_limit key.
                if (NetappUtil.canAddCollector(netappServerID)) {
                    Row collectorServerRow = NetappUtil.getNetappCollectorRow(sourceID, jsonData.getJSONObject("collectorServer"));
                    Long collectorServerID = collectorServerRow.getLong("FILE_SERVER_ID");
                    // The request object itself is enriched with the collector name and validated
                    // IP and passed as the mapping detail, while addNetapp passes each collector
                    // entry instead.
                    jsonData.put("collectorServerName", collectorServerRow.getString("SERVER_NAME"));
                    jsonData.put("collectorIP", returnObj.get("collectorIP"));
                    NetappUtil.saveCollectorMappingForServer(netappServerID, collectorServerID, jsonData);
                    AgentManager.getInstance().configureAgent((String) collectorServerRow.get("OBJECT_GUID"), 1l, false, true);

                    // Reinitialized after the mapping is saved so that the vserver object loaded
                    // below includes the new collector.
                    FileServerManager.getInstance().initialize();
                    AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(netappServerID);
                    NetappAuditServer netappServer = (NetappAuditServer) obj.getMachineTypeObject(13);
                    NetappVserver vserverObj = netappServer.getNetappVserverObj();
                    try {
                        vserverObj.disableFpolicyForCollector(collectorServerID);
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Erro while disabling policy-" + ex.getMessage());
                    }
                    try {
                        vserverObj.createOrUpdateFpolicyPolicyEvent();//recreate the policy event to add new collectors filter.
                        vserverObj.createOrUpdateFpolicyForCollector(collectorServerID);
                        vserverObj.enableFpolicyForCollector(collectorServerID);
                        message = "dsp.fileaudit.config.netapp.collector_added_successfully";
                        status = 1;
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Error while creating fpolicy for collector-", ex);
                        message = "dsp.fileaudit.config.netapp.collector_added_successfully_fpolicy_creation_failed";
                        status = 2;
                    }
                    // The sync is queued even when FPolicy setup failed, so a collector that
                    // reports status 2 is still synced.
                    AuditConfigurationSyncQuery syncInfo = AuditConfigurationSyncQuery.builder(collectorServerID).shareList(true).build();
                    FileAuditAgentSync.getInstance().addSyncInfo(syncInfo);
                } else {
                    message = "dsp.fileaudit.config.netapp.collector_add_failed_due_to_max_limit";
                    status = 0;
                }

            }
        } else {
            returnObj.put("message", "dsp.fileaudit.config.netapp.param_not_found");
            returnObj.put("status", 0);
            return returnObj;
        }
        returnObj.put("message", message);
        returnObj.put("status", status);

        return returnObj;
    }

    /**
     * Throws an exception whose message is a message key when netapp_id is missing or unknown.
     * Each mapped collector is detached through deleteCollectorInternal before the server itself
     * is deleted for machine type 13. Removal is then logged with moduleID, and FileServerManager
     * is reinitialized once at the end.
     */
    public static void deleteNetapp(JSONObject jsonData) throws Exception {
        if (!jsonData.has("netapp_id")) {
            throw new Exception("dsp.fileaudit.config.netapp.netapp_id_not_found");
        }
        Long netappID = jsonData.getLong("netapp_id");
        AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(netappID);
        if (obj == null) {
            logger.log(Level.WARNING, "Specified netapp server not exist");
            throw new Exception("dsp.fileaudit.config.netapp.invalid_netapp_id");
        }
        NetappAuditServer typeObject = (NetappAuditServer) obj.getMachineTypeObject(13);
        ArrayList<Long> collectorServerIDs = typeObject.getCollectorServerIDs();
        for (int jIndex = 0; jIndex < collectorServerIDs.size(); jIndex++) {
            Long collectorServerId = collectorServerIDs.get(jIndex);
            deleteCollectorInternal(netappID, collectorServerId);
        }
        obj.deleteServer(13);
        // The id and name are read from the object obtained before deleteServer, so the
        // notification still has them after the deletion.
        NotificationManager.getInstance().logAddedOrRemovedServerDetails(obj.getAuditServerID(), obj.getAuditServerName(), false, moduleID);
        FileServerManager.getInstance().initialize();
    }

    /**
     * Checks, in order, that netapp_id is present and known, that collectorServerID is present,
     * and that the collector exists and has machine type 17. Each failure throws an exception
     * whose message is a message key. FileServerManager is reinitialized after the collector is
     * detached.
     */
    public static void deleteCollector(JSONObject jsonData) throws Exception {
        if (!jsonData.has("netapp_id")) {
            throw new Exception("dsp.fileaudit.config.netapp.netapp_id_not_found");
        }
        Long netappID = jsonData.getLong("netapp_id");
        AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(netappID);
        if (obj == null) {
            logger.log(Level.WARNING, "Specified netapp server not exist");
            throw new Exception("dsp.fileaudit.config.netapp.invalid_netapp_id");
        }
        if (!jsonData.has("collectorServerID")) {
            throw new Exception("dsp.fileaudit.config.netapp.no_collector_server_selected");
        }
        Long collectorServerID = jsonData.getLong("collectorServerID");
        AuditServerObject collectorObj = FileServerManager.getInstance().getAuditComputerObject(collectorServerID);
        if (collectorObj == null || !collectorObj.checkMachineType(17)) {
            logger.log(Level.WARNING, "Specified collector server not exist");
            throw new Exception("dsp.fileaudit.config.netapp.invalid_collector");
        }
        deleteCollectorInternal(netappID, collectorServerID);
        FileServerManager.getInstance().initialize();
    }

    /**
     * Works in two phases. First the collector's FPolicy is removed from the NetApp side, with
     * every error caught and logged so the next phase always runs. Then the collector is detached
     * from this server and, if no server uses it any more, deleted; otherwise it is synced.
     */
    private static void deleteCollectorInternal(Long netappID, Long collectorServerId) throws Exception {
        logger.log(Level.INFO, "Going to delete fpolicy due to collector delete");
        try {
            AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(netappID);
            // FPolicy is removed only when the server has machine type 13; for any other type this
            // phase does nothing.
            if (serverObj.checkMachineType(13)) {
                NetappAuditServer netappObj = (NetappAuditServer) serverObj.getMachineTypeObject(13);
                NetappVserver vServerObj = netappObj.getNetappVserverObj();
                // A failed disable is logged and the policy delete is still tried.
                try {
                    vServerObj.disableFpolicyForCollector(collectorServerId);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Fpolicy disbale failed - ", ex);
                }
                vServerObj.deletePolicyForCollector(collectorServerId);
            }
        } catch (Exception ex) {
            // This catch also covers a failed policy delete and a null server lookup, so neither
            // stops the collector cleanup below.
            logger.log(Level.SEVERE, "Fpolicy delete failed - ", ex);
        }

        AuditServerObject collectorObj = FileServerManager.getInstance().getAuditComputerObject(collectorServerId);
        if (collectorObj.checkMachineType(17)) {

            NetappCollectorServer collectorTypeObject = (NetappCollectorServer) collectorObj.getMachineTypeObject(17);
            collectorTypeObject.removeNetappServer(netappID);
            // The ids left after removing this server decide the outcome: none left deletes the
            // collector as machine type 17, any left triggers a full sync.
            ArrayList<Long> netappServerIDs = collectorTypeObject.getNetappServerIDs();
            if (netappServerIDs.size() < 1) {
                logger.log(Level.INFO, "All netapp server for this node is deleted. So going to delete this collector node - {0}", new String[]{collectorObj.getAuditServerName()});
                collectorObj.deleteServer(17);
                // When the collector also has machine type 2, is not enabled and its status value
                // is 1, its DspServerConfig STATUS is set to DISABLED.
                if (collectorObj.checkMachineType(2) && !collectorObj.isEnabled() && collectorObj.getStatus().getValue() == 1) {
                    Criteria criteria = new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), collectorServerId, QueryConstants.EQUAL);
                    TableUtil.updateTableColumn("DspServerConfig", criteria, "STATUS", ConfigurationStatus.DISABLED.getValue());
                }
            } else {
                logger.log(Level.INFO, "Going to sync Netapp Collector");
                // Syncs alert profiles, audit profiles, exclude configuration, share list and
                // server info, and sends them straight to the agent through syncAgent instead of
                // the FileAuditAgentSync queue.
                AuditConfigurationSyncQuery syncQuery = AuditConfigurationSyncQuery.builder(collectorObj.getAuditServerID()).alertProfile(Boolean.TRUE).
                        auditProfile(Boolean.TRUE).excludeConfiguration(Boolean.TRUE).shareList(Boolean.TRUE).serverInfo(Boolean.TRUE).build();
                collectorObj.syncAgent(syncQuery);
            }

        } else {
            logger.log(Level.INFO, "This server has no associated collector node - {0}", new String[]{collectorObj.getAuditServerName()});
        }
    }

    /**
     * A null request or one without SOURCE_ID returns status 0 with param_not_found. Otherwise no
     * status is set, and serverList holds one entry per configured machine type 13 server of that
     * source, mapping SERVER_NAME to netappServerName and FILE_SERVER_ID to netapp_id; no match
     * gives an empty array.
     */
    public static JSONObject getConfiguredNetappList(JSONObject jsonData) throws Exception {
        JSONObject returnObj = new JSONObject();
        if (jsonData == null || !jsonData.has("SOURCE_ID")) {
            returnObj.put("status", 0);
            returnObj.put("message", "dsp.fileaudit.config.netapp.param_not_found");
        } else {
            AuditServerSearchQuery searchObject = new AuditServerSearchQuery(AuditServerSearchType.ALL_CONFIGURED_FILE_SERVERS_FOR_SOURCE);
            searchObject.setSourceID(jsonData.getLong("SOURCE_ID"));
            searchObject.setMachineType(13);

            ArrayList<HashMap<String, Object>> serverList = FileServerManager.getInstance().getServerList(searchObject);
            JSONArray serverListArray = new JSONArray();
            for (HashMap<String, Object> serverDetail : serverList) {
                JSONObject detail = new JSONObject();
                detail.put("netappServerName", serverDetail.get("SERVER_NAME"));
                detail.put("netapp_id", serverDetail.get("FILE_SERVER_ID"));
                serverListArray.put(detail);
            }
            returnObj.put("serverList", serverListArray);
        }

        return returnObj;
    }

    /**
     * A null id or an unknown server throws an exception whose message is a message key. The rest
     * fills a flat JSON object from the loaded server object, the share handlers and the collector
     * EmberTable.
     */
    public static JSONObject getConfiguredNetappDetails(Long netappServerID) throws Exception {

        if (netappServerID == null) {
            throw new Exception("dsp.fileaudit.config.netapp.netapp_id_not_found");
        }
        JSONObject netappDetail = new JSONObject();
        AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(netappServerID);
        if (serverObj == null) {
            throw new Exception("dsp.fileaudit.config.netapp.invalid_netapp_id");
        }
        netappDetail.put("netapp_id", serverObj.getAuditServerID());
        netappDetail.put("sourceID", serverObj.getSourceID());
        netappDetail.put("netappServerName", serverObj.getAuditServerName());
        netappDetail.put("isEnabled", serverObj.isEnabled());
        netappDetail.put("statusDisplayText", serverObj.getStatus().toString());
        // "-" is shown unless a positive last event time exists.
        netappDetail.put("lastEventTime", "-");
        if (serverObj.getLastEventTime() != null && serverObj.getLastEventTime() > 0) {
            // The stored time is multiplied by 1000 before formatting, so a value of 60 reaches
            // formatDate as 60000.
            netappDetail.put("lastEventTime", TimeUtil.formatDate(serverObj.getLastEventTime() * 1000));
        }

        NetappAuditServer netappServer = (NetappAuditServer) serverObj.getMachineTypeObject(13);
        NetappVserver vServerObject = netappServer.getNetappVserverObj();

        // svmError is added only when the vserver status is not null, so the key is absent
        // otherwise.
        if (vServerObject.getStatus() != null) {
            netappDetail.put("svmError", vServerObject.getStatus());
        }
        // shareCount comes from this server's configured shares; totalShareCount comes from
        // getMonitorObjects with the arguments given here.
        ArrayList<HashMap<String, Object>> shareDetail = FAPSharesHandler.getObjects(netappServerID);
        netappDetail.put("shareCount", shareDetail.size());
        ArrayList<HashMap<String, Object>> allShareDetail = FAPSharesHandler.getMonitorObjects(serverObj.getAuditServerID(), 3, null, null, Boolean.TRUE);
        netappDetail.put("totalShareCount", allShareDetail.size());

        JSONObject jsonData = new JSONObject();
        jsonData.put("netapp_id", netappServerID);
        // The table is filtered by netapp_id and its whole data map is returned as collectorList.
        EmberTable colletorServerList = new EmberTable(COLLECTOR_TABLE_ID, jsonData);
        HashMap collectorMap = colletorServerList.getEmberTableDataFormat();
        netappDetail.put("collectorList", collectorMap);
        // The map must contain tableNoData, because unboxing a missing value throws; when it is
        // true, noCollectorError is added.
        if ((Boolean) collectorMap.get("tableNoData")) {
            netappDetail.put("noCollectorError", "dsp.fileaudit.netapp.no_collector_error");
        }
        return netappDetail;
    }

    /**
     * Reads only the first DspNetappConfiguration row for the server and returns the management
     * IP, IP type, user name, port and protocol from it. If there is no row, an empty object is
     * returned; a null id throws.
     */
    public static JSONObject getSVMDetails(Long netappID) throws Exception {
        if (netappID == null) {
            throw new Exception("dsp.fileaudit.config.netapp.netapp_id_not_found");
        }
        JSONObject netappDetail = new JSONObject();
        JSONObject svmDetail = new JSONObject();

        Criteria criteria = new Criteria(Column.getColumn("DspNetappConfiguration", "FILE_SERVER_ID"), netappID, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspNetappConfiguration", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("DspNetappConfiguration");
            svmDetail.put("managementIP", row.get("MANAGEMENT_IP"));
            svmDetail.put("managementIPType", row.get("MANAGEMENT_IP_TYPE"));
            svmDetail.put("username", row.get("USER_NAME"));
            svmDetail.put("port", row.get("PORT"));
            svmDetail.put("protocol", row.get("PROTOCOL"));
        }
        netappDetail.put("svmDetail", svmDetail);
        return svmDetail;

    }

    /**
     * Matches the mapping row on both the NetApp id and the collector id. Returns the collector
     * IP, port and a one-element collectorServer array with the collector id, or an empty object
     * when no row matches.
     */
    public static JSONObject getCollectorDetail(Long netappID, Long collectorID) throws Exception {
        if (netappID == null) {
            throw new Exception("dsp.fileaudit.config.netapp.netapp_id_not_found");
        }
        JSONObject netappDetail = new JSONObject();
        JSONObject collectorDetail = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), netappID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_FILE_SERVER_ID"), collectorID, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("DspNetappCollectorDetails");
            JSONArray collectorServerList = new JSONArray();
            collectorServerList.put(row.get("COLLECTOR_FILE_SERVER_ID"));
            collectorDetail.put("collectorIP", row.get("COLLECTOR_IP"));
            collectorDetail.put("collectorPort", row.get("COLLECTOR_PORT"));
            collectorDetail.put("collectorServer", collectorServerList);
        }
        netappDetail.put("collectorDetail", collectorDetail);
        return collectorDetail;

    }

    /**
     * Queries DspNetappCollectorDetails by NetApp id alone and returns, from the first matching
     * row, the same collector IP, port and collectorServer fields as getCollectorDetail, or an
     * empty object when none match.
     */
    public static JSONObject getConfiguredShares(Long netappID) throws Exception {
        if (netappID == null) {
            throw new Exception("dsp.fileaudit.config.netapp.netapp_id_not_found");
        }
        JSONObject netappDetail = new JSONObject();
        JSONObject collectorDetail = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), netappID, QueryConstants.EQUAL);

        DataObject dObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("DspNetappCollectorDetails");
            JSONArray collectorServerList = new JSONArray();
            collectorServerList.put(row.get("COLLECTOR_FILE_SERVER_ID"));
            collectorDetail.put("collectorIP", row.get("COLLECTOR_IP"));
            collectorDetail.put("collectorPort", row.get("COLLECTOR_PORT"));
            collectorDetail.put("collectorServer", collectorServerList);
        }
        netappDetail.put("collectorDetail", collectorDetail);
        return collectorDetail;
    }

}
