/*
 * Configures syslog devices as log sources by plugging into the base configuration handler's
 * steps: it selects HostDetails joined to Hosts, rejects devices already configured, builds a new
 * HostDetails row with collector, port and protocol defaults, and applies later edits from a
 * request to both rows. includeConfigInfo expects the Hosts row to be in the configuration
 * DataObject already, and it fills in HostDetails beside it. On success, postConfigureAction
 * queues an agent sync. Both creating and editing a device enable the report category for the
 * device type when that category is off for the user.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.handler.ReportManagementHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.constants.TableNameConstants;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.reports.ITSFReportsUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyslogDeviceConfigHandler extends BaseConfigHandler
{
    /**
     * The constructor is private, so getInstence is the only way to get a handler.
     */
    private SyslogDeviceConfigHandler()
    {
        
    }

    private static final Logger LOGGER = Logger.getLogger(SyslogDeviceConfigHandler.class.getName());
    /**
     * Holds the one shared handler, created lazily by the first getInstence call.
     */
    private static SyslogDeviceConfigHandler instence = null;

    /**
     * The first call creates the handler, and every later call returns that same object.
     */
    public static SyslogDeviceConfigHandler getInstence()
    {
        if (instence == null)
        {
            instence = new SyslogDeviceConfigHandler();
        }
        return instence;
    }

    
    /**
     * Limits the query to hosts whose HOST_ID is among the given identities.
     */
    @Override
    public void includeSelectQueryConfigurationInput(SelectQuery query, Long... identity) throws BaseStatusCode
    {
        // 8 = IN criteria, 2 = inner join
        query.setCriteria(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), identity, 8));
        // All HostDetails columns are selected, and the inner join on HOST_ID leaves out any Hosts
        // row that has no matching HostDetails row.
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.addJoin(new Join("Hosts", "HostDetails", new String[]
        {
            "HOST_ID"
        }, new String[]
        {
            "HOST_ID"
        }, 2));
    }

    /**
     * Every syslog device passes this check; duplicates are filtered later in isAlreadyConfigured.
     */
    @Override
    public boolean isAllowed(JSONObject processResponseInfo, LogSourceInfo info)
    {
        return true;
    }

    /**
     * The checks run in order and the first match wins. A matching log format or an existing
     * syslog device is reported as a duplicate, while an existing Windows device is reported
     * through the separate Windows list. Only when no check matches does the device go on to
     * configuration.
     */
    @Override
    public boolean isAlreadyConfigured(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode
    {
        if (LogSourceConfigUtil.isFormatAlreadyConfigured(info.getConfiguredDeviceID(), info.getLogFormat()))
        {
            super.addDuplicateDevice(processResponseInfo, info);
            return true;
        }
        else if (LogSourceConfigUtil.isSyslogDeviceAlreadyConfigured(info.getConfiguredDeviceID()))
        {
            super.addDuplicateDevice(processResponseInfo, info);
            return true;
        }
        else if (LogSourceConfigUtil.isWindowsDeviceAlreadyConfigured(info.getConfiguredDeviceID()))
        {
            super.addAlreadyConfiguredWindowsDevices(processResponseInfo, info);
            return true;
        }
        return false;
    }

    /**
     * Only a successful configuration queues a sync, as an ADD on the DEVICE category; a failed
     * one does nothing.
     */
    @Override
    public void postConfigureAction(boolean status, LogSourceInfo info) throws BaseStatusCode
    {
        if (status)
        {
            ImplProvider.getPostActionsImpl().configureActionsSyslog(info, LCModifiedOperation.ADD, LCModifiedCategory.DEVICE);
        }
    }

    /**
     * Delegates to the base DNS pre-check, and any exception from it becomes status code 7427.
     */
    @Override
    public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray deviceInfo, LogSourceInfo logsourceInfo) throws BaseStatusCode
    {
        try
        {
            return super.doPreDnsVerification(processResponseInfo, logsourceInfo, deviceInfo);

        }
        catch (Exception exp)
        {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * The Hosts row must already be in the configuration DataObject, because its HOST_ID keys the
     * new HostDetails row. Any failure surfaces as status code 7427.
     */
    @Override
    public boolean includeConfigInfo(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode
    {
        DataObject dobj = info.getLogsourceConfigDO();
        try
        {
            Row deviceInfo = dobj.getRow("Hosts");
            loadDeviceDetailsInDataObject(dobj, deviceInfo, info);
            return true;
        }
        catch (Exception exp)
        {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Both rows are changed in memory and then marked as updated in configDO; this method does not
     * write them to the database. The report category is enabled for the user in USER_ID, and
     * optLong gives 0 when that key is absent.
     */
    @Override
    public boolean updateModificationInfo(ResponseBuilder responseBuilder, DataObject configDO, JSONObject requestInfo, DeviceCategory category) throws BaseStatusCode
    {
        try
        {
            Row deviceConfig = configDO.getRow("HostDetails");
            Row device = configDO.getRow("Hosts");
            updateDeviceConfigInfo(deviceConfig, requestInfo, category);
            updateDeviceRow(device, requestInfo);
            configDO.updateRow(deviceConfig);
            configDO.updateRow(device);
            enableDisabledReportCategory(category.getCategoryName(), requestInfo.optLong("USER_ID"));
            return true;
        }
        catch (Exception exp)
        {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * When the category changes, TYPE is reset and IMAGE is taken from the request or, if the
     * request has none, from the category's default image. When the category stays the same, IMAGE
     * changes only if the request carries one. Protocol, port, encoding and timezone are copied
     * only when their keys are present, so missing keys keep the stored values.
     */
    private void updateDeviceConfigInfo(Row deviceConfig, JSONObject requestInfo, DeviceCategory category) throws Exception
    {
        DeviceCategory existing = DeviceCategory.getCategory((String) deviceConfig.get("TYPE"));
        if (existing != category)
        {
            deviceConfig.set("TYPE", category.getCategoryName());
            deviceConfig.set("IMAGE", requestInfo.optString("IMAGE", category.getImage()));
        }
        else
        {
            if (requestInfo.has("IMAGE"))
            {
                deviceConfig.set("IMAGE", requestInfo.get("IMAGE"));
            }
        }
        if (requestInfo.has("SYSLOG_PROTOCOL"))
        {
            deviceConfig.set("SYSLOG_PROTOCOL", requestInfo.get("SYSLOG_PROTOCOL"));
        }
        if (requestInfo.has("SYSLOG_PORT"))
        {
            deviceConfig.set("SYSLOG_PORT", requestInfo.get("SYSLOG_PORT"));
        }
        if(requestInfo.has("ENCODING"))
        {
            deviceConfig.set("ENCODING", requestInfo.get("ENCODING"));
        }
        if(requestInfo.has("TIMEZONE"))
        {
            deviceConfig.set("TIMEZONE", requestInfo.get("TIMEZONE"));
        }
        // Credentials are handled only when the request has USERNAME and the parsed user name is
        // not empty.
        if (requestInfo.has("USERNAME"))
        {
            HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
            HostCredential credential = (HostCredential) hostCredentialHandler.getCustomCredential(requestInfo);
            if (credential.getUserName() != null && !credential.getUserName().isEmpty())
            {
                // With no stored CREDENTIAL_ID, a new credential entry is created; otherwise the
                // stored ID is put on the credential so the existing entry is updated instead of
                // duplicated.
                if (deviceConfig.get(TableNameConstants.HostDetails.CREDENTIAL_ID) == null) //New credential entry
                {
                    HostCredentialHandler.createNewCredentialEntry(credential);
                }
                else //updating edited credential
                {
                    credential.setCredentialID((Long) deviceConfig.get(TableNameConstants.HostDetails.CREDENTIAL_ID));
                    hostCredentialHandler.updateCredentialEntry(credential);
                }
                // Writes back the ID held by the credential object, which is the stored ID on an
                // edit or whatever ID the credential holds after it is created.
                deviceConfig.set(TableNameConstants.HostDetails.CREDENTIAL_ID, credential.getCredentialID());
            }
        }
    }

    /**
     * isNull is true both for absent keys and for JSON null, so only real values overwrite the
     * row. Request key DISPLAYNAME maps to the DISPLAY_NAME column, and IPADDRESS maps to
     * HOST_IPADDRESS.
     */
    private void updateDeviceRow(Row device, JSONObject requestInfo) throws Exception
    {
        if (!requestInfo.isNull("DISPLAYNAME"))
        {
            device.set("DISPLAY_NAME", requestInfo.get("DISPLAYNAME"));
        }
        if (!requestInfo.isNull("IPADDRESS"))
        {
            device.set("HOST_IPADDRESS", requestInfo.get("IPADDRESS"));
        }
    }

    private void loadDeviceDetailsInDataObject(DataObject configDO, Row deviceInfo, LogSourceInfo info) throws Exception
    {
        JSONObject requestInfo = info.getRequestedInfo();
        DeviceCategory category = info.getDeviceCategory();
        // A fresh HostDetails row is built for the device, keyed by the HOST_ID of the Hosts row.
        Row deviceDetails = new Row("HostDetails");
        deviceDetails.set("HOST_ID", deviceInfo.get("HOST_ID"));
        deviceDetails.set("IMAGE", category.getImage());
        Long colId = info.getCollectorId();
        // With no collector id, SLID falls back to the inbuilt native collector. colId itself
        // stays null and is what the port and protocol default lookups below receive.
        if (colId == null)
        {
            deviceDetails.set("SLID", LCCommonDataProvider.getInbuildNativeCollector());
        }
        else
        {
            deviceDetails.set("SLID", colId);
        }
        deviceDetails.set("TYPE", category.getCategoryName());
        // A new device starts with STATUS 0 and the CONFIGURE_LOGFWD collection status, and
        // ENCODING and TIMEZONE are explicitly cleared.
        deviceDetails.set("STATUS", 0);
        deviceDetails.set("LOG_COLLECTION_STATUS", LogCollectionStatus.CONFIGURE_LOGFWD.getStatus());
        deviceDetails.set("ENCODING", null);
        deviceDetails.set("TIMEZONE", null);
        // Synced devices are marked as inherited and record the product they came from.
        if(info.isSynceddevice())
        {
            deviceDetails.set("ISINHERITED", 1);
            deviceDetails.set("SOURCE_PRODUCT", info.getSourceProduct());
        }
        deviceDetails.set("DEVICE_SOURCE_ID", DeviceUtil.getUniqueSourceId(info.getInitiateSourceIdentity()));
        // A port in the request is read with getInt; otherwise the default listener port pair for
        // the collector supplies it.
        if (requestInfo.has("SYSLOG_PORT"))
        {
            deviceDetails.set("SYSLOG_PORT", requestInfo.getInt("SYSLOG_PORT"));
        }
        else
        {
            int syslog_port = ManageSyslogListenerPort.getDefaultPortPair(colId).getPort();
            deviceDetails.set("SYSLOG_PORT", syslog_port);
        }
        // When the key is present, optString gives null for a JSON null value. When the key is
        // absent, the protocol comes from the same default port pair as the port.
        if (requestInfo.has("SYSLOG_PROTOCOL"))
        {
            deviceDetails.set("SYSLOG_PROTOCOL", requestInfo.optString("SYSLOG_PROTOCOL", null));
        }
        else
        {
            deviceDetails.set("SYSLOG_PROTOCOL", ManageSyslogListenerPort.getDefaultPortPair(colId).getProtocol());
        }
        // If the DataObject already holds a HostDetails table, the row is updated; otherwise it is
        // added.
        if (configDO.containsTable("HostDetails"))
        {
            configDO.updateRow(deviceDetails);
        }
        else
        {
            configDO.addRow(deviceDetails);
        }
        enableDisabledReportCategory(category.getCategoryName(), info.getAccessResource().getUserID());
    }
    
    /**
     * Enables the report category mapped to this log type when the category is disabled for the
     * user. It finds the category by inner-joining categories to their device-type mapping on
     * CATEGORY_ID, filtered by LOG_TYPE. Failures are only logged at INFO level, so device
     * configuration never fails because of this step.
     */
    private void enableDisabledReportCategory(String category, long userID)
    {
        try
        {
            if(!ITSFReportsUtil.isCategoryEnabled(category, userID))
            {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                // 2 = inner join, 0 = equal criteria
                selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesToDeviceTypeMapping", new String[]
                {
                    "CATEGORY_ID"
                }, new String[]
                {
                    "CATEGORY_ID"
                }, 2));
                selectQuery.setCriteria(new Criteria(new Column("FwReportsCategoriesToDeviceTypeMapping", "LOG_TYPE"), category, 0));
                DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
                if(!dataObject.isEmpty())
                {
                    Iterator<?> catIt = dataObject.getRows("FwReportsCategories");
                    // Only the first mapped category is enabled, even if several share the log
                    // type.
                    if(catIt.hasNext())
                    {
                        Row catRow = (Row)catIt.next();
                        Long categoryId = (Long)catRow.get("CATEGORY_ID");
                        JSONObject requestJSON = new JSONObject();
                        requestJSON.put("REPORT_CATEGORY_ID", categoryId);
                        requestJSON.put("REPORT_CATEGORY_STATUS", true);
                        ReportManagementHandler.enableOrDisableReportCategories(requestJSON, userID);
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, "Unable to enable report category for Log type : {0} and userID : {1}.  Exception : {2}", new Object[]{category, userID, e});
        }
    }
    
    /**
     * Copies the DUPLICATE_DEVICE_ID and DEVICE_ID arrays into the response and then runs the base
     * finalization. A JSONException is logged and the method still returns true.
     */
    @Override
    public boolean finalizeResponse(ResponseBuilder response, JSONObject processInfo) throws BaseStatusCode
    {
        try
        {
            if (processInfo.has("DUPLICATE_DEVICE"))
            {
                response.appendValue("DUPLICATE_DEVICE_ID", processInfo.getJSONArray("DUPLICATE_DEVICE_ID"));
            }
            if (processInfo.has("DEVICE_ID"))
            {
                response.appendValue("DEVICE_ID", processInfo.getJSONArray("DEVICE_ID"));
            }
            super.finalizeResponse(response, processInfo);
        }
        catch (JSONException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in setting hostId : {0}", e);
        }
        return true;
    }
}
