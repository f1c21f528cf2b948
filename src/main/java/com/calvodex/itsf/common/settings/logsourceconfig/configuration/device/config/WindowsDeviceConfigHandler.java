/*
 * Configures Windows hosts as log sources by overriding the hooks of BaseConfigHandler, with one
 * shared instance handed out by getInstance. Duplicate checks decide whether a device is skipped.
 * Request data is enriched with domain or workgroup details before DNS pre-verification. On add, a
 * new HostDetails row is built next to the Hosts row in the config DataObject. On modify, the
 * credential, type, image, collection mode and syslog settings of that row are updated.
 * Workstations can be moved into the Windows workstation group, post actions run after a
 * successful add, and the response gathers device and duplicate IDs.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.constants.TableNameConstants;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.ExtendedLogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowsDeviceConfigHandler extends BaseConfigHandler {
    private final int duplicate_Host = 7942;
    private static final Logger LOGGER = Logger.getLogger(WindowsDeviceConfigHandler.class.getName());
    /**
     * Holds the single instance, created lazily by getInstance; the private constructor leaves no
     * other way to build one.
     */
    private static WindowsDeviceConfigHandler instence = null;

    private WindowsDeviceConfigHandler() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static WindowsDeviceConfigHandler getInstance() {
        if (instence == null) {
            instence = new WindowsDeviceConfigHandler();
        }
        return instence;
    }

    @Override
    public void includeSelectQueryConfigurationInput(SelectQuery query, Long... identity) throws BaseStatusCode {

        // Limits the query to HostDetails rows whose HOST_ID is among the given identities,
        // selects every HostDetails column and joins Hosts on HOST_ID, so each result pairs a host
        // with its details.
        query.setCriteria(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), identity, 8));
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
    }

    @Override
    public boolean isAllowed(JSONObject processResponseInfo, LogSourceInfo info) {
        // No Windows-specific restriction applies, so every log source passes this check.
        return true;
    }

    @Override
    public boolean isAlreadyConfigured(JSONObject processResponseInfo,LogSourceInfo info)  throws BaseStatusCode {

        // The checks run in order: a log format already configured for this device is recorded as
        // a duplicate, and only otherwise is the device tested as an existing syslog device.
        if (LogSourceConfigUtil.isFormatAlreadyConfigured(info.getConfiguredDeviceID(), info.getLogFormat())) {
            super.addDuplicateDevice(processResponseInfo, info);
            return true;
        } else if (LogSourceConfigUtil.isSyslogDeviceAlreadyConfigured(info.getConfiguredDeviceID())) {

            // An extended-application Windows source on a device that already has
            // extended-application syslog is reported as not configured, and nothing is added to
            // the response info.
            if(info.getDeviceCategory().equals(DeviceCategory.EXTENDED_APPL_WINDOWS) && LogSourceConfigUtil.isExtendedApplicationSyslogConfigured(info.getConfiguredDeviceID())){
                return false;
            }

            // Any other syslog-configured device is recorded in the response info and counts as
            // already configured.
            super.addAlreadyConfiguredSyslogDevices(processResponseInfo, info);
            return true;
        }
        
        return false;
    }

    @Override
    public void preConfigureAction(LogSourceInfo info) throws BaseStatusCode {
        // Base pre-configure steps run first; the workstation check follows only when the
        // post-actions implementation supports Windows actions and the category name contains
        // "Windows".
        super.preConfigureAction(info);
        if (ImplProvider.getPostActionsImpl().isWindowsActionSupported() && info.getDeviceCategory().getCategoryName().contains("Windows")) {
            checkAndSetWorkstationDeviceGroup(info);
        }
    }

    
    /*
      Setting Workstation Device Group for Workstation Device.
    */

    protected void checkAndSetWorkstationDeviceGroup(LogSourceInfo info) {
        // Any exception, including a missing HostGroupMapping row or a failing device probe, is
        // logged and swallowed, so configuration goes on with the group left as it was.
        try {
            
            // With no identity info, os is empty, so the else branch runs and then does nothing
            // because identity info is null.
            String os = info.getLogsourceIdentityInfo() != null ? info.getLogsourceIdentityInfo().getDeviceOS() : "";
            // An OS string containing "WKS" marks a workstation: the group is set through
            // DeviceGroupUtil and GROUPID in the HostGroupMapping row is overwritten with the
            // Windows workstation group ID.
            if (os != null && os.contains("WKS")) {

                DeviceGroupUtil.setDeviceGroup(info, "WKS");
                info.getLogsourceConfigDO().getRow("HostGroupMapping").set("GROUPID", DeviceGroupUtil.getWindowsWKSGroupID());

            } else {

                if(info.getLogsourceIdentityInfo()!= null){
                    
                    // Username and password default to empty strings, so the device-type probe
                    // never receives null even when there is no credential or it lacks either
                    // value.
                    String username = "";
                    String password ="";
                    
                    if(info.getCredential() != null){
                        
                        username = ((HostCredential)(HostCredential) info.getCredential()).getUserName() != null  ? ((HostCredential)(HostCredential) info.getCredential()).getUserName() : "";
                        password = ((HostCredential)(HostCredential) info.getCredential()).getPassword() != null  ? ((HostCredential)(HostCredential) info.getCredential()).getPassword() : "";
                    }

                    // Otherwise the host is probed by name with these credentials; a result of
                    // 2576 gives the same workstation grouping, and the OS is set to "WKS", which
                    // loadDeviceDetailsInDataObject later writes to SUBTYPE.
                    if (DeviceUtil.findDeviceType(info.getLogsourceIdentityInfo().getName(), username, password) == 2576) {
                        
                        DeviceGroupUtil.setDeviceGroup(info, "WKS");
                        info.getLogsourceConfigDO().getRow("HostGroupMapping").set("GROUPID",DeviceGroupUtil.getWindowsWKSGroupID());
                        
                        info.getLogsourceIdentityInfo().setDeviceOS("WKS");

                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }                
    }
    
    
    @Override
    public void postConfigureAction(boolean status, LogSourceInfo info) throws BaseStatusCode {
        // Post actions for an added device run only when configuration succeeded; a failed run
        // triggers nothing.
        if (status) {
            ImplProvider.getPostActionsImpl().configureActionsWindows(info, LCModifiedOperation.ADD, LCModifiedCategory.DEVICE);
        }
    }

    @Override
    public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray deviceInfo,LogSourceInfo commonInfo) throws BaseStatusCode {
        // The source of domain or workgroup data is chosen by first match: request DOMAIN_ID, then
        // request WORKGROUP_ID, then, for a list of exactly one device, that device's DOMAIN_ID or
        // WORKGROUP_ID. Two devices with neither request key fall through.
        JSONObject requestInfo = commonInfo.getRequestedInfo();
        boolean update = false;
        try {
            if (requestInfo.has("DOMAIN_ID")) {
                DeviceUtil.updateExtendedInformation(deviceInfo, requestInfo.getLong("DOMAIN_ID"));
                update = true;
            } else if (requestInfo.has("WORKGROUP_ID")) {
                DeviceUtil.fillWorkgroupInfo(deviceInfo, requestInfo.getLong("WORKGROUP_ID"));
                update = true;
            } else if (deviceInfo.length() == 1) {
                if (deviceInfo.getJSONObject(0).has("DOMAIN_ID")) {
                    DeviceUtil.updateExtendedInformation(deviceInfo, deviceInfo.getJSONObject(0).getLong("DOMAIN_ID"));
                    update = true;
                } else if (deviceInfo.getJSONObject(0).has("WORKGROUP_ID")) {
                    DeviceUtil.updateExtendedInformation(deviceInfo, deviceInfo.getJSONObject(0).getLong("WORKGROUP_ID"));
                    update = true;
                }
            }

            // When no ID source applied, extended information is still updated, with a null set.
            if (!update) {
                DeviceUtil.updateExtendedInformation(deviceInfo, (HashSet) null);
            }

            // The enriched device array goes through the base DNS pre-verification, and its result
            // is returned.
            return super.doPreDnsVerification(processResponseInfo, commonInfo, deviceInfo);
        } catch (Exception exp) {
            // Any failure, such as a key with a non-numeric value, becomes status code 7427, and
            // the original exception is dropped.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    public boolean includeConfigInfo(JSONObject processResponseInfo,LogSourceInfo info) throws BaseStatusCode {
        DataObject dobj = info.getLogsourceConfigDO();
                
        try {
            // The DataObject must already hold a Hosts row; its HOST_ID keys the new HostDetails
            // row. Any failure becomes 7427, and success always returns true.
            Row deviceInfo = dobj.getRow("Hosts");
            loadDeviceDetailsInDataObject(dobj, deviceInfo, info);
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return true;
    }

    @Override
    public boolean updateModificationInfo(ResponseBuilder responseBuilder, DataObject configDO, JSONObject requestInfo, DeviceCategory category) throws BaseStatusCode {
        try {
            // Details and credentials are updated first, then the Hosts row fields, and then the
            // Hosts row is written back into the DataObject only; nothing here persists the
            // DataObject itself.
            Row device = configDO.getRow("Hosts");
            updateDeviceConfigInfo(configDO, requestInfo, category);
            updateDeviceRow(device, requestInfo);
            configDO.updateRow(device);
        } catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return true;
    }

    /**
     * Applies a modify request to the first HostDetails row: credential, type and image,
     * collection mode, encoding and timezone, and syslog port and protocol, then writes the row
     * back into the DataObject.
     */
    private void updateDeviceConfigInfo(DataObject dataObject, JSONObject requestInfo, DeviceCategory category) throws Exception {
        boolean isNotSnareDevice = false;
        Row deviceConfig = dataObject.getFirstRow("HostDetails");

        // DEFAULT_CREDENTIAL true clears CREDENTIAL_ID. Otherwise a custom credential is built
        // from the request and used only when its username is non-empty, so an empty username
        // leaves the stored credential as it is.
        if (requestInfo.optBoolean("DEFAULT_CREDENTIAL", false)) {
            deviceConfig.set(TableNameConstants.HostDetails.CREDENTIAL_ID, null);
        } else {
            HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
            HostCredential credential = (HostCredential) hostCredentialHandler.getCustomCredential(requestInfo);
            if (credential.getUserName() != null && !credential.getUserName().isEmpty()) {

                credential.resolveDomainAndUserName();

                // With no stored credential ID a new entry is created; an existing ID is reused,
                // the entry is updated in place and a sync runs. Either way CREDENTIAL_ID then
                // takes the credential's ID.
                if (deviceConfig.get(TableNameConstants.HostDetails.CREDENTIAL_ID) == null) {
                    HostCredentialHandler.createNewCredentialEntry(credential);
                } else {
                    credential.setCredentialID((Long) deviceConfig.get(TableNameConstants.HostDetails.CREDENTIAL_ID));
                    hostCredentialHandler.updateCredentialEntry(credential, requestInfo.optBoolean("IS_SYNCEDDEVICE", false));
                    ImplProvider.getHostDBImpl().synchronizeNow("Credential update sync");
                }

                deviceConfig.set(TableNameConstants.HostDetails.CREDENTIAL_ID, credential.getCredentialID());
            }

        }

        // The type changes only when the stored category differs from the requested one and is not
        // WINDOWS. For example, stored UNIX with a Windows request resets GROUPID to the Windows
        // default group and rewrites TYPE and IMAGE; a stored WINDOWS keeps its type and takes a
        // new IMAGE only if one is given.
        DeviceCategory existing = DeviceCategory.getCategory((String) deviceConfig.get("TYPE"));
        if (!existing.equals(category) && !existing.equals(DeviceCategory.WINDOWS)) {

            if (existing.equals(DeviceCategory.UNIX) || existing.equals(DeviceCategory.EXTENDED_APPL_SYSLOG)) {
                Row deviceGroupMappingRow = dataObject.getRow("HostGroupMapping");
                deviceGroupMappingRow.set("GROUPID", category.getDefaultGroupID());
                dataObject.updateRow(deviceGroupMappingRow);
            }
            
            deviceConfig.set("TYPE", category.getCategoryName());
            deviceConfig.set("IMAGE", requestInfo.optString("IMAGE", category.getImage()));
        }else{
            if(!requestInfo.isNull("IMAGE")){
                 deviceConfig.set("IMAGE",requestInfo.get("IMAGE")); 
            }   
        }

        // The collection mode is chosen by first match: SYSLOG_DEVICE true keeps syslog;
        // MON_INTERVAL, then MONITORINTERVAL, at or above DEFAULT_MONITORINTERVAL stores the
        // interval and switches to WMI; LOGCOLLECTIONMODE switches to REALTIME only when it names
        // it. An interval below the default with no later key matching leaves the device on
        // syslog.
        if ((!requestInfo.isNull("SYSLOG_DEVICE")) && requestInfo.getBoolean("SYSLOG_DEVICE")) {
            isNotSnareDevice = false;
        } else if ((!requestInfo.isNull("MON_INTERVAL")) && requestInfo.getLong("MON_INTERVAL") >= DEFAULT_MONITORINTERVAL) {
            deviceConfig.set("MON_INTERVAL", requestInfo.getLong("MON_INTERVAL"));
            LogStoreUtil.updateEventCollectionMode(LCCommonDataProvider.EventCollectionMode.WMI, requestInfo.getLong("DEVICE_ID"), null);
            isNotSnareDevice = true;
        } else if ((!requestInfo.isNull("MONITORINTERVAL")) && requestInfo.getLong("MONITORINTERVAL") >= DEFAULT_MONITORINTERVAL) {
            deviceConfig.set("MON_INTERVAL", requestInfo.getLong("MONITORINTERVAL"));
            LogStoreUtil.updateEventCollectionMode(LCCommonDataProvider.EventCollectionMode.WMI, requestInfo.getLong("DEVICE_ID"), null);
            isNotSnareDevice = true;
        } else if (!requestInfo.isNull("LOGCOLLECTIONMODE") ) {
            String mode = requestInfo.getString("LOGCOLLECTIONMODE");
            // DEVICE_ID is read with getLong, so a request without it throws here, and
            // updateModificationInfo reports that as 7427.
            Long deviceID = requestInfo.getLong("DEVICE_ID");

            if (mode.equalsIgnoreCase(LCCommonDataProvider.EventCollectionMode.REALTIME.getName())) {
                LogStoreUtil.updateEventCollectionMode(LCCommonDataProvider.EventCollectionMode.REALTIME, deviceID, null);
            }
            isNotSnareDevice = true;
        }

        if (requestInfo.has("ENCODING")) {
            deviceConfig.set("ENCODING", requestInfo.get("ENCODING"));
        }

        if (requestInfo.has("TIMEZONE")) {
            deviceConfig.set("TIMEZONE", requestInfo.get("TIMEZONE"));
        }

        // WMI and realtime devices have syslog port and protocol cleared; all others get the
        // default port pair of the collector in SLID, with the port stored as a string.
        if (isNotSnareDevice) {
            deviceConfig.set("SYSLOG_PORT", null);
            deviceConfig.set("SYSLOG_PROTOCOL", null);
        } else {
            deviceConfig.set("SYSLOG_PORT", String.valueOf(ManageSyslogListenerPort.getDefaultPortPair((Long) deviceConfig.get("SLID")).getPort()));
            deviceConfig.set("SYSLOG_PROTOCOL", ManageSyslogListenerPort.getDefaultPortPair((Long) deviceConfig.get("SLID")).getProtocol());
        }

        dataObject.updateRow(deviceConfig);
    }

    private void updateDeviceRow(Row device, JSONObject requestInfo) throws Exception {
        if (!requestInfo.isNull("DISPLAYNAME")) {
            // The display name is HTML-escaped before storing, so "a<b" is saved as "a&lt;b". A
            // non-string value throws on the cast.
            device.set("DISPLAY_NAME", StringEscapeUtils.escapeHtml4((String) requestInfo.get("DISPLAYNAME")));
        }
        if (!requestInfo.isNull("IPADDRESS")) {
            device.set("HOST_IPADDRESS", requestInfo.get("IPADDRESS"));
        }
    }

    private void loadDeviceDetailsInDataObject(DataObject configDO, Row deviceInfo, LogSourceInfo info) throws Exception {

        JSONObject requestInfo = info.getRequestedInfo();
        DeviceCategory category = info.getDeviceCategory();

        // Builds a fresh HostDetails row for a new device from the request and the category, keyed
        // by the Hosts row's HOST_ID.
        Row deviceDetails = new Row("HostDetails");
        deviceDetails.set("HOST_ID", deviceInfo.get("HOST_ID"));

        deviceDetails.set("IMAGE", category.getImage());

        Long colId = info.getCollectorId();
        // With no collector ID, SLID falls back to the inbuilt native collector.
        if (colId == null) {
            deviceDetails.set("SLID", LCCommonDataProvider.getInbuildNativeCollector());
        } else {
            deviceDetails.set("SLID", colId);
        }

        deviceDetails.set("TYPE", category.getCategoryName());
        deviceDetails.set("STATUS", 0);
        // LOG_COLLECTION_STATUS comes from the request's STATUS, defaulting to the enabled status;
        // the STATUS column itself is always 0.
        deviceDetails.set("LOG_COLLECTION_STATUS", info.getRequestedInfo().optInt("STATUS", LogCollectionStatus.ENABLED.getStatus()));
        deviceDetails.set("ENCODING", null);
        deviceDetails.set("TIMEZONE", null);
        // Synced devices are marked as inherited and keep the product they came from.
        if (info.isSynceddevice()) {
            deviceDetails.set("ISINHERITED", 1);
            deviceDetails.set("SOURCE_PRODUCT", info.getSourceProduct());
        }

        // Syslog devices take port and protocol from the request or the collector's default pair,
        // plus a MON_INTERVAL of 0. Other devices take the requested MON_INTERVAL, or
        // DEFAULT_MONITORINTERVAL when none is given.
        if (requestInfo.has("SYSLOG_DEVICE") && requestInfo.getBoolean("SYSLOG_DEVICE")) {
            if (requestInfo.has("SYSLOG_PORT")) {
                deviceDetails.set("SYSLOG_PORT", requestInfo.getInt("SYSLOG_PORT"));
            } else {
                int syslog_port = ManageSyslogListenerPort.getDefaultPortPair(colId).getPort();
                deviceDetails.set("SYSLOG_PORT", syslog_port);
            }

            if (requestInfo.has("SYSLOG_PROTOCOL")) {
                deviceDetails.set("SYSLOG_PROTOCOL", requestInfo.optString("SYSLOG_PROTOCOL", null));
            } else {
                deviceDetails.set("SYSLOG_PROTOCOL", ManageSyslogListenerPort.getDefaultPortPair(colId).getProtocol());
            }
            deviceDetails.set("MON_INTERVAL", 0L);
        } else {
            deviceDetails.set("MON_INTERVAL", requestInfo.optLong("MON_INTERVAL", DEFAULT_MONITORINTERVAL));
        }

        deviceDetails.set("DEVICE_SOURCE_ID", DeviceUtil.getUniqueSourceId(info.getInitiateSourceIdentity()));

        // A credential without an ID that passes validation is stored first, so it has an ID to
        // record; an invalid credential without an ID leaves CREDENTIAL_ID null.
        HostCredential cred = (HostCredential) info.getCredential();
        if (cred != null) {
            Long credId = cred.getCredentialID();
            if (credId == null && HostCredentialHandler.isValidCredential(cred)) {
                HostCredentialHandler.createNewCredentialEntry(cred);
                credId = cred.getCredentialID();
            }
            deviceDetails.set(TableNameConstants.HostDetails.CREDENTIAL_ID, cred.getCredentialID());
        }
        
        // Needs identity info to be present; when it is null this throws, and includeConfigInfo
        // turns that into 7427.
        deviceDetails.set("SUBTYPE",info.getLogsourceIdentityInfo().getDeviceOS());

        // An existing HostDetails table in the DataObject gets its row updated; otherwise the new
        // row is added.
        if (configDO.containsTable("HostDetails")) {
            configDO.updateRow(deviceDetails);
        } else {
            configDO.addRow(deviceDetails);
        }

    }

    @Override
    protected LogStoreInfo getLogStoreInfo(JSONObject individualDeviceInfo, LogSourceInfo info) throws DataAccessException,BaseStatusCode {
        // The base log store info gains an extended part carrying the device's extended log format
        // config IDs; when the lookup returns null it is returned unchanged.
        LogStoreInfo logsourceInfo = super.getLogStoreInfo(individualDeviceInfo,info);
        Long deviceID = info.getConfiguredDeviceID();
        Long[] ExtLogFormatConfigIDs =  LogStoreUtil.getExtLogFormatConfigIDs(deviceID);
        if(ExtLogFormatConfigIDs != null){
            ExtendedLogStoreInfo extLogStoreInfo = new ExtendedLogStoreInfo();
            extLogStoreInfo.setExtLogFormatConfIDs(ExtLogFormatConfigIDs);

            logsourceInfo.setExtLogStoreInfo(extLogStoreInfo);
        }

        return logsourceInfo;
    }

    @Override
    public boolean finalizeResponse(ResponseBuilder response, JSONObject processInfo) throws BaseStatusCode {
        try {
            // The DUPLICATE_DEVICE key decides, but the array is read from DUPLICATE_DEVICE_ID. A
            // JSONException here or at DEVICE_ID is logged and skips the base finalize step, and
            // the method still returns true.
            if (processInfo.has("DUPLICATE_DEVICE")) {
                response.appendValue("DUPLICATE_DEVICE_ID", processInfo.getJSONArray("DUPLICATE_DEVICE_ID"));
            }
            if (processInfo.has("DEVICE_ID")) {
                response.appendValue("DEVICE_ID", processInfo.getJSONArray("DEVICE_ID"));
            }
            super.finalizeResponse(response, processInfo);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception in setting hostId : {0}", e);
        }
        return true;
    }
}
