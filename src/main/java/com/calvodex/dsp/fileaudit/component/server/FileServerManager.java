/*
 * Keeps an in-memory cache of configured audit servers, loaded from the DspServerConfig table, and
 * builds the configure, delete, licence and listing operations on top of it. Each configure call
 * first writes the server rows through getFileServerRow, then reloads the cache with initialize
 * and hands the cached object its setup data. Licence checks count the enabled cached servers
 * whose machine type has certain factors and compare that count with numbers read from the licence
 * file. Listing methods run search queries and attach agent status and a suggested action to each
 * configured row. The cache is static, so every caller of the singleton shares it.
 */
package com.calvodex.dsp.fileaudit.component.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.fileaudit.component.sync.FileAuditAgentSync;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditServerSearchQuery;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObjectUtil;
import com.calvodex.dsp.fileaudit.objects.server.LogicalAuditServerObject;
import com.calvodex.dsp.fileaudit.objects.server.PhysicalAuditServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.agent.AgentManagerUtil;
import com.calvodex.dsp.framework.component.domain.ServerHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspWorkgroupManager;
import com.calvodex.dsp.framework.constants.AgentStatusTableAction;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.constants.ModuleIDConstants;
import com.calvodex.dsp.framework.constants.RegistryErrorStatus;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.dsp.framework.constants.StatusSeverityStage;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.agent.AgentStatus;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.dsp.schedule.functions.ScheduleHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileServerManager {

    private static Logger logger = Logger.getLogger(FileServerManager.class.getName());
    /**
     * Cache keyed by FILE_SERVER_ID. initialize replaces the whole map rather than clearing it, so
     * arrays returned earlier by getAuditServerIds stay valid snapshots.
     */
    private static HashMap<Long, AuditServerObject> configuredComputersList = new HashMap<Long, AuditServerObject>();
    /**
     * Result of the last full DspServerConfig read. It is kept only as the source that initialize
     * walks to rebuild the cache.
     */
    private static DataObject configuredComputerDataObject = null;
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private volatile static FileServerManager instance = null;

    /**
     * Lazily creates the single instance. Because the constructor calls initialize, the first call
     * also runs a database read.
     */
    public static FileServerManager getInstance() {
        if (instance == null) {
            synchronized (FileServerManager.class) {
                if (instance == null) {
                    instance = new FileServerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private so the singleton in getInstance is the only instance, and its cache is filled as
     * soon as it exists.
     */
    private FileServerManager() {
        initialize();
    }

    /**
     * Rebuilds the cache from every DspServerConfig row, with no filter. If the read fails, the
     * failure is only logged; the map has not yet been replaced at that point, so the previous
     * cache stays in use.
     */
    public void initialize() {
        try {
            configuredComputerDataObject = CommonUtil.getPersistence().get("DspServerConfig", (Criteria) null);
            // A fresh map is created before the rows are walked. An empty table therefore leaves
            // an empty cache, not stale entries.
            configuredComputersList = new HashMap<Long, AuditServerObject>();
            if (!configuredComputerDataObject.isEmpty()) {
                Iterator computerObjectRowsIterator = configuredComputerDataObject.getRows("DspServerConfig");
                while (computerObjectRowsIterator.hasNext()) {
                    Row computerObjRow = (Row) computerObjectRowsIterator.next();
                    AuditServerObject auditServerObj = null;
                    // The machine type decides the wrapper class: logical machine types get a
                    // LogicalAuditServerObject and all other types a PhysicalAuditServerObject.
                    if (ServerConfigConstants.isLogicalServerMachineType(computerObjRow.getInt("MACHINE_TYPE"))) {
                        auditServerObj = new LogicalAuditServerObject(computerObjRow);
                    } else {
                        auditServerObj = new PhysicalAuditServerObject(computerObjRow);
                    }
                    configuredComputersList.put((Long) computerObjRow.get("FILE_SERVER_ID"), auditServerObj);
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Error while iniitialising computer object", e);
        }
    }

    /**
     * Runs both table updates before the reload, so the rebuilt cache reflects their changes. An
     * exception from either update skips the reload and reaches the caller.
     */
    public void updateAuditServerTable() throws Exception {
        FileAuditServerManagerUtil.updateAuditServerTable();
        FileAuditServerManagerUtil.updateClusterNodeTable();
        getInstance().initialize();
    }

    /**
     * Returns the status from the cached object's deleteServer, where 1 means success. Any
     * exception is logged and turns into 0, which deleteFileServer treats as a failure.
     */
    public int deleteAuditServer(Long serverID, int machineType) {
        try {
            AuditServerObject auditServerObj = getAuditComputerObject(serverID);
            int status = auditServerObj.deleteServer(machineType);
            if (status == 1) {
                // deleteServer can strip only the given machine type from a server. After the
                // call, a remaining type below 2 means nothing is left, so the cache entry is
                // dropped; otherwise the object stays cached under its reduced type.
                if (auditServerObj.getMachineType() < 2) {
                    configuredComputersList.remove(serverID);
                    logger.log(Level.INFO, "[FILEAUDIT] - Server configuration removed from all source. So, removing the server object");
                } else {
                    logger.log(Level.INFO, "[FILEAUDIT] - Server configuration not removed from all source. So, removed only machinetype Object -" + auditServerObj.getMachineType());
                }
                // Runs on every successful delete, whether the server is fully or partly removed,
                // so empty schedules for this server are cleaned up either way.
                ScheduleHandler.getInstance().deleteEmptyServerSchedule(serverID);
                return status;
            } else {
                logger.log(Level.INFO, "[FILEAUDIT] - MachineType Object not removed properly during deleing the AuditServer");
            }
            return status;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "error deleting audit server", e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error deleting audit server", e);
        }
        return 0;
    }

    /**
     * Returns a snapshot array of the cached server IDs. Passing true reloads the cache from the
     * database first.
     */
    protected Long[] getAuditServerIds(Boolean refresh) {
        if (refresh) {
            initialize();
        }
        Set<Long> serverSetLong = configuredComputersList.keySet();
        Long serverLongArray[] = new Long[serverSetLong.size()];
        // toArray fills the presized array, so the result has exactly one slot per cached key.
        serverLongArray = serverSetLong.toArray(serverLongArray);
        return serverLongArray;
    }

    /**
     * A cache miss forces a full reload and then a second lookup. IDs added by other code paths
     * are therefore picked up lazily, but an unknown ID costs a complete table read on every call.
     */
    public AuditServerObject getAuditComputerObject(Long serverID) {
        if (configuredComputersList.get(serverID) == null) {
            initialize();
        }
        return configuredComputersList.get(serverID);
    }

    /**
     * Counts enabled servers whose machine type passes checkMachineType for 2, 7 or 3. This count
     * is the usage compared with getLicenseCount.
     */
    public Integer noOfLicensedServers() {
        Long[] serverIDLongArray = getAuditServerIds(Boolean.FALSE);
        Integer licensedServers = 0;
        for (Long serverID : serverIDLongArray) {
            AuditServerObject cObj = (AuditServerObject) getInstance().getAuditComputerObject(serverID);
            if (cObj.isEnabled()) {
                // The conditions are joined with OR, so a server that passes more than one check
                // is still counted once.
                if (cObj.checkMachineType(2) || cObj.checkMachineType(7) || cObj.checkMachineType(3)) {
                    licensedServers++;
                }
            }
        }
        return licensedServers;
    }

    /**
     * Same walk as noOfLicensedServers, but it counts only enabled servers that pass
     * checkMachineType(13). The result is compared with getNASLicenseCount.
     */
    public Integer noOfLicensedNASServers() {
        Long[] serverIDLongArray = getAuditServerIds(Boolean.FALSE);
        Integer licensedServers = 0;
        for (Long serverID : serverIDLongArray) {
            AuditServerObject cObj = (AuditServerObject) getInstance().getAuditComputerObject(serverID);
            if (cObj.isEnabled()) {
                if (cObj.checkMachineType(13)) {
                    licensedServers++;
                }
            }
        }
        return licensedServers;
    }

    /**
     * Allows one more server only when usage is strictly below the licence count. For example, 9
     * used of 10 gives true, and 10 of 10 gives false.
     */
    public boolean checkIfServerCanBeEnabled() {
        int licenseCount = getLicenseCount();
        int fileServerCount = noOfLicensedServers();
        if (fileServerCount < licenseCount) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
        
    }

    /**
     * If started from CLI, return true as licensed check is not needed
     */
    private Boolean isSkipLicenseCheck() {
        // Walks the current thread's stack and returns true if any frame's class name starts with
        // the CmdUtil prefix. configureWindowsFileServer uses this to skip its licence check for
        // command-line callers.
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        for (StackTraceElement ele : traces) {
            if (ele.getClassName().startsWith("com.calvodex.dsp.framework.utils.commandline.CmdUtil")) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    
    /**
     * Applies the same strict less-than test as checkIfServerCanBeEnabled, against the general
     * file-server licence count.
     */
    public boolean checkFileServerLicense(){
        Integer licenseCount = getLicenseCount();
        Integer licensedServers = getInstance().noOfLicensedServers();
        if (licensedServers < licenseCount) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    /**
     * Uses the NAS-only count and the NAS licence property. A missing or non-numeric property
     * gives a limit of 0, so this always returns false in that case.
     */
    public boolean checkNASFileServerLicense(){
        Integer licenseCount = getNASLicenseCount();
        Integer licensedServers = getInstance().noOfLicensedNASServers();
        if (licensedServers < licenseCount) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Checks whether adding nodeCount servers still fits the licence, and an exact fit is allowed.
     * For example, with 7 used and a licence of 10, a nodeCount of 3 gives 10 <= 10, which is
     * true; a nodeCount of 4 gives false.
     */
    public boolean checkClusterNodeLicense(int nodeCount) {
        Integer licenseCount = getLicenseCount();
        Integer licensedServers = getInstance().noOfLicensedServers();
        if (licensedServers + nodeCount <= licenseCount) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Delegates the share update to the cached server object. A JSON or other failure is logged
     * and returns the map as it stood, which is empty if the failure came before the delegate
     * returned.
     */
    public HashMap<Object, Object> updateServerShares(JSONObject jsonData) {
        HashMap<Object, Object> messageMap = new HashMap<Object, Object>();
        try {
            Long serverID = jsonData.getLong("SERVER_ID");
            AuditServerObject cObj = getAuditComputerObject(serverID);
            messageMap = cObj.updateServerShares(jsonData);
            // The agent sync for the share list is queued only after updateServerShares returns
            // without throwing. A failed update therefore never queues a sync.
            AuditConfigurationSyncQuery syncInfo = AuditConfigurationSyncQuery.builder(serverID).shareList(true).build();
            FileAuditAgentSync.getInstance().addSyncInfo(syncInfo);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error while updating server shares", e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while syncing share configuration", e);
        }
        return messageMap;
    }

    /**
     * Configures a workgroup server, with no command-line bypass of the licence check. A null row
     * from getFileServerRow means the server is already configured, and the caller gets the
     * already_configured error key.
     */
    public HashMap<Object, Object> configureWorkgroupServer(JSONObject jsonData) {
        HashMap<Object, Object> messageMap = new HashMap<Object, Object>();
        
        // When the licence is exhausted, only LICENSE_EXCEEDED is put in the map; no rows are
        // written and no agent is configured.
        if (checkFileServerLicense()){
                try {
                Row fsConfigRow = getFileServerRow(jsonData);
                if(fsConfigRow != null){
                    Long serverID = (Long) fsConfigRow.get("FILE_SERVER_ID");
                    jsonData.put("SERVER_ID", serverID);
                    // The reload must come after getFileServerRow has persisted the row. Otherwise
                    // the following lookup would not find the new server in the cache.
                    initialize();
                    AuditServerObject auditServerObj = (AuditServerObject) getAuditComputerObject(serverID);
                    messageMap.putAll(auditServerObj.initializeServer(jsonData, 7));
                    AgentObject agentObject = AgentManager.getInstance().getAgentObject(serverID);
                    // Reports whether the agent set up in getFileServerRow is already installed,
                    // so the caller can tell the outcome apart.
                    messageMap.put("AGENT_INSTALLED",agentObject.getIsAgentInstalled());
                    String servername = (String) fsConfigRow.get("SERVER_NAME");
                    jsonData.put("SERVER_NAME", servername);
                    jsonData.put("SERVER_ID", serverID);
                    jsonData.put("isDomainServer", Boolean.FALSE);
               }
             else{
                messageMap.put("ERROR_MESSAGE", "fap.common.workgroup.error.already_configured");
            }    
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while creating reports table server not initialised", e);
                messageMap.put("ERROR_MESSAGE", e.getMessage());
            }    
                
        }
        else{
            messageMap.put("LICENSE_EXCEEDED", "fap.server.license.license_failed");  
        }    
        return messageMap;
    } 

    public HashMap<Object, Object> configureWindowsFileServer(JSONObject jsonData) {
        HashMap<Object, Object> messageMap = new HashMap<Object, Object>();
        // The licence check is skipped when the call comes through CmdUtil. Otherwise an exhausted
        // licence returns only LICENSE_EXCEEDED.
        if (!isSkipLicenseCheck() && !checkFileServerLicense()) {
            messageMap.put("LICENSE_EXCEEDED", "fap.server.license.license_failed");
        } else {
            try {
                Row fsConfigRow = getFileServerRow(jsonData);
                Long serverID = (Long) fsConfigRow.get("FILE_SERVER_ID");
                // Reloads the cache so that the row just written by getFileServerRow is visible to
                // getAuditComputerObject.
                initialize();
                AuditServerObject auditServerObj =  getAuditComputerObject(serverID);
                String servername = (String) fsConfigRow.get("SERVER_NAME");
                jsonData.put("SERVER_NAME", servername);
                jsonData.put("SERVER_ID", serverID);
                jsonData.put("isDomainServer", Boolean.TRUE);
                messageMap.putAll(auditServerObj.initializeServer(jsonData, 2));
                AgentObject agentObject = AgentManager.getInstance().getAgentObject(serverID);
                messageMap.put("AGENT_INSTALLED",agentObject.getIsAgentInstalled());
                // After the server is set up, ServerHandler.updateServer is called with an object
                // type list holding only Users. Any exception in this block is reported under the
                // REPORT_TABLE key.
                JSONArray objectType = new JSONArray();
                objectType.put("Users");
                ServerHandler.updateServer(jsonData, objectType);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while creating reports table server not initialised", e);
                messageMap.put("REPORT_TABLE", e.getMessage());
            }
        }
        return messageMap;
    }

    /**
     * Turns a JSON array of share descriptors into a list of distinct monitor object IDs, kept in
     * first-seen order. For example, [{ID:5}, {ID:5}, null] gives [5].
     */
    public ArrayList<Long> getMonitorObjectIDList(Long sourceID, String serverName, JSONArray objectArray) {
        int objectsize = objectArray.length();
        ArrayList<Long> shareList = new ArrayList<Long>();
        if (objectsize > 0) {
            for (int i = 0; i < objectsize; i++) {
                JSONObject temp = null;
                try {
                    // Null entries are skipped silently. A malformed entry is logged and skipped,
                    // and the rest of the array is still processed.
                    if (!objectArray.isNull(i)) {
                        temp = objectArray.getJSONObject(i);
                        Long shareID = null;
                        // An explicit ID is used as given. Without one, FAPSharesHandler looks the
                        // share up from the source, the server name and the descriptor.
                        if (temp.has("ID")) {
                            shareID = temp.getLong("ID");
                        } else {
                            shareID = FAPSharesHandler.getMonitorObjectID(sourceID, serverName, temp);
                        }
                        // A null lookup result is dropped, and contains keeps the list free of
                        // duplicates. The check scans the list, so cost grows with the number of
                        // shares.
                        if (shareID != null && !shareList.contains(shareID)) {
                            shareList.add(shareID);
                        }
                    }
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "object not in correct format" + objectArray.opt(i), e);
                }
            }
        }
        return shareList;
    }

    /**
     * Ensures a DspServers row and a DspServerConfig row exist for the given SERVER_GUID, sets up
     * its agent, and returns the config row. It returns null when the existing row's machine type
     * is divisible by 7, 2 or 11, and in that case no agent is configured and nothing is saved.
     */
    private Row getFileServerRow(JSONObject fsDetails) throws Exception {
        String objectGuid = null;
        Row DSPSERVERSRow = null;
        Row fsConfigRow = null;
        // SERVER_GUID is required. get throws if the key is absent, and the exception goes to the
        // caller.
        objectGuid = fsDetails.get("SERVER_GUID").toString();
        Criteria criteria = new Criteria(Column.getColumn("DspServers", "OBJECT_GUID"), objectGuid, 0);
        DataObject serversObj = CommonUtil.getPersistence().get("DspServers", criteria);
        // A GUID seen for the first time gets a new DspServers row, stored at once. Its SERVER_ID
        // later becomes the FILE_SERVER_ID of the config row.
        if (serversObj.isEmpty()) {
            DSPSERVERSRow = new Row("DspServers");
            DSPSERVERSRow.set("OBJECT_GUID", objectGuid);
            serversObj.addRow(DSPSERVERSRow);
            CommonUtil.getPersistence().update(serversObj);
        } else {
            DSPSERVERSRow = serversObj.getRow("DspServers");
        }
        // The config row is looked up by the same GUID, so repeat calls for one server reuse a
        // single row instead of creating duplicates.
        Criteria serverConfigcriteria = new Criteria(Column.getColumn("DspServerConfig", "OBJECT_GUID"), objectGuid, 0);
        DataObject serverConfigObj = CommonUtil.getPersistence().get("DspServerConfig", serverConfigcriteria);
        if (serverConfigObj.isEmpty()) {
            String serverName = (String) fsDetails.get("SERVER_NAME");
            boolean reachable = Boolean.FALSE;
            // The name is probed with a 500 ms timeout. If it is unreachable, the FQDN looked up
            // from the GUID is probed and used as SERVER_NAME only if it answers. If any lookup
            // throws, the error is logged and the name given by the caller is kept.
            try {
                reachable = InetAddress.getByName(serverName).isReachable(500);
                logger.log(Level.INFO, "server Name isReachable status" + reachable);
                if (!reachable) {
                    String serverFqdn = AuditServerObjectUtil.getServerFQDN(objectGuid);
                    reachable = InetAddress.getByName(serverFqdn).isReachable(500);
                    logger.log(Level.INFO, "serverFQDN Name isReachable Status " + reachable);
                    if (reachable && serverFqdn != null) {
                        fsDetails.put("SERVER_NAME", serverFqdn);
                    } else {
                        fsDetails.put("SERVER_NAME", serverName);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "error while resolveing ipaddress", e);
            }
            // New config row: its ID and GUID come from the DspServers row, and SERVER_NAME may
            // already be replaced by the FQDN from the step above.
            fsConfigRow = new Row("DspServerConfig");
            fsConfigRow.set("FILE_SERVER_ID", DSPSERVERSRow.get("SERVER_ID"));
            fsConfigRow.set("OBJECT_GUID", DSPSERVERSRow.get("OBJECT_GUID"));
            fsConfigRow.set("SERVER_NAME", fsDetails.get("SERVER_NAME"));
            // With DOMAIN_ID present, the machine type is 11 when IS_WORKSTATION is present and 2
            // otherwise. With no DOMAIN_ID, the source is looked up from the GUID and the type is
            // 7.
            if (fsDetails.has("DOMAIN_ID")) {
                Long domainID = Long.parseLong(fsDetails.get("DOMAIN_ID").toString());
                fsConfigRow.set("SOURCE_ID", domainID);
                if (fsDetails.has("IS_WORKSTATION")) {
                    fsConfigRow.set("MACHINE_TYPE", 11);
                } else {
                    fsConfigRow.set("MACHINE_TYPE", 2);
                }
            } else {
                fsConfigRow.set("SOURCE_ID", DspWorkgroupManager.getInstance().getSourceIdFromGUID(objectGuid));
                fsConfigRow.set("MACHINE_TYPE", 7);
            }
            // A new server is stored enabled only if the licence has room. Otherwise it is saved
            // disabled with the licence-issue status, so it is still recorded.
            if(checkIfServerCanBeEnabled()){
                fsConfigRow.set("IS_ENABLED", Boolean.TRUE);
                fsConfigRow.set("STATUS", ConfigurationStatus.ENABLED.getValue());
            }else{
                fsConfigRow.set("IS_ENABLED", Boolean.FALSE);
                fsConfigRow.set("STATUS", ConfigurationStatus.DISABLED_LICENSE_ISSUE.getValue());
            }
            serverConfigObj.addRow(fsConfigRow);
        } else {
            // Existing row: the machine type is a product of factors, and the divisibility test
            // below decides whether the row is already configured in one of these roles.
            fsConfigRow = serverConfigObj.getFirstRow("DspServerConfig");
            Integer currentMachineType = (Integer) fsConfigRow.get("MACHINE_TYPE");
            // Already configured as a workgroup, windows file server or remote agent server
            if ((currentMachineType % 7 == 0) || (currentMachineType % 2 == 0) || 
                    (currentMachineType % 11 == 0)) {
                return null;
            }
            // Doubling adds the factor 2 to an existing type. For example, 3 becomes 6 and 5
            // becomes 10, while 7 or 22 returned null above.
            Integer machineType = currentMachineType * 2;
            fsConfigRow.set("MACHINE_TYPE", machineType);
            // A disabled existing server is switched to enabled only when the licence has room.
            // Otherwise it stays disabled with its current status.
            if (!((Boolean) fsConfigRow.get("IS_ENABLED"))) {
                if (getInstance().checkIfServerCanBeEnabled()){
                    fsConfigRow.set("IS_ENABLED", Boolean.TRUE);
                    fsConfigRow.set("STATUS", ConfigurationStatus.ENABLED.getValue());
                }
            }
            serverConfigObj.updateRow(fsConfigRow);
        }
        // The agent is configured for the GUID before the config changes are saved. INSTALL_AGENT
        // defaults to true when the caller leaves it out.
        Boolean canInstall = fsDetails.has("INSTALL_AGENT") ? fsDetails.getBoolean("INSTALL_AGENT") : Boolean.TRUE.booleanValue();
        AgentManager.getInstance().configureAgent((String) fsConfigRow.get("OBJECT_GUID"), 1L, Boolean.FALSE, canInstall);
        // Saves the new or updated config row. The calling configure method reloads the cache only
        // after this returns.
        CommonUtil.getPersistence().update(serverConfigObj);
        return fsConfigRow;
    }

    /**
     * Deletes the IDs in order and stops at the first one whose status is not 1. Servers already
     * deleted stay deleted, and the method returns false.
     */
    public boolean deleteFileServer(List serverids, int machineType) {
        int status = 0;
        boolean prefixDelete = true;
        try {

            // Each ID is parsed from its string form, so Long and numeric String entries both
            // work. A non-numeric entry throws, which is logged and returns false.
            for (Object serverID : serverids.toArray()) {
                status = deleteAuditServer(Long.parseLong(serverID.toString()), machineType);
                if (status != 1) {
                    prefixDelete = false;
                    break;
                }
            }
            // Rebuilds the cache after the loop, whether or not the loop stopped early, so the
            // cache matches what was actually removed.
            initialize();
            return prefixDelete;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "File Server Delete Error", e);
            return Boolean.FALSE;
        }
    }

    public Long[] getAuditServerIds() {
        return getAuditServerIds(Boolean.FALSE);
    }

    /**
     * Returns one map per DSPTablePrefixes row joined to the prefix mapping table on PREFIX_ID.
     * Each map holds four columns: PREFIX_ID, TEMPLATE_TABLE_NAME, STORAGE_TYPE and TABLE_PREFIX.
     */
    public List<Map<String, Object>> getTablePrefixList() throws DataAccessException {
        List<Map<String, Object>> returnMapList = new ArrayList<Map<String, Object>>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DspFileAuditTablePrefixMapping"));
        Join profileJoin = new Join("DspFileAuditTablePrefixMapping", "DSPTablePrefixes", new String[]{"PREFIX_ID"}, new String[]{"PREFIX_ID"}, 2);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.addJoin(profileJoin);
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            // Rows are read from the joined prefix table, not the mapping table, so the result
            // lists prefixes that have at least one mapping.
            Iterator iter = dObj.getRows("DSPTablePrefixes");
            while (iter.hasNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                Row row = (Row) iter.next();
                map.put("PREFIX_ID", row.get("PREFIX_ID"));
                map.put("TEMPLATE_TABLE_NAME", row.get("TEMPLATE_TABLE_NAME"));
                map.put("STORAGE_TYPE", row.get("STORAGE_TYPE"));
                map.put("TABLE_PREFIX", row.get("TABLE_PREFIX"));
                returnMapList.add(map);
            }
        }
        return returnMapList;
    }    
    
     /**
      * Returns true when at least one enabled server exists for the given source. With a null
      * source, any enabled server counts.
      */
     public boolean hasFileServers(Object sourceID){
         Criteria domaincriteria = null;
         if(sourceID!=null){
             // Only a String other than "0", or a non-zero Long, filters by that source ID. The
             // string "0", 0L, and any other type such as Integer all match rows whose SOURCE_ID
             // is null.
             if((sourceID instanceof String && !"0".equals(sourceID) )||(sourceID instanceof Long && (((long)sourceID) != 0L)))
             domaincriteria = new Criteria(Column.getColumn("DspServerConfig", "SOURCE_ID"), sourceID, 0);
             else
             domaincriteria = new Criteria(Column.getColumn("DspServerConfig", "SOURCE_ID"), (Object)null, 0); 
             // Either source filter is narrowed to enabled servers, so disabled servers never
             // count.
             domaincriteria = domaincriteria.and(new Criteria(Column.getColumn("DspServerConfig", "IS_ENABLED"), true, 0));
         }
         else{
             domaincriteria = new Criteria(Column.getColumn("DspServerConfig", "IS_ENABLED"), true, 0);
         }
         try {
             DataObject dataObject = CommonUtil.getPersistence().get("DspServerConfig", domaincriteria);
             return !dataObject.isEmpty();
         } catch (DataAccessException e) {
             // A query failure is printed and the method falls through to false, so callers cannot
             // tell it apart from having no servers.
             e.printStackTrace();
         }
         return false;
     }
    
    /**
     * Builds a summary map for one cached server, loading it into the cache on a miss. A null ID
     * returns null.
     */
    public HashMap<String, Object> getServerInfo(Long serverID) {
        HashMap<String, Object> serverMap = null;
        try {
            // The map is created before it is filled, so an exception part way through returns the
            // entries set so far.
            if (serverID != null) {
                AuditServerObject auditServerObj = (AuditServerObject) getInstance().getAuditComputerObject(serverID);
                serverMap = new HashMap<String, Object>();
                serverMap.put("isDomainServer", auditServerObj.isDomainServer());
                serverMap.put("SERVER_NAME", auditServerObj.getAuditServerName());
                serverMap.put("FILE_SERVER_ID", auditServerObj.getAuditServerID());
                serverMap.put("DOMAIN_ID", auditServerObj.getSourceID());
                serverMap.put("IS_ENABLED", auditServerObj.isEnabled());
               	serverMap.put("DNS_NAME", auditServerObj.getserverDNSName());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in Gettind File Server Info", ex);
        }
        return serverMap;
    }

    /**
     * Reads the file-server count from the licence properties. The value is trimmed and accepted
     * only if it is all digits, so "12 " gives 12, and "-1", "ten" or a missing value give 0.
     */
    public int getLicenseCount() {
        String noOfServers = LicenseUtil.getLicenseProperty("FileServer", "NumberOfFileServers");
        int licenseCount = 0;
        // A digit string too large for an int makes parseInt throw NumberFormatException, which
        // reaches the caller.
        if (noOfServers != null && noOfServers.trim().length() > 0 && noOfServers.trim().matches("^[0-9]*$")) {
            licenseCount = Integer.parseInt(noOfServers.trim());
        }
        return licenseCount;
    }
    
    /**
     * Same parsing as getLicenseCount, applied to the NAS file-server property.
     */
    public int getNASLicenseCount() {
        String noOfServers = LicenseUtil.getLicenseProperty("FileServer", "NumberOfNasFileServers");
        int licenseCount = 0;
        if (noOfServers != null && noOfServers.trim().length() > 0 && noOfServers.trim().matches("^[0-9]*$")) {
            licenseCount = Integer.parseInt(noOfServers.trim());
        }
        return licenseCount;
    }

    /**
     * Runs the search query and returns one map per row of the search type's base table.
     * Configured servers also get a type label and agent details. Any failure is logged and
     * returns the rows collected so far.
     */
    public ArrayList<HashMap<String, Object>> getServerList(AuditServerSearchQuery searchObject) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
        try {
            SelectQuery selectQuery = searchObject.getSelectQuery();
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows(searchObject.getSearchType().getBaseTable());
                // The empty row is built only to get the base table's column list, so every column
                // is copied into each map.
                Row tempRow = new Row(searchObject.getSearchType().getBaseTable());
                Boolean isConfiguredServer = searchObject.getSearchType().isConfiguredServer();
                List<String> columnList = tempRow.getColumns();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    HashMap<String, Object> serverDetails = new HashMap<String, Object>();
                    for (String columnName : columnList) {
                        serverDetails.put(columnName, row.get(columnName));
                    }
                    // The type label comes from the first factor that divides the machine type,
                    // tested in the order 2, 3, 5, 7, 13, 17. For example, 6 gets the file_server
                    // label and 21 gets the cluster_node label.
                    if (isConfiguredServer) {
                        Integer machineType = (Integer) serverDetails.get("MACHINE_TYPE");
                        String fileServerType = null;
                        if (machineType % 2 == 0) {
                            fileServerType = rb.getString("fap.config.server.machine_type.file_server");
                        } else if (machineType % 3 == 0) {
                            fileServerType = rb.getString("fap.config.server.machine_type.cluster_node");
                        } else if (machineType % 5 == 0) {
                            fileServerType = rb.getString("fap.config.server.machine_type.cluster_server");
                        } else if (machineType % 7 == 0) {
                            fileServerType = rb.getString("fap.config.server.machine_type.workgroup_server");
                        } else if (machineType % 13 == 0) {
                            fileServerType = rb.getString("dsp.config.server.machine_type.netapp_server");
                        } else if (machineType % 17 == 0) {
                            fileServerType = rb.getString("dsp.config.server.machine_type.netapp_collector_node");
                        } else {
                            fileServerType = rb.getString("fap.config.server.machine_type.unknown_server");
                        }
                        serverDetails.put("SERVER_TYPE", fileServerType);
                        // AGENT_ID mirrors FILE_SERVER_ID, because the agent is looked up by the
                        // same server ID.
                        serverDetails.put("AGENT_ID", serverDetails.get("FILE_SERVER_ID"));
                        AgentStatus agentStatus = null;
                        // Logical machine types get no agent lookup, so their maps have no
                        // AGENT_INFO, SEVERITY or table action.
                        if(!ServerConfigConstants.isLogicalServerMachineType(machineType)) {
                        AgentObject agentObject = AgentManager.getInstance().getAgentObject((Long) serverDetails.get("AGENT_ID"));
                        agentStatus = agentObject.getStatus(ModuleIDConstants.FILE_AUDIT);
                        serverDetails.put("AGENT_INFO", agentStatus.getStatus());
                        serverDetails.put("SEVERITY", agentStatus.getSeverity());
                        setServerStatusTableAction(serverDetails, agentObject, machineType);
                        }
                    }
                    ret.add(serverDetails);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while query server details ", ex);
        }
        return ret;
    }

    /**
     * Picks one table action from the agent status text and writes it into serverDetails. The
     * checks run in order and the first match wins; if none match, no action is added.
     */
    public void setServerStatusTableAction(HashMap<String, Object> serverDetails, AgentObject agentObject, Integer machineType) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // Three hours ago, in seconds
        Long currentCheckTime = (System.currentTimeMillis()/1000) - 10800L;
        // EVENT_FETCH_TIME is compared with a cutoff in epoch seconds. For example, at 1,000,000 s
        // the cutoff is 989,200, so a fetch time of 980,000 counts as stale.
        Long eventFetchTime = (Long)serverDetails.get("EVENT_FETCH_TIME");
        String agentInfo = (String) serverDetails.get("AGENT_INFO");
        // The disabled and licence-issue states are checked first, so they take priority over the
        // stale-event check.
        if (agentInfo.equals(rb.getString(ConfigurationStatus.DISABLED.toString()))) {
            AgentStatusTableAction.ENABLE.setValuesInMap(serverDetails);
        } else if (agentInfo.equals(rb.getString(ConfigurationStatus.DISABLED_LICENSE_ISSUE.toString()))) {
            AgentStatusTableAction.LICENSE_UPGRADE.setValuesInMap(serverDetails);
        }else if (eventFetchTime != null && ! ServerConfigConstants.isPhysicalNodeServer(machineType) && eventFetchTime < currentCheckTime && agentInfo.equals((String) rb.getObject("fap.agent.status.running"))){
            serverDetails.put("AGENT_INFO", rb.getString("dsp.file_audit.server_list.status.no_events_for_last_3hours"));
            serverDetails.put("SEVERITY", StatusSeverityStage.ATTENTION.getValue());
            AgentStatusTableAction.TROUBLESHOOT_AGENT.setValuesInMap(serverDetails);
        } else if (agentInfo.equals((String) rb.getObject("fap.config.manage_agent.error.agent_not_installed"))) {
            AgentStatusTableAction.INSTALL.setValuesInMap(serverDetails);
        } else if (agentInfo.equals((String) rb.getObject("fap.agent.status.stopped"))) {
            AgentStatusTableAction.START.setValuesInMap(serverDetails);
        } else if (agentInfo.equals((String) rb.getObject("fap.agent.status.access_denied"))) {
            serverDetails.put("extra_details", AgentManagerUtil.domainOrWorkgroupDetail(agentObject.getSourceID()));
            AgentStatusTableAction.UPDATE_CREDENTIAL.setValuesInMap(serverDetails);
        } else if (agentInfo.equals((String) rb.getObject("fap.config.manage_agent.warning.agent_HTTP_communication"))) {
            AgentStatusTableAction.TEST_RPC_HTTP.setValuesInMap(serverDetails);
        } else if (agentInfo.equals(rb.getString(RegistryErrorStatus.OUTDATED_AGENT.getString()))) {
            AgentStatusTableAction.REINSTALL.setValuesInMap(serverDetails);
        } else if (agentInfo.equals(rb.getString(RegistryErrorStatus.AGENT_PROPERTY_MISSING.getString())) || agentInfo.equals(rb.getString(RegistryErrorStatus.COMMUNICATION_PROPERTY_MISMATCHED.getString()))) {
            AgentStatusTableAction.SYNC.setValuesInMap(serverDetails);
        } else if (agentInfo.equals(rb.getString(RegistryErrorStatus.FIELD_MISMATCH_OR_NOT_FILLED.getString())) || agentInfo.equals(rb.getString(RegistryErrorStatus.PROBLEM_FETCH.getString())) || agentInfo.equals(rb.getString(RegistryErrorStatus.AGENT_PROPERTY_MISMATCHED.getString()))) {
            AgentStatusTableAction.REGISTRY_HELP_DOCUMENT.setValuesInMap(serverDetails);
        }
    }

    /**
     * Returns the row count from the search object's count query, for use alongside getServerList
     * with the same search object.
     */
    public int getServerCount(AuditServerSearchQuery searchObject) {
        return QueryUtil.getCount(searchObject.getCountQuery());
    }

}
