/*
 * Handles the servlet requests that add, update, delete, fetch, list and enable or disable log
 * forwarder profiles. Each handler wraps the request in a ClientRequestHandler, reads a JSON
 * "request" parameter, and writes its own JSON response before returning null. Handlers that
 * change data first run the delegation check. For add and update, the profile goes to
 * LogForwardHandler first and is then read back by name to learn its CONFIG_ID. That ID keys the
 * device and group mapping rows, the ForwarderProfileHandler registration and the later lookups.
 * Each change ends with a technician audit entry through handleAuditing.
 */
package com.calvodex.ela.server.common.logforwarder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceConfigUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request state. The only field besides the logger is the lazily built instance used
 * to reach the one non-static handler, getDefaultForwarderDetails.
 */
public class LogForwarderOperationHandler {
    private static final Logger LOGGER = Logger.getLogger(LogForwarderOperationHandler.class.getName());
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to threads that skip the synchronized block.
     */
    private static volatile LogForwarderOperationHandler instance = null;

    /**
     * Creates the instance on first use and returns that same object on every later call.
     */
    public static LogForwarderOperationHandler getInstance() {
        if (instance == null) { // First check (without locking)
            synchronized (LogForwarderOperationHandler.class) { // Locking only if instance is null
                if (instance == null) { // Second check (with locking)
                    instance = new LogForwarderOperationHandler();
                }
            }
        }
        return instance;
	}
	/*addProfile adds a log forwarder profile from the request*/

    public static String addProfile(final HttpServletRequest request, final HttpServletResponse response) throws BaseStatusCode, IOException {
        // Checks run in a fixed order: access, duplicate name, host resolution, same host. The
        // first one that fails sets its status, and nothing is stored. Only when all pass are the
        // profile, its registration, its mappings and its audit entry written, in that order.
        final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // Expects an object with CONFIGJSON, SOURCE_DEVICE and SOURCE_GROUPS. getJSONObject
            // and getJSONArray throw when a key is missing, which lands in the catch below with
            // status 600.
            String requestString = requestHandler.getRequestParameter("request");
            JSONObject requestJSONObject = new JSONObject(requestString);
            JSONObject config_data = requestJSONObject.getJSONObject("CONFIGJSON");
            // Overwrites any FORWARDER_CLASS the client sent, so the stored profile always names
            // this forwarder class.
            config_data.put("FORWARDER_CLASS", "com.calvodex.ela.server.common.logforwarder.LogForwarder");
            final String host = config_data.optString("HOST",null);
            final String forwarderName = config_data.optString("FORWARDER_NAME",null);
            final JSONArray deviceList = requestJSONObject.getJSONArray("SOURCE_DEVICE");
            final JSONArray groupList = requestJSONObject.getJSONArray("SOURCE_GROUPS");
            final Long[] deviceLongArray = LogForwarderUtils.jsonArrayToLongarray(deviceList);
            final Long[] groupLongArray = LogForwarderUtils.jsonArrayToLongarray(groupList);
            // False means addOrUpdateMappingTable only appends mapping rows and deletes none,
            // because a new profile has no rows to replace.
            final boolean isClearTable = false;
            JSONObject responseJson = new JSONObject();
            InetAddress inetAddress;
            // Resolution runs for every request before any of the checks below. A null result is
            // what makes the host check fail.
            inetAddress = DeviceConfigUtil.resolveDNSForDevice(host);
            if (!DelegationUtil.checkItHasFullDataAccess(requestHandler)){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }else if (LogForwarderUtils.isDuplicateForwarder(forwarderName)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(604));
            }else if(inetAddress == null){//check for validity of the Host
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(605));
            }else if(CommonUtil.isSameHost(host)){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(607));
            }else{
                // The profile must be stored before the next line, because getLogForwarderConfig
                // looks it up by FORWARDER_NAME to learn the CONFIG_ID it was given.
                LogForwardHandler.getInstance().setLogForwarderProfile(config_data);
                HashMap config = LogForwardHandler.getInstance().getLogForwarderConfig(config_data.optString("FORWARDER_NAME", null));
                // CONFIG_ID is held as a String in the config map. A missing or non-numeric value
                // makes parseLong throw, and the catch reports status 600.
                Long config_id = Long.parseLong((String) config.getOrDefault("CONFIG_ID", null));
                // A profile with no filterType is treated as "all".
                String filterType= (String) config.getOrDefault("filterType", "all");
                // Only the collect_only and exclude filter types carry criteria. The stored
                // criteria string is parsed into a JSONObject and passed with isCriteriaEnabled
                // true.
                if(filterType.equalsIgnoreCase("collect_only") || filterType.equalsIgnoreCase("exclude")){
                    String criteriaString = (String) config.getOrDefault("criteria", new JSONObject());
                    JSONObject criteria = new JSONObject(criteriaString);
                    // isNewProfile is true here, so the registration keeps the plain class name
                    // and no existing registration is deleted first.
                    HandleMappedCriteriaToForwarderProfile(config_id, deviceLongArray, groupLongArray, criteria, filterType, true, forwarderName, true);
                }
                else{
                    JSONObject criteria = new JSONObject();
                    // Any other filter type, "all" included, registers with an empty criteria
                    // object and criteria disabled.
                    HandleMappedCriteriaToForwarderProfile(config_id, deviceLongArray, groupLongArray, criteria, filterType, true, forwarderName, false);
                }
                responseJson.put("CONFIG_ID", config_id);
                responseJson.put("status", true);
                // Runs after the registration, so the mapping rows use the CONFIG_ID read back
                // above.
                addOrUpdateMappingTable(config_id, deviceLongArray, groupLongArray, isClearTable);
                // The audit call takes a list, so the single name is wrapped in a one-element
                // list.
                List<String> forwarderNames = Collections.singletonList(forwarderName);             
                handleAuditing("ADDED", forwarderNames);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.setResponse(responseJson);
            }
        } catch (Exception e) {
            // Any exception from parsing, lookup or storage ends here. The response is still
            // written below with status 600.
            LOGGER.log(Level.INFO, "LogForwardOperationHandler.checkAndAddProfile", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(600));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        // The response has already been written through requestHandler, so the returned String
        // carries nothing.
        return null;
    }

    public static String updateProfile(final HttpServletRequest request, final HttpServletResponse response) throws BaseStatusCode, IOException {
        // Follows the same flow as addProfile with three differences. There is no duplicate-name
        // check, since the name already exists. isNewProfile is false, so the old registration is
        // replaced under a new class name. The mapping tables are cleared for this CONFIG_ID
        // before the new rows go in. Failures report status 601.
        final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            String requestString = requestHandler.getRequestParameter("request");
            JSONObject requestJSONObject = new JSONObject(requestString);
            JSONObject config_data = requestJSONObject.getJSONObject("CONFIGJSON");
            config_data.put("FORWARDER_CLASS", "com.calvodex.ela.server.common.logforwarder.LogForwarder");
            final String host = config_data.optString("HOST",null);
            final String forwarderName = config_data.optString("FORWARDER_NAME",null);
            final JSONArray deviceList = requestJSONObject.getJSONArray("SOURCE_DEVICE");
            final JSONArray groupList = requestJSONObject.getJSONArray("SOURCE_GROUPS");
            final Long[] deviceLongArray = LogForwarderUtils.jsonArrayToLongarray(deviceList);
            final Long[] groupLongArray = LogForwarderUtils.jsonArrayToLongarray(groupList);
            // True makes addOrUpdateMappingTable delete this profile's existing device and group
            // rows, so the stored mappings end up equal to the request's lists.
            final boolean isClearTable = true;
            JSONObject responseJson = new JSONObject();
            InetAddress inetAddress = null;
            inetAddress = DeviceConfigUtil.resolveDNSForDevice(host);
            if (!DelegationUtil.checkItHasFullDataAccess(requestHandler)){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
            else if(inetAddress == null){//check for validity of the Host
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(605));
            }else if(CommonUtil.isSameHost(host)){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(607));
            }else{
                // Stored through the same call as in addProfile. CONFIG_ID is then read back by
                // FORWARDER_NAME, so the name in CONFIGJSON decides which profile's ID is used.
                LogForwardHandler.getInstance().setLogForwarderProfile(config_data);
                HashMap config = LogForwardHandler.getInstance().getLogForwarderConfig(config_data.optString("FORWARDER_NAME", null));
                Long config_id = Long.parseLong((String) config.getOrDefault("CONFIG_ID", null));
                String filterType= (String) config.getOrDefault("filterType", "all");
                if(filterType.equalsIgnoreCase("collect_only") || filterType.equalsIgnoreCase("exclude")){
                    String criteriaString = (String) config.getOrDefault("criteria", new JSONObject());
                    JSONObject criteria = new JSONObject(criteriaString);
                    // Passing false makes HandleMappedCriteriaToForwarderProfile delete the
                    // current registration and compute a suffixed class name.
                    HandleMappedCriteriaToForwarderProfile(config_id, deviceLongArray, groupLongArray, criteria, filterType, false, forwarderName, true);
                }
                else{
                    JSONObject criteria = new JSONObject();
                    HandleMappedCriteriaToForwarderProfile(config_id, deviceLongArray, groupLongArray, criteria, filterType, false, forwarderName, false);
                }
                // Runs after the registration, as in addProfile, but here old mapping rows are
                // removed first.
                addOrUpdateMappingTable(config_id, deviceLongArray, groupLongArray, isClearTable);
                responseJson.put("status", true);
                List<String> forwarderNames = Collections.singletonList(forwarderName);
                handleAuditing("UPDATED", forwarderNames);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.setResponse(responseJson);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwardOperationHandler.checkAndAddProfile", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(601));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
	/*Delete the row from ADSLogForwardConfig via the ConfigID*/
   
    public static String deleteProfile(HttpServletRequest request, HttpServletResponse response) throws BaseStatusCode, DataAccessException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // The access check comes before the request is parsed, so a refused caller gets status
            // 7426 even when the request body is malformed.
            if (!DelegationUtil.checkItHasFullDataAccess(requestHandler)){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }else{
                final String requestString = requestHandler.getRequestParameter("request");
                 final JSONObject requestJSONObject = new JSONObject(requestString);
                // For a list sent as ["12","15"], optString yields that text, and the regex strips
                // the brackets and quotes to leave "12,15", which splits into "12" and "15". A
                // missing key gives null, and the replaceAll call then throws, giving status 602.
                final String configIDs = requestJSONObject.optString("CONFIG_ID_LIST",null);
                final String[] configIDArray = configIDs.replaceAll("[\\[\\]\"]", "").split(",");
                // Names are gathered before the loop removes anything, so the lookup runs while
                // the profiles still exist.
                List<String> forwarderNames = ForwarderProfileHandler.getForwarderNames(configIDArray);
                // Each ID is handled in turn. If one fails, the IDs already processed stay
                // deleted, the audit entry is skipped and status 602 is reported.
                for (String configID : configIDArray) {
                    // Removes the ADSLogForwardConfig row matching this CONFIG_ID. Long.parseLong
                    // on the next line then drops the matching ForwarderProfileHandler
                    // registration.
                    CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), configID, QueryConstants.EQUAL));
                    ForwarderProfileHandler.getInstance().deleteProfile(Long.parseLong(configID)); 
                }              
                handleAuditing("DELETED", forwarderNames);
                final JSONObject responseJson = new JSONObject();
                responseJson.put("status", true);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.setResponse(responseJson);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwardOperationHandler.deleteProfile", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(602));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /*
	 *  stores the device and group mappings of a forwarder profile
	 */
    private static void addOrUpdateMappingTable(Long config_id, Long[] deviceLongArray, Long[] groupLongArray, boolean isClearTable) {
        // Any exception is only logged here. The calling handlers go on to report success whether
        // or not the mapping rows were written.
        try {
            // Loads the whole mapping table, marks only this CONFIGID's rows as deleted in the
            // DataObject, and writes that change back. The isEmpty check skips the write when the
            // table has no rows at all.
            if(isClearTable){
                final SelectQuery devicequery = (SelectQuery) new SelectQueryImpl(Table.getTable("LogForwarderDeviceMapping"));
                devicequery.addSelectColumn(new Column("LogForwarderDeviceMapping", "*"));
                final DataObject deviceDO = DataAccess.get(devicequery);
                if (!deviceDO.isEmpty()) {
                    final Criteria c = new Criteria(new Column("LogForwarderDeviceMapping", "CONFIGID"), config_id, QueryConstants.EQUAL);
                    deviceDO.deleteRows("LogForwarderDeviceMapping", c);
                    DataAccess.update(deviceDO);
                }
                // Group mappings are cleared the same way as the device mappings above.
                final SelectQuery groupquery = (SelectQuery) new SelectQueryImpl(Table.getTable("LogForwarderGroupMapping"));
                groupquery.addSelectColumn(new Column("LogForwarderGroupMapping", "*"));
                final DataObject groupDO = DataAccess.get(groupquery);
                if (!groupDO.isEmpty()) {
                    final Criteria c = new Criteria(new Column("LogForwarderGroupMapping", "CONFIGID"), config_id, QueryConstants.EQUAL);
                    groupDO.deleteRows("LogForwarderGroupMapping", c);
                    DataAccess.update(groupDO);
                }
            }
            // Fresh DataObjects collect only the new rows, which the update calls at the end
            // persist.
            final DataObject devicemappingDO = PersistenceDBUtil.getPersistence().constructDataObject();
            final DataObject groupmappingDO = PersistenceDBUtil.getPersistence().constructDataObject();
            for (int index = 0; index < deviceLongArray.length; ++index) {
                // Null entries in the ID arrays are skipped, so they never become mapping rows.
                if (deviceLongArray[index] != null) {
                    final Row serverMappingRow = new Row("LogForwarderDeviceMapping");
                    serverMappingRow.set("CONFIGID", config_id);                      
                    serverMappingRow.set("DEVICEID", deviceLongArray[index]);                    
                    devicemappingDO.addRow(serverMappingRow);
                }
            }
            for (int index = 0; index < groupLongArray.length; ++index) {
                if (groupLongArray[index] != null) {
                    final Row serverMappingRow = new Row("LogForwarderGroupMapping");
                    serverMappingRow.set("CONFIGID", config_id);                      
                    serverMappingRow.set("GROUPID", groupLongArray[index]);                   
                    groupmappingDO.addRow(serverMappingRow);
                }
            }
            // Device rows are written before group rows. If the group write fails, the device rows
            // stay stored and the exception is only logged.
            PersistenceDBUtil.getPersistence().update(devicemappingDO);
            PersistenceDBUtil.getPersistence().update(groupmappingDO);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwarderOperationHandler.AddOrUpdateMapping", e);
        }
    }


  
    public static String getProfileDetails(final HttpServletRequest request, final HttpServletResponse response) throws BaseStatusCode, IOException {
        // Returns one profile by ID, merging the ADSLogForwardConfig row with the full config that
        // LogForwardHandler holds for that row's name. When no row or no config is found, the
        // response is an empty object with status 0.
        final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            final String requestString = requestHandler.getRequestParameter("request");
            final JSONObject requestJSONObject = new JSONObject(requestString);
            // Here CONFIG_ID_LIST holds a single number. optLong returns 0 when the key is missing
            // or not numeric.
            long configid = requestJSONObject.optLong("CONFIG_ID_LIST");
            JSONObject responsejson = new JSONObject();
            
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), configid, QueryConstants.EQUAL));
            // getRow gives the first matching row, or null when the ID matched nothing.
            Row row = obj.getRow("ADSLogForwardConfig");
            if(row != null){
            String forwarderName = (String) row.get("FORWARDER_NAME");
            HashMap config = LogForwardHandler.getInstance().getLogForwarderConfig(forwarderName);
            JSONObject profiledetail = new JSONObject();
            if(config!=null) {
                // configid is replaced by the CONFIG_ID held in the config found by name, and that
                // value keys the mapping lookups below.
                configid = Long.parseLong((String) config.getOrDefault("CONFIG_ID",null));
                profiledetail.put("CONFIG_ID", configid);
                profiledetail.put("FORWARDER_NAME",forwarderName);
                profiledetail.put("HOST", config.getOrDefault("HOST", null));
                profiledetail.put("PORT", config.getOrDefault("PORT", null));
                // IS_ENABLED is stored as text. Boolean.parseBoolean gives true only for "true" in
                // any case, and false for null or anything else.
                profiledetail.put("ISENABLED", Boolean.parseBoolean((String) config.get("IS_ENABLED")));
                profiledetail.put("protocol", config.getOrDefault("protocol",null));
                // Criteria and filterType fall back to an empty object and "all", the same
                // defaults the add and update paths use.
                profiledetail.put("criteria", config.getOrDefault("criteria",new JSONObject()));
                profiledetail.put("filterType", config.getOrDefault("filterType", "all"));
                // The version is compared with equalsIgnoreCase without a null check, so a config
                // without one throws and ends in status 603.
                String version = (String) config.getOrDefault("version", null);
                // Only CUSTOM versions report the timestamp and header settings. The four
                // separator fields appear only when additionalLogFieldsEnabled is true, and it
                // counts as true when missing.
                if(version.equalsIgnoreCase("CUSTOM")) {
                    profiledetail.put("timeStamp", config.getOrDefault("timeStamp", null));
                    profiledetail.put("syslogHeader", config.getOrDefault("syslogHeader", null));
                    boolean isAdditionalFieldsRequired = Boolean.parseBoolean((String) config.getOrDefault("additionalLogFieldsEnabled", "true"));
                    profiledetail.put("additionalLogFieldsEnabled", isAdditionalFieldsRequired);
                    if(isAdditionalFieldsRequired) {
                        profiledetail.put("hostNameSeparator", config.getOrDefault("hostNameSeparator", null));
                        profiledetail.put("valueSuffix", config.getOrDefault("valueSuffix", null));
                        profiledetail.put("keyValueSeparator", config.getOrDefault("keyValueSeparator", null));
                        profiledetail.put("keyPrefix", config.getOrDefault("keyPrefix", null));
                    }
                }
                profiledetail.put("version", version);
                // Device and group IDs come from the mapping tables, not from the config map.
                profiledetail.put("SOURCE_DEVICE",retrieveDeviceLongArray(configid));
                profiledetail.put("SOURCE_GROUPS",retrieveGroupLongArray(configid));
                responsejson.put("PROFILE",profiledetail);
                responsejson.put("ISEDIT",Boolean.TRUE);
                LogForwarderUtils.populateSourceCheckedList(responsejson, configid);
            }
        }
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            responseBuilder.setResponse(responsejson);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwarderOperationHandler.getProfileDetails", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(603));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
  
    public static String getAllProfiles(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
         // Lists every profile ID with no access check. It adds isEditable from
         // UserHandler.isAdmin so the client can decide whether to offer changes. IDs appear in
         // the order the DataObject returns its rows.
         final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
         requestHandler.setContentType(ResponseType.APPLICATIONJSON);
         final ResponseBuilder responseBuilder = new ResponseBuilder();
         final JSONObject configIDList = new JSONObject();
         final JSONArray retval = new JSONArray();
         try {
            // A null Criteria fetches every ADSLogForwardConfig row.
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", (Criteria) null);
            Iterator iter = obj.getRows("ADSLogForwardConfig");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                retval.put((Object)row.get("CONFIG_ID"));
            }
                configIDList.put("CONFIG_ID_LIST",retval);
                boolean isAdmin = UserHandler.isAdmin();
                configIDList.put("isEditable", isAdmin);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.setResponse(configIDList);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwardHandler.getAllProfiles", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(603));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            
        return null;
    }
    /*gets default details like the device list and criteria fields*/
    public String getDefaultForwarderDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unlike the other handlers, this one catches nothing and sets no status. An exception
        // from LogForwarderUtils reaches the caller before any response is written.
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject defaultDBForwarderDetails = new JSONObject();
        // Both lookup arguments are null here, as the call is written.
        defaultDBForwarderDetails.put("dbForwarderDevices",LogForwarderUtils.getAllDevices(null, null));
        defaultDBForwarderDetails.put("dbForwarderCriteriaFields", LogForwarderUtils.getCriteriaDetails());
        
        responseBuilder.setResponse(defaultDBForwarderDetails);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

 
    private static Long[] retrieveDeviceLongArray(Long configID) throws DataAccessException {
        // Fetches the whole mapping table and filters in memory through getRows with a CONFIGID
        // criteria. The equals check below repeats that match. No matching rows gives an empty
        // array.
        DataObject obj = CommonUtil.getPersistence().get("LogForwarderDeviceMapping", (Criteria) null);
        List<Long> deviceList = new ArrayList<>();
        Iterator deviceRows = obj.getRows("LogForwarderDeviceMapping", new Criteria(Column.getColumn("LogForwarderDeviceMapping", "CONFIGID"), configID, QueryConstants.EQUAL));
        while (deviceRows.hasNext()) {
            Row deviceRow = (Row) deviceRows.next();
            Long deviceConfigID = (Long) deviceRow.get("CONFIGID");
            if (deviceConfigID.equals(configID)) {
                Long deviceID = (Long) deviceRow.get("DEVICEID");
                deviceList.add(deviceID);
            }
        }
        return deviceList.toArray(new Long[0]);
    }

    private static Long[] retrieveGroupLongArray(Long configID) throws DataAccessException {
        // Same approach as retrieveDeviceLongArray, applied to the group mapping table and its
        // GROUPID column.
        DataObject obj = CommonUtil.getPersistence().get("LogForwarderGroupMapping", (Criteria) null);
        List<Long> groupList = new ArrayList<>();
        Iterator groupRows = obj.getRows("LogForwarderGroupMapping", new Criteria(Column.getColumn("LogForwarderGroupMapping", "CONFIGID"), configID, QueryConstants.EQUAL));
        while (groupRows.hasNext()) {
            Row groupRow = (Row) groupRows.next();
            Long groupConfigID = (Long) groupRow.get("CONFIGID");
            if (groupConfigID.equals(configID)) {
                Long groupID = (Long) groupRow.get("GROUPID");
                 groupList.add(groupID);
            }
        }
        return groupList.toArray(new Long[0]);
    }

    public static JSONObject getParams(long config_id) {
        // Builds a name-to-value object from the ADSLogForwardConfigParams rows for one CONFIG_ID.
        // Both sides are stored as strings, and a later row with a repeated PARAM_NAME overwrites
        // the earlier one. If any exception occurs, the pairs collected so far are returned, or an
        // empty object if none were.
        JSONObject params = new JSONObject(); 
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfigParams", new Criteria(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"), config_id, QueryConstants.EQUAL));
            if(!obj.isEmpty()){
                Iterator iter = obj.getRows("ADSLogForwardConfigParams");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    params.put(row.get("PARAM_NAME").toString(),row.get("PARAM_VALUE").toString());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwardHandler.getParams", e);
        }
        return params;
    }
    public static void HandleMappedCriteriaToForwarderProfile(Long configID,Long[] deviceLongArray, Long[] groupLongArray, JSONObject criteria, String filterCriteria, boolean isNewProfile, String profile, boolean isCriteriaEnabled) {
        // The class name is computed before deleteProfile runs, so its lookup sees the
        // registration as it stood before this update. The profile is then registered again with
        // the new name, the given criteria and the device and group lists.
        String className = getNextAvailableClassName(configID, isNewProfile);
        if(!isNewProfile){
            ForwarderProfileHandler.getInstance().deleteProfile(configID);
        }
        ForwarderProfileHandler.getInstance().addForwarderProfile(configID, className, criteria, deviceLongArray, groupLongArray,filterCriteria,Boolean.TRUE, profile, isCriteriaEnabled);
    }

    private static String getNextAvailableClassName(Long configID, boolean isNewProfile) {
        // For configID 12 a new profile gets "ForwarderProfile12". On update, an existing
        // "ForwarderProfile12" becomes "ForwarderProfile12_0" and "ForwarderProfile12_3" becomes
        // "ForwarderProfile12_4". A missing or non-matching existing name resets to
        // "ForwarderProfile12_0".
        String baseClassName = "ForwarderProfile" + configID;
        String className = baseClassName;

        // A profile that is not new but has no registration also keeps the plain base name.
        if (!isNewProfile && ForwarderProfileHandler.getInstance().isProfileAdded(configID)) {
            String existingClassName = ForwarderProfileHandler.getInstance().getProfile(configID).getClassName();
            if (existingClassName != null && existingClassName.matches("^" + baseClassName + "(_\\d+)?$")) {
                // The base name contains no underscore, so the last part after splitting is always
                // the numeric suffix. A suffix beyond int range makes parseInt throw.
                String[] parts = existingClassName.split("_");
                if (parts.length > 1) {
                    int suffix = Integer.parseInt(parts[parts.length - 1]);
                    className = baseClassName + "_" + (suffix + 1);
                } else {
                    className = baseClassName + "_0";
                }
            } else {
                className = baseClassName + "_0";
            }
        }

        return className;
    }


    public static void handleMappedCriteria(String[] configIDArray, boolean isEnable){
        // IDs are toggled one at a time. A non-numeric ID makes parseLong throw, leaving the IDs
        // before it already changed.
        for (String configID : configIDArray) {
            if(isEnable){
                ForwarderProfileHandler.getInstance().enableProfile(Long.parseLong(configID));
            }else{
                ForwarderProfileHandler.getInstance().disableProfile(Long.parseLong(configID));
            }
        }
    }
    public static String enableDisableProfiles(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // Enables or disables every listed profile in three steps: the stored config through
            // LogForwardHandler, the ForwarderProfileHandler registration, then one audit entry
            // naming all the profiles. Failures report status 606.
            if (!DelegationUtil.checkItHasFullDataAccess(requestHandler)){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }else{
                final String requestString = requestHandler.getRequestParameter("request");
                final JSONObject requestJSONObject = new JSONObject(requestString);
                // ISENABLED is required. getBoolean throws when it is missing or not a boolean.
                final boolean action = requestJSONObject.getBoolean("ISENABLED");
                final String configIDs = requestJSONObject.optString("CONFIG_ID_LIST",null);
                // Uses the same bracket and quote stripping as deleteProfile, so ["12","15"]
                // becomes the IDs "12" and "15".
                final String[] configIDArray = configIDs.replaceAll("[\\[\\]\"]", "").split(",");
                // An ID with no config row is skipped here but is still passed to
                // handleMappedCriteria and to the audit name lookup below.
                for (String configID : configIDArray) {
                DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), Long.parseLong(configID), QueryConstants.EQUAL));
                Row row = obj.getRow("ADSLogForwardConfig");
                if (row != null) {
                    String forwarderName = (String) row.get("FORWARDER_NAME");
                    LogForwardHandler.getInstance().enableDisableProfiles(new String[]{forwarderName}, action);
                }
            }
            handleMappedCriteria(configIDArray, action);
            List<String> forwarderNames = ForwarderProfileHandler.getForwarderNames(configIDArray);
            // The boolean picks one of the two audit actions that handleAuditing recognizes.
            String auditingAction = action ? "ENABLED" : "DISABLED";
            handleAuditing(auditingAction, forwarderNames);
            final JSONObject responseJson = new JSONObject();
            responseJson.put("status", true);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            responseBuilder.setResponse(responseJson);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"LogForwarderOperationHandler.enableDisableProfiles", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(606));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /*
     * Function to handle auditing for log forwarder
     * @param action - ADDED, DELETED, UPDATED, ENABLED, DISABLED
     * @param forwarderNames - List of forwarder names
     */
    public static void handleAuditing(String action, List<String> forwarderNames) {
        // Each known action commits one entry that names every forwarder, joined by commas, so
        // ["a","b"] is recorded as "a,b". An action string matching no case writes nothing, and a
        // null action throws from the switch.
        switch (action) {
            case "ADDED":
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOG_FORWARDER, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_CREATE_LOG_FORWARDER", String.join(",", forwarderNames), "ads.technician_audit.success.message").commitEntry();
                break;
            case "UPDATED":
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOG_FORWARDER, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_LOG_FORWARDER", String.join(",", forwarderNames), "ads.technician_audit.success.message").commitEntry();
                break;
            case "DELETED":
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOG_FORWARDER, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_LOG_FORWARDER", String.join(",", forwarderNames), "ads.technician_audit.success.message").commitEntry();
                break;
            case "ENABLED":
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOG_FORWARDER, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_LOG_FORWARDER", String.join(",", forwarderNames), "ads.technician_audit.success.message").commitEntry();
                break;
            case "DISABLED":
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOG_FORWARDER, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_LOG_FORWARDER", String.join(",", forwarderNames), "ads.technician_audit.success.message").commitEntry();
                break;
        }
    }
}
