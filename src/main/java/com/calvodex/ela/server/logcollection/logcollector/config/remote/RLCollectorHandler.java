/*
 * Drives lifecycle actions for remote log collectors and the binding of devices to them. Each
 * install, upgrade, start, stop, restart or uninstall method first writes a scheduled status
 * through LCStatusHandler and then queues a task object on the LogCollectorRequest singleton. The
 * work itself is done by those task objects, not here. The association methods rewrite the
 * COLLECTOR_ID of a device's ELAConfiguredLogCollection rows and the SLID column of its
 * HostDetails row. When SLID changes through handleDeviceColAssociate, they send DEVICE delete and
 * add change records for the old and new collector through LCUpdateRequestManager. Collector edits
 * are loaded with joined select queries, changed on the returned rows and written back as one
 * DataObject update.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.remote;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.ports.SyslogPorts;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorActions;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.server.logcollection.logcollector.config.worker.LogCollectorRequest;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.fim.adapter.LogCollectorHandlerAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.AddOrUpdateSyslogDevice;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles actions on remote log collectors: status updates and queued tasks for install, upgrade,
 * start, stop and restart, plus binding devices to collectors. Obtained through getInstance, or as
 * the LOG_COLLECTOR_HANDLER_IMPL of the framework.
 */
public class RLCollectorHandler implements LogCollectorActions, LogCollectorHandlerAdapter {

    private static final Logger LOGGER = Logger.getLogger(RLCollectorHandler.class.getName());
    /**
     * Created on the first getInstance call; addAndAssociateRLCLocalDevice also sends its
     * association call through this shared object.
     */
    private static RLCollectorHandler instance = null;

    /**
     * Public no-argument constructor, so the class can be built directly as well as through
     * getInstance; it keeps no per-instance state, only static fields.
     */
    public RLCollectorHandler() {

    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static RLCollectorHandler getInstance() {
        if (instance == null) {
            instance = new RLCollectorHandler();
        }
        return instance;
    }

    /**
     * Drops hosts that already have a collector, creates the rest with INSTALLSCHEDULED and queues
     * one installation task for them. The returned list holds the new collectors first, followed
     * by the existing records that were dropped.
     */
    @Override
    public List<LCDetails> install(Map<NetworkNodeInfo, HostCredential> collectorsInfo, boolean isFimReq) throws Exception
    {
        // Gathers existing collector records that match a requested host, so they can be returned
        // to FIM callers or appended to the result.
        List<LCDetails> duplicateList = new ArrayList<>();
        // removeIf changes the caller's map. A host is dropped when its serial ID already appears
        // as MACHINE_IDENTITY of a collector whose TYPE_ID is not the JDK collector type, and only
        // the first such record is kept. E.g. three hosts with one already registered leave two to
        // install and one in duplicateList.
        collectorsInfo.entrySet().removeIf(entry -> {
            Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors","MACHINE_IDENTITY"),entry.getKey().getSerialID(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors","TYPE_ID"),LCCommonDataProvider.getJdkCollectortypeID(),QueryConstants.NOT_EQUAL));
            List<LCDetails> logCollectorDetailsList = ITSFLogCollectorUtil.getCollectorDetailsList(criteria);
            if (logCollectorDetailsList.size() > 0) {
                duplicateList.add(logCollectorDetailsList.get(0));
                return true;
            } else {
                return false;
            }
        });
        // When every requested host was a duplicate, a FIM request gets the duplicates back with
        // no new work, and any other caller gets status code 12299 thrown.
        if(collectorsInfo.size() == 0) {
            if(isFimReq) {
                return duplicateList;
            } else {
                throw BaseStatusCode.getBaseStatusCode(12299);
            }
        }

        // New collectors are created with INSTALLSCHEDULED already set, so unlike installTryAgain
        // no separate status update comes before queuing.
        List<LCDetails> details = LogCollectorUtil.createNewLogCollectors(collectorsInfo, LCStatus.INSTALLSCHEDULED);
        for(LCDetails lcDetail : details){
            // One AGENT ADD audit entry per new collector, named by the node's display name.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.AGENT, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_AGENT", lcDetail.getDeviceInfo().getDisplayname(), "ads.technician_audit.success.message").commitEntry();
        }
        // Registers each collector's own host as a device and binds it before the task is queued;
        // the boolean result is ignored, so a failed binding does not stop the install.
        addAndAssociateRLCLocalDevice(details);
        LogCollectorUtil.checkAndUpdateCollectorCommunicationStatus(details);
        LogCollectorRequest.getInstance().add(new RLCollectorInstallationTask(details));
        // Result order: newly created collectors first, then the duplicates filtered out above.
        details.addAll(duplicateList);
        return details;
    }

    /**
     * Non-FIM form: the delegated call throws when every host is a duplicate, and its returned
     * list is discarded.
     */
    @Override
    public void install(Map<NetworkNodeInfo, HostCredential> collectorsInfo) throws Exception
    {
        install(collectorsInfo, false);
    }

    /**
     * Retries installation only for the collectors getModifiedList keeps: all of them on a Windows
     * server, only Linux ones otherwise. An empty result, including empty input, throws 12304
     * before any status changes.
     */
    @Override
    public void installTryAgain(List<LCDetails> details) throws Exception {
        List<LCDetails> newList = getModifiedList(details);
        if(newList.size() == 0) {
            throw BaseStatusCode.getBaseStatusCode(12304);
        }
        // The status is written before queuing, the same order every scheduling method here uses.
        LCStatusHandler.updateCollectorStatus(newList, LCStatus.INSTALLSCHEDULED);
        LogCollectorRequest.getInstance().add(new RLCollectorInstallationTask(newList));
    }

    /**
     * Same filtering, empty check and status as installTryAgain; only the second constructor
     * argument, true, passed to the installation task differs.
     */
    @Override
    public void forceInstall(List<LCDetails> details) throws Exception
    {
        List<LCDetails> newList = getModifiedList(details);
        if(newList.size() == 0) {
            throw BaseStatusCode.getBaseStatusCode(12304);
        }
        LCStatusHandler.updateCollectorStatus(newList, LCStatus.INSTALLSCHEDULED);
        LogCollectorRequest.getInstance().add(new RLCollectorInstallationTask(newList,true));
    }

    /**
     * Collectors that never reached a working install, or that are already being uninstalled, are
     * deleted outright. All others get UNINSTALLSCHEDULED and go to one uninstallation task. Audit
     * entries are written for every input collector either way.
     */
    @Override
    public void uninstall(List<LCDetails> details) throws Exception
    {
        List<LCDetails> newList = new ArrayList<>();
        boolean isFimConfigured = false;
        for(LCDetails lcDetails : details){
            isFimConfigured = false;
            LCStatus status = lcDetails.getCollectorStatus();
            // The FIM check runs before any deletion below, so it is taken from the collector as
            // it stood before this call.
            isFimConfigured = LogCollectorUtil.isFIMConfigured(lcDetails.getCollector_id());

            // Failed or pending installs, pending or started uninstalls, and the listed
            // precondition failures are deleted from the database directly instead of being sent
            // an uninstall. These failures are SSH, platform, SELinux, audit service, ACL package
            // and already installed.
            if(status == LCStatus.INSTALLFAILED ||
                    status == LCStatus.INSTALLACTIONSTARTED ||
                    status == LCStatus.INSTALLSCHEDULED ||
                    status == LCStatus.INSTALLFAILEDACCESSDENIED ||
                    status == LCStatus.INSTALLFAILEDRPCFAILED ||
                    status == LCStatus.UNINSTALLSCHEDULED ||
                    status == LCStatus.UNINSTALLACTIONSTARTED ||
                    status == LCStatus.AGENT_ALREADY_INSTALLED ||
                    status == LCStatus.SSH_CONNECTION_FAILURE ||
                    status == LCStatus.PLATFORM_NOT_SUPPORTED ||
                    status == LCStatus.ACCESS_RESTRICTION_SELINUX ||
                    status == LCStatus.AUDIT_SERVICE_UNAVAILABLE ||
                    status == LCStatus.ACL_PACKAGE_UNAVAILABLE)
            {
                LogCollectorUtil.deleteLogCollector(lcDetails.getCollector_id());
            }
            else {
                newList.add(lcDetails);
            }

            // A FIM DELETE audit entry is added only for collectors with FIM configured, and it
            // comes before the AGENT DELETE entry that every collector gets.
            if(isFimConfigured){
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FIM, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_FIM", lcDetails.getDeviceInfo().getDisplayname(), "ads.technician_audit.success.message").commitEntry();
            }
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.AGENT, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_AGENT", lcDetails.getDeviceInfo().getDisplayname(), "ads.technician_audit.success.message").commitEntry();
        }
        // Runs even when newList is empty, so if every collector was deleted directly, a task with
        // an empty list is still queued.
        LCStatusHandler.updateCollectorStatus(newList, LCStatus.UNINSTALLSCHEDULED);
        LogCollectorRequest.getInstance().add(new RLCollectorUnInstallationTask(newList,false));
    }

    /**
     * No filtering: every given collector is marked UPGRADESCHEDULED and queued on the upgrade
     * task with the flag false.
     */
    @Override
    public void upgrade(List<LCDetails> details) throws Exception
    {
        LCStatusHandler.updateCollectorStatus(details, LCStatus.UPGRADESCHEDULED);
        LogCollectorRequest.getInstance().add(new RLCollectorUpgradeTask(details,false));
    }

    /**
     * Only the stored status changes to UPGRADE_CANCELLED; no task is queued and nothing is taken
     * off the request queue here.
     */
    @Override
    public void cancelUpgrade(List<LCDetails> details) throws Exception {

        LCStatusHandler.updateCollectorStatus(details, LCStatus.UPGRADE_CANCELLED);

    }

    /**
     * Differs from upgrade only in the FORCEUPGRADESCHEDULED status and the true flag on the
     * upgrade task.
     */
    @Override
    public void forceUpgrade(List<LCDetails> details) throws Exception
    {
        LCStatusHandler.updateCollectorStatus(details, LCStatus.FORCEUPGRADESCHEDULED);
        LogCollectorRequest.getInstance().add(new RLCollectorUpgradeTask(details,true));
    }

    /**
     * Applies to every collector given, with no platform filter, and passes action code 1 to the
     * shared start/stop task; start passes 0 and restart passes 2.
     */
    @Override
    public void stop(List<LCDetails> details) throws Exception
    {
        LCStatusHandler.updateCollectorStatus(details, LCStatus.STOPSCHEDULED);
        LogCollectorRequest.getInstance().add(new RLCollectorStartStopTask(details,1));
    }

    /**
     * Unlike stop, start goes through getModifiedList, so on a non-Windows server only Linux
     * collectors start, and if none are left it throws 12304.
     */
    @Override
    public void start(List<LCDetails> details) throws Exception
    {
        List<LCDetails> newList = getModifiedList(details);
        if(newList.size() == 0) {
            throw BaseStatusCode.getBaseStatusCode(12304);
        }
        LCStatusHandler.updateCollectorStatus(newList, LCStatus.STARTACTIONSCHEDULED);
        LogCollectorRequest.getInstance().add(new RLCollectorStartStopTask(newList,0));
    }

    /**
     * Only collectors whose current status LCStatus.isRestartActionAllowed accepts are restarted.
     * If none qualify, 12307 is thrown and nothing changes. If some qualify, they are scheduled
     * and queued first and 12317 is thrown afterwards. E.g. with three collectors and one in a
     * disallowed state, two are queued and the exception still reaches the caller.
     */
    @Override
    public void restart(List<LCDetails> details) throws Exception {
        List<LCDetails> newList = new ArrayList<>();
        boolean partialRestart = false;
        for(LCDetails lcdetails : details){
            if(LCStatus.isRestartActionAllowed(lcdetails.getCollectorStatus())){
                newList.add(lcdetails);
            } else {
                partialRestart = true;
            }
        }
        if(newList.size() > 0) {
            LCStatusHandler.updateCollectorStatus(newList,LCStatus.RESTARTACTIONSCHEDULED);
            LogCollectorRequest.getInstance().add(new RLCollectorStartStopTask(newList,2));
            if(partialRestart){
                throw BaseStatusCode.getBaseStatusCode(12317);
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(12307);
        }
    }

    /**
     * Tells whether the collector already has a host bound through HostDetails.SLID whose
     * HOST_NAME matches name, ignoring case. All the collector's hosts are loaded and compared in
     * memory. Any failure, including a null HOST_NAME, is printed and read as not associated.
     */
    private boolean checkAlreadyAssociated(Long collectorID,String name){
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Hosts"));
            sq.addSelectColumn(Column.getColumn("Hosts","*"));
            sq.addJoin(new Join("Hosts","HostDetails",new String[]{"HOST_ID"},new String[] {"HOST_ID"}, Join.INNER_JOIN ));
            Criteria criteria = new Criteria(Column.getColumn("HostDetails","SLID"),collectorID,QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            DataObject dObj = PersistenceDBUtil.getPersistence().get(sq);
            Iterator it = dObj.getRows("Hosts");
            while(it.hasNext()){
                Row r = (Row)it.next();
                String hostname = (String)r.get("HOST_NAME");
                if(hostname.equalsIgnoreCase(name)){
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds the requested devices as Windows devices and binds each one to the collector at index 0
     * of collectorIDs; no other index is read. DEVICE_TYPE "others" resolves each DEVICE_ID to a
     * name, and any other value reads a comma-separated DEVICE_NAME. Returns false if any device
     * failed; JSON errors become status 7427.
     */
    public boolean addAssociate(JSONArray collectorIDs,JSONObject reqJson,ResponseBuilder responseBuilder) throws BaseStatusCode
    {
        boolean status = true;
        boolean successfullDeviceAddition = false;
        boolean failedDeviceAddition = false;
        try
        {
            Long collectorID = collectorIDs.getLong(0);
            LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(collectorID);
            // Linux collectors are refused with 12304 before any device is added.
            if(LCPlatforms.getPlatform(lcDetails.getPlatForm()).equals(LCPlatforms.LINUX))
                throw BaseStatusCode.getBaseStatusCode(12304);

            String deviceType = reqJson.optString("DEVICE_TYPE",null);
            List<String> deviceList = new ArrayList<String>();
            int reqDeviceCount = 0;
            int associatedDeviceCount = 0;
            if(deviceType.compareTo("manual") == 0)
            {
                String commaSeparatedDeviceList = reqJson.optString("DEVICE_NAME",null);
                // The split trims whitespace around commas: "hostA , hostB,hostC" yields hostA,
                // hostB and hostC, and reqDeviceCount counts every token.
                String[] devices = commaSeparatedDeviceList.split("\\s*,\\s*");
                reqDeviceCount = devices.length;
                Collections.addAll(deviceList,devices);
            }
            else if(deviceType.compareTo("others") == 0)
            {
                JSONArray ids = reqJson.getJSONArray("DEVICE_ID");
                reqDeviceCount = ids.length();
                for(int i=0;i<ids.length();i++)
                {
                    String deviceName = LogCollectorUtil.getNameFromDeviceID(ids.getLong(i));
                    // IDs that resolve to an empty name are skipped but still counted in
                    // reqDeviceCount, which pushes the result toward the partial-addition message
                    // below.
                    if(deviceName.length() > 0)
                        deviceList.add(deviceName);
                }
            }
            else
            {
                // Same split as the manual branch, wrapped with Arrays.asList into a fixed-size
                // list that the loop below only reads.
                String[] deviceNames = reqJson.optString("DEVICE_NAME",null).split("\\s*,\\s*");
                reqDeviceCount = deviceNames.length;
                deviceList = Arrays.asList(deviceNames);
            }

            // Domain authentication is the default when USE_DOMAIN_AUTH is absent. USERNAME and
            // PASSWORD are read only when it is false, and then apply to every device in the
            // request.
            boolean defaultAuth = reqJson.optBoolean("USE_DOMAIN_AUTH",true);
            String userName = null;
            String password = null;
            if(!defaultAuth){
                userName = reqJson.optString("USERNAME",null);
                password = reqJson.optString("PASSWORD",null);
            }
            for(String device : deviceList)
            {
                // Each device gets its own request object, with DNS pre-verification off and log
                // source details built from the device name alone.
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("IS_AUTH_REQUIRED",!defaultAuth);
                deviceInfo.put("USERNAME",userName);
                deviceInfo.put("PASSWORD",password);
                deviceInfo.put("PRE_DNS_VERIFICATION", Boolean.FALSE);
                deviceInfo.put("LOGSOURCE_INFO", DeviceUtil.loadDeviceDetailsFromJSON(new JSONObject().put("DEVICE_NAME", device)));
                // Devices are always added in the WINDOWS category under the default admin
                // technician.
                LogSourceInfo info = DeviceAPI.addNewDevice(deviceInfo, DeviceCategory.WINDOWS, TechnicianUtil.getDefaultAdminUserID());
                long deviceID = info.getConfiguredDeviceID();
                ResponseBuilder r = info.getResponse();
                // An existing device is skipped only when a host of that name is already bound to
                // this collector: that sets status 7942 and marks the result failed. Other
                // duplicates fall through to the association below.
                if(r.hasKey("DUPLICATE_DEVICE")){
                    if(checkAlreadyAssociated(collectorID,device)){
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7942));
                        status = false;
                        failedDeviceAddition = true;
                        continue;
                    }
                }

                // status is a running AND. Once one device fails, every later device counts as a
                // failed addition even if its own association worked, while associatedDeviceCount
                // counts only the real successes.
                boolean associatedStatus = addAssociate(collectorID,deviceID,LCPlatforms.WINDOWS);
                status &= associatedStatus;
                if(associatedStatus){
                    associatedDeviceCount++;
                }
                if(status)
                    successfullDeviceAddition = true;
                else
                    failedDeviceAddition = true;
            }

            // The partial message needs more than one requested device, plus either fewer
            // associations than requests or a mix of outcomes. E.g. three names where two bind and
            // one is already on this collector give 2 < 3, so the message is set. A single-device
            // request never gets it.
            if(reqDeviceCount > 1 && (associatedDeviceCount < reqDeviceCount || (successfullDeviceAddition && failedDeviceAddition))){
                responseBuilder.setCustomStatusMsg("ela.statuscode.agent.partialdeviceaddition");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return status;
    }

    /**
     * Sets a device's collection fields to match the collector it is moving to. For a remote
     * native collector, or any Windows device, the syslog port and protocol are cleared and
     * MON_INTERVAL is set to 10 only if it had no value. Otherwise the device gets the default
     * syslog port pair and MON_INTERVAL is cleared. A HostDetails row must exist for the device.
     */
    private void handleDevicePortProtocolMonIntUpdate(Long collectorId,Long deviceId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("HostDetails","HOST_ID"),deviceId,QueryConstants.EQUAL);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get("HostDetails",criteria);
        Row row = dataObject.getFirstRow("HostDetails");
        DeviceCategory category = DeviceUtil.getDeviceCategory(row.get("TYPE"));
        LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(collectorId);
        if(lcDetails.getCollectorType().equals(LCCommonDataProvider.getRemoteNativeCollectorTypeID()) || category == DeviceCategory.WINDOWS){
            row.set("SYSLOG_PORT",null);
            row.set("SYSLOG_PROTOCOL",null);
            if(row.get("MON_INTERVAL") == null)
                row.set("MON_INTERVAL",10L);
        } else {
            row.set("SYSLOG_PORT",SyslogPorts.getDefaultPortPair().getPort());
            row.set("SYSLOG_PROTOCOL",SyslogPorts.getDefaultPortPair().getProtocol());
            row.set("MON_INTERVAL",null);
        }
        dataObject.updateRow(row);
        PersistenceDBUtil.getPersistence().update(dataObject);
    }

    /**
     * Returns the IDs of hosts in the given group, leaving out hosts that are themselves collector
     * nodes. With skipAssocDev set, two more inner joins keep only hosts that have a configured
     * log format collected by the default native collector.
     */
    @SuppressWarnings("unused")
	private Long[] getDevicesForGroup(long groupID, Boolean skipAssocDev) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Hosts"));
        sq.addSelectColumn(Column.getColumn("Hosts","HOST_ID"));
        sq.addJoin(new Join("Hosts","HostGroupMapping",new String[]{"HOST_ID"},new String[]{"HOSTID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("HostGroupMapping","GROUPID"), groupID, QueryConstants.EQUAL);
        Long[] colIds = LogCollectorUtil.getAllCollectorNodeIds();
        criteria = criteria.and(new Criteria(Column.getColumn("Hosts","NODE_INFO_ID"), colIds, QueryConstants.NOT_IN));
        if(skipAssocDev){
            sq.addJoin(new Join("Hosts","ELAConfiguredLogFormats",new String[]{"HOST_ID"},new String[]{"DEVICE_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ELAConfiguredLogFormats","ELAConfiguredLogCollection",new String[]{"FORMAT_CONFIG_ID"},new String[]{"FORMAT_CONFIG_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection","COLLECTOR_ID"), LCCommonDataProvider.getDefaultnativeCollectorID(), QueryConstants.EQUAL));
        }
        sq.setCriteria(criteria);
        DataObject dObj = PersistenceDBUtil.getPersistence().get(sq);
        return ITSFDBUtil.collectIDListfromDO(dObj,"Hosts","HOST_ID");
    }

    /**
     * Points a device's configured log collection rows at the collector, then updates the device
     * row. For Windows, all format configs are moved and handleDeviceColAssociate decides the
     * result. For other platforms, the FIM format ID is also passed to the lookup. Exceptions from
     * the lookup or update are printed and return false.
     */
    public boolean addAssociate(Long collectorID,Long deviceID,LCPlatforms platform)
    {
        try
        {
            Long[] formatConfigIds;
            if(platform == LCPlatforms.WINDOWS)
                formatConfigIds = LogStoreUtil.getLogFormatConfigIDs(deviceID,false);
            else
                formatConfigIds = LogStoreUtil.getLogFormatConfigIDs(deviceID,new Long[]{LogFormats.FIM.getFormatID()},false);

            // A null list means there is nothing to move. A Windows device then returns true
            // without its HostDetails row being touched, while a Linux device still gets its SLID
            // set below.
            if (formatConfigIds != null) {
                Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), formatConfigIds, QueryConstants.IN);
                UpdateQuery updateQuery = new UpdateQueryImpl("ELAConfiguredLogCollection");
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("COLLECTOR_ID", collectorID);
                PersistenceDBUtil.getPersistence().update(updateQuery);
                if (platform == LCPlatforms.WINDOWS)
                    return handleDeviceColAssociate(collectorID, deviceID);
            }
            // LINUX is checked apart from the block above, so its SLID is set whether or not it
            // had format configs. Platforms other than Windows and Linux get only the
            // collection-row update.
            if(platform == LCPlatforms.LINUX){
                return updateCollectorIdForLinux(collectorID,deviceID);
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets HostDetails.SLID with one update. It sends no change records and does no port or
     * interval reset, and it returns false only when the update throws.
     */
    public boolean updateCollectorIdForLinux(Long collectorID,Long deviceID){
        try{
            UpdateQuery updateQuery = new UpdateQueryImpl("HostDetails");
            Criteria criteria=new Criteria(Column.getColumn("HostDetails", "HOST_ID"),deviceID,QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("SLID",collectorID);
            PersistenceDBUtil.getPersistence().update(updateQuery);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Applies the collector's collection settings to the device and moves its SLID to collectorID.
     * The port and interval reset runs even when the device is already on this collector. Only
     * when SLID actually changes are two DEVICE change records sent. Returns false if any step
     * throws.
     */
    public boolean handleDeviceColAssociate(Long collectorID,Long deviceID)
    {
        try{
            handleDevicePortProtocolMonIntUpdate(collectorID,deviceID);
            Criteria criteria=new Criteria(Column.getColumn("HostDetails", "HOST_ID"),deviceID,QueryConstants.EQUAL);
            // SLID is read before it is overwritten, because the DELETE record below must name the
            // old collector. A null SLID makes equals throw, which goes to the catch and returns
            // false.
            Long oldColId = (Long)PersistenceDBUtil.getPersistence().get("HostDetails",criteria).getFirstValue("HostDetails","SLID");
            if(!oldColId.equals(collectorID)) {
                UpdateQuery updateQuery = new UpdateQueryImpl("HostDetails");
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("SLID", collectorID);
                PersistenceDBUtil.getPersistence().update(updateQuery);
                // The DELETE goes to the old collector before the ADD to the new one.
                LCModifiedData modifiedData = new LCModifiedData(deviceID, LCModifiedCategory.DEVICE, LCModifiedOperation.DELETE);
                modifiedData.setCollectorId(oldColId);
                LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
                modifiedData = new LCModifiedData(deviceID, LCModifiedCategory.DEVICE, LCModifiedOperation.ADD);
                modifiedData.setCollectorId(collectorID);
                LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
            }
                return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resets a detached device. Its HostDetails TYPE and IMAGE become those of the unknown
     * category, STATUS becomes 0, and its group mapping moves to group ID 1. Errors are printed
     * and ignored, so it returns true in every case.
     */
    private boolean handleAssociateDeviceRemoval(Long deviceID){
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("HostDetails");
            Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceID, QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("TYPE", DeviceCategory.UNKNOWNCATEGORY.getCategoryName());
            updateQuery.setUpdateColumn("IMAGE", DeviceCategory.UNKNOWNCATEGORY.getImage());
            updateQuery.setUpdateColumn("STATUS", 0L);
            PersistenceDBUtil.getPersistence().update(updateQuery);

            UpdateQuery groupUpdateQuery = new UpdateQueryImpl("HostGroupMapping");
            Criteria groupCriteria = new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), deviceID, QueryConstants.EQUAL);
            groupUpdateQuery.setCriteria(groupCriteria);
            groupUpdateQuery.setUpdateColumn("GROUPID", 1L);
            PersistenceDBUtil.getPersistence().update(groupUpdateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Moves each listed device back to the default native collector, except a device that is
     * itself the host of the remote native collector it belongs to. Only collection rows now
     * pointing at index 0 of collectorID are rewritten. On non-Windows servers the device is also
     * reset. Any failure, including the 12309 thrown inside, is rethrown as 12309.
     */
    public boolean removeAssociate(JSONArray collectorID,JSONArray deviceIDs) throws BaseStatusCode
    {
        try{
            Long defaultColID = LCCommonDataProvider.getDefaultnativeCollectorID();
            int count = 0;
            for(int index = 0;index < deviceIDs.length();index++ )
            {
                Long devID = deviceIDs.getLong(index);
                DataObject deviceDetails = DeviceUtil.getDeviceDetailsDO(devID);
                Long colId = (Long) deviceDetails.getFirstValue("HostDetails","SLID");
                Long nodeId = (Long)deviceDetails.getFirstValue("Hosts","NODE_INFO_ID");
                LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(colId);
                // The collector's own host is kept: if the device's current collector is remote
                // native and its node serial ID equals this device's NODE_INFO_ID, the device
                // stays bound.
                if(!(lcDetails.getCollectorType().equals(LCCommonDataProvider.getRemoteNativeCollectorTypeID()) && lcDetails.getDeviceInfo().getSerialID().equals(nodeId))) {
                    Long[] formatConfigIds = LogStoreUtil.getLogFormatConfigIDs(devID, true);
                    Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), formatConfigIds, QueryConstants.IN);
                    criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), collectorID.get(0), QueryConstants.EQUAL));

                    UpdateQuery updateQuery = new UpdateQueryImpl("ELAConfiguredLogCollection");
                    updateQuery.setCriteria(criteria);
                    updateQuery.setUpdateColumn("COLLECTOR_ID", defaultColID);
                    PersistenceDBUtil.getPersistence().update(updateQuery);

                    // SLID moves to the default collector even when no collection row matched the
                    // first collector ID; the port and interval reset and the change records come
                    // from handleDeviceColAssociate.
                    handleDeviceColAssociate(defaultColID, devID);
                    count++;

                    if(!ServerDetailsBean.getInstance().isWindows()){
                        handleAssociateDeviceRemoval(devID);
                    }
                }
                // The check sits inside the loop, after each device. If the first device is
                // skipped, 12309 is thrown at once; once any device has been moved, it never fires
                // again.
                if(count == 0){
                    throw BaseStatusCode.getBaseStatusCode(12309);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(12309);
        }
    }

    /**
     * Updates how the server authenticates to a collector, based on the request. USE_DOMAIN_AUTH
     * true clears CREDENTIAL_ID. For Windows, USERNAME plus PASSWORD edits the linked credential
     * or creates and links a new one; other platforms hand them, with PORT, to AgentUtil. Then the
     * communication status is checked and the DataObject written back. Any exception returns
     * false.
     */
    public boolean updateCredential(JSONArray collectorID,JSONObject reqJsonObject)
    {
        try
        {
            LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(collectorID.getLong(0));
            boolean updateInDB = false;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
            selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors","COLLECTOR_ID"), collectorID.get(0), QueryConstants.EQUAL);
            selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
            selectQuery.setCriteria(criteria);
            DataObject dObj = PersistenceDBUtil.getPersistence().get(selectQuery);
            Row colRow = dObj.getFirstRow("ELALogCollectors");
            // The node info row is taken as the row joined to this collector row, for the domain
            // and workgroup fallback below.
            Row nodeInfoRow = dObj.getRow("ELANetworkNodeInfo",colRow);
            HostCredential cred = null;

            // USE_DOMAIN_AUTH wins when USERNAME and PASSWORD are also sent; a request with
            // neither changes no credential.
            if(reqJsonObject.has("USE_DOMAIN_AUTH") && reqJsonObject.getBoolean("USE_DOMAIN_AUTH")){
                colRow.set("CREDENTIAL_ID",null);
                updateInDB = true;
            }
            else if(reqJsonObject.has("USERNAME") && reqJsonObject.has("PASSWORD"))
            {
                if(LCPlatforms.getPlatform(lcDetails.getPlatForm()).equals(LCPlatforms.WINDOWS))
                {
                    HostCredentialHandler hostredentialHandler = new HostCredentialHandler();
                    Long credID = (Long) dObj.getFirstValue("ELALogCollectors", "CREDENTIAL_ID");
                    // A linked credential is edited in place and keeps its ID, so updateInDB stays
                    // false; only a newly created credential needs its ID written to the collector
                    // row.
                    if(credID != null){
                        cred = HostCredentialHandler.getADSCredential(credID);
                        cred.setCredentialID(credID);
                        HostCredentialHandler.setCredentialParameters(cred, null, reqJsonObject.optString("USERNAME", null), reqJsonObject.optString("PASSWORD", null));
                        hostredentialHandler.updateCredentialEntry(cred);
                    }
                    else{
                        cred = (HostCredential) hostredentialHandler.getCustomCredential(reqJsonObject);
                        HostCredentialHandler.createNewCredentialEntry(cred);
                        credID = cred.getCredentialID();
                        colRow.set("CREDENTIAL_ID",credID);
                        updateInDB = true;
                    }
                }
                else
                {
                    // Non-Windows credentials are not stored on the collector row. They go with
                    // PORT, the collector host name and the LINUX platform name to AgentUtil. A
                    // missing PORT makes get throw, which returns false before the status check.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("USERNAME",reqJsonObject.get("USERNAME"));
                    jsonObject.put("PASSWORD",reqJsonObject.get("PASSWORD"));
                    jsonObject.put("PORT",reqJsonObject.get("PORT"));
                    jsonObject.put("DEVICENAME", lcDetails.getDeviceInfo().getName());
                    jsonObject.put("PLATFORM", LCPlatforms.LINUX.getPlatFormName());
                    AgentUtil.updateCredential(jsonObject);
                }
            }

            // When no credential was edited or created, the node's domain credential is used
            // first, then its workgroup credential.
            if(cred == null){
                if(nodeInfoRow.get("DOMAIN_ID") != null){
                    cred = HostCredentialHandler.getCredentialFromDomainID((Long) nodeInfoRow.get("DOMAIN_ID"));
                }else if(nodeInfoRow.get("WORKGROUP_ID") != null){
                    cred = HostCredentialHandler.getCredentialFromWrkGrupID((Long) nodeInfoRow.get("WORKGROUP_ID"));
                }
            }

            LogCollectorUtil.checkAndUpdateCollectorCommunicationStatus(collectorID.getLong(0));
            // Only a cleared or newly linked CREDENTIAL_ID marks the row changed; the DataObject
            // update below runs either way.
            if (updateInDB)
                dObj.updateRow(colRow);
            PersistenceDBUtil.getPersistence().update(dObj);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Applies the request's edits to one collector. LOG_LEVEL goes to the collector row,
     * DISPLAY_NAME to both the node info and its Hosts row, and INTERVAL and DESC to the extended
     * info row. Credential changes follow through updateCredential. The audit entry is committed
     * before any lookup.
     */
    public boolean updateRC(JSONArray collectorID,JSONObject reqJsonObject)
    {
        try
        {
            // Add Audit
            String rLCName = "-";
            // The audit entry is named "-" when no DISPLAY_NAME is sent.
            if (reqJsonObject.has("DISPLAY_NAME")) {
                rLCName = reqJsonObject.optString("DISPLAY_NAME", null);
            }
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.AGENT, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_AGENT", rLCName, "ads.technician_audit.success.message").commitEntry();

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
            Criteria criteria=new Criteria(Column.getColumn("ELALogCollectors","COLLECTOR_ID"),collectorID.get(0),QueryConstants.EQUAL);
            Join join1=new Join("ELALogCollectors","ELANetworkNodeInfo",new String[]{"MACHINE_IDENTITY"},new String[]{"NODE_INFO_ID"},Join.INNER_JOIN);
            Join join2=new Join("ELALogCollectors","ELALogCollectorExtndInfo",new String[]{"COLLECTOR_ID"},new String[]{"COLLECTOR_ID"},Join.INNER_JOIN);
            // All three joins are inner, so the collector needs an extended info row and a Hosts
            // row for its node to be found here.
            Join join3=new Join("ELANetworkNodeInfo","Hosts",new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"},Join.INNER_JOIN);

            sq.addSelectColumn(Column.getColumn("ELALogCollectors","MACHINE_IDENTITY"));
            sq.addSelectColumn(Column.getColumn("ELALogCollectors","LOGLEVEL"));
            sq.addSelectColumn(Column.getColumn("ELALogCollectors","COLLECTOR_ID"));
            sq.addSelectColumn(Column.getColumn("ELALogCollectors","CREDENTIAL_ID"));
            sq.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo","COLLECTOR_ID"));
            sq.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo","DESCRIPTION"));
            sq.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo","SYNC_INTERVAL"));
            sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","DISPLAYNAME"));
            sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID"));
            sq.addSelectColumn(Column.getColumn("Hosts","*"));

            sq.addJoin(join1);
            sq.addJoin(join2);
            sq.addJoin(join3);

            sq.setCriteria(criteria);
            DataObject dObj = PersistenceDBUtil.getPersistence().get(sq);
            Row colRow = dObj.getFirstRow("ELALogCollectors");
            Row nodeRow = dObj.getFirstRow("ELANetworkNodeInfo");
            Row extRow = dObj.getFirstRow("ELALogCollectorExtndInfo");
            Row devRow = dObj.getFirstRow("Hosts");

            if(reqJsonObject.has("LOG_LEVEL")){
                colRow.set("LOGLEVEL",reqJsonObject.get("LOG_LEVEL"));
            }
            if(reqJsonObject.has("DISPLAY_NAME")){
                nodeRow.set("DISPLAYNAME",reqJsonObject.get("DISPLAY_NAME"));
                devRow.set("DISPLAY_NAME",reqJsonObject.get("DISPLAY_NAME"));
            }
            if(reqJsonObject.has("INTERVAL")){
                // INTERVAL is multiplied by 60 before it is stored: an INTERVAL of 5 is saved as
                // 300.
                extRow.set("SYNC_INTERVAL",reqJsonObject.getLong("INTERVAL") * 60);
            }
            if(reqJsonObject.has("DESC")){
                extRow.set("DESCRIPTION",reqJsonObject.get("DESC"));
            }
            // updateCredential runs its own query and update and catches its own errors; its
            // boolean result is not used, so it does not change this method's result.
            updateCredential(collectorID,reqJsonObject);
            // All four rows are marked updated even when the request changed none of their fields.
            dObj.updateRow(colRow);
            dObj.updateRow(nodeRow);
            dObj.updateRow(extRow);
            dObj.updateRow(devRow);
            PersistenceDBUtil.getPersistence().update(dObj);
            return true;
        }catch (DataAccessException | JSONException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Binds every collector's host and keeps going after a failure; the result is true only if all
     * succeed, e.g. false, true, true gives false.
     */
    public boolean addAndAssociateRLCLocalDevice(List<LCDetails> lcDetails){
        boolean result = true;
        for(LCDetails lcDetail : lcDetails){
            result &= addAndAssociateRLCLocalDevice(lcDetail);
        }
        return result;
    }

    /**
     * Registers the collector's own machine as a device and binds it to the collector. A
     * native-type collector on the local machine whose node record is not new is left alone and
     * returns false. Windows hosts are added in the WINDOWS category. Other platforms are added as
     * extended application syslog devices. Any exception returns false.
     */
    public boolean addAndAssociateRLCLocalDevice(LCDetails lcDetail) {
        LogSourceInfo logsource = null;

        LOGGER.log(Level.INFO,
                "Add device request from agent for devices " + lcDetail.getDeviceInfo().getName() + " " +
                        lcDetail.getDeviceInfo().getIpaddress() + " " + lcDetail.getDeviceInfo().getDomainID() + " " +
                        lcDetail.getDeviceInfo().getWorkgroupID() + " " + lcDetail.getDeviceInfo().getGuid());
        try{
            if (lcDetail.getCollectorType().equals(LCCommonDataProvider.getNativeCollectorTypeID())) {
                if (InetAddressHandler.isLocalMachine(lcDetail.getDeviceInfo().getName()) && !lcDetail.getDeviceInfo().isNewRecord()) {
                    return false;
                }
            }

            LCPlatforms platform = LCPlatforms.getPlatform(lcDetail.getPlatForm());
            if (platform == LCPlatforms.WINDOWS) {
                JSONObject json = new JSONObject();
                json.put("NAME", lcDetail.getDeviceInfo().getName());
                json.put("FQDN", lcDetail.getDeviceInfo().getFqdn());
                json.put("OBJECT_GUID", lcDetail.getDeviceInfo().getGuid());

                // The machine UUID is sent only for a node record that is new.
                if (lcDetail.getDeviceInfo().isNewRecord()) {
                    json.put("MACHINE_UUID", lcDetail.getDeviceInfo().getUniqueIdentifier());
                }

                json.put("DOMAIN_ID", lcDetail.getDeviceInfo().getDomainID());
                json.put("WORKGROUP_ID", lcDetail.getDeviceInfo().getWorkgroupID());

                JSONObject req = new JSONObject();
                JSONArray deviceInfoArray = new JSONArray();
                deviceInfoArray.put(json);
                // The same device source value, 6, is passed on both platform paths.
                req.put("DEVICE_SOURCE_ID", 6);
                req.put("LOGSOURCE_INFO", deviceInfoArray);

                logsource = DeviceAPI.addNewDevice(req, DeviceCategory.WINDOWS, TechnicianUtil.getDefaultAdminUserID());
            } else {
                logsource = DeviceAPI.addNewDevice(lcDetail.getDeviceInfo().getName(), lcDetail.getDeviceInfo().getFqdn(), 6, DeviceCategory.EXTENDED_APPL_SYSLOG);
                // With a credential present, its SSH port, user and password are stored together
                // with the default syslog port pair; without one, only the device itself is added.
                if (lcDetail.getCredential() != null)
                {
                    JSONObject unixCredential = new JSONObject();
                    unixCredential.put("deviceID", logsource.getConfiguredDeviceID());
                    unixCredential.put("deviceName", lcDetail.getDeviceInfo().getName());
                    unixCredential.put("sshPort", lcDetail.getCredential().getPort());
                    unixCredential.put("username", lcDetail.getCredential().getUserName());
                    unixCredential.put("password", lcDetail.getCredential().getPassword());
                    unixCredential.put("syslogPort", SyslogPorts.getDefaultPortPair().getPort());
                    unixCredential.put("syslogProtocol", SyslogPorts.getDefaultPortPair().getProtocol());
                    AddOrUpdateSyslogDevice.updateSyslogDeviceTable(unixCredential);
                }
            }

            // Goes through getInstance rather than this. The boolean result is ignored, so a
            // failed association still returns true.
            getInstance().addAssociate(lcDetail.getCollector_id(), logsource.getConfiguredDeviceID(), platform);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Approves and then binds each collector's host, one at a time; binding failures are not
     * reported, and the method returns true unless a status update throws.
     */
    public boolean acceptRegReq(List<LCDetails> collectorDetails) throws DataAccessException
    {
        for(LCDetails lcdetails : collectorDetails) {
            LCStatusHandler.updateCollectorStatus(lcdetails, LCStatus.APPROVED);
            addAndAssociateRLCLocalDevice(lcdetails);
        }
        return true;
    }

    /**
     * Marks all given collectors REJECTED in one call; no device or task work follows.
     */
    public boolean rejectRegReq(List<LCDetails> collectorDetails) throws DataAccessException
    {
        LCStatusHandler.updateCollectorStatus(collectorDetails, LCStatus.REJECTED);
        return true;
    }


    /**
     * Picks which collectors a scheduling action applies to. On a Windows server the caller's list
     * itself is returned, not a copy. On other servers only Linux collectors are kept, in input
     * order. E.g. on a non-Windows server, a Windows and a Linux collector yield just the Linux
     * one.
     */
    public List<LCDetails> getModifiedList(List<LCDetails> details){
        List<LCDetails> newList = new ArrayList<>();

        if(!ServerDetailsBean.getInstance().isWindows()) {
            for(LCDetails lcDetails : details){
                if(LCPlatforms.getPlatform(lcDetails.getPlatForm()).equals(LCPlatforms.LINUX)) {
                    newList.add(lcDetails);
                }
            }
        } else {
            newList = details;
        }

        return newList;
    }
}
