package com.calvodex.ela.server.filter.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.common.log.filter.core.util.FilterProfileUtils;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.lcfilter.adapter.FilterAdapter;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.json.JSONObject;

/**
 * This class is the on-premise specific adapter for dealing with filters.
 */
public class OnPremFilterAdapterImpl implements FilterAdapter {
    /**
     * This method returns the filter file path from a HttpServletRequest.
     * @param request httpServlet Request
     * @return path
     * @throws Exception while retrieving UploadedFileItem from multipart request
     */
    public String getFilePath(HttpServletRequest request) throws Exception {
        String filePath = System.getProperty("server.dir") + File.separator + "server" + File.separator + "config_imported_localfiles";
        List<UploadedFileItem> listOfUploadedItems = SecurityRequestWrapper.getInstance(request).getMultipartFiles();
        DiskFileItem uploadedFileItem = listOfUploadedItems.get(0).getDiskFileItem();
        String uploadedFileName = uploadedFileItem.getName();
        return filePath + "\\" + uploadedFileName;
    }

    /**
     * Returns the name of a user given the ID.
     * @param userID Primary Key to access persistence table
     * @return name
     * @throws DataAccessException if error in retrieving data
     */
    public String getUserName(Long userID) throws DataAccessException {

        SelectQuery query = new SelectQueryImpl(Table.getTable("AAALogin"));
        query.addSelectColumn(Column.getColumn("AAALogin", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AAALogin", "USER_ID"), userID, 0));

        DataObject selectedDBFilterDO = DBHandler.getPersistenceObject().get(query);
        Row dbUserFilterRow = selectedDBFilterDO.getRow("AAALogin");
        String userName = (String)dbUserFilterRow.get("NAME");
        return userName;


    }

    /**
     * This method checks whether a user can modify the given filterIDs
     * @param requestJSONObject Request JSON
     * @param technicianId user appraising action to filters
     * @return true if can operate else false
     * @throws Exception if error while fetching data
     */
    public boolean isModifiable(JSONObject requestJSONObject, long technicianId) throws Exception{

        if(requestJSONObject.optJSONArray("dbFilterIDs") != null) {
        Long[] dbFilterIDsArray = JSONUtil.toLongArray(requestJSONObject.optJSONArray("dbFilterIDs"));
        String action = requestJSONObject.getString("OPERATION");
        if ("ENABLE_PROFILE".equalsIgnoreCase(action) || "DISABLE_PROFILE".equalsIgnoreCase(action) || "DELETE_PROFILE".equalsIgnoreCase(action)) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterUser"));
            query.addSelectColumn(Column.getColumn("ITSLCFilterUser", "*"));

            DataObject filterDO = DBHandler.getPersistenceObject().get(query);


            for (int i = 0; i < dbFilterIDsArray.length; i++) {
                Criteria criteria = new Criteria(Column.getColumn("ITSLCFilterUser", "ID"), dbFilterIDsArray[i], 0);
                Row user = filterDO.getRow("ITSLCFilterUser", criteria);
                long userId = (long) user.get("USER_ID");
                boolean isAdmin = UserHandler.isAdmin(technicianId);
                if (!isAdmin && userId != technicianId) {
                    return false;
                }
            }
        }
    }
        return true;
    }

    /**
     * No predefined filter criteria is used in on-premise configuration.
     *
     * @return null
     */
    public Criteria getPredefinedFilters(){    return null; }

    /**
     * It gets input stream from file being imported
     * @param request HttpRequest Request
     * @param requestJSON Request JSON
     * @return input stream of the file
     */
    public InputStream getInputStreamFromImportFile(HttpServletRequest request, JSONObject requestJSON) throws Exception {

        File localCopyOfUploadedFile = null;

        if (requestJSON.has("dbFilterImportFilePathForOverWrite")) {
            localCopyOfUploadedFile = new File(requestJSON.optString("dbFilterImportFilePathForOverWrite", null));
            File importFolder = new File(System.getProperty("server.dir") + File.separator + "server" + File.separator + "config_imported_localfiles");
            String importFolderPath = importFolder.getCanonicalPath() + File.separator;
            if (!localCopyOfUploadedFile.getCanonicalPath().startsWith(importFolderPath)) {
                return null;
            }
            return new FileInputStream(localCopyOfUploadedFile);
        }

        List<UploadedFileItem> listOfUploadedItems = SecurityRequestWrapper.getInstance(request).getMultipartFiles();

        if (listOfUploadedItems.size() == 0) {
            return null;
        }

        File localImportLocation = new File(System.getProperty("server.dir") + File.separator + "server" + File.separator + "config_imported_localfiles");
        DiskFileItem uploadedFileItem = listOfUploadedItems.get(0).getDiskFileItem();
        if (uploadedFileItem != null && localImportLocation != null) {
            if (!localImportLocation.exists()) {
                localImportLocation.mkdirs();
            } else if (!localImportLocation.isDirectory()) {
                return null;
            }

            if (!uploadedFileItem.isFormField()) {
                String uploadedFileName = new File(uploadedFileItem.getName()).getName();
                localCopyOfUploadedFile = new File(localImportLocation, uploadedFileName);
                // Remove the old file if any with the same name.
                if (localCopyOfUploadedFile.exists()) {
                    localCopyOfUploadedFile.delete();
                }
                uploadedFileItem.write(localCopyOfUploadedFile);
                return new FileInputStream(localCopyOfUploadedFile);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Converts {@link Object} severity to String or int depending on the value of boolean formatData
     * @param severity Severity either level or string format to be converted
     * @param formatData decides in which format severity to be converted
     * @param logType Log Type to be used for finding the type of severity to be formatted, ony decides  windows and Syslog
     * @return Object based on formatData and logType
     */
    public Object convertSeverity(Object severity, boolean formatData, String logType) throws Exception {
        Object result = null;

        if(formatData){
            switch (logType){
                case "Windows" :
                    result = WindowsSeverityConverter.convertString((String)severity,2);
                    break;
                case "Syslog" :
                    result =SyslogSeverityConverter.convertString((String)severity,2);
                    break;
                default:
                    result = severity;
                    break;
            }
        }else{
            switch (logType){
                case "Windows" :
                    result = WindowsSeverityConverter.convert((String)severity);
                    break;
                case "Syslog" :
                    result = SyslogSeverityConverter.convert((String)severity);
                    break;
                default:
                    result = severity;
                    break;
            }
        }

        return result;
    }

    /**
     * Method required for adding audit entry.
     * @param filterNames filter names
     * @param action action performed
     */
    public void handleAuditing(String action, List<String> filterNames) {
        switch (action){
            case "ADDED": {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FILTER, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_CREATE_FILTER", String.join(",", filterNames), "ads.technician_audit.success.message").commitEntry();
                break;
            } case "ENABLED": {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FILTER, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_FILTER", String.join(",", filterNames), "ads.technician_audit.success.message").commitEntry();
                break;
            } case "DISABLED": {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FILTER, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_FILTER", String.join(",", filterNames), "ads.technician_audit.success.message").commitEntry();
                break;
            } case "DELETED": {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FILTER, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_FILTER", String.join(",", filterNames), "ads.technician_audit.success.message").commitEntry();
                break;
            } case "UPDATED": {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FILTER, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_FILTER", String.join(",", filterNames), "ads.technician_audit.success.message").commitEntry();
                break;
            }
        }
    }

    /**
     * Returns flag to signify whether accessControl object allows the access
     * @param accessControl object having the info of user accessible resources
     * @return true if accessible else false
     * @throws Exception if error while accessing data
     */
    @Override
    public boolean isAccessible(UserAccessResource accessControl) throws Exception {
        return true;
    }


    /**
     * This method will add the corresponding filter to filter profile
     * @param filterID Id of the filter
     * @param criteria filter criteria
     * @param allDevices devices associated with filter
     * @param criteriaType type of criteria used in filter
     * @param processAtLC flag mentioning where filter should be processed
     **/
    public void addProfile(Long filterID, JSONObject criteria, HashSet<Long> allDevices, String criteriaType, boolean processAtLC) {
        FilterProfileUtils.addProfile(filterID, criteria, allDevices, criteriaType, processAtLC);
    }

    /**
     * This method will update corresponding filter profile
     * @param filterID Id of the filter
     * @param criteria filter criteria
     * @param allDevices devices associated with filter
     * @param criteriaType type of criteria used in filter
     * @param processAtLC flag mentioning where filter should be processed
     **/
    public void updateProfile(Long filterID, JSONObject criteria, HashSet<Long> allDevices, String criteriaType, boolean processAtLC) {
        String className = "FilterProfile" + filterID + "_0";
        if( FilterProfileUtils.isProfileAdded(filterID) ) {
            String existingClassName = FilterProfileUtils.getProfile(filterID).getClassName();
            if(existingClassName!=null && existingClassName.contains("_")){
                    className = "FilterProfile" + filterID + "_" + (Integer.parseInt(existingClassName.split("_")[1]) + 1);
            }
        }
        FilterProfileUtils.deleteProfile(filterID);
        FilterProfileUtils.addProfile(filterID, className, criteria, allDevices, criteriaType, processAtLC);
    }

    /**
     * This method will update the filter profile status as enabled
     * @param filterID Id of the filter
     **/
    public void enableProfile(Long filterID) {
        FilterProfileUtils.enableProfile(filterID);
    }

    /**
     * This method will update the filter profile status as disabled
     * @param filterID Id of the filter
     **/
    public void disableProfile(Long filterID) {
        FilterProfileUtils.disableProfile(filterID);
    }

    /**
     * This method will delete the filter profile
     * @param filterID Id of the filter
     **/
    public void deleteProfile(Long filterID) {
        FilterProfileUtils.deleteProfile(filterID);
    }

    /**
     * No feature will be limited in on-premise configuration
     * @param featureName Name of the feature to be checked for.
     * @return true if feature is restricted
     */
    public boolean isFeatureRestricted(String featureName) {
        return false;
    }

    public DocumentBuilder getDocumentBuilder(){
        Properties features = new Properties();
        features.put("http://apache.org/xml/features/disallow-doctype-decl", true);
        features.put("http://xml.org/sax/features/external-general-entities", false);
        features.put("http://xml.org/sax/features/external-parameter-entities", false);

        return SecurityUtil.getDocumentBuilder(false, false, features);
    }

    /**
     * Method to Update Filter through Sync.
     * @param allDevices devices for which update has to be broadcast
     * @param operation operation to be performed on Filter
     * @throws DataAccessException if error while fetching data from DB
     */
    public void handleFilterSyncUpdate(HashSet<Long> allDevices, LCModifiedOperation operation) throws DataAccessException {
        try {
            for (Long device : allDevices) {
                LCUpdateRequestManager.getInstance().handleUpdateRequest(device, operation, LCModifiedCategory.FILTER);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
