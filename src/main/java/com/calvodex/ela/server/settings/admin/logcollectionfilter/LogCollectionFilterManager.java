/*
 * Handles the server side of log collection filter settings: turning request JSON into calls on
 * LogCollectionFilterUtils and LogCollectionFilterImportUtils, then returning JSON or an integer
 * status. Each write operation (add, enable or disable, delete, update) writes a technician audit
 * entry only when the utils return 0. Save and update read the same request keys: a boolean picks
 * which criteria container is used, and the device and group ID arrays are gathered into sets.
 * Import runs in two passes. An upload is first copied under config_imported_localfiles, and an
 * overwrite request then names that file again, which must resolve inside that folder.
 */
package com.calvodex.ela.server.settings.admin.logcollectionfilter;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ela.server.settings.admin.logcollectionfilter.util.LogCollectionFilterImportUtils;
import com.calvodex.ela.server.settings.admin.logcollectionfilter.util.LogCollectionFilterUtils;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code> LogCollectionFilterManager </code> Handles Database Filters
 */

public class LogCollectionFilterManager {

    public static JSONObject getDefaultDetails() throws Exception {
        JSONObject defaultDBFilterDetails = new JSONObject();
        JSONArray logTypeGroupResultArray = LogCollectionFilterUtils.getAvailableLogTypeGroups();
        defaultDBFilterDetails.put("dbFilterLogTypesArray", logTypeGroupResultArray);
        // The first available log type group seeds the defaults. An empty group array makes get(0)
        // throw a JSONException out of this method.
        String logTypeGroup= ((JSONObject) logTypeGroupResultArray.get(0)).optString("value",null);
        defaultDBFilterDetails.put("dbFilterCriteriaFields",LogCollectionFilterUtils.getCriteriaFieldsForLogTypeGroup(logTypeGroup));
        defaultDBFilterDetails.put("dbFilterTypeFieldOptions",LogCollectionFilterUtils.getOptionsForSelectFields(logTypeGroup));
        return defaultDBFilterDetails;
    }

    public static JSONObject getCriteriaFieldsForLogTypeGroup(JSONObject requestJSONObject) throws Exception {
        JSONObject dbFilterCriteriaFields = new JSONObject();
        String logTypeGroup = requestJSONObject.optString("selectedDBFilterLogType", null);
        dbFilterCriteriaFields.put("dbFilterCriteriaFieldsArray", LogCollectionFilterUtils.getCriteriaFieldsForLogTypeGroup(logTypeGroup));
        dbFilterCriteriaFields.put("dbFilterTypeFieldOptions",LogCollectionFilterUtils.getOptionsForSelectFields(logTypeGroup));
        return dbFilterCriteriaFields;
    }

    public static JSONObject getFilterDetails(JSONObject requestJSONObject) throws Exception {
        return LogCollectionFilterUtils.getFilterDetails(requestJSONObject.getLong("dbFilterID"));
    }

    /**
     * Returns 502 when the name is taken. Otherwise it returns the status from addFilterToDB,
     * where 0 means success.
     */
    public static int saveDBFilterConfiguration(JSONObject request, Long userID) throws Exception {
        String name = request.optString("dbFilterName", null);
        // A filter with this name already exists
        if(LogCollectionFilterUtils.checkIfExistingFilter(name, true).getBoolean("isExisting")){
            return 502;
        }
        String logType = request.optString("dbFilterLogType",null);
        Boolean isExclude = request.getBoolean("isDBFilterExcludeCriteriaSelected");
        // The flag picks both the stored criteria type and which criteria container key is read,
        // so only one of the two containers is ever parsed.
        String criteriaType = isExclude ? "exclude" : "collect_only";
        JSONObject criteria = null;
        String criteriaJSONString = isExclude ? request.optString("dbFilterExcludeCriteriaContainer",null) : request.optString("dbFilterCollectOnlyCriteriaContainer",null);
        // If the chosen container is absent, criteria stays null and is passed on as null.
        if(criteriaJSONString != null){
            criteria = new JSONObject(criteriaJSONString);
        }
        JSONArray dbFilterDeviceGroups = request.getJSONArray("dbFilterDeviceGroups");
        JSONArray dbFilterDevices = request.getJSONArray("dbFilterDevices");
        // Sets drop duplicate IDs. For example, groups [4, 4, 7] become {4, 7}.
        Set<Long> groupIDs = new HashSet<>();
        for (int dbFilterDeviceGroupIndex=0; dbFilterDeviceGroupIndex < dbFilterDeviceGroups.length(); dbFilterDeviceGroupIndex++){
            groupIDs.add(dbFilterDeviceGroups.getLong(dbFilterDeviceGroupIndex));
        }
        Set<Long> deviceIDs = new HashSet<>();
        for (int dbFilterDeviceGroupIndex=0; dbFilterDeviceGroupIndex < dbFilterDevices.length(); dbFilterDeviceGroupIndex++){
            deviceIDs.add(dbFilterDevices.getLong(dbFilterDeviceGroupIndex));
        }
        // The 1 passed here is the same status value that enableDisableFilters stores for an
        // enable action.
        int status = LogCollectionFilterUtils.addFilterToDB(name, Integer.valueOf(1), logType, criteriaType, criteria, groupIDs, deviceIDs, userID);
        // The audit entry is written only after a successful insert, so failed saves leave no
        // audit trail.
        if(status == 0) {
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FILTER, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_CREATE_FILTER", name, "ads.technician_audit.success.message").commitEntry();
        }
        return status;
    }

    public static int enableDisableFilters(JSONObject requestJSONObject) throws Exception {
        Long[] dbFilterIDsArray = JSONUtil.toLongArray(requestJSONObject.getJSONArray("dbFilterIDs"));
        String enableOrDisableAction = requestJSONObject.optString("ACTION", null);
        Integer dbFilterStatus = null;
        ELATechnicianAuditEntry.AuditActions action = null;
        String adsAction = null;
        String auditMessage = "ads.technician_audit.success.message";
        // The ACTION match ignores case. Any other value leaves status, audit action and audit key
        // null, and those nulls are passed on to the utils and the audit entry.
        if ("EnableMultipleDBFilterProfiles".equalsIgnoreCase(enableOrDisableAction)) {
            dbFilterStatus = 1;
            action=ELATechnicianAuditEntry.AuditActions.ENABLE;
            adsAction="AUDIT_ENABLE_FILTER";
        } else if ("DisableMultipleDBFilterProfiles".equalsIgnoreCase(enableOrDisableAction)) {
            dbFilterStatus = 0;
            action=ELATechnicianAuditEntry.AuditActions.DISABLE;
            adsAction="AUDIT_DISABLE_FILTER";
        }
        int status = LogCollectionFilterUtils.enableDisableFilters(dbFilterStatus, dbFilterIDsArray);
        if(status == 0) {
            // Names are looked up after the status change and joined with commas, so two filters
            // give one audit entry such as "a,b".
            List<String> filterNames = LogCollectionFilterUtils.getFilterNames(dbFilterIDsArray, true);
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FILTER, action, adsAction, String.join(",", filterNames), auditMessage).commitEntry();
        }
        return status;
    }

    public static int deleteMultipleDBFilterProfiles(JSONObject requestJSONObject) throws Exception {
        Long[] dbFilterProfileIDs = JSONUtil.toLongArray(requestJSONObject.getJSONArray("dbFilterIDs"));
        // Names are read before the delete runs, so the audit text can still list the filters that
        // were removed.
        List<String> filterNames = LogCollectionFilterUtils.getFilterNames(dbFilterProfileIDs, true);
        int status = LogCollectionFilterUtils.deleteFilters(dbFilterProfileIDs);
        if(status == 0) {
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FILTER, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_FILTER", String.join(",", filterNames), "ads.technician_audit.success.message").commitEntry();
        }
        return status;
    }

    /**
     * Unlike saveDBFilterConfiguration, this method runs no duplicate-name check. It passes null
     * where the save method passes 1.
     */
    public static int updateDBFilterProfile(JSONObject request) throws Exception {
        Long filterID = request.getLong("dbFilterID");
        String name = request.optString("dbFilterName", null);
        String logType = request.optString("dbFilterLogType",null);
        Boolean isExclude = request.getBoolean("isDBFilterExcludeCriteriaSelected");
        String criteriaType = isExclude ? "exclude" : "collect_only";
        JSONObject criteria = null;
        String criteriaJSONString = isExclude ? request.optString("dbFilterExcludeCriteriaContainer", null) : request.optString("dbFilterCollectOnlyCriteriaContainer",null);
        if(criteriaJSONString != null){
            criteria = new JSONObject(criteriaJSONString);
        }
        JSONArray dbFilterDevices = request.getJSONArray("dbFilterDevices");
        JSONArray dbFilterDeviceGroups = request.getJSONArray("dbFilterDeviceGroups");
        Set<Long> newGroups = new HashSet<>();
        for (int dbFilterDeviceGroupIndex=0; dbFilterDeviceGroupIndex < dbFilterDeviceGroups.length(); dbFilterDeviceGroupIndex++){
            newGroups.add(dbFilterDeviceGroups.getLong(dbFilterDeviceGroupIndex));
        }
        Set<Long> newDevices = new HashSet<>();
        for (int dbFilterDeviceIndex=0; dbFilterDeviceIndex < dbFilterDevices.length(); dbFilterDeviceIndex++){
            newDevices.add(dbFilterDevices.getLong(dbFilterDeviceIndex));
        }

        // The group and device sets hold the full new membership, built the same way as in
        // saveDBFilterConfiguration.
        int status = LogCollectionFilterUtils.updateFilterInDB(filterID, name, null, logType, criteriaType, criteria, newGroups, newDevices);
        if(status == 0) {
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FILTER, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_FILTER", name, "ads.technician_audit.success.message").commitEntry();
        }

        return status;
    }

    public static JSONObject importMultipleDBFilterProfiles(HttpServletRequest request, JSONObject requestJSONObject, Long userID) throws Exception {
        JSONObject responseObject = new JSONObject();
        File importedDBFilterFile = null;
        List<String> filtersChosenForOverWrite = null;
        // The import folder is derived from the server.dir system property. Both import paths
        // resolve their file relative to this folder.
        File localImportLocation = new File(System.getProperty("server.dir") + File.separator + "server" + File.separator + "config_imported_localfiles");
        // The presence of this key marks the second pass, where the user picked which existing
        // filters to overwrite from a file imported earlier.
        if (requestJSONObject.has("dbFilterImportFilePathForOverWrite")) {
            importedDBFilterFile = new File(requestJSONObject.optString("dbFilterImportFilePathForOverWrite", null));
            // The client supplies this path, so it is accepted only if it resolves inside the
            // import folder. Otherwise status 5000 is returned.
            if (!isInsideFolder(importedDBFilterFile, localImportLocation)) {
                responseObject.put("STATUS_CODE", 5000);
                return responseObject;
            }
            // The names arrive as a JSON array string that has to be parsed. On the first pass
            // this list stays null.
            filtersChosenForOverWrite = JSONUtil.toList(new JSONArray(requestJSONObject.getString("dbFilterProfileNamesForOverWrite")));
        } else {
            List<UploadedFileItem> listOfUploadedItems = SecurityRequestWrapper.getInstance(request).getMultipartFiles();
            // With no uploaded file there is nothing to import, so 5000 is returned.
            if (listOfUploadedItems.size() == 0){
                responseObject.put("STATUS_CODE", 5000);
                return responseObject;
            }
            // Only the first uploaded item is used, and it is placed under the import folder.
            importedDBFilterFile = LogCollectionFilterImportUtils.getLocalImportFilePath(listOfUploadedItems.get(0).getDiskFileItem(), localImportLocation);
        }
        // The response built here replaces the empty one, so its contents come entirely from
        // importFilters.
        responseObject = LogCollectionFilterImportUtils.importFilters(importedDBFilterFile, filtersChosenForOverWrite, userID);
        return responseObject;
    }

    private static boolean isInsideFolder(File file, File folder) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparing. Path.startsWith
        // matches whole name elements, so /x/config_imported_localfiles/a.xml is inside the
        // folder, /x/config_imported_localfiles2/a.xml is not, and the folder itself also counts
        // as inside.
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }

}
