/*
 * Serves the license-management screens: it lists every directory with user counts and
 * license-schedule settings, pages through a directory's licensed users, unassigns licenses by
 * calling IDMManageUserHandler.deleteUser for each user, and creates or updates a directory's
 * license schedule. A directory's schedule is found by the name "Manage License Scheduler -
 * <directory id>". It is stored as an IDMFSchedulerConfig row joined to an
 * IDMFLicenseSchedulerConfig row whose SCHEDULE_ID holds the scheduler's SCHEDULER_CONFIG_ID. The
 * scheduler is told to run IDMManageLicenseSchedule, which reads that license row back. Every
 * public method catches all exceptions, logs them and returns whatever it had built so far, so
 * callers may receive a partial or empty object.
 */
package com.calvodex.idmf.fw.license.manage;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.directory.IDMDirectory;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.license.IDMLicenseHandler;
import com.calvodex.idmf.fw.reports.IDMReportsHandler;
import com.calvodex.idmf.fw.scheduler.IDMSchedulerHandler;
import com.calvodex.idmf.fw.user.IDMManageUserHandler;

import java.sql.Connection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation for Mange License Mechanism
 */
public class IDMManageLicenseImpl implements IDMManageLicenseInterface {

    public static Logger logger = Logger.getLogger(IDMManageLicenseImpl.class.getName());
    
    /**
     * Saved as SCHEDULER_CLASS_NAME so the scheduler runs IDMManageLicenseSchedule; renaming or
     * moving that class means changing this string too.
     */
    public static final String MANAGE_LICENSE_SCHEDULER_CLASS_NAME = "com.calvodex.idmf.fw.license.manage.IDMManageLicenseSchedule";
    /**
     * Prefix of every license schedule name, with the directory id appended: directory 42 gives
     * "Manage License Scheduler - 42". updateDirectoryLicenseConfig finds an existing schedule by
     * that exact name.
     */
    public static final String MANAGE_LICENSE_SCHEDULER_NAME = "Manage License Scheduler";
    /**
     * Get Directories with License Config details
     * @return JSONObject
     */
    @Override
    public JSONObject getDirectoriesLicenseDetails() {
        String TYPE = IDMResources.ResourceType.DIRECTORY.getResType();
        JSONObject resp = new JSONObject();
        JSONArray directories = new JSONArray();
        try {
            // Loads all directories together with their type rows in one query; each type row
            // supplies the IMPL_CLASS used below to count users in a directory-specific way.
            SelectQuery directoriesQuery = DBUtil.getJoinQuery("IDMFDirectories", "IDMFDirectoryTypes", "DIRECTORY_TYPE_ID", "DIRECTORY_TYPE_ID", 2, null);
            directoriesQuery.addSelectColumn(Column.getColumn("IDMFDirectories", "*"));
            directoriesQuery.addSelectColumn(Column.getColumn("IDMFDirectoryTypes", "*"));
            DataObject directoriesDO = CommonUtil.getPersistence().get(directoriesQuery);
            Iterator directoriesItr = directoriesDO.getRows("IDMFDirectories");
            while (directoriesItr.hasNext()) {
                Row directoryRow = (Row) directoriesItr.next();
                // Picks the type row matching this directory out of the same DataObject, so no
                // extra query runs per directory.
                Row directoryTypeRow = directoriesDO.getRow("IDMFDirectoryTypes", new Criteria(Column.getColumn("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID"), directoryRow.get("DIRECTORY_TYPE_ID"), QueryConstants.EQUAL));
                // A fresh instance of the type's implementation class is made by reflection for
                // each directory. A missing or wrong class name throws and ends the whole listing.
                IDMDirectory directoryImpl = ((IDMDirectory) Class.forName((String) directoryTypeRow.get("IMPL_CLASS")).newInstance());
                JSONObject directoryAttrs = com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(directoryRow);
                // TOTAL_USERS is counted by the directory implementation, while MANAGED_USERS is
                // counted by the license handler, so the two figures come from different code.
                directoryAttrs.put("TOTAL_USERS", directoryImpl.getActiveUsersCount((Long) directoryRow.get("DIRECTORY_ID")));
                directoryAttrs.put("MANAGED_USERS", IDMLicenseHandler.getManagedUsersCountForDirectory((Long) directoryRow.get("DIRECTORY_ID")));

                // A null result means no license schedule was saved for this directory; then only
                // the two empty filter arrays are added.
                JSONObject licenseSchedulerConfig = IDMLicenseHandler.getLicenseSchedulerConfig((Long) directoryRow.get("DIRECTORY_ID"));
                if(licenseSchedulerConfig != null) {
                    JSONObject schedulerConfigAttrs = IDMSchedulerHandler.getSchedulerConfiguration(licenseSchedulerConfig.getLong("SCHEDULER_CONFIG_ID"));
                    // FILTER_PARAMS holds the text of the CRITERIA object saved by
                    // updateDirectoryLicenseConfig; either list may be absent and then defaults to
                    // an empty array.
                    JSONObject paramsObj = new JSONObject(licenseSchedulerConfig.getString("FILTER_PARAMS"));
                    JSONArray manageLicenseFilter = paramsObj.has("MANAGE_LICENSE") ? paramsObj.getJSONArray("MANAGE_LICENSE") : new JSONArray();
                    JSONArray unmanageLicenseFilter = paramsObj.has("UNMANAGE_LICENSE") ? paramsObj.getJSONArray("UNMANAGE_LICENSE") : new JSONArray();
                    directoryAttrs.put("MANAGE_LICENSE_FILTER", manageLicenseFilter);
                    directoryAttrs.put("UNMANAGE_LICENSE_FILTER", unmanageLicenseFilter);

                    directoryAttrs.put("SCHEDULE_ID", licenseSchedulerConfig.getLong("SCHEDULE_ID"));
                    directoryAttrs.put("IS_LICENSE_SCHEDULE_ENABLED", licenseSchedulerConfig.getBoolean("IS_ENABLED"));
                    directoryAttrs.put("SCHEDULE_TYPE", licenseSchedulerConfig.getLong("SCHEDULER_TYPE"));
                    directoryAttrs.put("SCHEDULE_TIME_HOUR", schedulerConfigAttrs.getInt("TIME_OF_DAY"));
                    directoryAttrs.put("SCHEDULE_TIME_MIN", schedulerConfigAttrs.getInt("MIN_OF_HOUR"));
                    // Day of week is added only for weekly schedules and date of month only for
                    // monthly ones; other types return hour and minute alone.
                    if (licenseSchedulerConfig.getLong("SCHEDULER_TYPE") == IDMSchedulerHandler.SCHEDULER_TYPE.WEEKLY.getSchedulerTypeId())  {
                        directoryAttrs.put("SCHEDULE_WEEK", schedulerConfigAttrs.getInt("DAY_OF_WEEK"));
                    } else if(licenseSchedulerConfig.getLong("SCHEDULER_TYPE") == IDMSchedulerHandler.SCHEDULER_TYPE.MONTHLY.getSchedulerTypeId()) {
                        directoryAttrs.put("SCHEDULE_MONTH", schedulerConfigAttrs.getInt("DATE_OF_MONTH"));
                    }
                } else {
                    // Both filter keys are present in every directory entry, configured or not, so
                    // clients need not test for them.
                    directoryAttrs.put("MANAGE_LICENSE_FILTER", new JSONArray());
                    directoryAttrs.put("UNMANAGE_LICENSE_FILTER", new JSONArray());
                }

                JSONObject directory = new JSONObject();
                directory.put("id", directoryRow.get("DIRECTORY_ID"));
                directory.put("type", TYPE);
                directory.put("attributes", directoryAttrs);

                directories.put(directory);
            }
            // Set only after every directory has been processed, so an exception on any directory
            // returns an object without "data".
            resp.put("data", directories);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Get managed users
     * @param request JSONObject request
     * @Sample Request
     *  DIRECTORY_ID: {{DIRECTORY_ID}}
     *  PAGE_SIZE : 10,
     *  PAGE_NUMBER : 3
     *  search
     * [  {
     * "name": "EMAIL_ID",
     *      "nop": "starts with",
     *      "value": "{{VALUE}}"}   ]
     * @return JSONObject
     */
    @Override
    public JSONObject getManagedUsers(JSONObject request) {
        String TYPE = IDMResources.ResourceType.LICENSED_USER.getResType();
        JSONObject resp = new JSONObject();
        JSONObject meta = new JSONObject();
        JSONArray users = new JSONArray();

        Connection connection = null;
        DataSet dataSet = null;

        try {
            // Defaults are page 1 and 25 rows per page when the request leaves them out.
            Integer pageNumber = request.optInt("PAGE_NUMBER", 1);
            Integer pageSize = request.optInt("PAGE_SIZE", 25);
            // search arrives as a JSON string, not an array, and is parsed here; without it the
            // resource query is generated with a null search.
            JSONArray search = request.has("search") ? new JSONArray(request.getString("search")) : null;
            Long directoryID = Long.parseLong(request.getString("DIRECTORY_ID"));

            // The IDMFResources entry named "licensed-users" drives the columns and filters of the
            // generated query.
            String resourceName = "licensed-users";
            JSONObject requestParams = new JSONObject();
            requestParams.put("search", search);
            requestParams.put("RESOURCE_NAME", resourceName);

            Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
            requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));
            SelectQuery query = IDMReportsHandler.generateResourceQuery(requestParams);
            Criteria cri = query.getCriteria();
            // The directory filter is ANDed with any criteria the generated query already has, so
            // only users of the requested directory are returned.
            Criteria criteria = new Criteria(Column.getColumn("IDMFUsers", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL);
            if (cri != null) {
                criteria = criteria.and(cri);
            }
            query.setCriteria(criteria);
            Range range = DBUtil.constructRange(pageNumber, pageSize);
            // The total is counted before setRange, so it covers every matching user rather than
            // one page, and it feeds the pagination meta.
            int totalCount = (int) DBUtilHandler.getTotalCount(query);
            JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
            query.setRange(range);

            // A raw DataSet over its own connection; both are closed in the finally block, also
            // when an error occurs.
            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                // Each result row becomes the attributes object; USER_ID must be among the
                // selected columns or getLong throws and the response carries no data.
                JSONObject userAttributes = JSONUtil.datasetToJson(dataSet);
                JSONObject user = new JSONObject();
                user.put("id", userAttributes.getLong("USER_ID"));
                user.put("type", TYPE);
                user.put("attributes", userAttributes);

                users.put(user);
            }
            resp.put("data", users);
            resp.put("meta", meta);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return resp;
    }

    /**
     * Delete all Users under a directory
     * @param directoryID Long
     * @return JSONObject
     */
    @Override
    public JSONObject unassignLicenseToAllUsers(Long directoryID) {
        JSONObject resp = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            StringBuilder remarks = new StringBuilder();
            JSONArray errors = new JSONArray();
            // All IDMFUsers rows of the directory are loaded and each is passed to
            // IDMManageUserHandler.deleteUser in its own call; no transaction spans the loop here.
            DataObject usersDO = DBUtil.getDataObject("IDMFUsers", "DIRECTORY_ID", directoryID);
            Iterator userRows = usersDO.getRows("IDMFUsers");
            while (userRows.hasNext()) {
                JSONObject data = new JSONObject();
                Row userRow = (Row) userRows.next();
                data.put("id", userRow.get("USER_ID"));
                JSONObject deletedUserDetails = IDMManageUserHandler.deleteUser(data);
                // A result carrying ERROR is reported for that user under DISPLAY_NAME, or
                // LOGIN_NAME when no display name exists; otherwise the name is collected for the
                // success remark.
                if (deletedUserDetails.has("ERROR")) {
                    errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.optString("DISPLAY_NAME", deletedUserDetails.getString("LOGIN_NAME")), deletedUserDetails.getString("ERROR")));
                }else {
                    remarks.append(deletedUserDetails.optString("DISPLAY_NAME", deletedUserDetails.getString("LOGIN_NAME"))).append(", ");
                }
            }

            // Turns "A, B, C, " into readable text: the trailing comma sits at length-2 and is
            // deleted, giving "A, B, C ", then the last remaining comma becomes a space plus the
            // localized conjunction, giving "A, B <conj> C ". A single name "A, " just becomes "A
            // ".
            if (remarks.length() > 0) {
                int lastIndex = remarks.lastIndexOf(",");
                if(lastIndex == remarks.length()-2) {
                    remarks = remarks.deleteCharAt(lastIndex);
                }
                lastIndex = remarks.lastIndexOf(",");
                if(lastIndex >= 0) {
                    remarks.replace(lastIndex, lastIndex+1, " " + rb.getString("idmf.common.conj.and"));
                }
                resp.put("remarks", remarks.toString());
            }

            if(errors.length() > 0) {
                // A general error entry is appended after the per-user ones, so "errors" appears
                // only when at least one deletion reported an error.
                errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
                resp.put("errors", errors);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Unassign the license for the provided user ids
     * @param userIDs
     * @Sample Request
     *  [  25645 ]
     * @return JSONObject
     */
    @Override
    public JSONObject unassignLicenseToUsers(JSONArray userIDs) {
        StringBuilder remarks = new StringBuilder();
        JSONObject resp = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONArray errors = new JSONArray();
            // Each entry is parsed with Long.parseLong; a non-numeric entry throws and stops the
            // loop, and the response then reports none of the users handled before it.
            for(int itr = 0 ; itr < userIDs.length(); itr++) {
                JSONObject data = new JSONObject();
                data.put("id", Long.parseLong(userIDs.getString(itr)));
                JSONObject deletedUserDetails = IDMManageUserHandler.deleteUser(data);
                if (deletedUserDetails.has("ERROR")) {
                    errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.optString("DISPLAY_NAME", deletedUserDetails.getString("LOGIN_NAME")), deletedUserDetails.getString("ERROR")));
                } else {
                    remarks.append(deletedUserDetails.optString("DISPLAY_NAME", deletedUserDetails.getString("LOGIN_NAME"))).append(", ");
                }
            }

            // Same trimming as in unassignLicenseToAllUsers: the trailing comma is removed and the
            // last comma is replaced by the localized conjunction.
            if (remarks.length() > 0) {
                int lastIndex = remarks.lastIndexOf(",");
                if(lastIndex == remarks.length()-2) {
                    remarks = remarks.deleteCharAt(lastIndex);
                }
                lastIndex = remarks.lastIndexOf(",");
                if(lastIndex >= 0) {
                    remarks.replace(lastIndex, lastIndex+1, " " + rb.getString("idmf.common.conj.and"));
                }
                resp.put("remarks", remarks.toString());
            }

            if(errors.length() > 0) {
                errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
                resp.put("errors", errors);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Update License Configuration
     * @param request JSONObject request
     * @Sample Request
     *  CRITERIA : {
     *      MANAGE_LICENSE : [{
     *          "name":"users",
     *          "nop":"{{DISTINGUISHED_NAME}}",
     *          "type":"multiple"
     *      }],
     *      UNMANAGE_LICENSE : [{
     *          "name":"computers",
     *          "nop":"{{DISTINGUISHED_NAME}}",
     *          "type":"multiple"
     *      }]},
     *
     *      SCHEDULE_INFO : {
     *         "SCHEDULE_TYPE" : 1,
     *         "SCHEDULE_TIME_HOUR" : 10,
     *         "SCHEDULE_TIME_MIN" : 50
     *       },
     *   IS_ENABLED : true,
     *   RUN_NOW : true
     * @return JSONObject
     */
    @Override
    public JSONObject updateDirectoryLicenseConfig(JSONObject request) {
        JSONObject resp = new JSONObject();
        JSONObject data = null;
        try {
            // data.id is the directory id; it names the scheduler and links the license row to the
            // directory.
            data = request.getJSONObject("data");
            Persistence persistence = CommonUtil.getPersistence();
            JSONObject schedulerConfig = new JSONObject();
            // CRITERIA is saved verbatim as FILTER_PARAMS and is also what RUN_NOW applies below.
            JSONObject filterParams = request.getJSONObject("CRITERIA");
            JSONObject schedulerDetails = request.getJSONObject("SCHEDULE_INFO");
            Long schedulerTypeId = schedulerDetails.getLong("SCHEDULE_TYPE");
            String schedulerName = MANAGE_LICENSE_SCHEDULER_NAME + " - " + data.getLong("id");
            IDMSchedulerHandler.SCHEDULER_TYPE schedulerType = IDMSchedulerHandler.SCHEDULER_TYPE.getSchedulerType(schedulerTypeId);
            // Weekly and monthly schedules take a single day or date wrapped in a one-element
            // array; other types get neither key.
            if(schedulerType == IDMSchedulerHandler.SCHEDULER_TYPE.WEEKLY) {
                schedulerConfig.put("DAYS_OF_WEEK", new int[]{schedulerDetails.getInt("SCHEDULE_WEEK")});
            } else if(schedulerType == IDMSchedulerHandler.SCHEDULER_TYPE.MONTHLY) {
                schedulerConfig.put("DATES_OF_MONTH", new int[]{schedulerDetails.getInt("SCHEDULE_MONTH")});
            }
            schedulerConfig.put("SCHEDULER_CLASS_NAME", MANAGE_LICENSE_SCHEDULER_CLASS_NAME);
            // Hour and minute are copied as sent; the update branch below replaces them with their
            // string forms before calling the scheduler.
            schedulerConfig.put("HOURS", schedulerDetails.get("SCHEDULE_TIME_HOUR"));
            schedulerConfig.put("MINUTES", schedulerDetails.get("SCHEDULE_TIME_MIN"));
            schedulerConfig.put("SCHEDULER_TYPE", schedulerTypeId);
            schedulerConfig.put("SCHEDULE_FREQUENCY",schedulerType.toString());
            // The new schedule waits for its calendar time; the criteria are applied at once only
            // through RUN_NOW below.
            schedulerConfig.put("START_INSTANTLY", false);

            // Finds an existing schedule by its name, joined to the license row whose SCHEDULE_ID
            // equals SCHEDULER_CONFIG_ID; no IDMFSchedulerConfig table in the result means none
            // exists yet.
            Criteria schedulerCriteria = new Criteria(Column.getColumn("IDMFSchedulerConfig", "SCHEDULER_NAME"), schedulerName, QueryConstants.EQUAL);
            SelectQuery schedulerQuery = DBUtil.getJoinQuery("IDMFSchedulerConfig", "IDMFLicenseSchedulerConfig", "SCHEDULER_CONFIG_ID", "SCHEDULE_ID", 2, schedulerCriteria);
            schedulerQuery.addSelectColumn(Column.getColumn("IDMFSchedulerConfig", "*"));
            schedulerQuery.addSelectColumn(Column.getColumn("IDMFLicenseSchedulerConfig", "*"));
            DataObject schedulerDO = persistence.get(schedulerQuery);
            Row schedulerConfigRow;

            // Create a scheduler If Previously no Scheduler was configured for the Directory
            if(!schedulerDO.containsTable("IDMFSchedulerConfig")){
                schedulerConfigRow = new Row("IDMFSchedulerConfig");
                schedulerConfigRow.set("SCHEDULER_NAME", schedulerName);
                schedulerConfigRow.set("SCHEDULER_CLASS_NAME", schedulerConfig.getString("SCHEDULER_CLASS_NAME"));
                schedulerConfigRow.set("SCHEDULER_TYPE", schedulerTypeId);
                schedulerDO.addRow(schedulerConfigRow);

                Row licenseSchedulerRow = new Row("IDMFLicenseSchedulerConfig");
                licenseSchedulerRow.set("DIRECTORY_ID", data.getLong("id"));
                // The license row is linked to the new scheduler row's SCHEDULER_CONFIG_ID, and
                // both rows are written in a single persistence.add call.
                licenseSchedulerRow.set("SCHEDULE_ID", schedulerConfigRow.get("SCHEDULER_CONFIG_ID"));
                licenseSchedulerRow.set("FILTER_PARAMS", filterParams.toString());
                // A newly created schedule is stored as enabled, whatever IS_ENABLED the request
                // carries.
                licenseSchedulerRow.set("IS_ENABLED", true);

                schedulerDO.addRow(licenseSchedulerRow);

                persistence.add(schedulerDO);

                // The id is read from the row after persistence.add and passed to the scheduler,
                // so the calendar job refers to the stored configuration.
                schedulerConfig.put("SCHEDULER_CONFIG_ID", schedulerConfigRow.get("SCHEDULER_CONFIG_ID"));
                IDMSchedulerHandler.createCalendarScheduler(schedulerConfig);
                // postUpdate is called only in this creation branch, with the new scheduler row as
                // JSON.
                postUpdate(com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(schedulerConfigRow));
            } else { // Update the scheduler If previously Scheduler is configured for the Directory
                schedulerConfig.put("HOURS", String.valueOf(schedulerDetails.getInt("SCHEDULE_TIME_HOUR")));
                schedulerConfig.put("MINUTES", String.valueOf(schedulerDetails.getInt("SCHEDULE_TIME_MIN")));
                // Only the first row matching the name is used.
                schedulerConfigRow = schedulerDO.getFirstRow("IDMFSchedulerConfig");
                // With an unchanged type, the schedule is updated along with the license row's
                // filters and enabled flag; with a changed type, only the stored type and the
                // schedule itself are updated.
                if(schedulerTypeId.equals(schedulerConfigRow.get("SCHEDULER_TYPE"))) {

                    //update scheduler
                    IDMSchedulerHandler.updateScheduler((Long)schedulerConfigRow.get("SCHEDULER_CONFIG_ID"), schedulerConfig);

                    Row licenseSchedulerRow = schedulerDO.getFirstRow("IDMFLicenseSchedulerConfig");
                    licenseSchedulerRow.set("FILTER_PARAMS", filterParams.toString());

                    // enable/disable scheduler
                    if(request.getBoolean("IS_ENABLED") != (boolean) licenseSchedulerRow.get("IS_ENABLED")) {
                        // The stored flag follows the request only when the scheduler reports
                        // success, so the row matches what the scheduler actually did.
                        boolean isSuccess = IDMSchedulerHandler.enableDisableScheduler((Long)schedulerConfigRow.get("SCHEDULER_CONFIG_ID"), request.getBoolean("IS_ENABLED"));
                        if(isSuccess) {
                            licenseSchedulerRow.set("IS_ENABLED", request.getBoolean("IS_ENABLED"));
                        }
                    }
                    schedulerDO.updateRow(licenseSchedulerRow);
                } else {
                    // scheduler type changed - store the new type and update the scheduler
                    schedulerConfigRow.set("SCHEDULER_TYPE", schedulerTypeId);
                    schedulerDO.updateRow(schedulerConfigRow);
                    schedulerConfig.put("HOURS", String.valueOf(schedulerDetails.getInt("SCHEDULE_TIME_HOUR")));
                    schedulerConfig.put("MINUTES", String.valueOf(schedulerDetails.getInt("SCHEDULE_TIME_MIN")));
                    //update scheduler
                    IDMSchedulerHandler.updateScheduler((Long)schedulerConfigRow.get("SCHEDULER_CONFIG_ID"), schedulerConfig);
                }
                // A single update call writes whichever rows were marked as changed above.
                persistence.update(schedulerDO);
            }

            // Run Now checked - Run all criteria now

            if(request.getBoolean("RUN_NOW")) {
                // Unassigning runs before assigning, and only the unassign result becomes the
                // response; the assign result is not returned.
                if(filterParams.has("UNMANAGE_LICENSE")) {
                    resp = IDMDirectoryUtils.unassignLicense(data.getLong("id"), filterParams.getJSONArray("UNMANAGE_LICENSE"));
                }
                if(filterParams.has("MANAGE_LICENSE")) {
                    // schedulerConfigRow is set in both branches above, so its SCHEDULER_CONFIG_ID
                    // is available here whether the schedule was created or updated.
                    IDMDirectoryUtils.assignLicense(data.getLong("id"), (Long) schedulerConfigRow.get("SCHEDULER_CONFIG_ID") , filterParams.getJSONArray("MANAGE_LICENSE"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Hook called right after a new license schedule is created, receiving the scheduler row as
     * JSON; it does nothing here.
     */
    public void postUpdate(JSONObject data) {
        // Can be overridden in impl class
    }

}
