/*
 * Runs the follow-up work after a log source is added, updated or deleted on an on-premise server.
 * The configureActions methods for Windows, syslog, IBM and FIM devices work in the same order:
 * refresh the hosts cache, map the device id to its node name in the notification manager, run
 * extended device setup, then queue a log collector update request. configureLogFwdSyslog connects
 * to each listed syslog device with the request's credentials, turns on forwarding to this server,
 * and reports per-device success or failure in the response builder. addSyslogHostAfterDiscovery
 * turns discovered hosts into Unix syslog devices. deleteActions removes everything tied to each
 * deleted host and then updates the archive settings once for the whole batch.
 */
package com.calvodex.ela.server.logsource.device.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ela.server.adsreports.converter.ReportConverter;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.ports.SyslogPorts;
import com.calvodex.ela.server.logcollection.dblog.scheduler.DBLogScheduleTask;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorHandler;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.logsource.device.config.ExtendedDeviceActions;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.server.ns.syslog.SyslogDevice;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.logcollection.dblog.configuration.DBLogConfiguration;
import com.calvodex.itsf.common.logcollection.dblog.connection.AS400Connection;
import com.calvodex.itsf.common.logcollection.dblog.connection.ConnectionBuilder;
import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.PostActionsAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.AddOrUpdateSyslogDevice;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPPostActionsImpl implements PostActionsAdapter {
    private static final Logger LOGGER = Logger.getLogger(OPPostActionsImpl.class.getName());
    /**
     * Fallback monitor interval for loadDeviceInDBlog when the request has no MON_INTERVAL value.
     */
    private static final Long DEFAULT_MONITORINTERVAL = 10L;

    /**
     * Delegates to ReportConverter to drop the cached display name for this host id.
     */
    public void removeDisplayNameCache(Long hostId){
        ReportConverter.removeDisplayNameCache(hostId);
    }
    /**
     * Runs for a saved Windows device. An IllegalAccessException from any step is only printed,
     * and it skips the steps after it, including the collector update. A BaseStatusCode propagates
     * to the caller.
     */
    public void configureActionsWindows(LogSourceInfo info, LCModifiedOperation operation, LCModifiedCategory category) throws BaseStatusCode {
            try {
                // The cast assumes the identity info is a NetworkNodeInfo; any other type throws
                // ClassCastException, which is not caught here.
                NetworkNodeInfo nodeInfo = (NetworkNodeInfo)info.getLogsourceIdentityInfo();
                HostDBHandler.addOrUpdateHostsCache(info.getLogsourceConfigDO());
                // Puts the configured device id into the notification manager's shared host map
                // with the node name as its value; a later call for the same id replaces the name.
                NotificationManager.getInstance().hostMap.put((Long)info.getConfiguredDeviceID(), nodeInfo.getName());
                ExtendedDeviceActions.handlePostDeviceSetup(info);
                // Only the Windows path clears deleted devices and forces a host DB
                // synchronization before queuing the collector update.
                HostDBHandler.removeDeletedDevices(nodeInfo);
                HostDBHandler.synchronizeNow("Add new Device");
                // The collector update is queued last, after the caches and extended setup have
                // been updated for this device.
                LCUpdateRequestManager.getInstance().handleUpdateRequest((Long)info.getConfiguredDeviceID(), operation, category);
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
    }
    /**
     * Whether Windows actions are offered depends only on whether this server runs on Windows.
     */
    public boolean isWindowsActionSupported(){
            return ServerDetailsBean.getInstance().isWindows();
    }

    /**
     * Same sequence as the Windows path, without the deleted-device cleanup and sync.
     */
    public void configureActionsSyslog(LogSourceInfo info, LCModifiedOperation operation, LCModifiedCategory category) throws BaseStatusCode {
        try {
            NetworkNodeInfo nodeInfo = (NetworkNodeInfo)info.getLogsourceIdentityInfo();
            // The syslog type check runs before the hosts cache refresh, so any type change it
            // makes to info is seen by that refresh.
            LogSourceConfigUtil.checkAndUpdateTypeForSyslogDevice(info);
            HostDBHandler.addOrUpdateHostsCache(info.getLogsourceConfigDO());
            NotificationManager.getInstance().hostMap.put((Long)info.getConfiguredDeviceID(), nodeInfo.getName());
            ExtendedDeviceActions.handlePostDeviceSetup(info);
            LCUpdateRequestManager.getInstance().handleUpdateRequest((Long)info.getConfiguredDeviceID(), operation, category);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads credentials, SSH port, syslog port and protocol, and a comma-separated syslogIps list
     * from the request. Returns true without setting a response when the credential has no user
     * name or password. Returns false after a failure in the main block, with a partial result.
     */
    public boolean configureLogFwdSyslog(JSONObject reqJsonObject, ResponseBuilder responseBuilder) {
        boolean result=false;
        JSONObject resultObj = new JSONObject();
        JSONArray successList = new JSONArray();//Success List
        JSONArray forwardFailureList = new JSONArray();//Forward Failure List
        JSONArray failureList = new JSONArray();//Failure List
        int count=0;
        try {
            HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
            HostCredential crd = (HostCredential) hostCredentialHandler.getCustomCredential(reqJsonObject);
            String user = crd.getUserName();
            String pass = crd.getPassword();
            // A missing sshport falls back to 22; a non-numeric value throws
            // NumberFormatException, which the outer catch handles.
            Integer sshPort = reqJsonObject.isNull("sshport") ? 22 : Integer.valueOf(reqJsonObject.optString("sshport", null));
            // A missing syslog port or protocol falls back to the server's default syslog port
            // pair.
            Integer sysLogPort = reqJsonObject.isNull("SYSLOG_PORT") ? SyslogPorts.getDefaultPortPair().getPort() : Integer.valueOf(reqJsonObject.optString("SYSLOG_PORT", null));
            String sysLogProtocol = reqJsonObject.isNull("SYSLOG_PROTOCOL") ? SyslogPorts.getDefaultPortPair().getProtocol() : reqJsonObject.optString("SYSLOG_PROTOCOL", null);
            String[] ip = reqJsonObject.optString("syslogIps", null).split(",");
            String[] deviceIds = null;
            // One JSON object is reused for every device. It holds the shared credentials and port
            // settings, and deviceName and deviceID are overwritten on each pass before
            // updateSyslogDeviceTable reads it.
            JSONObject deviceDetail = new JSONObject();
            deviceDetail.put("username", user);
            deviceDetail.put("password", pass);
            deviceDetail.put("sshPort", sshPort);
            deviceDetail.put("syslogPort", sysLogPort);
            deviceDetail.put("syslogProtocol", sysLogProtocol);
            // When given, deviceIds must match syslogIps by position; otherwise each id is looked
            // up from the device name with findID.
            if (!reqJsonObject.isNull("deviceIds")) {
                deviceIds = reqJsonObject.optString("deviceIds", null).split(",");
            }
            if (user != null && pass != null) {
                // SERVER_IP overrides the forwarding target. Otherwise the local host address is
                // used, and if that lookup fails hostAddress stays null, so every device that
                // connects lands in the forward-failure list.
                String hostAddress = reqJsonObject.isNull("SERVER_IP") ? null : reqJsonObject.optString("SERVER_IP", null);
                if (hostAddress == null) {
                    try {
                        hostAddress = InetAddress.getLocalHost().getHostAddress();
                    } catch (Exception ee) {
                        LOGGER.info("Exception while getting server ip address: "+ee.getMessage());
                        ee.printStackTrace();
                    }
                }
                // count is declared outside the loop so the outer catch knows how far processing
                // got.
                for (count = 0; count < ip.length; count++) {
                    String deviceStr = ip[count];
                    SyslogDevice device = new SyslogDevice(deviceStr, user, pass, sshPort);
                    String deviceID = deviceIds != null ? deviceIds[count] : AddOrUpdateSyslogDevice.findID(deviceStr);
                    deviceDetail.put("deviceName", deviceStr);
                    deviceDetail.put("deviceID", Long.valueOf(deviceID));
                    String[] deviceIdArray = {deviceID};
                    // Any forwarding already configured for this device id is disabled before the
                    // new setup is attempted.
                    ELADeviceUtil.checkAndDisableLogForwarding(deviceIdArray);
                    // Three outcomes per device: no connection goes to failure; a connection where
                    // enabling forwarding fails goes to forwardfailure; a connection where
                    // forwarding is enabled goes to success.
                    if (device.connect()) {
                        if (hostAddress != null && device.enableLogForward(hostAddress, sysLogPort, sysLogProtocol)) {
                            successList.put(deviceStr);
                            AddOrUpdateSyslogDevice.updateSyslogDeviceTable(deviceDetail);
                            try{
                                // Marks log collection as enabled on the device's HostDetails row.
                                // Errors here are only printed and do not remove the device from
                                // the success list.
                                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HostDetails"));
                                sql.addSelectColumn(Column.getColumn("HostDetails", "*"));
                                Criteria crit = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), Long.valueOf(deviceID), 0);
                                sql.setCriteria(crit);
                                DataObject dObj = PersistenceDBUtil.getPersistence().get(sql);
                                if (!dObj.isEmpty()) {
                                    Row row = dObj.getFirstRow("HostDetails");
                                    row.set("LOG_COLLECTION_STATUS", LogCollectionStatus.ENABLED.getStatus());
                                    dObj.updateRow(row);
                                    PersistenceDBUtil.getPersistence().update(dObj);
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        } else {
                            forwardFailureList.put(deviceStr);
                        }
                        // Runs for every connected device, whether forwarding worked or not. A
                        // fresh ResponseBuilder is used, so this update's status does not go into
                        // the caller's response.
                        JSONObject modifiedRequest = AddOrUpdateSyslogDevice.getModifiedSyslogUpdateRequest(reqJsonObject, deviceID);
                        DeviceAPIClientAdapter.updateDevice(modifiedRequest, new ResponseBuilder(), DeviceCategory.getCategory(modifiedRequest.optString("TYPE", null)));
                        // Disconnect happens only on the connected branch.
                        device.disconnect();
                    } else {
                        failureList.put(deviceStr);
                    }
                }
                resultObj.put("success", successList);
                resultObj.put("failure", failureList);
                resultObj.put("forwardfailure", forwardFailureList);

                try {
                    // Run once after the loop, so the server listens on the chosen protocol and
                    // port.
                    ManageSyslogListenerPort.checkAndAddSyslogListenerPort("SYSLOG", sysLogProtocol, sysLogPort.toString());
                } catch (BaseStatusCode statusCode) {
                    // A status code of 7957 re-enables the listener port if it is present but
                    // disabled. Codes 7956 and 7954 are copied to the response; any other code is
                    // ignored.
                    if (statusCode.getOrgStatusCode() == 7957L && !ManageSyslogListenerPort.isEnabledPort(sysLogProtocol, sysLogPort)) {
                        ManageSyslogListenerPort.setSyslogListenerPortStatus(sysLogProtocol, sysLogPort, true);
                    } else if (statusCode.getOrgStatusCode() == 7956L || statusCode.getOrgStatusCode() == 7954L) {
                        responseBuilder.setStatus(statusCode);
                    }
                }
                responseBuilder.setStatus(resultObj);
                result=true;
            } else {
                return true;
            }
        } catch (Exception ex) {
            // On failure, the IP list is parsed again and every entry from count+1 to the end is
            // added to the failure list. For example, with four IPs and count at 1, entries 2 and
            // 3 are added. The response then carries only success and failure, with no
            // forwardfailure key.
            String[] ip=reqJsonObject.optString("syslogIps", null).split(",");
            try {
                for(int i=count+1;i<ip.length;i++){
                    failureList.put(ip[i]);
                }
                resultObj.put("success", successList);
                resultObj.put("failure", failureList);
                responseBuilder.setStatus(resultObj);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            ex.printStackTrace();
            result = false;
        }
        return result;
    }




    /**
     * Normalizes each discovered host in place, then adds them all with addValidDevice. The same
     * JSON objects are passed on, so the rewritten NAME, IPADDRESS, FQDN and DEVICE_CATEGORY
     * fields are what gets stored. Returns addValidDevice's result, or false when the input is
     * null or empty or an exception occurs before that call.
     */
    public boolean addSyslogHostAfterDiscovery(JSONArray deviceDetails, JSONObject reqJsonObject, ResponseBuilder responseBuilder, UserAccessResource accessControl) {
        boolean status = false;
        try {
            JSONObject resultObj = new JSONObject();
            JSONArray unixip = new JSONArray();//Unix Ip List
            JSONArray unixHost = new JSONArray();//Unix Host List
            JSONArray deviceList = new JSONArray();//Unix Host List
            JSONArray unixids = new JSONArray();//unix ids

            if (deviceDetails != null && deviceDetails.length() > 0) {
                for (Object deviceDetail : deviceDetails) {
                    JSONObject device = (JSONObject) deviceDetail;
                    String hostName;
                    String ip=null;
                    // If the name resolves, the resolved host name and address are used. Otherwise
                    // the raw NAME value is used as both host name and IP.
                    InetAddress inetAddress = InetAddressHandler.getInetAddress(device.optString("NAME", null));
                    if(inetAddress != null) {
                        hostName = inetAddress.getHostName();
                        ip = inetAddress.getHostAddress();
                    }
                    else{
                        hostName = device.optString("NAME", null); //DNS Name
                        ip = device.optString("NAME", null);
                    }
                    device.put("IPADDRESS", ip);
                    device.put("NAME", hostName);
                    device.put("FQDN", hostName);
                    // Every discovered host here is categorized as UNIX, whatever it was before.
                    device.put("DEVICE_CATEGORY", DeviceCategory.UNIX.getCategoryName());

                    // unixHost and deviceList get the same host names; unixip gets the matching
                    // addresses, in the same order.
                    unixHost.put(hostName); //DNS Name
                    unixip.put(ip);
                    deviceList.put(hostName); //DNS Name
                }

                JSONObject hostListJsonObject = new JSONObject();
                // All discovered hosts share the default syslog port and protocol, with a monitor
                // interval of 0.
                hostListJsonObject.put("SYSLOG_PORT", SyslogPorts.getDefaultPortPair().getPort());
                hostListJsonObject.put("SYSLOG_PROTOCOL", SyslogPorts.getDefaultPortPair().getProtocol());
                hostListJsonObject.put("MONITORINTERVAL", 0);

                status = AddOrUpdateSyslogDevice.addValidDevice(deviceDetails, hostListJsonObject, responseBuilder, accessControl);

                // IDs are looked up after the devices are added, so newly added hosts can be
                // found. unixIds lines up by index with unixHost.
                for (int i = 0; i < unixHost.length(); i++) {
                    unixids.put(AddOrUpdateSyslogDevice.findID(unixHost.optString(i, null)));
                }

                resultObj.put("unixList", unixip);
                resultObj.put("unixHost", unixHost);
                resultObj.put("unixIds", unixids);
                resultObj.put("deviceList", deviceList);
                responseBuilder.setStatus(resultObj);
            }

        } catch (Exception ex) {
            // Exceptions are logged only at FINE level, and the response is not set when the
            // failure happens before the result object is filled.
            LOGGER.log(Level.FINE, "Error occurred in addSyslogHostAfterDiscovery() :: {0}", ex.getMessage());
        }

        return status;
    }



    /**
     * IBM variant that also sets up DB log collection. Any exception from that setup is only
     * printed, so the collector update request is still queued.
     */
    public void configureActionsIBM(LogSourceInfo info, LCModifiedOperation operation, LCModifiedCategory category) throws BaseStatusCode {
        try {
            NetworkNodeInfo nodeInfo = (NetworkNodeInfo)info.getLogsourceIdentityInfo();
            HostDBHandler.addOrUpdateHostsCache(info.getLogsourceConfigDO());
            NotificationManager.getInstance().hostMap.put((Long)info.getConfiguredDeviceID(), nodeInfo.getName());
            ExtendedDeviceActions.handlePostDeviceSetup(info);
            try {
                loadDeviceInDBlog(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LCUpdateRequestManager.getInstance().handleUpdateRequest((Long)info.getConfiguredDeviceID(), operation, category);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Builds and saves a DB log connection to the device named in DEVICE_NAME using the saved
     * credential's id. It then creates a DB log configuration only when a collection-config host
     * id exists for the device; otherwise nothing more is done.
     */
    private void loadDeviceInDBlog(LogSourceInfo info) throws Exception {
        JSONObject requestInfo=info.getRequestedInfo();
        HostCredential cred=(HostCredential)info.getCredential();
        ConnectionBuilder connectionBuilder = ConnectionBuilder.getConnectionBuilder(SQLConstants.DatabaseType.AS400);
        connectionBuilder.setServerName(requestInfo.getString("DEVICE_NAME"));
        AS400Connection as400Connection= (AS400Connection) AS400Connection.AS400ConnectionBuilder.build();
        as400Connection.saveConnection(cred.getCredentialID());
        long conId=as400Connection.getConnectionId();
        Long instrumentId=LogStoreUtil.getCollectionConfigHostId((Long)info.getConfiguredDeviceID());
        if(instrumentId!=null){
            // Defaults used when the request omits them: monitor interval 10, ENABLE_SSL false,
            // TIMELIMIT 60.
            DBLogConfiguration dbLogConfiguration = new DBLogConfiguration(conId, true, requestInfo.optLong("MON_INTERVAL", DEFAULT_MONITORINTERVAL),
                    Long.valueOf(1000), instrumentId, requestInfo.optBoolean("ENABLE_SSL",false), requestInfo.optBoolean("ENABLE_SSL",true), requestInfo.optInt("TIMELIMIT", 60));
            dbLogConfiguration.save();
            // The query group is taken from the device category.
            dbLogConfiguration.setQueryGroupID(ELADeviceUtil.getQueryGroupID(info.getDeviceCategory()));
            // run the first collection right away instead of waiting for the schedule
            new Thread(() -> {
                new DBLogScheduleTask().immediateExecute(dbLogConfiguration.getConfigurationID());
            }).start();
        }
    }


    /**
     * FIM variant. Unlike the other paths, it builds the update from the HOST_ID in the config
     * data object's Hosts table and sends it to ASSOCIATED_COLLECTOR_ID, which org.json's optLong
     * returns as 0 when absent. A DataAccessException only skips the update request.
     */
    public void configureActionsFIM(LogSourceInfo info, LCModifiedOperation operation, LCModifiedCategory category) {
        try {
            NetworkNodeInfo nodeInfo = (NetworkNodeInfo)info.getLogsourceIdentityInfo();
            HostDBHandler.addOrUpdateHostsCache(info.getLogsourceConfigDO());
            NotificationManager.getInstance().hostMap.put((Long)info.getConfiguredDeviceID(), nodeInfo.getName());
            ExtendedDeviceActions.handlePostDeviceSetup(info);
            try{
            LCModifiedData modifiedData = new LCModifiedData((Long)info.getLogsourceConfigDO().getFirstValue("Hosts","HOST_ID"),category, operation);
            modifiedData.setCollectorId(info.getRequestedInfo().optLong("ASSOCIATED_COLLECTOR_ID"));
            LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
            }catch(DataAccessException e){
                e.printStackTrace();
            }
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No cloud account follow-up is done here.
     */
    public void configureCloudAccount(LogSourceInfo info) throws BaseStatusCode {

    }

    /**
     * Processes each Hosts row in deviceDO in turn. For each, it queues a delete request to the
     * host's collector, removes notifications, filters, applications and add-on entries, zips flat
     * files, updates deleted-device details, deletes the row, uninstalls collectors, audits, and
     * resets archive settings. The first exception stops the remaining rows and is logged at INFO.
     */
    public void deleteActions(DataObject deviceDO) {
        String devicename = null;
        // Server ids gather across all deleted hosts in a set, so duplicates collapse before the
        // single storage summary delete after the loop.
        HashSet<Long> serverIds = new HashSet<>();
        try {
            Iterator<?> deviceItr = deviceDO.getRows("Hosts");
            Long localHostId = ServerDetailsBean.getInstance().getLocalHostID();
            while (deviceItr.hasNext()) {
                Row deviceRow = (Row) deviceItr.next();
                String dns_name = (String) deviceRow.get("DNS_NAME");
                Long deviceId = (Long) deviceRow.get("HOST_ID");
                devicename = DeviceUtil.getDeviceName(deviceId);
                // The delete request goes to the remote collector associated with this host.
                LCModifiedData modifiedData = new LCModifiedData(deviceId, LCModifiedCategory.DEVICE, LCModifiedOperation.DELETE);
                modifiedData.setCollectorId(ITSFLogCollectorUtil.getAssociatedRLCID(deviceId));
                LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
                HostDBHandler.deleteNotifications(deviceId, dns_name);
                HostDBHandler.deleteFilters(dns_name, deviceId);
                HostDBHandler.deleteApplicationsEnteries(deviceId);
                HostDBHandler.deleteAddOnEnteries(dns_name, deviceId);
                HostDBHandler.getServerIDList(deviceId, serverIds);
                HostDBHandler.zipDeletedDeviceFlatFiles(deviceId, dns_name);

                // The related HostDetails and ELANetworkNodeInfo rows, and the associated
                // collectors, are read before the detail update and row deletion below.
                Row deviceDetailsRow = deviceDO.getRow("HostDetails", deviceRow);
                Row nodeInfoRow = deviceDO.getRow("ELANetworkNodeInfo", deviceRow);
                List<LCDetails> lcDetailsList = HostDBHandler.getAssociatedCollector(deviceDetailsRow, deviceRow);
                HostDBHandler.updateDeletedDeviceDetails(nodeInfoRow, deviceRow, deviceDetailsRow);

                // The local server's host deletes its Hosts row and resets the cached local host
                // id. Others delete the Hosts row when deviceDO includes ELALogCollectors, and
                // otherwise delete only the ELANetworkNodeInfo row.
                if (deviceId.equals(localHostId)) {
                    ITSFDBUtil.deleteRow(deviceRow);
                    ServerDetailsBean.getInstance().ResetLocalHostId();
                } else if (deviceDO.containsTable("ELALogCollectors")) {
                    ITSFDBUtil.deleteRow(deviceRow);
                } else {
                    ITSFDBUtil.deleteRow(nodeInfoRow);
                }
                // Remote collectors are uninstalled only when at least one is associated.
                if (lcDetailsList != null && lcDetailsList.size() > 0) {
                    RLCollectorHandler.getInstance().uninstall(lcDetailsList);
                }
                // The audit records the device name and its HostDetails TYPE. A null TYPE throws
                // here and ends the loop through the outer catch.
                ImplProvider.getAuditImpl().hostDeleteAudit(devicename, deviceDetailsRow.get("TYPE").toString());

                // Each archive configuration that lists this device id has that device's settings
                // reset.
                for (ArchiveConfiguration config : Container.getConfigsSorted()) {
                    if (config.getDeviceIDs().contains(deviceId))
                        config.resetDeviceIdConfig(deviceId);
                }
            }
                // Archive state is refreshed once after all hosts, not per host.
                Container.setArchivingDisabledDevices();
                ArchiveConfigurationManager.deleteStorageSummaryServers(serverIds);

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while delete Action {0} ", e.toString());
        }
    }

    /**
     * No gateway server follow-up is done here.
     */
    public void configureGatewayServer(LogSourceInfo info) throws BaseStatusCode {
    }

    /**
     * When the log store's config row has EXECUTE_IMMEDIATELY set, starts the scheduled task
     * instance from the Task_Input table right away instead of waiting for its schedule. A
     * DataAccessException is logged at WARNING.
     */
    public void configureCloudSource(LogStoreInfo storeInfo) {
        try {
            Row configRow = storeInfo.getConfigRow();
            WritableDataObject scheduleDataObject = storeInfo.getScheduleDataObject();
            if (configRow != null && (boolean) configRow.get("EXECUTE_IMMEDIATELY")) {
                SchedulerUtil.startScheduleNow((Long) scheduleDataObject.getFirstValue("Task_Input", "INSTANCE_ID"));
            }
        } catch(DataAccessException e) {
            LOGGER.log(Level.WARNING, "Exception while triggering log collection on enable. Exception : ", e);
        }
    }

    /**
     * Pending collector status changes are not acted on here.
     */
    @Override
    public void updatePendingCollectorStatus(LCStatus status, JSONArray collectorIds) {
    }

}
