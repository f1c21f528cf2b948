/*
 * Prepares a request that configures log sources for an application. It picks or checks a log
 * collector, resolves or creates the devices, rejects devices whose configured log formats clash
 * with the requested category, applies collector changes and credentials, and rewrites the
 * request's LOGSOURCE_INFO. configureDevices drives the flow and calls handleCollector,
 * getDeviceCategory, validateAgentSelection, getAgentDownDeviceIdsList and updateDeviceCredential.
 * The request JSONObject is the shared state: handleCollector may overwrite COLLECTOR_ID and
 * configureDevices replaces LOGSOURCE_INFO, so callers read results from it. The other helpers
 * query the collector, host and configured-format tables through PersistenceHandler.
 */
package com.calvodex.itsf.common.settings.application.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;
import com.calvodex.itsf.common.settings.application.constants.ApplicationConstants;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.DeviceOperations;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationConfigHandler
{

    private static final Logger LOGGER = Logger.getLogger(ApplicationConfigHandler.class.getName());

    /**
     * Returns true only when collector handling is required and a collector id has been settled in
     * the request. It returns false when handling is not required, or when auto-assignment keeps a
     * live previous collector. A COLLECTOR_ID of -1 asks for auto-assignment: the old collector is
     * kept if isCollectorLive does not throw, otherwise the id from getAvailableCollectors(0L) is
     * written into the request. A failed liveness check then rethrows the adapter's status, or
     * status 1100007 when auto-assigning.
     */
    public static boolean handleCollector(JSONObject reqJsonObject) throws DataAccessException, BaseStatusCode, JSONException
    {
        boolean collectorHandling = DeviceUtil.isCollectorHandlingRequired();
        if (collectorHandling)
        {
            boolean autoAssign = (reqJsonObject.getLong("COLLECTOR_ID") == -1);
            if (autoAssign)
            {
                if (reqJsonObject.has("OLD_COLLECTOR_ID"))
                {
                    try
                    {
                        // Keep the previously assigned collector if it is still live.
                        ImplProvider.getApplicationUtilAdapter().isCollectorLive(reqJsonObject.getLong("OLD_COLLECTOR_ID"));
                        // already set to otherCollector no need to change.
                        return false;
                    }
                    catch (BaseStatusCode baseStatusCode)
                    {
                        LOGGER.log(Level.WARNING,"Error while isCollectorLive() {0}",new Object[]{baseStatusCode.getMessage()});
                    }
                }
                // The -1 must be replaced here because the liveness check below and the later
                // handleCollectorChange calls read COLLECTOR_ID from the request.
                Long firstColId = ImplProvider.getApplicationUtilAdapter().getAvailableCollectors(0L);
                reqJsonObject.put("COLLECTOR_ID", firstColId);
            }

            try
            {
                ImplProvider.getApplicationUtilAdapter().isCollectorLive(reqJsonObject.getLong("COLLECTOR_ID"));
            }
            catch (BaseStatusCode baseStatusCode)
            {
                throw autoAssign ? BaseStatusCode.getBaseStatusCode(1100007) : baseStatusCode;
            }
        }
        return collectorHandling;
    }

    /**
     * Configures the devices listed in DEVICE_ID. When DEVICE_ID is absent, it adds new devices
     * from the domain or workgroup details in the request. Either way it ends by leaving one
     * {DEVICE_ID: id} object per device in LOGSOURCE_INFO. It throws a BaseStatusCode when agent
     * selection fails, when an already configured format clashes with the category, or when a
     * collector is not live.
     */
    public static void configureDevices(JSONObject reqJsonObject, Long userID) throws BaseStatusCode, DataAccessException, JSONException
    {
        boolean collectorHandling = false;
        boolean autoAssign = false;
        if (reqJsonObject.has("COLLECTOR_ID"))
        {
            // autoAssign is read before handleCollector runs, because handleCollector replaces -1
            // with the chosen collector id.
            autoAssign = (reqJsonObject.getLong("COLLECTOR_ID") == -1);
            collectorHandling = handleCollector(reqJsonObject);
        }
        ResponseBuilder responseBuilder = new ResponseBuilder();
        DeviceCategory deviceCategory = getDeviceCategory(reqJsonObject);
        JSONArray deviceIds;
        if (reqJsonObject.has("DEVICE_ID"))
        {
            // DEVICE_ID is a string holding a JSON array, for example "[12,15]", and it is parsed
            // again below for the collector and credential steps.
            deviceIds = new JSONArray(reqJsonObject.getString("DEVICE_ID"));
            if (collectorHandling)
            {
                validateAgentSelection(JSONUtil.toLongList(deviceIds), autoAssign,reqJsonObject.getLong("COLLECTOR_ID"));
            }
            DataObject dataObject = LogSourceConfigUtil.getConfiguredLogFormatDO(JSONUtil.toLongArray(deviceIds));
            Iterator<?> itr = dataObject.getRows("ELAConfiguredLogFormats");
            JSONArray configuredWindows = new JSONArray();
            JSONArray configuredSyslog = new JSONArray();
            // Sorts each configured format row: the WINDOWS format goes to the Windows list, and
            // any other format except UNKNOWN goes to the syslog list.
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                if (LogFormats.WINDOWS.getFormatID().equals(row.get("FORMAT_ID")))
                {
                    configuredWindows.put(row.get("DEVICE_ID"));
                }
                else if (!LogFormats.UNKNOWN.getFormatID().equals(row.get("FORMAT_ID")))
                {
                    configuredSyslog.put(row.get("DEVICE_ID"));
                }
            }
            if (configuredWindows.length() > 0)
            {
                responseBuilder.addKeyPair("ALREADY_CONFIGURED_WINDOWS", configuredWindows);
            }
            if (configuredSyslog.length() > 0)
            {
                responseBuilder.addKeyPair("ALREADY_CONFIGURED_SYSLOG", configuredSyslog);
            }
        }
        else
        {
            if (collectorHandling)
            {
                // These resolved ids only feed validateAgentSelection; when neither DOMAIN_ID nor
                // WORKGROUP_ID is present the map stays empty and validation runs on an empty
                // list.
                HashMap<String,Long> deviceIdsHashMap = new HashMap<>();
                if (reqJsonObject.has("DOMAIN_ID"))
                {
                    deviceIdsHashMap = DeviceUtil.getDeviceIDFromGUIDs(reqJsonObject.getString("OBJECT_GUID").split(","), reqJsonObject.getLong("DOMAIN_ID"), true);
                }
                else if(reqJsonObject.has("WORKGROUP_ID"))
                {
                    deviceIdsHashMap = DeviceUtil.getDeviceIDForWorkgroupDevices(reqJsonObject.getString("DEVICE_NAME").split(","), reqJsonObject.getLong("WORKGROUP_ID"), true);
                }
                validateAgentSelection(new ArrayList<>(deviceIdsHashMap.values()), autoAssign, reqJsonObject.getLong("COLLECTOR_ID"));
            }
            JSONArray deviceDetails = DeviceUtil.loadDeviceDetailsFromJSON(reqJsonObject);
            reqJsonObject.put("LOGSOURCE_INFO", deviceDetails);
            DeviceAPIClientAdapter.addNewDevices(reqJsonObject, responseBuilder, deviceCategory, userID);
            // The ids created or matched by addNewDevices are read back from the response's
            // DEVICE_ID array; a DUPLICATE_DEVICE_ID array in the same response is used further
            // down.
            deviceIds = responseBuilder.getResponseJson().getJSONArray("DEVICE_ID");
        }
        // The clash check covers ALREADY_CONFIGURED keys from either branch. Only two combinations
        // fail. A Windows-category application on devices with syslog formats gives 1100001 for
        // one device and 1100005 for more. An ORACLE application of Unix category on devices with
        // the WINDOWS format gives 1100002 for one device and 1100006 for more. All other
        // combinations continue.
        if (responseBuilder.hasKey("ALREADY_CONFIGURED_WINDOWS") || responseBuilder.hasKey("ALREADY_CONFIGURED_SYSLOG"))
        {
            JSONArray duplicateDevices = null;
            String formatName = reqJsonObject.getString(ApplicationConstants.APPTYPE);
            if (responseBuilder.hasKey("ALREADY_CONFIGURED_SYSLOG") && deviceCategory.equals(DeviceCategory.EXTENDED_APPL_WINDOWS))
            {
                duplicateDevices = responseBuilder.getResponseJson().getJSONArray("ALREADY_CONFIGURED_SYSLOG");
                if (duplicateDevices.length() == 1)
                {
                    throw BaseStatusCode.getBaseStatusCode(1100001);
                }
                else
                {
                    throw BaseStatusCode.getBaseStatusCode(1100005);
                }
            }
            else if (responseBuilder.hasKey("ALREADY_CONFIGURED_WINDOWS") && deviceCategory.equals(DeviceCategory.EXTENDED_APPL_SYSLOG)
                && LogFormats.getFormat(formatName).equals(LogFormats.ORACLE))
            {
                duplicateDevices = responseBuilder.getResponseJson().getJSONArray("ALREADY_CONFIGURED_WINDOWS");
                if (duplicateDevices.length() == 1)
                {
                    throw BaseStatusCode.getBaseStatusCode(1100002);
                }
                else
                {
                    throw BaseStatusCode.getBaseStatusCode(1100006);
                }
            }
        }
        // Collector changes and credentials apply to the explicitly given devices, or otherwise to
        // the duplicates in the response. With auto-assign, only the ids returned by
        // getAgentDownDeviceIdsList move to the new collector, while credentials are updated for
        // all of them.
        if (responseBuilder.hasKey("DUPLICATE_DEVICE_ID") || reqJsonObject.has("DEVICE_ID"))
        {
            JSONArray duplicateDeviceIds = reqJsonObject.has("DEVICE_ID") ? new JSONArray(reqJsonObject.getString("DEVICE_ID"))
                : responseBuilder.getResponseJson().optJSONArray("DUPLICATE_DEVICE_ID");
            List<Long> selectedList;
            if (autoAssign)
            {
                selectedList = getAgentDownDeviceIdsList(JSONUtil.toLongList(duplicateDeviceIds));
            }
            else
            {
                selectedList = JSONUtil.toLongList(duplicateDeviceIds);
            }
            if (collectorHandling)
            {
                for (int i = 0; i < selectedList.size(); i++)
                {
                    // The platform comes from the raw DEVICE_CATEGORY string, not from the
                    // DeviceCategory computed above.
                    ImplProvider.getApplicationUtilAdapter().handleCollectorChange(reqJsonObject.getLong("COLLECTOR_ID"), selectedList.get(i),
                        LCPlatforms.getPlatform((String) reqJsonObject.get("DEVICE_CATEGORY")));
                }

            }
            updateDeviceCredential(reqJsonObject, JSONUtil.toLongArray(duplicateDeviceIds));
        }
        // LOGSOURCE_INFO is rebuilt with ids only, replacing the detailed entries stored before
        // addNewDevices.
        JSONArray deviceDetails = new JSONArray();
        for (int i = 0; i < deviceIds.length(); i++)
        {
            deviceDetails.put(new JSONObject().put("DEVICE_ID", deviceIds.getLong(i)));
        }
        reqJsonObject.put("LOGSOURCE_INFO", deviceDetails);
    }
    /**
     * Returns the subset of the given host ids whose machine has a log collector on the Windows
     * platform with the remote native collector type; hosts match collectors by MACHINE_IDENTITY =
     * NODE_INFO_ID. For example, ids [5,8] where only host 5 has such a collector give [5].
     */
    public static List<Long> getAgentConfiguredDeviceIdsList(List<Long> deviceIdsList) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        selectQuery.addJoin(new Join("ELALogCollectors", "Hosts", new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceIdsList.toArray(new Long[0]), QueryConstants.IN);
        criteria = criteria.and(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.WINDOWS.getPlatFormName(), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getRemoteNativeCollectorTypeID(), QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dObject = PersistenceHandler.getPersistence().get(selectQuery);
        Iterator<?> it = dObject.getRows("Hosts");
        List<Long> agentConfiguredDeviceIdsList = new ArrayList<>();
        while (it.hasNext())
        {
            Row rows = (Row) it.next();
            agentConfiguredDeviceIdsList.add((Long) rows.get("HOST_ID"));
        }
        return agentConfiguredDeviceIdsList;
    }

    /**
     * Returns the given host ids whose HostDetails row links, through SLID = COLLECTOR_ID, to a
     * collector whose STATUS is not 0. Ids without such a collector are dropped, so the result is
     * a subset of the input.
     */
    public static List<Long> getAgentDownDeviceIdsList(List<Long> deviceIdsArray) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
        selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceIdsArray.toArray(new Long[0]), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), 0, QueryConstants.NOT_EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        Iterator<?> it = dataObject.getRows("HostDetails");
        List<Long> selectedList = new ArrayList<>();
        while (it.hasNext()) {
            Row row = (Row) it.next();
            selectedList.add((Long) row.get("HOST_ID"));
        }
        return selectedList;
    }

    /**
     * Maps DEVICE_CATEGORY to an application category. The Windows name gives
     * EXTENDED_APPL_WINDOWS, the Unix name gives EXTENDED_APPL_SYSLOG, and any other present value
     * gives SYSLOG. When DEVICE_CATEGORY is missing or null the result is UNKNOWN, unless
     * FORCE_CATEGORY is true, which keeps SYSLOG. A non-boolean FORCE_CATEGORY raises a
     * JSONException, which is logged and rethrown.
     */
    public static DeviceCategory getDeviceCategory(JSONObject reqJsonObject) throws JSONException
    {
        DeviceCategory deviceCategory = DeviceCategory.SYSLOG;
        try
        {
            if (!reqJsonObject.isNull("DEVICE_CATEGORY"))
            {
                if (reqJsonObject.getString("DEVICE_CATEGORY").equals(DeviceCategory.WINDOWS.getCategoryName()))
                {
                    deviceCategory = DeviceCategory.EXTENDED_APPL_WINDOWS;
                }
                else if (reqJsonObject.getString("DEVICE_CATEGORY").equals(DeviceCategory.UNIX.getCategoryName()))
                {
                    deviceCategory = DeviceCategory.EXTENDED_APPL_SYSLOG;
                }
            }
            else if (reqJsonObject.isNull("FORCE_CATEGORY") || !reqJsonObject.getBoolean("FORCE_CATEGORY"))
            {
                deviceCategory = DeviceCategory.UNKNOWN;
            }
            return deviceCategory;
        }
        catch (JSONException exp)
        {
            LOGGER.log(Level.WARNING, "Error while getDeviceCategory() {0}",  new Object[]{exp.getMessage()});
            throw exp;
        }
    }

    /**
     * Credentials change only when the request carries a PASSWORD key; otherwise the device ids
     * are ignored.
     */
    public static void updateDeviceCredential(JSONObject reqJsonObject, Long... deviceIDs) throws BaseStatusCode, JSONException
    {
        if (reqJsonObject.has("PASSWORD") && reqJsonObject.get("PASSWORD") != null)
        {
            DeviceOperations.updateCredential(deviceIDs, reqJsonObject);
        }
    }

    /**
     * Reads the ELAConfiguredLogFormats rows whose FORMAT_CONFIG_ID is among the ids in the
     * DELETEHOSTS array and returns an iterator over them.
     */
    public static Iterator<Row> getConfiguredSources(JSONObject reqJsonObject) throws DataAccessException, JSONException
    {
        Long[] configuredSources = JSONUtil.toLongArray(reqJsonObject.getJSONArray("DELETEHOSTS"));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), configuredSources, QueryConstants.IN));
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        return dataObject.getRows("ELAConfiguredLogFormats");
    }
    /**
     * Throws status 7431 when any agent-configured device has a collector with nonzero STATUS, or
     * when more than one device uses an agent without auto-assign. With exactly one agent device
     * and no auto-assign, that device's collector must equal colId: for host 5 with collector 3,
     * colId 3 passes and colId 4 throws. Devices without an agent are not checked.
     */
    public static void validateAgentSelection(List<Long> deviceIdsList, boolean autoAssign, Long colId) throws DataAccessException, BaseStatusCode {
        List<Long> agentConfiguredDeviceIdsList = getAgentConfiguredDeviceIdsList(deviceIdsList);
        List<Long> agentDownDeviceIdsList= getAgentDownDeviceIdsList(agentConfiguredDeviceIdsList);
        if(!agentDownDeviceIdsList.isEmpty() || ((agentConfiguredDeviceIdsList.size() > 1) && !autoAssign)) {
            throw BaseStatusCode.getBaseStatusCode(7431);
        } else if (agentConfiguredDeviceIdsList.size() == 1 && !autoAssign) {
            Long collectorId = AgentUtil.getCollectorID(agentConfiguredDeviceIdsList.get(0));
            if (!collectorId.equals(colId)) {
                throw BaseStatusCode.getBaseStatusCode(7431);
            }
        }
    }
}
