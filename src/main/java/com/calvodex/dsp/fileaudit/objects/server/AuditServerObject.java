/*
 * Wraps one server configuration row and the set of machine type objects derived from its
 * MACHINE_TYPE value, and acts as the base for concrete audit servers. The constructor reads the
 * row and builds one machine type object per prime factor it finds. Enable, disable, delete,
 * initialise and sync calls first update the row through AuditServerObjectUtil, then fan out to
 * every machine type object. They then push the module configuration to each agent that the
 * subclass's getAgentIdList reports. Domain name and DNS name are looked up lazily and cached on
 * the instance, while every other getter reads the row directly.
 */
package com.calvodex.dsp.fileaudit.objects.server;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.fileaudit.component.sync.SyncManager;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.source.DomainSource;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AuditServerObject {

    /**
     * Shared across all instances; used for tracing initialisation, sync payloads and persistence
     * failures.
     */
    protected static Logger logger = Logger.getLogger(AuditServerObject.class.getName());
    /**
     * Cached copy of the server's configuration row; AuditServerObjectUtil.updateServerObject
     * writes changes into it after each successful database update, so getters reflect those
     * changes without a reload.
     */
    protected Row computerObjRow = null;
    /**
     * Lazily filled by getDomainName; stays null until first requested.
     */
    private String domainName = null;
    private String serverDNSName = null;
    /**
     * Keyed by prime factor (2, 3, 5, 7, 13, 17); built once in the constructor and afterwards
     * only shrunk by deleteServer(int).
     */
    private HashMap<Integer, MachineTypeObject> machineTypeObject = new HashMap();
    /**
     * Resolved once when the class is loaded and passed to every agent sync call so the agent
     * updates this module's configuration.
     */
    public static Long moduleID = DBObjectUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:1");

    /**
     * The row must already hold MACHINE_TYPE, because initializeMachineTypeObject reads it during
     * construction.
     */
    public AuditServerObject(Row computerRow) {
        this.computerObjRow = computerRow;
        initializeMachineTypeObject();
    }

    // The machine type is a product of primes; each prime factor selects one machine type object.
    private void initializeMachineTypeObject() {
        logger.fine("initializing MachineTypeObject for server - " + getAuditServerName());
        // Example: a value of 6 is divisible by 2 and 3, so the map receives DomainFileServer
        // under key 2 and WinClusterNode under key 3; a value of 1 yields an empty map.
        int machineType = getMachineType();
        if ((machineType % 2) == 0) {
            machineTypeObject.put(2, new DomainFileServer(this));
        }
        if ((machineType % 7) == 0) {
            machineTypeObject.put(7, new WorkgroupServer(this));
        }
        if ((machineType % 5) == 0) {
            machineTypeObject.put(5, new WinClusterCAPServer(this));
        }
        if ((machineType % 3) == 0) {
            machineTypeObject.put(3, new WinClusterNode(this));
        }
        if ((machineType % 13) == 0) {
            machineTypeObject.put(13, new NetappAuditServer(this));
        }
        if ((machineType % 17) == 0) {
            machineTypeObject.put(17, new NetappCollectorServer(this));
        }

        logger.log(Level.FINE, "initialized machine type objects -" + machineTypeObject.toString());
    }

    public Row getComputerObjRow() {
        return computerObjRow;
    }

    public Long getDomainID() {
        // SOURCE_ID refers to a DSP source; only a domain-type source carries a domain ID.
        Long sourceID = (Long) computerObjRow.get("SOURCE_ID");
        Long domainID = null;
        try {
            DspSource source = DspSourceManager.getInstance().getSource(sourceID);
            // Any other source type, or a missing source, leaves the result null.
            if (source != null && source.getSourceTypeId().equals(DspSourceConstants.SourceType.DOMAIN)) {
                DomainSource domainSource = (DomainSource) source;
                domainID = domainSource.getDomainID();
            }
        } catch (Exception e) {
            // Lookup failures are logged and swallowed, so callers receive null rather than an
            // exception.
            logger.log(Level.INFO, "Error while getting domain ID from source Id ->", e);
        }
        return domainID;
    }

    public Long getSourceID() {
        Long sourceID = (Long) computerObjRow.get("SOURCE_ID");
        return sourceID;
    }

    public String getserverDNSName() {
        // Cached after the first lookup; if the lookup yields null, the next call queries again.
        if (serverDNSName == null) {
            serverDNSName = AuditServerObjectUtil.getServerFQDN(getObjectGUID());
        }
        return serverDNSName;
    }

    public String getDomainName() {
        if (domainName == null) {
            // Workgroup servers (MACHINE_TYPE divisible by 7) keep their own server name as the
            // domain name; all others are replaced by the name of the domain resolved from the
            // source.
            domainName = getAuditServerName();
            if (isDomainServer()) {
                domainName = DomainDetailsAPI.getDomainName(getDomainID());
            }
        }
        return domainName;
    }

    public Long getAuditServerID() {
        return (Long) computerObjRow.get("FILE_SERVER_ID");
    }

    public String getAuditServerName() {
        return (String) computerObjRow.get("SERVER_NAME");
    }

    public String getObjectGUID() {
        return (String) computerObjRow.get("OBJECT_GUID");
    }

    public int getMachineType() {
        return (Integer) computerObjRow.get("MACHINE_TYPE");
    }

    public Long getLastSyncTime() {
        return (Long) computerObjRow.get("FAP_SERVER_SYNC");
    }

    public Long getLastEventTime() {
        return (Long) computerObjRow.get("EVENT_FETCH_TIME");
    }

    public boolean isDomainServer() {
        // True unless the type includes the workgroup factor 7: 2 or 6 gives true, while 7 or 14
        // gives false.
        return !(((Integer) computerObjRow.get("MACHINE_TYPE")) % 7 == 0);
    }

    protected void logAddedORRemovedServer(Long serverId, String serverName, Boolean isAdded) {
        // Records an audit trail row stamped with the current time; persistence errors are logged
        // and not rethrown, so callers continue regardless.
        try {
            DataObject dobj = new WritableDataObject();
            Row row = new Row("DspAddedOrRemovedServerDetails");
            row.set("SERVER_ID", serverId);
            row.set("SERVER_NAME", serverName);
            row.set("ADDED_OR_REMOVED_TIME", System.currentTimeMillis());
            row.set("IS_ADDED", isAdded);
            dobj.addRow(row);
            CommonUtil.getPersistence().add(dobj);
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Error while logging added or removed server details - ", e);
        }
    }

    public Boolean checkMachineType(int machineType) {
        // Values below 2 are rejected before the modulo: 0 would throw ArithmeticException, and 1
        // or negatives would match or mis-match any type.
        if (machineType < 2) {
            return false;
        }
        return ((getMachineType() % machineType) == 0);

    }

    public Boolean syncAgent(AuditConfigurationSyncQuery syncInfo) throws Exception {
        // Builds the merged payload from getSyncConfiguration and hands it to the JSON overload.
        return syncAgent(getSyncConfiguration(syncInfo));
    }

    public Boolean syncAgent(JSONObject syncObject) throws Exception {
        // The returned status reflects only the last agent in the list; an empty list returns
        // FALSE without contacting any agent.
        Long[] agentIDs = getAgentIdList();
        Boolean status = Boolean.FALSE;
        logger.log(Level.FINE, "SyncDetails- {0}", new String[]{syncObject.toString()});
        for (int index = 0; index < agentIDs.length; index++) {
            AgentObject aObj = AgentManager.getInstance().getAgentObject(agentIDs[index]);
            status = aObj.syncConfigurationForModule(moduleID, syncObject);
        }
        return status;
    }

    public int updateLastEventTime(Long cacheEventTime) {
        // Returns 1 when the database update succeeds and -1 on a DataAccessException, as
        // AuditServerObjectUtil.updateServerObject does.
        return AuditServerObjectUtil.updateServerObject(computerObjRow, "EVENT_FETCH_TIME", cacheEventTime);
    }

    protected int updateMachineType(int machineType) {
        return AuditServerObjectUtil.updateServerObject(computerObjRow, "MACHINE_TYPE", machineType);
    }

    public HashMap<Object, Object> updateServerShares(JSONObject jsonData) {
        HashMap<Object, Object> messageMap = new HashMap<Object, Object>();

        try {
            JSONArray objectArray = jsonData.getJSONArray("OBJECT_ARRAY");
            // Resolves the submitted objects into monitor object IDs for this server; entries are
            // paired with objectArray by index, so the resolved list is expected to keep the order
            // of the input.
            JSONArray shareJsonArray = new JSONArray(FileServerManager.getInstance().getMonitorObjectIDList(getSourceID(), getAuditServerName(), objectArray));
            int finalSharesize = shareJsonArray.length();
            int shareMapStatus = 0;
            JSONObject temp = null;

            ArrayList<Long> shareList = new ArrayList<Long>(finalSharesize);
            ArrayList<Integer> levelList = new ArrayList<Integer>(finalSharesize);
            for (int i = 0; i < finalSharesize; i++) {
                shareList.add(shareJsonArray.getLong(i));
                temp = objectArray.getJSONObject(i);
                JSONObject currentLevel = temp.getJSONObject("currentLevel");
                // A currentLevel OBJECT_ID of -1 means the entry uses its customLevel value
                // instead.
                if (currentLevel.getInt("OBJECT_ID") == -1) {
                    levelList.add(temp.getInt("customLevel"));
                } else {
                    levelList.add(currentLevel.getInt("OBJECT_ID"));
                }
            }

            shareMapStatus = FAPSharesHandler.updateServerShares(getAuditServerID(), shareList, levelList);
            // When every submitted object resolved, a success key is returned; when fewer
            // resolved, a warning key is returned; in either case the share mapping status from
            // FAPSharesHandler is also included.
            if (objectArray.length() == finalSharesize) {
                messageMap.put("SUCCESS_MESSAGE", "fap.server.shares.server_share_configured_successfully");
            } else if (finalSharesize < objectArray.length()) {
                messageMap.put("WARNING_MESSAGE", "fap.server.shares.server_share_not_configured_properly");
            }
            messageMap.put("SHARE_MAPPING_STATUS", shareMapStatus);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while initialising server", ex);
        }
        return messageMap;
    }

    public String getReportTableName(Long profileType) {
        // Physical node servers, or a null profile type, get no table. Otherwise, with server ID
        // 42, a profile type of 1 gives "FapAuditReport_42", 2 gives "FapAlertReport_42", and any
        // other value gives the shared incidents table.
        if (!ServerConfigConstants.isPhysicalNodeServer(getMachineType()) && profileType != null) {
            if (profileType.equals(1L)) {
                return "FapAuditReport_" + getAuditServerID();
            } else if (profileType.equals(2L)) {
                return "FapAlertReport_" + getAuditServerID();
            }
            return "DSP_INCIDENT_REPORTS";
        }
        return null;
    }

    public boolean isEnabled() {
        return (Boolean) computerObjRow.get("IS_ENABLED");
    }

    public boolean isDisabledDueToLicensing() {
        // Compares the stored STATUS code with the license-issue status code to decide whether
        // licensing caused the disable.
        return ((Integer) computerObjRow.get("STATUS")) == ConfigurationStatus.DISABLED_LICENSE_ISSUE.getValue();
    }

    public int deleteServer(int machineType) throws Exception {
        // getMachineTypeObject throws when the type is not in the map, so an unknown type reaches
        // the caller as an exception.
        MachineTypeObject machineobject = getMachineTypeObject(machineType);
        if (machineobject == null) {
            return 0;
        }
        // The machine-specific delete runs first; the entry is removed from the map only if the
        // object allows it, and then the subclass's own deleteServer runs.
        machineobject.delete();
        if (machineobject.canRemoveMachineType()) {
            machineTypeObject.remove(machineType);
        }
        deleteServer();
        return 1;
    }

    public abstract Long[] getAgentIdList();

    public abstract Long[] getConfiguredServerIds();

    protected abstract int deleteServer() throws Exception;
    
    public MachineTypeObject getMachineTypeObject(int machineType) throws Exception {
        // Throws instead of returning null, so callers such as initializeServer need no null
        // check.
        if (machineTypeObject.containsKey(machineType)) {
            return machineTypeObject.get(machineType);
        }
        throw new Exception("Machine Type object invalid/not found -" + machineType);
    }

    public Boolean hasMachineTypeObject(int machineType) {
        if (machineTypeObject.containsKey(machineType)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public HashMap<Object, Object> initializeServer(JSONObject jsonData, int machineType) throws Exception {
        MachineTypeObject obj = getMachineTypeObject(machineType);
        return obj.initializeFileServer(jsonData);
    }

    public Integer enableFileServer() throws Exception {
         // License gating depends on the exact stored type: 13 needs the NAS license, 17 skips
         // both checks, and every other value needs the file server license; a failed check
         // returns -2 before anything is written.
         if (getMachineType() == 13 && !FileServerManager.getInstance().checkNASFileServerLicense()) {
            return -2;
        } else if ((getMachineType() != 17 && getMachineType() != 13) && !FileServerManager.getInstance().checkFileServerLicense()) {
            return -2;
        }
        // The returned status comes only from the IS_ENABLED update (1 or -1); the STATUS update
        // result is ignored.
        int status = AuditServerObjectUtil.updateServerObject(computerObjRow, "IS_ENABLED", true);
        AuditServerObjectUtil.updateServerObject(computerObjRow, "STATUS", ConfigurationStatus.ENABLED.getValue());
        for (MachineTypeObject machineObject : machineTypeObject.values()) {
            machineObject.enable();
        }
        // After the row and the machine objects are updated, each agent is asked to resync this
        // module so it picks up the enabled state; sync failures and unknown agents are only
        // logged.
        Long[] agentIDs = getAgentIdList();
        for (int index = 0; index < agentIDs.length; index++) {
            Long agentId = agentIDs[index];
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentId);
            if (agentObject != null) {
                if (agentObject.syncConfigurationForModule(moduleID)) {
                    logger.log(Level.INFO, "{0} Server enabled and data synced for agent {1}", new String[]{getAuditServerName(), agentObject.getAgentName()});
                } else {
                    logger.log(Level.INFO, "{0} Server enabled and data sync failed for agent {1}", new String[]{getAuditServerName(), agentObject.getAgentName()});
                }
            } else {
                logger.log(Level.INFO, "Agent Object not found for agent -" + agentId);
            }
        }
        return status;
    }

    public Integer disableFileServer() throws Exception {
        int status = AuditServerObjectUtil.updateServerObject(computerObjRow, "IS_ENABLED", false);
        // When a key-17 object is present, STATUS keeps its current value and only IS_ENABLED is
        // cleared.
        if (!machineTypeObject.containsKey(17)) {
            AuditServerObjectUtil.updateServerObject(computerObjRow, "STATUS", ConfigurationStatus.DISABLED.getValue());
        }
        for (MachineTypeObject machineObject : machineTypeObject.values()) {
            machineObject.disable();
        }
        Long[] agentIDs = getAgentIdList();
        for (int index = 0; index < agentIDs.length; index++) {
            Long agentId = agentIDs[index];
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentId);
            if (agentObject != null) {
                if (agentObject.syncConfigurationForModule(moduleID)) {
                    logger.log(Level.INFO, "{0} Server disabled and data synced for agent {1}", new String[]{getAuditServerName(), agentObject.getAgentName()});
                } else {
                    logger.log(Level.INFO, "{0} Server disabled and data sync failed for agent {1}", new String[]{getAuditServerName(), agentObject.getAgentName()});
                }
            } else {
                logger.log(Level.INFO, "Agent Object not found for agent -" + agentId);
            }
        }
        return status;
    }

    public void disableFileServerDueToLicensing() throws Exception {
        // Unlike disableFileServer, this always writes the license-issue STATUS, which
        // isDisabledDueToLicensing then reports, and it returns nothing.
        AuditServerObjectUtil.updateServerObject(computerObjRow, "IS_ENABLED", false);
        AuditServerObjectUtil.updateServerObject(computerObjRow, "STATUS", ConfigurationStatus.DISABLED_LICENSE_ISSUE.getValue());
        for (MachineTypeObject machineObject : machineTypeObject.values()) {
            machineObject.disable();
        }
         Long[] agentIDs = getAgentIdList();
        for (Long agentId:agentIDs) {
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentId);
            if (agentObject != null) {
                if (agentObject.syncConfigurationForModule(moduleID)) {
                    logger.log(Level.INFO, "{0} Server disabled as license limit exceeded and data synced for agent {1}", new String[]{getAuditServerName(), agentObject.getAgentName()});
                } else {
                    logger.log(Level.INFO, "{0} Server disabled as license limit exceeded and data sync failed for agent {1}", new String[]{getAuditServerName(), agentObject.getAgentName()});
                }
            } else {
                logger.log(Level.INFO, "Agent Object not found for agent -" + agentId);
            }
        }
    }

    public ConfigurationStatus getStatus() throws Exception {
        // Maps the stored integer code back to its ConfigurationStatus constant.
        int status = (int) computerObjRow.get("STATUS");
        return ConfigurationStatus.getConfigurationStatus(status);
    }
    
    public abstract Boolean isPhysicalServer();

    public JSONObject getSyncConfiguration(AuditConfigurationSyncQuery syncInfo) throws Exception {

        // The base payload is the one sent for a non-configured server; each machine type object's
        // details are then merged in, so a server with no machine types still receives the base
        // payload.
        JSONObject syncDetail = SyncManager.getInstance().getSyncDetailsForNonConfiguredServer(syncInfo);

        for (MachineTypeObject obj : machineTypeObject.values()) {
            JSONObject detail = obj.getSyncDetails(syncInfo);
            syncDetail = ServerUtil.mergeJsonObject(detail, syncDetail);
        }

        return syncDetail;
    }

}
