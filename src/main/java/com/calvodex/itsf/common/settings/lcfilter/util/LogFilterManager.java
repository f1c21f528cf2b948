/*
 * Backs the filter settings screen by turning request JSON into calls on LogFilterUtils. It serves
 * the default and per-log-type form data, permission checks, and the create, enable/disable,
 * delete and update actions. Each write returns an int status, and an audit entry is written only
 * when that status is 0. Create and update refuse a name already taken with 1004002 before
 * touching the database.
 */
package com.calvodex.itsf.common.settings.lcfilter.util;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogFilterManager
{    
    public static JSONObject getDefaultDetails() throws Exception
    {
        JSONObject defaultDBFilterDetails = new JSONObject();
        
        JSONArray logTypeGroupResultArray = LogFilterUtils.getAllLogTypeGroups();
        defaultDBFilterDetails.put("dbFilterLogTypesArray", logTypeGroupResultArray);
        
        // The first log type group returned becomes the preselected one, and its criteria fields
        // and devices are loaded with it. This needs at least one group in the array.
        String logTypeGroup = ((JSONObject) logTypeGroupResultArray.get(0)).getString("SERVER_VALUE");
        defaultDBFilterDetails.put("dbFilterLogType", logTypeGroup);
        defaultDBFilterDetails.put("dbFilterCriteriaFields", LogFilterUtils.getCriteriaFieldsForLogTypeGroup(logTypeGroup));
        defaultDBFilterDetails.put("dbFilterDevices", LogFilterUtils.getAllDevices(logTypeGroup,null, null));
        
        return defaultDBFilterDetails;
    }    
    
    public static JSONObject getDevicesAndFieldsForLogType(JSONObject requestJSON) throws Exception
    {
        JSONObject detailsForLogType = new JSONObject();
        
        String logTypeGroup = requestJSON.getString("selectedDBFilterLogType");
        detailsForLogType.put("dbFilterDevices", LogFilterUtils.getAllDevices(logTypeGroup, null, null));
        detailsForLogType.put("dbFilterCriteriaFieldsArray", LogFilterUtils.getCriteriaFieldsForLogTypeGroup(logTypeGroup));
        
        return detailsForLogType;
    }
    
    public static boolean isModifiable(JSONObject requestJSONObject, long technicianId) throws Exception
    {
        String action = requestJSONObject.getString("OPERATION");
        boolean isAdmin = UserHandler.isAdmin(technicianId);
        // Only the enable, disable and delete operations are checked per filter. Any other
        // operation, or any admin, is allowed without a lookup.
        if((!"ENABLE_PROFILE".equalsIgnoreCase(action) && !"DISABLE_PROFILE".equalsIgnoreCase(action) && !"DELETE_PROFILE".equalsIgnoreCase(action)) || isAdmin) {
            return true;
        }
        return LogFilterUtils.isModifiable(requestJSONObject.optJSONArray("dbFilterIDs"), technicianId);
    }

    public static JSONObject getFilterDetails(JSONObject requestJSONObject,Long technicianId) throws Exception
    {
        return LogFilterUtils.getFilterDetails(requestJSONObject.getLong("dbFilterID"),technicianId);
    }
    
    public static int saveDBFilterConfiguration(JSONObject request, Long userID) throws Exception
    {
        JSONObject reqObj = request.getJSONObject("FILTER_DETAILS");
        // VALIDATE
        String name = reqObj.getString("dbFilterName");
        // The name clash check runs before any other field is read, so a taken name returns early
        // even when the rest of the request is incomplete.
        if(LogFilterUtils.checkIfExistingFilter(name ,true, null).getBoolean("isExisting")) {
            return 1004002;
        }
        String logType = reqObj.getString("dbFilterLogType");
        // Only two criteria types are produced: "exclude" when the exclude option is selected, and
        // "collect_only" otherwise.
        String criteriaType = reqObj.getBoolean("isExcludeSelected") ? "exclude":"collect_only";
        JSONObject criteria = new JSONObject(reqObj.getString("dbFilterCriteria"));
        JSONArray deviceGroupArray = reqObj.getJSONArray("dbFilterDeviceGroups");
        JSONArray deviceArray = reqObj.getJSONArray("dbFilterDevices");
        // ADD DB Filter Profile
        Set<Long> groupIDs = new HashSet<>();
        // Collecting the IDs into sets drops repeated group and device IDs sent by the client.
        for(int index = 0; index < deviceGroupArray.length(); index++)
        {
            groupIDs.add(deviceGroupArray.getLong(index));
        }
        Set<Long> deviceIDs = new HashSet<>();
        for(int index = 0; index < deviceArray.length(); index++)
        {
            deviceIDs.add(deviceArray.getLong(index));
        }
        // A newly saved filter is always enabled, with status 1.
        int status = LogFilterUtils.addFilterToDB(name, new Integer(1), logType, criteriaType, criteria, groupIDs, deviceIDs, userID);
        if(status == 0) {
            ImplProvider.getFilterImpl().handleAuditing("ADDED", Arrays.asList(name));
        }
        return status;
    }
    
    public static int enableDisableFilters(JSONObject requestJSONObject) throws Exception
    {
        Long[] dbFilterIDsArray = JSONUtil.toLongArray(requestJSONObject.getJSONArray("dbFilterIDs"));
        String enableOrDisableAction = requestJSONObject.getString("OPERATION");
        
        Integer dbFilterStatus = null;
        String action = null;
        // An operation other than enable or disable leaves both the status and the audit action
        // null, and they are passed on as null.
        if("ENABLE_PROFILE".equalsIgnoreCase(enableOrDisableAction))
        {
            dbFilterStatus = 1;
            action = "ENABLED";
        }
        else if("DISABLE_PROFILE".equalsIgnoreCase(enableOrDisableAction))
        {
            dbFilterStatus = 0;
            action = "DISABLED";
        }
        int status = LogFilterUtils.enableDisableFilters(dbFilterStatus, dbFilterIDsArray);
        if(status == 0) {
            // The audit names are looked up only after a successful status change.
            List<String> filterNames = LogFilterUtils.getFilterNames(dbFilterIDsArray, true);
            ImplProvider.getFilterImpl().handleAuditing(action, filterNames);
        }
        return status;
    }
    
    public static int deleteMultipleDBFilterProfiles(JSONObject requestJSONObject) throws Exception
    {
        Long[] dbFilterProfileIDs = JSONUtil.toLongArray(requestJSONObject.getJSONArray("dbFilterIDs"));
        // The names are read before the delete, so the audit can still list filters whose rows are
        // then gone.
        List<String> filterNames = LogFilterUtils.getFilterNames(dbFilterProfileIDs, true);
        int status = LogFilterUtils.deleteFilters(dbFilterProfileIDs);
        if(status == 0) {
            ImplProvider.getFilterImpl().handleAuditing("DELETED", filterNames);
        }
        return status;
    }
    
    public static int updateDBFilterProfile(JSONObject request, Long technicianID) throws Exception
    {
        JSONObject reqObj = request.getJSONObject("FILTER_DETAILS");
        // VALIDATE
        Long filterID = reqObj.getLong("dbFilterID");
        String name = reqObj.getString("dbFilterName");
        // The current name is looked up by ID and passed with the new name to the clash check.
        // This needs the ID to resolve to one name, since get(0) is used.
        List<String> filterName = LogFilterUtils.getFilterNames(new Long[]{filterID}, true);
        String existingfilterName = filterName.get(0);
        if(LogFilterUtils.checkIfExistingFilter(name ,true, existingfilterName).getBoolean("isExisting")) {
            return 1004002;
        }
        String logType = reqObj.getString("dbFilterLogType");
        String criteriaType = reqObj.getBoolean("isExcludeSelected") ? "exclude":"collect_only";
        JSONObject criteria = new JSONObject(reqObj.getString("dbFilterCriteria"));
        JSONArray dbFilterDevices = reqObj.getJSONArray("dbFilterDevices");
        JSONArray dbFilterDeviceGroups = reqObj.getJSONArray("dbFilterDeviceGroups");
        // Keep the predefined filter criteria same.
        if(LogFilterUtils.isPredefinedFilter(filterID))
        {
            JSONObject filterObject = LogFilterUtils.getFilterDetails(filterID, technicianID);
            criteria = new JSONObject(filterObject.get("dbFilterCriteria").toString());
            criteriaType = filterObject.getString("dbFilterCriteriaType");
        }
        // UPDATE DB Filter Profile
        Set<Long> newGroups = new HashSet<>();
        for(int dbFilterDeviceGroupIndex = 0; dbFilterDeviceGroupIndex < dbFilterDeviceGroups.length(); dbFilterDeviceGroupIndex++)
        {
            newGroups.add(dbFilterDeviceGroups.getLong(dbFilterDeviceGroupIndex));
        }
        Set<Long> newDevices = new HashSet<>();
        for(int dbFilterDeviceIndex = 0; dbFilterDeviceIndex < dbFilterDevices.length(); dbFilterDeviceIndex++)
        {
            newDevices.add(dbFilterDevices.getLong(dbFilterDeviceIndex));
        }
        // The status argument is passed as null, so this update is not given a new enabled value.
        // Groups and devices are replaced by the sets sent in the request.
        int status = LogFilterUtils.updateFilterInDB(filterID, name, null, logType, criteriaType, criteria, newGroups, newDevices);
        if(status == 0) {
            ImplProvider.getFilterImpl().handleAuditing("UPDATED", Arrays.asList(name));
        }
        return status;
    }
}
