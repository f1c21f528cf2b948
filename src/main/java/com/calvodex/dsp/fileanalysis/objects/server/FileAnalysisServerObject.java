/*
 * Wraps one stored row describing a file-analysis server and exposes it as a server object: plain
 * getters read columns straight from that row, while the agent ID, domain name and DNS name are
 * looked up once and cached. Enable, disable, initialize, drive and delete operations write to the
 * DspFileAnalysisServerConfig table through updateAgentDetailInDB, which also copies each change
 * into the in-memory row so later getters see it. When an agent object is found, changes are
 * pushed to it through syncDetails, which then records the sync time. Machine-type checks test
 * MACHINE_TYPE for divisibility by small primes, so one value can satisfy several of them. The row
 * must be supplied through the Row constructor before other methods are used.
 */
package com.calvodex.dsp.fileanalysis.objects.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.base.FANLicenseVerification;
import com.calvodex.dsp.fileanalysis.component.base.FileAnalysisLicenseNotifier;
import com.calvodex.dsp.fileanalysis.component.base.LicenseAction;
import com.calvodex.dsp.fileanalysis.component.base.LicenseSpecificResult;
import com.calvodex.dsp.fileanalysis.component.datacollection.CrunchManager;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.component.sync.FileAnalysisSyncManager;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.fap.common.server.TemplateTableHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAnalysisServerObject {

    /**
     * Shared by every instance and returned by getLogger; all messages go to the
     * FileAnalysisLogger logger.
     */
    protected static Logger logger = Logger.getLogger("FileAnalysisLogger");
    /**
     * Backing row for every column getter; updateAgentDetailInDB and the update helpers write
     * changes back into it.
     */
    private Row computerObjRow = null;

    /**
     * Filled on the first getDomainName call and reused afterwards.
     */
    private String domainName = null;

    /**
     * Module identifier sent to the agent when syncing configuration and when deleting this
     * server's module.
     */
    private static final long MODULE_ID = 2L;

    private String serverDNSName = null;
    /**
     * Lazily cached; a null lookup result is not cached, so the query runs again on the next call.
     */
    private Long agentID = null;

    public Row getComputerObjectRow() {
        return computerObjRow;
    }

    public Long getDomainID() {
        return (Long) computerObjRow.get("SOURCE_ID");
    }

    public String getserverDNSName() {
        // Resolved from the object GUID on first use; if the helper returns null, it is tried
        // again on the next call.
        if (serverDNSName == null) {
            serverDNSName = FileAnalysisServerObjectUtil.getServerFQDN(getObjectGUID());
        }
        return serverDNSName;
    }

    public String getDomainName() {
        if (domainName == null) {
            // Starts from the server name; only domain servers replace it with their source's
            // name, and if that lookup throws, the server name stays cached. For example
            // MACHINE_TYPE 14 is divisible by 7, so isDomainServer is false and the server name is
            // returned.
            domainName = getServerName();
            if (isDomainServer()) {
                try {
                    domainName = DspSourceManager.getInstance().getSource(this.getDomainID()).getSourceName();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while getting domain name ", e);
                }
            }
        }
        return domainName;
    }

    public Long getAgentID() {
        if (agentID == null) {
            // Filters the agent mapping table on this server's ID; when no mapping exists agentID
            // stays null and the query repeats on every later call.
            Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisServerAgentMapping", "SERVER_ID"), this.getServerID(), 0);
            try {
                DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisServerAgentMapping", criteria);
                if (!dObj.isEmpty()) {
                    // Only the first mapping row is used if several match.
                    Row agentRow = dObj.getFirstRow("DspFileAnalysisServerAgentMapping");
                    agentID = (Long) agentRow.get("AGENT_ID");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting agent id", e);
            }
        }
        return agentID;
    }

    public Long getAgentUID() throws Exception {
        // Unlike the other lookups here, a missing agent is reported by throwing rather than by
        // returning null.
        AgentObject agentObject = AgentManager.getInstance().getAgentObject(this.getAgentID());
        if (agentObject != null) {
            return agentObject.getAgentUID();
        }
        throw new Exception("Agent UID not found for server -" + this.getserverDNSName());
    }

    public Long getServerID() {
        return (Long) computerObjRow.get("FILE_SERVER_ID");
    }

    public String getServerName() {
        return (String) computerObjRow.get("SERVER_NAME");
    }

    public String getObjectGUID() {
        return (String) computerObjRow.get("OBJECT_GUID");
    }

    public static Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        // The column value is unboxed, so it must hold a non-null Boolean; the other typed getters
        // below unbox the same way.
        return (Boolean) computerObjRow.get("IS_ENABLED");
    }

    public void setEnabled(Object value) {
        computerObjRow.set("IS_ENABLED", value);
    }

    public boolean isAgentInstalled() {
        return (Boolean) computerObjRow.get("AGENT_INSTALLED");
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

    public Long getSourceID() {
        Long sourceID = (Long) computerObjRow.get("SOURCE_ID");
        return sourceID;
    }

    public ArrayList<HashMap<String, Object>> getMonitorObjectDetails() {

        return FAPSharesHandler.getMonitorObjects(getServerID(), 1, null, null, Boolean.FALSE);
    }

    public ArrayList<HashMap<String, Object>> getExcludeDetails() {
        return null;
    }

    public JSONObject getServerInfoAsJSON() {
        return this.computerObjRow.getAsJSON();

    }

    public boolean isDisabledDueToLicensing() {
        // Compares the stored integer status with the licence-issue status value; a null STATUS
        // throws on unboxing.
        return (Integer) computerObjRow.get("STATUS") == ConfigurationStatus.DISABLED_LICENSE_ISSUE.getValue();
    }

    /**
     * Leaves the row null, so any method reading a column fails on an instance built this way.
     */
    public FileAnalysisServerObject() {
    }

    public FileAnalysisServerObject(Row computerRow) {
        this.computerObjRow = computerRow;
    }

    public Boolean installAgent() throws Exception {
        return Boolean.FALSE;
    }

    /**
     * Marks the server disabled for licensing both in the database and in memory, then pushes the
     * change to the agent. Returns 1 when the agent was found and synced, 0 otherwise; the flags
     * are written in both cases.
     */
    public int disableFileServerDueToLicensing() throws Exception {
        AgentObject agentObject = null;
        try {
            // A failed lookup is only logged, so the disable still goes ahead.
            agentObject = AgentManager.getInstance().getAgentObject(this.getAgentID());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting agent object ", e);
        }
        updateAgentDetailInDB(this.getServerID(), "IS_ENABLED", Boolean.FALSE);
        updateAgentDetailInDB(this.getServerID(), "STATUS", ConfigurationStatus.DISABLED_LICENSE_ISSUE.getValue());
        if (agentObject != null) {
            this.syncDetails();
            return 1;
        }
        logger.log(Level.SEVERE, "Agent Object not found for server - " + this.getserverDNSName());
        return 0;
    }

    /**
     * Same flow as disableFileServerDueToLicensing but stores the plain DISABLED status; returns 1
     * after syncing the agent and 0 when no agent object is found.
     */
    public int disableFileServer() throws Exception {
        AgentObject agentObject = null;
        try {
            agentObject = AgentManager.getInstance().getAgentObject(this.getAgentID());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting agent object ", e);
        }
        updateAgentDetailInDB(this.getServerID(), "IS_ENABLED", Boolean.FALSE);
        updateAgentDetailInDB(this.getServerID(), "STATUS", ConfigurationStatus.DISABLED.getValue());
        if (agentObject != null) {
            this.syncDetails();
            return 1;
        }
        logger.log(Level.SEVERE, "Agent Object not found for server - " + this.getserverDNSName());
        return 0;
    }

    public FANLicenseVerification enableFileServer() throws Exception {
        AgentObject agentObject = null;
        try {
            agentObject = AgentManager.getInstance().getAgentObject(this.getAgentID());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting agent object ", e);
        }
        // Computed before the licence check so both the success and the limit-exceeded results
        // carry it as requestedDataSize.
        long totalSize = FileAnalysisServerObjectUtil.getConfiguredSize(this.getServerID());
        if (FileAnalysisLicenseNotifier.getInstance().canEnableFileServerLicense(this.getServerID())) {
            // Flags are stored before the agent check, so when the agent object is missing the
            // exception below is thrown after the server is already enabled in the database.
            updateAgentDetailInDB(this.getServerID(), "IS_ENABLED", Boolean.TRUE);
            updateAgentDetailInDB(this.getServerID(), "STATUS", ConfigurationStatus.ENABLED.getValue());
            if (agentObject != null) {
                this.syncDetails();
                FANLicenseVerification licenseVerification = new FANLicenseVerification(LicenseAction.ENABLE_SERVER, getServerName(), LicenseSpecificResult.SUCCESS);
                licenseVerification.actionSpecificResult = 1;
                licenseVerification.requestedDataSize = totalSize;
                return licenseVerification;
            }
            throw new Exception("Agent Object not found for server -" + this.getserverDNSName());
        } else {
            // Nothing is written in this branch; the -2 code is the same one updateServerDrives
            // treats as a licence limit.
            FANLicenseVerification licenseVerification = new FANLicenseVerification(LicenseAction.ENABLE_SERVER, getServerName(), LicenseSpecificResult.LIMIT_EXCEEDED);
            licenseVerification.actionSpecificResult = -2;
            licenseVerification.requestedDataSize = totalSize;
            return licenseVerification;
        }
    }

    public ConfigurationStatus getStatus() throws Exception {
        int status = (Integer) computerObjRow.get("STATUS");
        return ConfigurationStatus.getConfigurationStatus(status);
    }

    /**
     * Loads the config row for the given server ID, sets one column, persists it, then copies the
     * value into computerObjRow so getters such as isEnabled and getStatus reflect it without a
     * reload. When no config row exists nothing changes, including the in-memory row. The
     * in-memory copy is updated even if serverID differs from this object's own ID.
     */
    public void updateAgentDetailInDB(Long serverID, String columnName, Object value) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "FILE_SERVER_ID"), serverID, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisServerConfig", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspFileAnalysisServerConfig");
            row.set(columnName, value);
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
            computerObjRow.set(columnName, value);
        }
    }

    /**
     * Pushes this agent's sync details for MODULE_ID to the agent, then stamps the current time as
     * the last sync; returns true whenever no exception is raised.
     */
    public boolean syncDetails() throws Exception {
        Boolean status = Boolean.TRUE;
        AgentObject agentObject = AgentManager.getInstance().getAgentObject(this.getAgentID());
        agentObject.syncConfigurationForModule(MODULE_ID, FileAnalysisSyncManager.getInstance().getSyncDetails(this.getAgentID()));
        updateSyncTime(System.currentTimeMillis());
        return status;
    }

    public int updateSyncTime(Long syncTime) {
        return FileAnalysisServerObjectUtil.updateServerObject(this.computerObjRow, "FAP_SERVER_SYNC", syncTime);
    }

    public int updateLastEventTime(Long cacheEventTime) {
        return FileAnalysisServerObjectUtil.updateServerObject(this.computerObjRow, "EVENT_FETCH_TIME", cacheEventTime);
    }

    public int deleteServer() throws Exception {
        return this.deleteFileAnalysisServer();
    }

    protected int updateMachineType(int machineType) {
        return FileAnalysisServerObjectUtil.updateServerObject(this.computerObjRow, "MACHINE_TYPE", machineType);
    }

    /**
     * Installs the agent and creates the server object from jsonData, fills messageMap with the
     * install flag, server ID and a success message, and, when the agent is installed, starts a
     * background thread that syncs all module configuration. The method returns without waiting
     * for that thread.
     */
    public HashMap<Object, Object> initializeServer(JSONObject jsonData) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<Object, Object> messageMap = new HashMap<Object, Object>();

        try {
            FileAnalysisServerObjectUtil.installAgentAndCreateObject(jsonData);
            String fileName = "";
            int reportProfileStatus = 1;
            // Uses this instance's cached agent ID, so this object must already describe the
            // server being initialized.
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(this.getAgentID());
            Long configID = System.currentTimeMillis();

            logger.log(Level.INFO, "updating configuration modified time");
            // Built here but started below only when the agent reports it is installed.
            Thread syncThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        AgentObject syncAgentObject = AgentManager.getInstance().getAgentObject(getAgentID());
                        // Driver status is refreshed before polling and again after a successful
                        // sync.
                        syncAgentObject.updateAgentDriverStatus();
                        int count = 0;
                        // Allows up to 15 health checks one second apart, about 15 seconds in
                        // total.
                        count = 15;
                        // Poll the agent's RPC health once a second before pushing all configurations
                        while (count > 0) {
                            // The agent object is fetched again on each attempt rather than
                            // reused.
                            AgentObject agentObjectThread = AgentManager.getInstance().getAgentObject(getAgentID());

                            if (!agentObjectThread.checkRPCHealth()) {
                                Thread.sleep(1000);
                                count--;
                            } else {
                                // 15 - count is the number of failed checks before success; for
                                // example, being healthy on the third check leaves count at 13 and
                                // logs 2.
                                logger.log(Level.INFO, "Number of times the test RPC communication failed for serverId {0} is {1}", new Object[]{getServerID(), 15 - count});
                                logger.log(Level.INFO, "Synching all configurations for serverId: " + getServerID());
                                agentObjectThread.syncAllModuleConfiguration();
                                logger.log(Level.INFO, "Updating Driver and Agent Status for serverId: " + getServerID());
                                syncAgentObject.updateAgentDriverStatus();
                                break;
                            }
                        }
                        // Count reaches 0 only when every check failed, so 15 failures are logged
                        // and no sync happens.
                        if (count == 0) {
                            logger.log(Level.INFO, "Number of times the test RPC communication failed for serverId {0} is {1}", new Object[]{getServerID(), 15 - count});
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Synching all configurations error");
                        e.printStackTrace();
                    }
                }
            }
            );
            messageMap.put("AGENT_INSTALLED", agentObject.getIsAgentInstalled());
            messageMap.put("SERVER_ID", this.getServerID());
            messageMap.put("SERVER_MESSAGE", rb.getString("fap.FileServerHandler.Successfully_configured_File_Server"));
            if (agentObject.getIsAgentInstalled()) {
                syncThread.setName("Sync Configurations");
                syncThread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A message mentioning that table name adds AGENT_CONFIG_DETAILS 0 for the caller; any
            // other failure returns whatever entries were already put, possibly none.
            if (ex.getMessage() != null && ex.getMessage().contains("DSPAGENTMSIDETAILS")) {
                messageMap.put("AGENT_CONFIG_DETAILS", 0);
            }
            logger.log(Level.SEVERE, "Error while initialising server", ex);

        }
        return messageMap;
    }

    /**
     * Turns a JSON array of drive or share objects into distinct IDs in first-seen order. Null
     * entries are skipped; an entry with an ID key uses it directly, otherwise the ID is resolved
     * from the domain ID, server name and the entry itself. Null IDs are dropped, and malformed
     * entries are logged and skipped without stopping the loop. For example [{ID:4},{ID:4},null]
     * yields [4].
     */
    public ArrayList<Long> getDriveIDList(JSONArray objectArray) {
        int objectsize = objectArray.length();
        ArrayList<Long> shareList = new ArrayList<Long>();
        if (objectsize > 0) {
            for (int i = 0; i < objectsize; i++) {
                JSONObject temp = null;
                try {
                    if (!objectArray.isNull(i)) {
                        temp = objectArray.getJSONObject(i);
                        Long shareID = null;
                        if (temp.has("ID")) {
                            shareID = temp.getLong("ID");
                        } else {
                            shareID = FAPSharesHandler.getMonitorObjectID(this.getDomainID(), this.getServerName(), temp);
                        }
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

    public JSONObject syncAgent(Long configID) {
        JSONObject jObj = new JSONObject();
        return jObj;
    }

    public boolean isDomainServer() {
        // Each machine-type check tests divisibility, so one value can satisfy several; a domain
        // server is any type not divisible by 7, the exact opposite of isWorkGroupServer. For
        // example 6 counts as file server, cluster node and domain server, while 14 counts as file
        // server and workgroup server.
        return (Integer) computerObjRow.get("MACHINE_TYPE") % 7 != 0;
    }

    public boolean isClusterCAPServer() {
        return getMachineType() % 5 == 0;
    }

    public boolean isClusterNode() {
        return getMachineType() % 3 == 0;
    }

    public boolean isFileServer() {
        return getMachineType() % 2 == 0;
    }

    public boolean isWorkGroupServer() {
        return getMachineType() % 7 == 0;
    }

    public boolean isWorkstation() {
        return getMachineType() % 11 == 0;
    }

    public HashSet<String> getShareDrives() {
        return FAPSharesHandler.getShareDrives(this.getServerID());
    }

    public void toggleProfileConfiguration() {
    }

    /**
     * Removes the server in a fixed order: the agent module, the config row, report tables, crunch
     * data, schedule and crunch status, then the cached last event time. An exception stops the
     * remaining steps and propagates; otherwise 1 is returned. Later steps still get the ID from
     * computerObjRow after the config row is deleted.
     */
    public int deleteFileAnalysisServer() throws Exception {
        AgentManager.getInstance().deleteModule(this.getServerID(), MODULE_ID);
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "FILE_SERVER_ID"), getServerID(), 0));
        TemplateTableHandler.deleteReportsTable(getServerID(), FileAnalysisServerManager.getInstance().getTablePrefixList(2));
        CrunchManager.getInstance().deleteCrunchData(getServerID());
        ScheduleStatusManager.deleteScheduleAndCrunchStatusForServer(getServerID());
        UpdateFileAnalysisServerEventTime.getInstance().removeLastEventTimeForServer(getServerID());
        return 1;
    }

    public List<Object> getConfiguredDrives() throws DataAccessException {
        return FileAnalysisServerObjectUtil.getConfiguredDrives(this.getServerID());
    }
    
    public List<Object> getLocalPathofConfiguredDrives() throws Exception {
        return FileAnalysisServerObjectUtil.getLocalPathofConfiguredDrives(this.getServerID());
    }

    /**
     * Adds the drives listed in jsonData and turns the licence result into messages for the
     * caller.
     */
    public HashMap<Object, Object> updateServerDrives(JSONObject jsonData) {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        HashMap<Object, Object> messageMap = new HashMap<Object, Object>();
        try {
            Boolean allDrives = jsonData.getBoolean("allDrives");

            JSONArray objectArray = new JSONArray();
            // Without OBJECT_ARRAY an empty array is passed to addDrives.
            if (jsonData.has("OBJECT_ARRAY")) {
                int driveStatus = 0;
                objectArray = jsonData.getJSONArray("OBJECT_ARRAY");
            }

            FANLicenseVerification licenseVerification = FileAnalysisServerObjectUtil.addDrives(this.getServerID(), objectArray);
            messageMap.put("DRIVE_MAPPING_STATUS", licenseVerification.actionSpecificResult);

            // 1 means success and -2 a licence limit; any other code is treated as an error.
            if ((Integer) licenseVerification.actionSpecificResult == 1) {
                messageMap.put("SUCCESS_MESSAGE", RB.getString("dsp.server.drives.server_drive_configured_successfully"));
            } else if ((Integer) licenseVerification.actionSpecificResult == -2) {
                Long totalSpace = licenseVerification.totalSpace;
                Long freeSpace = licenseVerification.availableFreeSpace;
                // Computed from the signed free space before it is negated below. For example,
                // requested 500 with free space -100 gives 600 required, shows 100 as free and
                // picks the disabled-server message key.
                Long spaceRequired = licenseVerification.requestedDataSize - licenseVerification.availableFreeSpace;
                String key = "dsp.fileanalysis.license_exceed";
                if (freeSpace < 0) {
                    freeSpace = -freeSpace;
                    key = "dsp.fileanalysis.disabled_server.license_exceed";
                }
                messageMap.put("SUCCESS_MESSAGE", RB.handleGetObject(key, new String[]{totalSpace.toString(), freeSpace.toString(), spaceRequired.toString()}));
            } else {
                // The result is replaced by an ERROR one, so licenseVerification in the map
                // describes the error while DRIVE_MAPPING_STATUS keeps the original code.
                licenseVerification = new FANLicenseVerification(LicenseAction.ADD_DRIVES, getServerName(), LicenseSpecificResult.ERROR);
                messageMap.put("SUCCESS_MESSAGE", RB.getString("dsp.server.drives.server_drive_not_configured_properly"));
            }
            messageMap.put("licenseVerification", licenseVerification.getMap());
            // Runs for every result code but is skipped when an earlier step throws, in which case
            // WARNING_MESSAGE is added instead.
            ScheduleStatusManager.addToScheduleStatusTable(this.getServerID());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while initialising server", ex);
            messageMap.put("WARNING_MESSAGE", RB.getString("fap.server.shares.server_share_not_configured_properly"));
        }
        return messageMap;
    }

    /**
     * Builds connection credentials for this server from its domain source's stored credentials.
     */
    public Properties getCredentialsMapFromDB() {
        Properties credentialsMap = new Properties();
        try {
            credentialsMap = DspSourceManager.getInstance().getSource(this.getDomainID()).getCredentialAsProp();
            // When the authentication flag is present and is anything other than true, ignoring
            // case, the user name, distinguished name and password are removed; a map without the
            // flag keeps them.
            if (credentialsMap.containsKey("IS_AUTHENTICATION_REQUIRED") && !credentialsMap.getProperty("IS_AUTHENTICATION_REQUIRED").equalsIgnoreCase("true")) {
                credentialsMap.remove("USER_NAME");
                credentialsMap.remove("USER_DISTINGUISHED_NAME");
                credentialsMap.remove("PASSWORD");
            }
            // A distinguished name, when present, overwrites USER_NAME.
            if(credentialsMap != null && credentialsMap.containsKey("USER_DISTINGUISHED_NAME")){
                credentialsMap.put("USER_NAME", credentialsMap.getProperty("USER_DISTINGUISHED_NAME"));
            }
            credentialsMap.put("SERVER_NAME", this.getServerName());
        } catch (Exception e) {
            // The map is returned as far as it was built: still empty if the source lookup failed,
            // otherwise partly adjusted.
            logger.log(Level.SEVERE, "Exception while loading credentials for serverid " + this.getServerID() + e);
        }
        return credentialsMap;
    }

}
