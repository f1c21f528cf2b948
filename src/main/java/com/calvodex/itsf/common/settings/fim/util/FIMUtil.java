/*
 * Static helpers for file integrity monitoring. They parse and authorize incoming requests,
 * validate and normalize Windows and Linux paths, and read monitored locations and templates from
 * persistence into JSON. They also configure devices and attach them to log collector agents,
 * filling a device-to-collector map, and they format alert messages. The device methods thread one
 * shared agentDetails object through configureDevice and associateWithAgent, writing keys such as
 * LOGSOURCE_INFO, COLLECTOR_ID, DOMAIN_IDL and WORKGROUP_IDL into it for later steps to read.
 */
package com.calvodex.itsf.common.settings.fim.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.DeviceOperations;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless: every method is static and the only field is the logger.
 */
public class FIMUtil {

    private static final Logger LOGGER = Logger.getLogger(FIMUtil.class.getName());

    /**
     * Parses the "request" parameter as JSON, hands it to the handler's default encrypted field
     * resolution with no extra field names, and returns that same object; the JSON content type is
     * set before anything else.
     */
    public static JSONObject resolveDefaultEncryptedFields(ClientRequestHandler requestHandler) throws BaseStatusCode, JSONException {
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        JSONObject reqJsonObject = null;
        if (request != null) {
            reqJsonObject = new JSONObject(request);
            requestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[0]);
        } else {
            // A missing parameter throws rather than yielding an empty object, so callers never
            // receive null from this method.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return reqJsonObject;
    }

    /**
     * Verifies if the location is of Windows OS.
     *
     * @param location the path to be verified.
     * @return <code>true</code> if the path matches <b>{@code Windows Directory}</b> style. otherwise <code>false</code>
     */
    public static boolean isValidWindowsLocation(String location) {
        if (location.startsWith("\\\\") || location.startsWith("//")) {
            //Possible unc location
            return true;
        }
        // Precondition: location is non-null and at least three characters long to reach the drive
        // check, because charAt throws StringIndexOutOfBoundsException on shorter input; a drive
        // path needs a letter, a colon and a slash of either kind, as in C:/ or D:\.
        if (!Character.isLetter(location.charAt(0))) {
            return false;
        }
        //Possible windows location
        if (location.charAt(1) != ':' || (location.charAt(2) != '/' && location.charAt(2) != '\\')) {
            return false;
        }
        if (location.matches(".*[\\*\\?\"<>\\|].*")) {
            return false;
        }
        // Only the drive colon is allowed: C:/a:b is rejected while C:/a/b passes.
        if (location.chars().filter(ch -> ch == ':').count() > 1) {
            return false;
        }
        return true;
    }

    /**
     * Verifies if the location is of Linux OS.
     *
     * @param location the path to be verified.
     * @return <code>true</code> if the path matches <b>{@code Linux Directory}</b> style. otherwise <code>false</code>
     */
    public static boolean isValidLinuxLocation(String location) {
        // Precondition: non-null and non-empty. Accepts an absolute path with a single leading
        // slash: /var/log passes, while var/log and //var/log fail. No character checks follow.
        if (location.charAt(0) != '/') {
            return false;
        }
        if (location.startsWith("//")) {
            return false;
        }
        return true;
    }

    /**
     * Verifies if the location is of particular platform.
     *
     * @param location     the path to be verified.
     * @param platformName the OS Platform.
     * @return <code>true</code> if the path matches the specified OS style. otherwise <code>false</code>
     */
    public static boolean isValidLocation(String location, String platformName) {
        // The platform name is compared case-insensitively; any platform other than Windows or
        // Linux yields false instead of an error.
        if (platformName.equalsIgnoreCase(FIMPlatforms.WINDOWS.getPlatFormName())) {
            return isValidWindowsLocation(location);
        } else if (platformName.equalsIgnoreCase(FIMPlatforms.LINUX.getPlatFormName())) {
            return isValidLinuxLocation(location);
        }
        return false;
    }

    /**
     * reqJsonObject is not read; the result depends only on whether the user's access resource
     * permits the file integrity monitoring action.
     */
    public static boolean userAccessCheck(ClientRequestHandler requestHandler, JSONObject reqJsonObject) throws BaseStatusCode, DataAccessException {
        UserAccessResource accessControl = UserAccessResource.getUserAccessResource(requestHandler.getUserID());
        return accessControl.isValidAction("FILE_INTEGRITY_MONITORING");
    }

    /**
     * Takes either an "IDS" array or a single "ID" long (getLong throws JSONException if both are
     * absent). Returns normally only when the action is permitted and the devices are delegated;
     * otherwise it throws status 7426.
     */
    public static void deviceDelegationCheck(ClientRequestHandler requestHandler, JSONObject reqJsonObject) throws BaseStatusCode, JSONException, DataAccessException {
        boolean isDeviceDelegated = false;
        Long[] deviceIdArray = null;
        if (reqJsonObject.has("IDS")) {
            deviceIdArray = JSONUtil.toLongArray(reqJsonObject.getJSONArray("IDS"));
        } else {
            deviceIdArray = new Long[1];
            deviceIdArray[0] = reqJsonObject.getLong("ID");
        }
        // Delegation is evaluated first, so both lookups run even when the action check then
        // fails.
        isDeviceDelegated = DelegationUtil.isDeviceDelegated(requestHandler, deviceIdArray);
        if (userAccessCheck(requestHandler, reqJsonObject) && isDeviceDelegated) {
            return;
        }
        throw BaseStatusCode.getBaseStatusCode(7426);
    }

    /**
     * Consumes the iterator over all exclude rows and keeps those whose LOC_ID equals locID, so
     * every call needs a fresh iterator. Windows entries go through sanatizePath to share the
     * include path's format; other platforms keep them verbatim.
     */
    private static JSONArray getExcludeLocations(Iterator<?> excludeItr, Long locID, String platform) {
        JSONArray excludes = new JSONArray();
        while (excludeItr.hasNext()) {
            Row excludeRow = (Row) excludeItr.next();
            if (((Long) excludeRow.get("LOC_ID")).longValue() == locID.longValue()) {
                if (platform.equalsIgnoreCase(FIMPlatforms.WINDOWS.getPlatFormName())) {
                    excludes.put(sanatizePath((String) excludeRow.get("EXCL_LOC")));
                } else {
                    excludes.put((String) excludeRow.get("EXCL_LOC"));
                }
            }
        }
        return excludes;
    }

    /**
     * Returns null, not an empty array, when FILETYPE is null or empty. "txt,log" becomes
     * ["txt","log"] with no trimming, so "txt, log" keeps the leading space on the second entry.
     */
    private static JSONArray getFilterFileTypes(Row location) {
        if (!Strings.isNullOrEmpty((String) location.get("FILETYPE"))) {
            String[] filetypes = ((String) location.get("FILETYPE")).split(",");
            return JSONUtil.stringArrayToJSONArray(filetypes);
        }
        return null;
    }

    /**
     * Converts backslashes to slashes, collapses doubled slashes and forces a trailing slash.
     * C:\Logs\App becomes C:/Logs/App/ and \\srv\share becomes /srv/share/. Matches don't overlap,
     * so three slashes shrink to two, not one. trim runs after the slash is appended, so "C:/a "
     * ends up as "C:/a /".
     */
    public static String sanatizePath(String location) {
        location = location.replaceAll("\\\\", "/").replaceAll("//", "/");
        if (!location.endsWith("/")) {
            location = location.concat("/");
        }
        return location.trim();
    }

    /**
     * Replace "\" to "\\" in a path.
     */
    public static String reverseSanatizePath(String location) {
        // Uses literal replace, not a regex, so each single backslash doubles: C:\a becomes C:\\a.
        // It does not undo sanatizePath, which has already turned backslashes into slashes.
        location = location.replace("\\", "\\\\");
        return location;
    }

    /**
     * Builds one object per include row matching c, holding the ID, the include path, the
     * username, the exclude paths for that LOC_ID and the file types. Data access or JSON errors
     * are logged and the rows gathered so far are returned, so the result may be partial or empty.
     */
    public static JSONArray getLocations(DataObject fimDo, String includeTable, String excludeTable, Criteria c, String platform) {
        Iterator<?> includeItr = null;
        JSONArray locations = new JSONArray();
        try {
            includeItr = fimDo.getRows(includeTable, c);
            while (includeItr.hasNext()) {
                JSONObject location = new JSONObject();
                Row includeRow = (Row) includeItr.next();
                // True files the types as ones to include and false as ones to exclude; a null
                // ISINCLUDE would fail on unboxing.
                String includeorExclude = ((Boolean) includeRow.get("ISINCLUDE")) ? "includetypes" : "excludetypes";
                long colId = ((Long) includeRow.get("LOC_ID")).longValue();
                // The exclude table is read again for each include row, so the work grows with
                // includes times excludes.
                JSONArray excludes = getExcludeLocations(fimDo.getRows(excludeTable), colId, platform);
                JSONArray fileTypes = getFilterFileTypes(includeRow);
                location.put("ID", (Long) includeRow.get("LOC_ID"));
                if (platform.equalsIgnoreCase(FIMPlatforms.WINDOWS.getPlatFormName())) {
                    location.put("include", sanatizePath((String) includeRow.get("INCL_LOC")));
                } else {
                    location.put("include", (String) includeRow.get("INCL_LOC"));
                }
                location.put("username", (String) includeRow.get("USERNAME"));
                location.put("exclude", excludes);
                // With a null fileTypes, org.json's put removes the key, leaving the location with
                // neither "includetypes" nor "excludetypes".
                location.put(includeorExclude, fileTypes);
                locations.put(location);
            }
        } catch (DataAccessException | JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception in FIMUtil getLocations: " + e);
        }
        return locations;
    }

    /**
     * Looks up the template by TEMPL_ID and returns its ISDEFAULT flag, or false when no row
     * exists.
     */
    public static boolean isDefaultTemplate(long templId) throws DataAccessException {
        boolean isDefault = false;
        DataObject doo = PersistenceHandler.getPersistenceLite().get("FIM_Template", new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), templId, 0));
        if (!doo.isEmpty()) {
            Row fimTemplateRow = doo.getRow("FIM_Template", (Row) null);
            if (fimTemplateRow != null) {
                isDefault = (boolean) fimTemplateRow.get("ISDEFAULT");
            }
        }
        return isDefault;
    }

    /**
     * Same lookup as isDefaultTemplate but returns PLATFORM_ID; the result is null when the
     * template is absent, so callers must handle a null Long.
     */
    public static Long getTemplatePlatform(long templId) throws DataAccessException {
        Long platformID = null;
        DataObject doo = PersistenceHandler.getPersistenceLite().get("FIM_Template", new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), templId, 0));
        if (!doo.isEmpty()) {
            Row fimTemplateRow = doo.getRow("FIM_Template", (Row) null);
            if (fimTemplateRow != null) {
                platformID = (Long) fimTemplateRow.get("PLATFORM_ID");
            }
        }
        return platformID;
    }

    /**
     * Fetches every template whose TEMPL_ID is in templId with one query. Names come back in row
     * order, not input order, and unknown IDs are skipped.
     */
    public static JSONArray getTemplateNames(Long[] templId) throws DataAccessException {
        JSONArray templateNames = new JSONArray();
        DataObject doo = PersistenceHandler.getPersistenceLite().get("FIM_Template", new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), templId, 8));
        if (!doo.isEmpty()) {
            Iterator<?> iterator = doo.getRows("FIM_Template");
            while (iterator.hasNext()) {
                Row fimTemplateRow = (Row) iterator.next();
                templateNames.put(fimTemplateRow.get("TEMPL_NAME"));
            }
        }
        return templateNames;
    }

    /**
     * Installs collectors for the DEVICENAME hosts, then maps each installed node's device ID,
     * found by FQDN, to its collector ID in deviceIDToSLIDMap.
     */
    public static void installAgents(JSONObject agentDetails, Map<Long, Long> deviceIDToSLIDMap) throws Exception {
        String deviceNameString = JSONUtil.jsonArrayToString(agentDetails.getJSONArray("DEVICENAME"));
        // Added before agentDetails is passed on, so the request-details step receives the joined
        // device names.
        agentDetails.put("COLLECTOR_INFO", deviceNameString);
        Map<NetworkNodeInfo, HostCredential> configDetails = ITSFLogCollectorUtil.getCollectorRequestDetails(agentDetails);
        List<LCDetails> logCollectorDetailsList = ImplProvider.getLogCollectorHandlerImpl().install(configDetails, true);
        // Checked exceptions can't leave the lambda, so each failed lookup is logged and skipped
        // while the remaining devices are still mapped.
        logCollectorDetailsList.forEach(lcDetails -> {
            try {
                Long deviceID = DeviceUtil.getDeviceId(lcDetails.getDeviceInfo().getFqdn());
                deviceIDToSLIDMap.put(deviceID, lcDetails.getCollector_id());
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception in FIMUtil installAgents: " + e);
            }
        });
    }

    /**
     * Only Windows devices are associated; other platforms return true without any work. The
     * collector defaults to COLLECTOR_ID, or 0 when it is absent. With ASSIGN_ASSOCIATED_COLLECTOR
     * set, it is chosen as below and written back into deviceobj, where callers read it
     * afterwards.
     */
    public static boolean associateWithAgent(JSONObject deviceobj, Long deviceId, FIMPlatforms platform) throws DataAccessException, JSONException {
        if (platform.getPlatFormName().equals(FIMPlatforms.WINDOWS.getPlatFormName())) {
            Long collectorId = deviceobj.optLong("COLLECTOR_ID", 0);
            if (deviceobj.optBoolean("ASSIGN_ASSOCIATED_COLLECTOR", false)) {
                // Preference order: the collector already associated with the device, else one
                // tied to DOMAIN_IDL or WORKGROUP_IDL. When the chosen collector's status is not
                // 0, the implementation's default collector is used instead.
                collectorId = ITSFLogCollectorUtil.getAssociatedRLCID(deviceId);
                if ((collectorId == null || collectorId <= 0)) {
                    if (deviceobj.has("DOMAIN_IDL")) {
                        long domainId = deviceobj.optLong("DOMAIN_IDL", -1);
                        collectorId = ImplProvider.getFIMImpl().getCollectorIdWithDomainId(domainId);
                    } else if (deviceobj.has("WORKGROUP_IDL")) {
                        // WORKGROUP_IDL is stored as a Long by addAndAssociateWithAgents;
                        // optString renders it as digits, which parseLong reads back.
                        long workgroupId = Long.parseLong(deviceobj.optString("WORKGROUP_IDL", null));
                        collectorId = ImplProvider.getFIMImpl().getCollectorIdWithWorkGroupId(workgroupId);
                    }
                    // This check is also reached when neither key is present, in which case
                    // collectorId still holds the value from getAssociatedRLCID.
                    if (ITSFLogCollectorUtil.getCollectorFullDetails(collectorId).getCollectorStatus().getStatus() != 0) {
                        collectorId = ImplProvider.getFIMImpl().getCollectorIDToAssociate();
                    }
                }
                deviceobj.put("COLLECTOR_ID", collectorId);
            }
            return ImplProvider.getLogCollectorHandlerImpl().addAssociate(collectorId, deviceId, LCPlatforms.WINDOWS);
        }
        return true;
    }

    /**
     * Takes the first device source that applies: a numeric DOMAIN_ID with DEVICE_DETAILS JSON,
     * then a numeric WORKGROUP_ID with DEVICENAME, then a non-empty IDS array of existing devices,
     * and finally plain DEVICENAME entries. Each positive device ID is associated and mapped to
     * the COLLECTOR_ID then held in agentDetails.
     */
    public static void addAndAssociateWithAgents(JSONObject agentDetails, Map<Long, Long> deviceIDToSLIDMap, Long userID, FIMPlatforms platform) throws Exception {
        String deviceDetailsJSONString = agentDetails.optString("DEVICE_DETAILS", null);
        String domainIdString = agentDetails.optString("DOMAIN_ID", null);
        String workGroupIdString = agentDetails.optString("WORKGROUP_ID", null);
        Long deviceId;
        // A non-numeric DOMAIN_ID falls through to the workgroup test instead of failing.
        if (domainIdString != null && StringUtil.isNumeric(domainIdString) && deviceDetailsJSONString != null) {
            JSONArray deviceDetailsArray = new JSONArray(deviceDetailsJSONString);
            Long domainId = Long.parseLong(domainIdString);
            // Stored so associateWithAgent can choose a collector by domain.
            agentDetails.put("DOMAIN_IDL", domainId);
            for (int i = 0; i < deviceDetailsArray.length(); i++) {
                JSONObject device = new JSONObject();
                JSONObject deviceDetail = deviceDetailsArray.getJSONObject(i);
                device.put("NAME", deviceDetail.optString("DEVICENAME"));
                device.put("OBJECT_GUID", deviceDetail.optString("guid"));
                device.put("DOMAIN_ID", domainId);
                deviceId = configureDevice(agentDetails, userID, platform.getPlatFormName(), device);
                if (deviceId > 0) {
                    associateWithAgent(agentDetails, deviceId, platform);
                    // Read after associateWithAgent because that call may have replaced
                    // COLLECTOR_ID; optLong yields 0 when the key is missing.
                    deviceIDToSLIDMap.put(deviceId, agentDetails.optLong("COLLECTOR_ID"));
                }
            }
        } else if (workGroupIdString != null && StringUtil.isNumeric(workGroupIdString)) {
            String[] deviceArray = JSONUtil.toStringArray(agentDetails.getJSONArray("DEVICENAME"));
            Long workGroupId = Long.parseLong(workGroupIdString);
            agentDetails.put("WORKGROUP_IDL", workGroupId);
            for (String deviceName : deviceArray) {
                // Names are trimmed, so " host1 " is configured as "host1".
                JSONObject device = new JSONObject().put("NAME", deviceName.trim());
                device.put("WORKGROUP_ID", workGroupId);
                deviceId = configureDevice(agentDetails, userID, platform.getPlatFormName(), device);
                if (deviceId > 0) {
                    associateWithAgent(agentDetails, deviceId, platform);
                    deviceIDToSLIDMap.put(deviceId, agentDetails.optLong("COLLECTOR_ID"));
                }
            }
        } else if (agentDetails.has("IDS") && agentDetails.optJSONArray("IDS").length() > 0) {
            List<Long> deviceIds = Arrays.asList(JSONUtil.toLongArray(agentDetails.optJSONArray("IDS")));
            for (Long tmpdeviceId : deviceIds) {
                if (tmpdeviceId > 0) {
                    associateWithAgent(agentDetails, tmpdeviceId, platform);
                    deviceIDToSLIDMap.put(tmpdeviceId, agentDetails.optLong("COLLECTOR_ID"));
                }
            }
        } else {
            String[] deviceArray = JSONUtil.toStringArray(agentDetails.getJSONArray("DEVICENAME"));
            for (String deviceName : deviceArray) {
                JSONObject device = new JSONObject().put("NAME", deviceName.trim());
                // With no domain or workgroup ID supplied, DeviceUtil fills in the device's
                // discovered domain details before configuration.
                DeviceUtil.fillDiscoveredDomainInfo(device);
                deviceId = configureDevice(agentDetails, userID, platform.getPlatFormName(), device);
                if (deviceId > 0) {
                    associateWithAgent(agentDetails, deviceId, platform);
                    deviceIDToSLIDMap.put(deviceId, agentDetails.optLong("COLLECTOR_ID"));
                }
            }
        }
    }

    /**
     * Reuses the shared deviceObj: LOGSOURCE_INFO is overwritten with a one-element array for this
     * device, and keys set for earlier devices remain. With ASSIGN_ASSOCIATED_COLLECTOR,
     * COLLECTOR_ID is preset to the default collector. On a duplicate, the existing device's
     * credentials are updated and its ID is returned.
     */
    private static Long configureDevice(JSONObject deviceObj, Long userID, String platform, JSONObject device) throws Exception {
        JSONArray deviceDetails = new JSONArray();
        deviceDetails.put(device);
        deviceObj.put("LOGSOURCE_INFO", deviceDetails);
        if (deviceObj.optBoolean("ASSIGN_ASSOCIATED_COLLECTOR", false)) {
            deviceObj.put("COLLECTOR_ID", ImplProvider.getFIMImpl().getCollectorIDToAssociate());
        }
        UserAccessResource accessResource = UserAccessResource.getUserAccessResource(userID);
        LogSourceInfo info = DeviceAPI.configureSingleSource(deviceObj, getDeviceCategory(platform), accessResource);
        if (info.getResponse().hasKey("DUPLICATE_DEVICE")) {
            updateDevice(deviceObj, info.getConfiguredDeviceID(), device.optString("NAME"));
        }
        return info.getConfiguredDeviceID();
    }

    /**
     * Credentials are updated only when both USERNAME and PASSWORD are present; DEVICE_ID and NAME
     * are written into deviceObj either way.
     */
    public static void updateDevice(JSONObject deviceObj, Long deviceId, String deviceName) throws Exception {
        deviceObj.put("DEVICE_ID", deviceId);
        deviceObj.put("NAME", deviceName);
        if (deviceObj.has("USERNAME") && deviceObj.has("PASSWORD")) {
            DeviceOperations.updateCredential(new Long[]{deviceId}, deviceObj);
        }
    }

    /**
     * Linux maps to UNIX; every other name, unknown ones included, maps to WINDOWS.
     */
    private static DeviceCategory getDeviceCategory(String platform) {
        DeviceCategory deviceCategory = DeviceCategory.WINDOWS;
        if (platform.equalsIgnoreCase(FIMPlatforms.LINUX.getPlatFormName())) {
            deviceCategory = DeviceCategory.UNIX;
        }
        return deviceCategory;
    }

    /**
     * Returns an existing host ID for the name, or null when none is found or the lookup throws;
     * the exception is logged.
     */
    public static Long filterFIMDevices(String deviceName, String platform) {
        Long id = null;
        try {
            if (platform.equalsIgnoreCase(FIMPlatforms.LINUX.getPlatFormName())) {
                id = DeviceUtil.getExistingWindowsHostId(deviceName, DeviceCategory.WINDOWS);
            } else {
                id = DeviceUtil.getExistingSyslogHostId(deviceName, deviceName, DeviceCategory.SYSLOG);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in FIMUtil filterFIMDevices: " + e);
        }
        return id;
    }

    /**
     * Keeps, in input order, only the names with no existing host ID. A missing entry reads as
     * null and goes to the lookup as null.
     */
    public static JSONArray filterFIMDevices(JSONArray deviceArray, String platform) {
        JSONArray devices = new JSONArray();
        for (int i = 0; i < deviceArray.length(); i++) {
            String deviceName = deviceArray.optString(i, null);
            Long id = filterFIMDevices(deviceName, platform);
            if (id == null) {
                devices.put(deviceName);
            }
        }
        return devices;
    }

    /**
     * Reads each field in upper case, then lower case, then falls back to "". Single quotes in the
     * file name are doubled, so O'Neil.txt becomes O''Neil.txt. An empty or "-" user drops the
     * prefix: bob, modified and /etc/hosts give "bob " plus the fimAlert.modified text plus " ->
     * /etc/hosts". Returns null if the bundle lookup throws.
     */
    public static String getFormattedFIMMessage(JSONObject log) {
        String fileName = log.optString("FILENAME", log.optString("filename", ""));
        fileName = fileName.replaceAll("'", "''");
        String changeType = log.optString("CHANGETYPE", log.optString("changetype", ""));
        String userName = log.optString("USERNAME", log.optString("username", ""));
        String logMesg = null;
        try {
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
            if (userName.isEmpty() || "-".equals(userName)) {
                logMesg = adsResourceBundle.getString("fimAlert." + changeType) + " -> " + fileName;
            } else {
                logMesg = userName + " " + adsResourceBundle.getString("fimAlert." + changeType) + " -> " + fileName;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in FIMUtil getFormattedFIMMessage: " + e);
        }
        return logMesg;
    }

    /**
     * Maps HostDetails.TYPE for the host through FIMPlatforms.getPlatform. The result is 0 only
     * when the persistence call returns null.
     */
    public static Long getFIMPlatFormID(long fimDeviceID) throws DataAccessException {
        Long platformID = 0L;
        Criteria nameCriteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), fimDeviceID, 0);
        DataObject dObj = PersistenceHandler.getPersistence().get("HostDetails", nameCriteria);
        if (dObj != null) {
            Row deviceDetailsRow = dObj.getRow("HostDetails");
            String platform = (String) deviceDetailsRow.get("TYPE");
            platformID = FIMPlatforms.getPlatform(platform).getPlatformId();
        }
        return platformID;
    }

    /**
     * Replace the placeholders in the string and returns the new string
     *
     * @param srcString Source string which a placeholder should be replaced with params.
     * @param params    Array of strings which replaces the placeholders as {0}, {1}, {2}... in order
     * @return the string having the placeholders replaced with array of strings
     */
    public static String replacePlaceHolder(String srcString, String... params) {
        // Substitutes in index order with literal replace, so a parameter holding a later
        // placeholder is replaced again: ("{0}", "{1}", "x") returns "x". Placeholders with no
        // matching parameter stay as they are.
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            srcString = srcString.replace("{" + i + "}", param);
        }
        return srcString;
    }
}
