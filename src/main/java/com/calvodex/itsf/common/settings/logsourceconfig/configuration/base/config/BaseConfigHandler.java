/*
 * Adds and updates log-source devices and their log-format and log-store configuration.
 * configure() and configureSingleSource() take the LOGSOURCE_INFO array, pass it through
 * customizeInputData, and run initiateConfigureRequest for each device. That step commits the
 * node, builds or finds the Hosts/HostDetails DataObject, registers the log format, persists the
 * object and sets up a log store. The update paths load the stored DataObject, detect a device
 * category change, remove the old category's rows and reconfigure the log store, then persist and
 * refresh caches. Per-request outcomes (duplicate, unknown or already-configured names) gather as
 * arrays in a shared processResponseInfo JSONObject, which finalizeResponse copies into a
 * ResponseBuilder.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.credential.CredentialsManager;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.ITSFLogSourceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStore;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields, so all per-request data moves through the LogSourceInfo and
 * processResponseInfo arguments. The hook methods below (isAllowed, the pre/post actions,
 * customizeInputData) have permissive or empty defaults that subclasses can override.
 */
public abstract class BaseConfigHandler implements LSConfigActions {

    /**
     * Fallback for MON_INTERVAL, used by both getLogStoreInfo and updateLogStoreInfo when the
     * request does not carry that key.
     */
    public static final Long DEFAULT_MONITORINTERVAL = 10L;
    private static final Logger LOGGER = Logger.getLogger(BaseConfigHandler.class.getName());

    /**
     * {@inheritDoc}
     */
    public JSONObject configure(JSONObject json, DeviceCategory category, UserAccessResource userAccessResource) throws BaseStatusCode {
        // status becomes false if any device fails, and substatus becomes true if at least one
        // succeeds. A mixed batch therefore reports success=false but still triggers the table
        // reload and allocation sync below.
        boolean status = true;
        boolean substatus = false;
        JSONObject processResponseInfo = new JSONObject();
        // The common info is resolved once and reused for every device. Only its identity part is
        // replaced on each loop iteration.
        LogSourceInfo info = LogSourceConfigUtil.resolveCommonLogSourceInfo(json, category, userAccessResource);
        try {
            //Various pre-processing such as DNS verification, duplicate device entry etc
            JSONArray deviceInfo = customizeInputData(processResponseInfo, json.optJSONArray("LOGSOURCE_INFO"), info);
            JSONArray deviceIDs = new JSONArray();
            for (int index = 0; index < deviceInfo.length(); index++) {
                JSONObject individualDeviceInfo = deviceInfo.getJSONObject(index);
                // Overwrites the identity on the shared info object, so each later step in this
                // iteration sees only the current device.
                info.setLogsourceIdentityInfo(LogSourceConfigUtil.resolveNodeInfo(individualDeviceInfo));
                if (this.initiateConfigureRequest(processResponseInfo, info, individualDeviceInfo)) {
                    substatus = true;
                    ImplProvider.getNotificationImpl().addNewDeviceToNotificationManager(info, category);
                } else {
                    status = false;
                }
                // The ID is appended whether or not configuration succeeded, so DEVICE_ID holds
                // one entry per processed device, in input order.
                deviceIDs.put(info.getConfiguredDeviceID());
            }
            processResponseInfo.put("DEVICE_ID", deviceIDs);
            processResponseInfo.put("success", Boolean.valueOf(status));
        }
        catch (BaseStatusCode e) {
            throw e;
        }
        catch (Exception exp) {
            LOGGER.log(Level.FINE, "Unable to process add device request");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        // Kept in its own try so that a failure in the allocation sync is only logged and the
        // response built above is still returned.
        try {
            if (substatus){ //Some devices are configured
                processResponseInfo.put("FORCE_RELOAD_TABLE", Boolean.TRUE);
                ImplProvider.getHostDBImpl().syncDeviceAllocation();
            }
        }
        catch (Exception exp) {
            LOGGER.log(Level.FINE, "Exception occured with e : ", exp);
        }
        return processResponseInfo;
    }

    /**
     * Handles only the first LOGSOURCE_INFO entry and returns the LogSourceInfo with a
     * ResponseBuilder attached. getJSONArray throws when the key is missing, and that failure ends
     * up reported as 7427.
     */
    public LogSourceInfo configureSingleSource(JSONObject json, DeviceCategory category, UserAccessResource userAccessResource) throws BaseStatusCode {
        JSONObject processResponseInfo = new JSONObject();
        boolean status = false;
        //Fetch Common information from the input and initialize the Source Info structure
        LogSourceInfo info = LogSourceConfigUtil.resolveCommonLogSourceInfo(json, category, userAccessResource);
        try {
            //Various pre-processing such as DNS verification, duplicate device entry etc
            JSONArray deviceInfo = customizeInputData(processResponseInfo, json.getJSONArray("LOGSOURCE_INFO"), info);

            //Fetch individual  entry from the Log Source
            JSONObject individualDeviceInfo = deviceInfo.getJSONObject(0);
            info.setLogsourceIdentityInfo(LogSourceConfigUtil.resolveNodeInfo(individualDeviceInfo));
            if (this.initiateConfigureRequest(processResponseInfo, info, individualDeviceInfo)) {
                status = true;
                ImplProvider.getNotificationImpl().addNewDeviceToNotificationManager(info, category);
            } else {
                status = false;
            }
        }
        catch (Exception exp) {
            LOGGER.log(Level.FINE, "Unable to process add device request");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        // The collected arrays in processResponseInfo (unknown, duplicate, already configured) are
        // copied into this builder and handed back to the caller through info.
        ResponseBuilder response = new ResponseBuilder();
        status &= finalizeResponse(response, processResponseInfo);
        info.setResponse(response);
        return info;
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateMultipleSource(JSONObject json, ResponseBuilder response, DeviceCategory category) throws BaseStatusCode {
        // The common select query is narrowed to the listed DEVICE_IDs, so a single DataObject
        // covers every device being updated.
        try {
            SelectQuery query = LogSourceConfigUtil.getCommonSelectQuery();
            includeSelectQueryConfigurationInput(query, JSONUtil.toLongArray(json.getJSONArray("DEVICE_ID")));
            // A rejected update returns false without an exception, and the profile notification
            // below is skipped.
            if (!this.initiateUpdateRequest(response, query, json, category)) {
                return false;
            }
            Long[] deviceIds = JSONUtil.toLongArray(json.getJSONArray("DEVICE_ID"));
            ImplProvider.getNotificationImpl().addHostToProfileBasedOnDeviceType(category.getCategoryName(), deviceIds);
        }
        catch (Exception exp) {
            LOGGER.log(Level.FINE, "Unable to process add device request");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateSingleSource(JSONObject json, ResponseBuilder response, DeviceCategory category) throws BaseStatusCode {
        try {
            // The cached node's IP address is replaced by the request's IPADDRESS, or kept as it
            // is when the key is absent. This happens before initiateUpdateRequest, so the cache
            // changes even if that update is later rejected.
            NetworkNodeInfo info = NodeCacheHandler.getNetworkNodeInfo(json);
            info.setIpaddress(json.optString("IPADDRESS", info.getIpaddress()));
            NodeCacheHandler.updateNetworkNodeInfo(info);
            SelectQuery query = LogSourceConfigUtil.getCommonSelectQuery();
            includeSelectQueryConfigurationInput(query, Long.valueOf(json.getLong("DEVICE_ID")));
            if(!this.initiateUpdateRequest(response, query, json, category)) {
                return false;
            }
            ImplProvider.getNotificationImpl().addHostToProfileBasedOnDeviceType(category.getCategoryName(), Long.valueOf(json.getLong("DEVICE_ID")));
            return true;
        }
        catch (BaseStatusCode b) {
            throw b;
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Unable to process add device request", exp);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean enable(ResponseBuilder response, Long... identity) throws BaseStatusCode {
        // Default that does nothing and reports success for any identity list, including an empty
        // one.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean disable(ResponseBuilder response, Long... identity) throws BaseStatusCode {
        return true;
    }

    /**
     * Returns true when the device was configured, or when the status codes 0 or 6657 are raised.
     * For 7942 it records the device as a duplicate and returns false. Any other BaseStatusCode
     * propagates to the caller.
     */
    protected boolean initiateConfigureRequest(JSONObject processResponseInfo, LogSourceInfo info, JSONObject individualDeviceInfo) throws BaseStatusCode {
        boolean status = false;

        try
        {
            if (this.isAllowed(processResponseInfo, info)) {
                // The identity is replaced by its committed form before logging and before
                // initParentConfigInfo, so later steps work with the stored node record.
                info.setLogsourceIdentityInfo(LogSourceConfigUtil.CommitNodeInfo(info.getLogsourceIdentityInfo()));
                ImplProvider.getHostDBImpl().deviceLogger(BaseConfigHandler.class.getName(), Level.INFO, "Device source id is ", new String[] { String.valueOf(info.getInitiateSourceIdentity()), info.getLogsourceIdentityInfo().getName() });
                // Because of the short-circuit, includeConfigInfo runs only when
                // initParentConfigInfo returned true, meaning the device was not already
                // configured.
                if (this.initParentConfigInfo(processResponseInfo, info) && this.includeConfigInfo(processResponseInfo, info)) {
                    // Order matters: the pre hook runs before the added-time stamp and the commit,
                    // and the post hook receives the commit outcome.
                    preConfigureAction(info);
                    this.updateDeviceDetails(info);
                    status = this.createConfigInformation(processResponseInfo, info, individualDeviceInfo);
                    postConfigureAction(status, info);
                } else {
                    LOGGER.log(Level.FINE, "Add device request rejected");
                }
            }
            return status;
        }
        catch (BaseStatusCode b)
        {
            // Code 0 counts as success even though nothing after the point of the throw ran.
            if (b.getOrgStatusCode() == 0L) {
                return true;
            }
            // For 6657 only the log store is configured for the device, and the call is treated as
            // successful.
            if (b.getOrgStatusCode() == 6657L) {
                configureLogStore(info, individualDeviceInfo);
                return true;
            }
            if (b.getOrgStatusCode() == 7942L) {
                // Records the name and ID in DUPLICATE_DEVICE and DUPLICATE_DEVICE_ID, then falls
                // through to return false.
                addDuplicateDevice(processResponseInfo, info);
            }
            else {
                throw b;
            }
        }
        // Reached only through the 7942 duplicate branch above.
        return false;
    }

    /**
     * Stamps DEVICE_ADDED_TIME on the in-memory DataObject only. The value reaches the database
     * later through commitConfigInfo. Nothing happens when the DataObject is null or has no
     * HostDetails table.
     */
    private void updateDeviceDetails(LogSourceInfo info) throws BaseStatusCode {
        try
        {
            if (info.getLogsourceConfigDO() != null) {
                DataObject configDO = info.getLogsourceConfigDO();
                if (configDO.containsTable("HostDetails")) {
                    configDO.set("HostDetails", "DEVICE_ADDED_TIME", new Timestamp(System.currentTimeMillis()));
                }
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "updateDeviceDetails failed, error:" + ex.getMessage());
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    public boolean updateModificationInfo(ResponseBuilder response, DataObject dobj, JSONObject requestInfo, DeviceCategory category)  throws BaseStatusCode {
        // Audits the change and always returns true, so initiateUpdateRequest goes on to persist.
        // An override returning false makes the update return false without saving.
        ImplProvider.getAuditImpl().addAuditEntry(category.getCategoryName(), ITSFLogSourceUtil.ActionType.UPDATED.getActionName(), requestInfo.optString("displayName"));
        return true;
    }

    /**
     * Runs preUpdateAction, loads the stored rows, and resolves the category change. It then
     * persists the rows and refreshes the LC sync, the hosts cache, the post-update hook and the
     * audit, in that order. It returns false when updateModificationInfo or updateLogStoreInfo
     * rejects the change.
     */
    private boolean initiateUpdateRequest(ResponseBuilder response, SelectQuery query, JSONObject requestInfo, DeviceCategory category)
            throws BaseStatusCode, DataAccessException, IllegalAccessException, JSONException {
        this.preUpdateAction(requestInfo);
        DataObject dobj = PersistenceHandler.getPersistence().get(query);
        // The old category comes from the stored HostDetails.TYPE, not from the request.
        DeviceCategory oldCategory = DeviceCategory.getCategory((String) dobj.getFirstValue("HostDetails", "TYPE"));
        boolean categoryChanged = false;
        // UNKNOWN or UNKNOWNCATEGORY in the request means "keep the current category".
        // categoryChanged then stays false, and no rows are removed or reconfigured.
        if ((category.equals(DeviceCategory.UNKNOWN)) || (category.equals(DeviceCategory.UNKNOWNCATEGORY))) {
            category = oldCategory;
        } else {
            categoryChanged = checkCategoryChange(category, oldCategory);
            // A move from EXTENDED_APPL_SYSLOG to WINDOWS is refused with 16385 when the request
            // indicates a configured Linux agent, even though checkCategoryChange would allow it.
            if ((categoryChanged) && (oldCategory.equals(DeviceCategory.EXTENDED_APPL_SYSLOG))
                    && (category.equals(DeviceCategory.WINDOWS)) && (LogSourceConfigUtil.isLinuxAgentConfigured(requestInfo))) {
                throw BaseStatusCode.getBaseStatusCode(16385);
            }
            if (categoryChanged) {
                // First ensures no other host on the same node already has the target category
                // (which throws 16384). Only then are the old category's rows removed.
                checkIfCategoryExists(dobj, category);
                deleteOldCategoryConfigruations(dobj);
            }
        }
        // updateLogStoreInfo runs only for a category change. When updateModificationInfo returns
        // false, the short-circuit skips both the log store step and the persistence.
        if ((updateModificationInfo(response, dobj, requestInfo, category)) && ((!categoryChanged) || (updateLogStoreInfo(requestInfo, oldCategory, category, dobj)))) {
            // usePersistenceLite(requestInfo) picks which persistence implementation saves the
            // DataObject.
            PersistenceHandler.getPersistence(LogSourceConfigUtil.usePersistenceLite(requestInfo)).update(dobj);
            ImplProvider.getLCUpdateImpl().handleUpdateRequest((Long) dobj.getFirstValue("Hosts", "HOST_ID"), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
            ImplProvider.getHostDBImpl().updateHostTypeInHostsCache(category.getCategoryName(), (Long) dobj.getFirstValue("Hosts", "HOST_ID"));
            this.postUpdateAction(requestInfo);
            ImplProvider.getAuditImpl().hostUpdateAudit(requestInfo.getString("NAME"));
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Reads the type from the loaded DataObject, which still holds the old category at this point.
     * It removes the IBM device rows only for AS400. It removes only the ELAConfiguredLogFormats
     * row for the old category's default format, so rows for other formats remain.
     */
    private void deleteOldCategoryConfigruations(DataObject dataObject) throws DataAccessException {
        Long deviceId = (Long) dataObject.getFirstValue("HostDetails", "HOST_ID");
        DeviceCategory deviceCategory = DeviceCategory.getCategory((String) dataObject.getFirstValue("HostDetails", "TYPE"));
        LogFormats format = deviceCategory.getDefaultLogFormat();
        if (deviceCategory.equals(DeviceCategory.AS400)) {
            Criteria criteria = new Criteria(Column.getColumn("IBMDeviceConfigurations", "DEVICE_ID"), deviceId, 0);
            ITSFDBUtil.deleteExistingRows("IBMDeviceConfigurations", criteria);
        }
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), format.getFormatID(), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, 0));
        ITSFDBUtil.deleteExistingRows("ELAConfiguredLogFormats", criteria);
    }

    /**
     * Searches Hosts and HostDetails on the same NODE_INFO_ID. ESXI is tested before the syslog
     * branch so that ESXI matches only its exact type, while any other syslog category matches
     * every syslog type. Any hit raises 16384.
     */
    private void checkIfCategoryExists(DataObject dataObject, DeviceCategory category) throws DataAccessException, BaseStatusCode {
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "NODE_INFO_ID"), dataObject.getFirstValue("Hosts", "NODE_INFO_ID"), 0);
        if (category.equals(DeviceCategory.ESXI)) {
            criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), category.getCategoryName(), 0));
        } else if (DeviceCategory.isSyslogDevice(category)) {
            criteria = criteria.and(DeviceUtil.getSyslogCriteria());
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), category.getCategoryName(), 0));
        }
        DataObject dataObject1 = PersistenceHandler.getPersistence().get(Arrays.asList(new String[] { "Hosts", "HostDetails" }), criteria);
        if (dataObject1.containsTable("HostDetails")) {
            throw BaseStatusCode.getBaseStatusCode(16384);
        }
    }

    /**
     * Worked cases: WINDOWS to EXTENDED_APPL_WINDOWS gives false, and EXTENDED_APPL_SYSLOG to
     * WINDOWS gives true. EXTENDED_APPL_SYSLOG to a non-ESXI syslog category gives false.
     * EXTENDED_APPL_SYSLOG to ESXI passes the first three checks and throws 16385. ESXI to another
     * syslog type gives true. Two different non-ESXI syslog types give false, and any other
     * differing pair gives true.
     */
    private boolean checkCategoryChange(DeviceCategory category, DeviceCategory oldCategory) throws BaseStatusCode, DataAccessException {
        if ((oldCategory.equals(DeviceCategory.WINDOWS)) && (category.equals(DeviceCategory.EXTENDED_APPL_WINDOWS))) {
            return false;
        }
        // && binds tighter than ||, so the ESXI exclusion applies only to the
        // EXTENDED_APPL_SYSLOG-to-syslog case, not to the Windows pair.
        if ((((oldCategory.equals(DeviceCategory.EXTENDED_APPL_WINDOWS)) && (category.equals(DeviceCategory.WINDOWS))) || ((oldCategory.equals(DeviceCategory.EXTENDED_APPL_SYSLOG)) && (DeviceCategory.isSyslogDevice(category))) && (category != DeviceCategory.ESXI))) {
            return false;
        }
        if ((oldCategory.equals(DeviceCategory.EXTENDED_APPL_SYSLOG)) && (category.equals(DeviceCategory.WINDOWS))) {
            return true;
        }
        if ((oldCategory != category) && ((oldCategory.equals(DeviceCategory.EXTENDED_APPL_WINDOWS)) || (oldCategory.equals(DeviceCategory.EXTENDED_APPL_SYSLOG)))) {
            throw BaseStatusCode.getBaseStatusCode(16385);
        }
        // Between syslog categories, only a move into or out of ESXI counts as a change. Other
        // syslog-to-syslog moves fall through to return false.
        if ((DeviceCategory.isSyslogDevice(oldCategory)) && (DeviceCategory.isSyslogDevice(category))) {
            if ((oldCategory.equals(DeviceCategory.ESXI)) && (category.equals(DeviceCategory.ESXI))) {
                return false;
            }
            if ((oldCategory.equals(DeviceCategory.ESXI)) && (DeviceCategory.isSyslogDevice(category))) {
                return true;
            }
            if ((DeviceCategory.isSyslogDevice(oldCategory)) && (category.equals(DeviceCategory.ESXI))) {
                return true;
            }
        } else if (oldCategory != category) {
            return true;
        }
        return false;
    }

    @Override
    public boolean updateLogStoreInfo(JSONObject requestInfo, DeviceCategory oldCategory, DeviceCategory newCategory, DataObject dataObject) throws BaseStatusCode, DataAccessException {
        JSONObject individualDeviceInfo = new JSONObject();
        try {
            // A JSONException here is only logged, and the log store is then configured with a
            // device object that has no NAME.
            individualDeviceInfo.put("NAME", dataObject.getFirstValue("ELANetworkNodeInfo", "NAME"));
        } catch (JSONException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
        }
        LogFormats format = null;
        if (requestInfo.has("LOG_FORMAT")) {
            format = LogFormats.getFormat(requestInfo.optString("LOG_FORMAT", null));
        } else {
            format = newCategory.getDefaultLogFormat();
        }
        LogStore logStore = LogStoreHandler.getLogStore(newCategory, format);
        LogStoreInfo logsourceInfo = new LogStoreInfo();
        logsourceInfo.setDeviceInfo(individualDeviceInfo);
        logsourceInfo.setRequestInfo(requestInfo);
        // Either reuses the existing ELAConfiguredLogFormats row for this host and format or
        // inserts a new one, then uses its FORMAT_CONFIG_ID.
        Long formatConfigId = checkAndRegisterFormatConfig((Long) dataObject.getFirstValue("HostDetails", "HOST_ID"), format.getFormatID());
        logsourceInfo.setFormatConfigID(formatConfigId);
        logsourceInfo.setDefault(Boolean.TRUE);
        logsourceInfo.setMonitorinterval(requestInfo.optLong("MON_INTERVAL", DEFAULT_MONITORINTERVAL));
        if(requestInfo.has("COLLECTOR_ID"))
        {
             Long colId = requestInfo.optLong("COLLECTOR_ID");
             if(colId!=null)
             {
                 logsourceInfo.setLogCollectorID(colId);
             }
        }
        logsourceInfo.setLogFormat(format);
        logStore.configure(logsourceInfo);

        return true;
    }

    /**
     * Looks up the device entry and creates a new configuration DataObject when none is present,
     * then registers the log format for the device.
     *
     * @param processResponseInfo
     * @param info
     */
    protected boolean initParentConfigInfo(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
        DataObject configDO = null;
        // A newly created node record cannot already belong to a configured device, so the lookup
        // is skipped.
        if (info.getLogsourceIdentityInfo().isNewRecord()) {
            configDO = LogSourceConfigUtil.initializeParentConfigDO(info);
        } else {
            //Check whether the device is already added
            configDO = LogSourceConfigUtil.findConfiguredDeviceEntry(info);
            if (configDO != null) {
                try {
                    info.setConfiguredDeviceID((Long) configDO.getFirstValue("Hosts", "HOST_ID"));
                    // An already-configured device stops initiateConfigureRequest with false
                    // rather than an exception, so the batch continues with the next device.
                    if (isAlreadyConfigured(processResponseInfo, info)) {
                        return false;
                    }
                }
                catch (Exception exp) {
                    // Any failure while reading HOST_ID or running the already-configured check is
                    // reported as 7427.
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
            }
            else {
                configDO = LogSourceConfigUtil.initializeParentConfigDO(info);
            }
        }
        info.setLogsourceConfigDO(configDO);
        // The format row is added to the same DataObject, so commitConfigInfo saves it together
        // with the host. getLogStoreInfo later reads FORMAT_CONFIG_ID from the saved object.
        registerFormatConfig(processResponseInfo, info);
        return true;
    }

    /**
     * Commits the configuration loaded in Info, configures the log store and audits the addition.
     *
     * @param processResponseInfo
     * @param info
     */
    private boolean createConfigInformation(JSONObject processResponseInfo, LogSourceInfo info, JSONObject individualDeviceInfo) throws BaseStatusCode {
        boolean status = true;
        try
        {
            // commitConfigInfo either returns true or throws, so the log store result decides the
            // outcome. Setting ignoreLogStoreConfig in the request skips the log store entirely
            // and counts as success.
            if ((commitConfigInfo(processResponseInfo, info)) && ((info.getRequestedInfo().optBoolean("ignoreLogStoreConfig")) || (configureLogStore(info, individualDeviceInfo)))) {
                // The "Darkweb" format skips the host-add audit, but the access cache is still
                // cleared.
                if (info.getLogFormat().getFormatName().equalsIgnoreCase("Darkweb")) {
                    UserAccessResource.removeAllCache();
                    return status;
                }
                ImplProvider.getAuditImpl().hostAddAudit(individualDeviceInfo.optString("NAME", null), info.getLogFormat().getFormatName());
                UserAccessResource.removeAllCache();
            } else {
                status = false;
            }
        }
        catch (BaseStatusCode e) {
            throw e;
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
            status = false;
        }
        return status;
    }

    /**
     * Updates the hosts cache and persists the configuration DataObject loaded in Info.
     *
     * @param processResponseInfo
     * @param info
     * @throws BaseStatusCode
     */
    protected boolean commitConfigInfo(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode, DataAccessException {
        if(info.getLogsourceConfigDO()!= null){
            // The hosts cache is updated before the save. The saved object returned by update then
            // replaces the in-memory one, and the configured device ID is read from it.
            ImplProvider.getHostDBImpl().addOrUpdateHostsCache(info.getLogsourceConfigDO());
            DataObject dobj = PersistenceHandler.getPersistence(info.isAdsSync()).update(info.getLogsourceConfigDO());
            info.setLogsourceConfigDO(dobj);
            info.setConfiguredDeviceID((Long) dobj.getFirstValue("Hosts", "HOST_ID"));
            return true;
        }
        else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Adds one format row linking the Hosts row's HOST_ID to the format ID. It only modifies the
     * DataObject and does not save it; any failure is reported as 7427.
     */
    public boolean registerFormatConfig(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
        try
        {
            DataObject configDO = info.getLogsourceConfigDO();
            Row formatRegistration = new Row("ELAConfiguredLogFormats");
            formatRegistration.set("DEVICE_ID", configDO.getFirstValue("Hosts", "HOST_ID"));
            formatRegistration.set("FORMAT_ID", info.getLogFormat().getFormatID());
            configDO.addRow(formatRegistration);
            return true;
        }
        catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Looks up the row by format and device. When none exists it builds, adds and returns a new
     * row, reading FORMAT_CONFIG_ID back from the object it just added. A DataAccessException is
     * reported as 7432.
     */
    public long checkAndRegisterFormatConfig(Object deviceId, Long formatId) throws BaseStatusCode {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, 0).and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, 0));
            DataObject dataObject = PersistenceHandler.getPersistence().get("ELAConfiguredLogFormats", criteria);
            if (!dataObject.containsTable("ELAConfiguredLogFormats")) {
                dataObject = PersistenceHandler.getPersistence().constructDataObject();
                Row formatRegistration = new Row("ELAConfiguredLogFormats");
                formatRegistration.set("DEVICE_ID", deviceId);
                formatRegistration.set("FORMAT_ID", formatId);
                dataObject.addRow(formatRegistration);
                PersistenceHandler.getPersistence().add(dataObject);
            }
            return ((Long) dataObject.getFirstValue("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID")).longValue();
        }
        catch (DataAccessException e)
        {
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAllowed(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
        // Default that admits every device. An override returning false makes
        // initiateConfigureRequest return false without touching storage.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void preConfigureAction(LogSourceInfo info) throws BaseStatusCode {
    }

    /**
     * {@inheritDoc}
     */
    public void postConfigureAction(boolean status, LogSourceInfo info) throws BaseStatusCode {
    }

    /**
     * {@inheritDoc}
     */
    public void preDeleteAction(JSONObject customInfo) throws BaseStatusCode {
    }

    /**
     * {@inheritDoc}
     */
    public void postDeleteAction(boolean status, JSONObject customInfo) throws BaseStatusCode {
    }

    /**
     * {@inheritDoc}
     */
    public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray info, LogSourceInfo commonInfo) throws BaseStatusCode {
        // Default that passes the array through unchanged. Overrides can filter or enrich it, for
        // example with doPreDnsVerification.
        return info;
    }

    /**
     * {@inheritDoc}
     */
    public boolean finalizeResponse(ResponseBuilder response, JSONObject json) throws BaseStatusCode {
        // Without a builder nothing can be reported, so false is returned at once.
        if (response == null) {
            return false;
        }
        // Each present key adds its array to the response and clears status, and the keys are
        // checked independently. Example: only DUPLICATE_DEVICE present gives a response with that
        // array and a result of false. A failure is logged, and the status reached so far is
        // returned.
        boolean status = true;
        try {
            if (json.has("UNKNOW_DEVICE")) {
                status = false;
                response.appendValue("UNKNOW_DEVICE", json.getJSONArray("UNKNOW_DEVICE"));
            }
            if (json.has("DUPLICATE_DEVICE")) {
                status = false;
                response.appendValue("DUPLICATE_DEVICE", json.getJSONArray("DUPLICATE_DEVICE"));
            }
            if (json.has("ALREADY_CONFIGURED_SYSLOG")) {
                status = false;
                response.appendValue("ALREADY_CONFIGURED_SYSLOG", json.getJSONArray("ALREADY_CONFIGURED_SYSLOG"));
            }
            if (json.has("ALREADY_CONFIGURED_WINDOWS")) {
                status = false;
                response.appendValue("ALREADY_CONFIGURED_WINDOWS", json.getJSONArray("ALREADY_CONFIGURED_WINDOWS"));
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        }
        return status;
    }

    /**
     * Chooses the log store from the device category and log format. A BaseStatusCode propagates
     * unchanged; any other exception is logged and converted to 7427. False is returned only when
     * the store itself returns false.
     */
    public boolean configureLogStore(LogSourceInfo info, JSONObject individualDeviceInfo) throws BaseStatusCode {
        try {
            LogStore logstore = LogStoreHandler.getLogStore(info.getDeviceCategory(), info.getLogFormat());
            return logstore.configure(getLogStoreInfo(individualDeviceInfo, info));
        }
        catch (BaseStatusCode e) {
            throw e;
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        }
        throw BaseStatusCode.getBaseStatusCode(7427);
    }

    protected JSONArray doPreDnsVerification(JSONObject processResponseInfo, LogSourceInfo info, JSONArray deviceInfo) throws JSONException {
        // Skipped entirely unless the request enabled pre-DNS verification, in which case the
        // input array is returned as is.
        if (info.doPrednsVerification()) {
            JSONArray unknwonDevice = new JSONArray();
            JSONArray selectedDevice = new JSONArray();
            for (int index = 0; index < deviceInfo.length(); index++) {
                JSONObject device = deviceInfo.getJSONObject(index);
                String devicename = JSONUtil.getString(device, "NAME");
                String discoveredFqdn = JSONUtil.getString(device, "FQDN");
                // The name is resolved through DNS. Every device gets PRE_DNS_VERIFICATION=false
                // whatever the outcome.
                InetAddress inetAddress = DeviceConfigUtil.resolveDNSForDevice(device.getString("NAME"));
                device.put("PRE_DNS_VERIFICATION", false);
                if (inetAddress == null) {
                    // An unresolved name is still kept when a discovered FQDN exists, with the
                    // name itself used as IPADDRESS. Without an FQDN the name goes into the
                    // unknown list and the device is dropped.
                    if (!discoveredFqdn.isEmpty()) {
                        device.put("IPADDRESS", devicename);
                        device.put("NAME", devicename);
                        device.put("FQDN", discoveredFqdn);
                        selectedDevice.put(device);
                    } else {
                        unknwonDevice.put(device.optString("NAME", null));
                    }
                } else {
                    device.put("IPADDRESS", inetAddress.getHostAddress());
                    String fqdn = inetAddress.getCanonicalHostName();
                    if (!discoveredFqdn.isEmpty()) {
                        device.put("FQDN", discoveredFqdn);
                    } else {
                        device.put("FQDN", fqdn.equalsIgnoreCase(inetAddress.getHostAddress()) ? inetAddress.getHostName() : fqdn);
                    }
                    selectedDevice.put(device);
                }
            }
            // The unknown names are recorded as UNKNOW_DEVICE only when the list is non-empty, and
            // finalizeResponse later reports them.
            addUnknownDevice(processResponseInfo, unknwonDevice);
            return selectedDevice;
        }
        return deviceInfo;
    }

    /**
     * DUPLICATE_DEVICE and DUPLICATE_DEVICE_ID are created together and appended in step, so the
     * name at each index pairs with the ID at the same index. The else branch relies on both
     * arrays already existing. Failures are only logged.
     */
    protected void addDuplicateDevice(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
        try {
            JSONArray array = processResponseInfo.optJSONArray("DUPLICATE_DEVICE");
            JSONArray duplicateID = processResponseInfo.optJSONArray("DUPLICATE_DEVICE_ID");
            if(array==null){
                array = new JSONArray();
                array.put(info.getLogsourceIdentityInfo().getName());
                processResponseInfo.put("DUPLICATE_DEVICE", array);
                duplicateID = new JSONArray();
                duplicateID.put(info.getConfiguredDeviceID());
                processResponseInfo.put("DUPLICATE_DEVICE_ID", duplicateID);
            }
            else{
                array.put(info.getLogsourceIdentityInfo().getName());
                duplicateID.put(info.getConfiguredDeviceID());
            }
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        }
    }

    /**
     * Appends the device name to ALREADY_CONFIGURED_SYSLOG, creating the array on first use.
     * Failures are only logged, so the caller continues.
     */
    protected void addAlreadyConfiguredSyslogDevices(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
        try {
            JSONArray array = processResponseInfo.optJSONArray("ALREADY_CONFIGURED_SYSLOG");
            if(array==null){
                array = new JSONArray();
                array.put(info.getLogsourceIdentityInfo().getName());
                processResponseInfo.put("ALREADY_CONFIGURED_SYSLOG", array);
            }
            else{
                array.put(info.getLogsourceIdentityInfo().getName());
            }
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        }
    }

    /**
     * Same pattern as the syslog variant, using ALREADY_CONFIGURED_WINDOWS.
     */
    protected void addAlreadyConfiguredWindowsDevices(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
        try {
            JSONArray array = processResponseInfo.optJSONArray("ALREADY_CONFIGURED_WINDOWS");
            if(array==null){
                array = new JSONArray();
                array.put(info.getLogsourceIdentityInfo().getName());
                processResponseInfo.put("ALREADY_CONFIGURED_WINDOWS", array);
            }
            else{
                array.put(info.getLogsourceIdentityInfo().getName());
            }
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        }
    }

    /**
     * An empty list leaves the key absent, so finalizeResponse does not mark the request as
     * failed. A later non-empty call replaces any earlier array instead of appending to it.
     */
    protected void addUnknownDevice(JSONObject processResponseInfo, JSONArray unknwonDevice) {
        try {
            if (unknwonDevice.length() > 0) {
                processResponseInfo.put("UNKNOW_DEVICE", unknwonDevice);
            }
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        }
    }

    protected LogStoreInfo getLogStoreInfo(JSONObject individualDeviceInfo, LogSourceInfo info) throws DataAccessException, BaseStatusCode {
        // The format is resolved through LogStoreHandler from the category and the requested
        // format, so it can differ from info.getLogFormat().
        LogFormats format = LogStoreHandler.getLogFormat(info.getDeviceCategory(), info.getLogFormat());
        JSONObject requestInfo = info.getRequestedInfo();
        LogStoreInfo logStoreInfo = new LogStoreInfo();
        logStoreInfo.setRequestInfo(requestInfo);
        logStoreInfo.setDeviceInfo(individualDeviceInfo);
        logStoreInfo.setLogFormat(format);
        // FORMAT_CONFIG_ID is read from the config DataObject, so this must run after
        // commitConfigInfo has replaced that object with the saved one.
        logStoreInfo.setFormatConfigID((Long) info.getLogsourceConfigDO().getFirstValue("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        logStoreInfo.setDefault(Boolean.TRUE);
        logStoreInfo.setMonitorinterval(requestInfo.optLong("MON_INTERVAL", DEFAULT_MONITORINTERVAL));
        // The collector ID is set only when info supplies one, so the LogStoreInfo default is kept
        // otherwise.
        Long colId = info.getCollectorId();
        if(colId!=null)
        {
          logStoreInfo.setLogCollectorID(colId);
        }
        return logStoreInfo;
    }

    /**
     * Default that does nothing. It runs first in initiateUpdateRequest, before the stored rows
     * are loaded.
     */
    public void preUpdateAction(JSONObject customInfo) throws BaseStatusCode {
    }

    @Override
    public void postUpdateAction(JSONObject customInfo) throws BaseStatusCode {
        // Clears the cached display name for the updated device. When DEVICE_ID is an array, as in
        // updateMultipleSource, getLong throws a JSONException that is only logged, so no cache
        // entry is removed.
        if(customInfo.has("DEVICE_ID")){
            try {
                ImplProvider.getPostActionsImpl().removeDisplayNameCache(customInfo.getLong("DEVICE_ID"));
            } catch (JSONException e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }

        }
    }

    /**
     * Default that allows log collection for any request and credentials.
     */
    public boolean isLogCollectionAllowed(JSONObject customInfo, CredentialsManager credentialsManager) {
        return true;
    }
}
