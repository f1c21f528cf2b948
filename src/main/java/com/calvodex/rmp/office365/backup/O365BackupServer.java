package com.calvodex.rmp.office365.backup;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxManager;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has only static methods and no fields, so concurrent callers share nothing but the
 * database rows each method reads and writes.
 */
public class O365BackupServer {
    /**
     * Returns a page of the exchange backup schedules of an account
     *
     * @return JSONObject
     */
    public static JSONObject getSchedules(JSONObject scheduleParams) {
        // Builds one query for an account's schedules and runs it twice. The first run has no page
        // range and counts the matches; the second run fetches one page. Each fetched row is then
        // filled in with scheduler status, frequency, last-run counts, mailbox count and
        // automation policy. On any exception the error is logged and the partly filled result is
        // returned, which may lack SCHEDULES.
        LogWriter.office365.log(Level.FINE, "API Called: O365BackupServer.getSchedules");
        JSONObject schedulesInfo = new JSONObject();
        JSONArray schedules = new JSONArray();
        try {
            Long accountId = scheduleParams.getLong("O365_ACCOUNT_ID");
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();

            //User params
            String backupName = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "backupName"), "UTF-8");
            // The page size falls back to 10 rows when the caller sends no tableLimit.
            int pageLimit = scheduleParams.has("tableLimit") ? scheduleParams.getInt("tableLimit") : 10;

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
            // Rows are sorted by BACKUP_ID in descending order. The count query and the page query
            // share this order, so the page offsets refer to the same sequence.
            query.addSortColumn(new SortColumn("RMPO365BackupSchedule", "BACKUP_ID", false));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), accountId, 0);

            // The IS_DELETED filter is added only when the caller supplies the flag. Without it,
            // soft-deleted and live schedules are both returned.
            if (scheduleParams.has("IS_DELETED")) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"), Boolean.valueOf(scheduleParams.getBoolean("IS_DELETED")), 0));
            }
            if (!backupName.isEmpty()) {
                // The name filter uses the value as escaped by O365BackupUtil.mickeyCriteriaEscape
                // rather than the raw decoded text.
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME"), O365BackupUtil.mickeyCriteriaEscape(backupName), 12, false));
            }
            if (GeneralUtil.isRMPIntegratedToOMP()) {
                // RoleHandler is loaded by name at run time, so this class has no compile-time
                // reference to it; a ClassNotFoundException here falls into the outer catch and
                // the method returns without SCHEDULES.
                String extTechnicianClassname = "com.calvodex.o365.server.authentication.account.RoleHandler";
                Class<?> extTechnicianClass = Class.forName(extTechnicianClassname);
                Class<?>[] argTypes = new Class<?>[]{Long.class, Long.class};
                Method extTechnicianMethod = extTechnicianClass.getMethod("isSuperAdmin", argTypes);
                // isSuperAdmin is invoked as a static method because the target is null. It is
                // passed the current user's ID and the account ID, and its Boolean result is
                // unboxed.
                boolean isSuperAdmin = (Boolean) extTechnicianMethod.invoke(null, AuthUtil.getUserCredential().getUserId(), accountId);
                // A user who is not a super admin sees only schedules that have a row in
                // RMPO365ScheduleVSTechnician for their user ID; insertScheduleVsTechnician writes
                // those rows when a schedule is created in integrated mode.
                if (!isSuperAdmin) {
                    Join technicianJoin = new Join("RMPO365BackupSchedule", "RMPO365ScheduleVSTechnician",
                            new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
                    query.addJoin(technicianJoin);
                    Criteria technicianCriteria = new Criteria(Column.getColumn("RMPO365ScheduleVSTechnician", "TECHNICIAN_ID"), AuthUtil.getUserCredential().getUserId(), 0);
                    criteria = criteria.and(technicianCriteria);
                }
            } else {
                if (scheduleParams.has("forAutomation")) {
                    // Only in non-integrated mode does forAutomation narrow the result by the
                    // backup IDs from O365BackupUtil.getAssociatedBackupIds.
                    List<Long> associatedBackupIds = O365BackupUtil.getAssociatedBackupIds();
                    criteria = criteria.and(new Criteria(new Column("RMPO365BackupSchedule", "BACKUP_ID"), associatedBackupIds.toArray(new Long[associatedBackupIds.size()]), 9));
                }
            }
            query.setCriteria(criteria);
            // Range(1, -1) is used here for the count query, so every matching row is counted
            // before paging.
            query.setRange(new Range(1, -1));

            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);

            CVTableModel model = (CVTableModel) viewData.getModel();
            int totalSchedulesCount = model.getRowCount();

            // SCHEDULES_COUNT is taken before the FOR_RESTORE condition is added, so it counts
            // matches without the STATUS condition on -2, while the page below holds only rows
            // that pass it.
            schedulesInfo.put("SCHEDULES_COUNT", totalSchedulesCount);

            if (scheduleParams.has("FOR_RESTORE")) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "STATUS"), Integer.valueOf(-2), 1));
            }

            query.setCriteria(criteria);
            // Paging converts a zero-based page number into a 1-based start row. For example,
            // pageNo 2 with pageLimit 10 gives Range(21, 10), which is rows 21 to 30; pageNo 0
            // starts at row 1.
            query.setRange(new Range((scheduleParams.getInt("pageNo") * pageLimit) + 1, pageLimit));
            DataObject dObj = DataAccess.get(query);
            if (!dObj.isEmpty()) {
                Iterator schedulesitr = dObj.getRows("RMPO365BackupSchedule");
                while (schedulesitr.hasNext()) {
                    Row schedulesrow = (Row) schedulesitr.next();
                    JSONObject scheduleInfo = new JSONObject();

                    Long scheduleId = (Long) schedulesrow.get("SCHEDULE_ID");
                    Long backupId = (Long) schedulesrow.get("BACKUP_ID");
                    // The enable or disable state comes from the scheduler, not from this table,
                    // so each schedule row costs an extra lookup.
                    int enableDisableStatus = O365BackupScheduler.getEnableDisableScheduleStatus(scheduleId);

                    Object lastRunTime = schedulesrow.get("LAST_RUN_TIME");
                    if (lastRunTime != null) {
                        // A run time that is present is formatted by DateTimeUtil. When no run
                        // time is stored, the localized "not run" text is used instead, so the
                        // LAST_RUN_TIME field holds either a date string or that message.
                        lastRunTime = DateTimeUtil.formatDate((Timestamp) lastRunTime);
                    } else {
                        lastRunTime = resBundle.getString("rmp.exchange.backupsettings.backup_not_run");
                    }

                    scheduleInfo.put("SCHEDULE_ID", scheduleId);
                    scheduleInfo.put("BACKUP_ID", backupId);
                    // ENABLE_STATUS is true only when the scheduler reports 3 for this schedule;
                    // every other code is reported as disabled.
                    scheduleInfo.put("ENABLE_STATUS", enableDisableStatus == 3);
                    scheduleInfo.put("BACKUP_SCHEDULE_NAME", schedulesrow.get("BACKUP_SCHEDULE_NAME"));
                    // getScheduleFrequency returns an empty object for schedule ID 0 and null on
                    // error, so BACKUP_FREQUENCY can be either of those.
                    scheduleInfo.put("BACKUP_FREQUENCY", getScheduleFrequency(scheduleId));
                    scheduleInfo.put("REPOSITORY_ID", (Long) schedulesrow.get("REPOSITORY_ID"));
                    scheduleInfo.put("RETENTION_TYPE", schedulesrow.get("RETENTION_TYPE"));
                    scheduleInfo.put("RETENTION_COUNT", schedulesrow.get("RETENTION_COUNT"));
                    scheduleInfo.put("LAST_RUN_TIME", lastRunTime);
                    scheduleInfo.put("VTENANT_SELECTED", schedulesrow.get("VTENANT_SELECTED"));

                    // getLastRunMailboxStats returns null when the backup has no operation rows,
                    // and the three count fields are then left out of the entry.
                    JSONObject lastRunStats = getLastRunMailboxStats(backupId);
                    if (lastRunStats != null) {
                        scheduleInfo.put("SUCCESS_COUNT", lastRunStats.get("SUCCESS_COUNT"));
                        scheduleInfo.put("FAILURE_COUNT", lastRunStats.get("FAILURE_COUNT"));
                        scheduleInfo.put("WARNING_COUNT", lastRunStats.get("WARNING_COUNT"));
                    }

                    scheduleInfo.put("STATUS", schedulesrow.get("STATUS"));
                    // EXCLUDED_FOLDER_IDS is stored as JSON array text by create and update, so it
                    // is parsed back into a JSONArray here.
                    scheduleInfo.put("EXCLUDED_FOLDER_IDS", new JSONArray(schedulesrow.get("EXCLUDED_FOLDER_IDS").toString()));
                    scheduleInfo.put("MAILBOXES_COUNT", getConfiguredMailboxesCount(backupId));
                    // IS_ENCRYPTED and PASSWORD_PROTECTED report only whether SECRETKEY and
                    // ARCHIVE_PASSWORD are set; the stored values are not put into the response.
                    scheduleInfo.put("IS_ENCRYPTED", schedulesrow.get("SECRETKEY") != null);
                    // Only one archive target column is returned, matching the mode-dependent
                    // column that create and update write.
                    if (GeneralUtil.isRMPIntegratedToOMP()) {
                        scheduleInfo.put("ARCHIVE_PATH", schedulesrow.get("ARCHIVE_PATH"));
                    } else {
                        scheduleInfo.put("ARCHIVE_REPOSITORY_ID", schedulesrow.get("ARCHIVE_REPOSITORY_ID"));
                    }
                    scheduleInfo.put("PASSWORD_PROTECTED", schedulesrow.get("ARCHIVE_PASSWORD") != null);

                    if (!GeneralUtil.isRMPIntegratedToOMP()) {
                        // In non-integrated mode the RMPExchangeBackupVsAutoPolicy link table
                        // supplies the policy ID of this backup; only the first link row is used.
                        // A missing link leaves AUTOMATION_SETTINGS out of the entry.
                        Criteria policyCriteria = new Criteria(new Column("RMPExchangeBackupVsAutoPolicy", "BACKUP_ID"), backupId, 0);
                        DataObject backupVsPolicyDobj = CommonUtil.getPersistence().get("RMPExchangeBackupVsAutoPolicy", policyCriteria);
                        if (!backupVsPolicyDobj.isEmpty()) {
                            Row row = backupVsPolicyDobj.getFirstRow("RMPExchangeBackupVsAutoPolicy");
                            long policyId = (Long) row.get("POLICY_ID");
                            scheduleInfo.put("AUTOMATION_SETTINGS", O365BackupUtil.getAutomationPolicyDetails(policyId, backupId, 1L, ""));
                        }
                    }
                    schedules.put(scheduleInfo);
                }
            }
            schedulesInfo.put("SCHEDULES", schedules);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting schedules" + LogWriter.getStackTrace(ex));
        }
        return schedulesInfo;
    }

    /**
     * Create schedule for exchange backup
     *
     * @param backupName
     * @param scheduleParams
     * @return status
     */
    public static JSONObject createBackupSchedule(String backupName, JSONObject scheduleParams) throws Exception {
        // Returns a JSON object that always has status. On success it also has BACKUP_ID and
        // SCHEDULE_ID; on failure it has errorMessage, taken from the exception, which is usually
        // a localized message from resBundle. Although the method declares Exception, the main
        // body catches everything.
        LogWriter.office365.log(Level.FINE, "API Called: O365BackupServer.createBackupSchedule");
        JSONObject returnObject = new JSONObject();
        boolean status = false;
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            //check license
            if (GeneralUtil.isRMPIntegratedToOMP()
                    && O365Util.getAddonLicenseType().equals(O365Constants.TENANT_BASED)
                    && !O365Util.isTenantLicensed(scheduleParams.getLong("accountId"))
                    && O365Util.getUsedLicenseCount() == O365Util.getTotalLicenseCount()) {
                throw new Exception(resBundle.getString("rmp.exchange.license.tenant_license_exceeded"));
            }

            LogWriter.office365.info("API called: O365BackupServer.createBackupSchedule()");
            // A duplicate name within the same account is rejected before anything is built or
            // written.
            if (O365BackupUtil.isBackupNamePresent(backupName, scheduleParams.getLong("accountId"))) {
                throw new Exception(resBundle.getString("rmp.exchange.backup.job_name_already_exists"));
            }

            DataObject dObj = new WritableDataObject();
            int retentionType = scheduleParams.getInt("retentionType");
            int retentionCount = scheduleParams.getInt("retentionCount");
            Long repositoryId = scheduleParams.getLong("repositoryId");
            JSONArray excludedFolderIds = scheduleParams.getJSONArray("excludedFolderIDs");
            JSONArray mailboxIds = scheduleParams.getJSONArray("mailboxIds");

            Row row = new Row("RMPO365BackupSchedule");
            // generateValues fills the generated columns of the row in memory, so BACKUP_ID can be
            // read below for the index template and the scheduler before the row is persisted.
            DataAccess.generateValues(row);
            row.set("O365_ACCOUNT_ID", scheduleParams.getLong("accountId"));
            row.set("BACKUP_SCHEDULE_NAME", backupName);
            row.set("REPOSITORY_ID", repositoryId);
            row.set("RETENTION_TYPE", retentionType);
            row.set("RETENTION_COUNT", retentionCount);
            row.set("EXCLUDED_FOLDER_IDS", excludedFolderIds.toString());
            // vTenantId is required; getLong throws when it is missing, and that ends the request
            // with status false.
            row.set("VTENANT_SELECTED", scheduleParams.getLong("vTenantId"));

            String secretKey = null, archivePath = null, password = null;

            // archiveRepositoryId falls back to -1 when absent. In non-integrated mode it is
            // stored as given even when archiving is off.
            Long archiveRepositoryId = scheduleParams.optLong("archiveRepositoryId", -1);

            // The archive target is validated before anything is persisted, so a bad directory or
            // an unreachable repository leaves no schedule row behind. Integrated mode creates the
            // directory and checks its permissions. Otherwise a trial connection is made to the
            // repository and then closed.
            if (scheduleParams.getBoolean("archiveEnabled")) {
                if (GeneralUtil.isRMPIntegratedToOMP()) {
                    String exportDirectory = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "archivePath"), "UTF-8");
                    File directory = new File(exportDirectory);
                    String directoryCreationErrorMessage = GeneralUtil.createDirectory(directory);
                    if (directoryCreationErrorMessage != null) {
                        throw new Exception(resBundle.getString(directoryCreationErrorMessage));
                    }
                    if (!GeneralUtil.checkPermissions(directory)) {
                        throw new Exception(resBundle.getString("rmp.common.error.permission_denied_to_access_directory"));
                    }
                    archivePath = exportDirectory;
                } else {
                    JSONObject exportRepoDetails = RepositoryUtil.getRepositoryDetails(archiveRepositoryId);
                    RepositoryManager exportRepositoryObj = new RepositoryManager(Long.valueOf(exportRepoDetails.getLong("REPOSITORY_ID")), exportRepoDetails.getInt("REPOSITORY_TYPE"));
                    JSONObject repoStatus = exportRepositoryObj.connectToStorage();
                    if (!repoStatus.getBoolean("status")) {
                        throw new Exception(GeneralUtil.getI18NValueWithParams(resBundle.getString("rmp.exchange.es.connect_repository_failed"), exportRepoDetails.getString("REPOSITORY_NAME")));
                    }
                    exportRepositoryObj.disconnectStorage();
                }
            }

            // The secret key and the password are read only when their flag is present and true;
            // otherwise they stay null and the columns are written empty.
            if (scheduleParams.has("encryptionEnabled") && scheduleParams.getBoolean("encryptionEnabled")) {
                secretKey = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "secretKey"), "UTF-8");
            }

            if (scheduleParams.has("passwordProtected") && scheduleParams.getBoolean("passwordProtected")) {
                password = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "password"), "UTF-8");
            }

            row.set("SECRETKEY", secretKey);
            if (GeneralUtil.isRMPIntegratedToOMP()) {
                row.set("ARCHIVE_PATH", archivePath);
            } else {
                row.set("ARCHIVE_REPOSITORY_ID", archiveRepositoryId);
            }
            row.set("ARCHIVE_PASSWORD", password);

            dObj.addRow(row);

            Long scheduleId = null;
            Long backupId = (Long) row.get("BACKUP_ID");

            RepositoryUtil.getNodeName(repositoryId);
            // In integrated mode Elasticsearch must already be running. The routing template then
            // pins this backup's indexes to the master node, or in non-integrated mode to the
            // caller's nodeName. If either step fails, the request stops before any scheduler
            // entry exists.
            if (GeneralUtil.isRMPIntegratedToOMP() && !ESUtil.isElasticsearchStarted()) {
                throw new Exception(resBundle.getString("rmp.admin.repo.elasticsearch_not_running"));
            }
            boolean allocationStatus = updateRoutingAllocationTemplate(backupId, GeneralUtil.isRMPIntegratedToOMP() ? ESUtils.getMasterNodeName().toLowerCase() : scheduleParams.getString("nodeName"));
            if (!allocationStatus) {
                throw new Exception(resBundle.getString("rmp.admin.repo.elasticsearch_not_running"));
            }

            String dwm = scheduleParams.get("dwm").toString();
            String dow = scheduleParams.get("dow").toString();
            String day = scheduleParams.get("day").toString();
            String hrs = scheduleParams.get("hrs").toString();
            String mins = scheduleParams.get("mins").toString();

            // The scheduler entry is created from the dwm, hrs, mins, day and dow strings. Its ID
            // is set on the row before the single add, so the schedule row is first written with
            // SCHEDULE_ID filled in.
            scheduleId = O365BackupScheduler.createSchedule(backupId, dwm, hrs, mins, day, dow);
            row.set("SCHEDULE_ID", scheduleId);
            dObj.updateRow(row);
            CommonUtil.getPersistence().add(dObj);

            // Mailbox rows are inserted only after the schedule row has been added.
            insertRMPO365BackupObjects(backupId, mailboxIds);

            // ESIndexUtil.updateIndexVersionId is called with 0 and then 1 for the new backup ID.
            ESIndexUtil.updateIndexVersionId(backupId, 0);
            ESIndexUtil.updateIndexVersionId(backupId, 1);

            // Registering with BackupCollectionManager is the last step of the core creation.
            BackupCollectionManager.getCollectionManager().registerBackup(backupId);

            // status becomes true before the technician link and the policy are saved. A later
            // policy failure adds errorMessage but leaves status true, unlike
            // updateBackupSchedule.
            status = true;
            if (GeneralUtil.isRMPIntegratedToOMP()) {
                //updating schedule vs technician table
                insertScheduleVsTechnician(scheduleId, scheduleParams.getLong("LOGIN_ID"));
            }

            returnObject.put("BACKUP_ID", backupId);
            returnObject.put("SCHEDULE_ID", scheduleId);

            // The policy is saved in its own try block so that a failure cannot undo the created
            // schedule. It is named after the backup, so a backup called "Sales" gets "Sales
            // Policy", and it uses moduleId 1 and the new backup ID.
            try {
                if (scheduleParams.has("automationSettings")) {
                    JSONObject settings = scheduleParams.getJSONObject("automationSettings");
                    settings.put("associatedBackupId", backupId);
                    settings.put("policyName", backupName + " Policy");
                    settings.put("description", "");
                    settings.put("accountId", scheduleParams.getLong("accountId"));
                    settings.put("moduleId", 1);
                    O365BackupUtil.saveBackupAutomationSettings(settings);
                }
            } catch (Exception ex) {
                returnObject.put("errorMessage", ex.getMessage());
                LogWriter.office365.severe("Exception While Creating Policy");
            }
        } catch (Exception ex) {
            returnObject.put("errorMessage", ex.getMessage());
            LogWriter.office365.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
        }
        returnObject.put("status", status);
        return returnObject;
    }

    /**
     * Links a schedule to the technician who created it, which makes the schedule visible to that
     * technician in getSchedules. A DataAccessException is printed and not rethrown, so schedule
     * creation still reports success.
     */
    private static void insertScheduleVsTechnician(Long scheduleId, Long loginId) {
        LogWriter.office365.log(Level.FINE, "API Called: O365BackupServer.insertScheduleVsTechnician");
        DataObject dataObject = new WritableDataObject();
        Row row = new Row("RMPO365ScheduleVSTechnician");
        row.set("SCHEDULE_ID", scheduleId);
        row.set("TECHNICIAN_ID", loginId);
        try {
            dataObject.addRow(row);
            CommonUtil.getPersistenceLite().add(dataObject);
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
    }

    /**
     * Update existing schedule with the new parameters
     *
     * @param backupName
     * @param scheduleParams
     * @param initiator
     * @return status
     */
    public static JSONObject updateBackupSchedule(String backupName, JSONObject scheduleParams, String initiator) {
        // Returns a status object. When O365BackupUtil.updateRepository reports failure, its own
        // result is returned as is. Otherwise the method rewrites the schedule row, the scheduler
        // calendar and task input, and the backup's mailbox membership, and then the automation
        // policy link.
        LogWriter.office365.log(Level.FINE, "API Called: O365BackupServer.updateBackupSchedule");
        JSONObject status = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            LogWriter.office365.info("API called: O365BackupServer.updateBackupSchedule()");
            Long backupId = scheduleParams.getLong("BACKUP_ID");
            Long scheduleId = scheduleParams.getLong("SCHEDULE_ID");

            int retentionType = scheduleParams.getInt("retentionType");
            int retentionCount = scheduleParams.getInt("retentionCount");
            JSONArray excludedFolderIds = scheduleParams.getJSONArray("excludedFolderIDs");

            Criteria crit = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, 0);
            // The schedule row is loaded by BACKUP_ID, not by SCHEDULE_ID.
            DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", crit);

            Row scheduleUpdateRow = dObj.getRow("RMPO365BackupSchedule");

            //set secretKey from old or new one

            String secretKey = null, archivePath = null, password = null;

            // The archive handling mirrors createBackupSchedule: the target is validated before
            // the row is changed, and -1 is used when no repository ID is sent.
            Long archiveRepositoryId = scheduleParams.optLong("archiveRepositoryId", -1);

            if (scheduleParams.getBoolean("archiveEnabled")) {
                if (GeneralUtil.isRMPIntegratedToOMP()) {
                    String exportDirectory = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "archivePath"), "UTF-8");
                    File directory = new File(exportDirectory);
                    String directoryCreationErrorMessage = GeneralUtil.createDirectory(directory);
                    if (directoryCreationErrorMessage != null) {
                        throw new Exception(resBundle.getString(directoryCreationErrorMessage));
                    }
                    if (!GeneralUtil.checkPermissions(directory)) {
                        throw new Exception(resBundle.getString("rmp.common.error.permission_denied_to_access_directory"));
                    }
                    archivePath = exportDirectory;
                } else {
                    JSONObject exportRepoDetails = RepositoryUtil.getRepositoryDetails(archiveRepositoryId);
                    RepositoryManager exportRepositoryObj = new RepositoryManager(Long.valueOf(exportRepoDetails.getLong("REPOSITORY_ID")), exportRepoDetails.getInt("REPOSITORY_TYPE"));
                    JSONObject repoStatus = exportRepositoryObj.connectToStorage();
                    if (!repoStatus.getBoolean("status")) {
                        throw new Exception(GeneralUtil.getI18NValueWithParams(resBundle.getString("rmp.exchange.es.connect_repository_failed"), exportRepoDetails.getString("REPOSITORY_NAME")));
                    }
                    exportRepositoryObj.disconnectStorage();
                }
            }

            // Secret key rules: a new key is used when encryption is enabled. Otherwise an
            // existing key is kept only when secretKeyChanged is sent as false; secretKeyChanged
            // true clears it. When secretKeyChanged is absent, the key is written as null.
            if (scheduleParams.has("encryptionEnabled") && scheduleParams.getBoolean("encryptionEnabled")) {
                secretKey = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "secretKey"), "UTF-8");
            } else if (scheduleUpdateRow.get("SECRETKEY") != null && scheduleParams.has("secretKeyChanged")) {
                secretKey = scheduleParams.getBoolean("secretKeyChanged") ? null : (String) scheduleUpdateRow.get("SECRETKEY");
            }

            // Password rules: a new password is used when passwordProtected is true. Because of
            // the first test, the second branch runs only when passwordProtected is absent. In
            // that case an existing password is kept only if archiveEnabled is true; every other
            // combination clears it.
            if (scheduleParams.has("passwordProtected") && scheduleParams.getBoolean("passwordProtected")) {
                password = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "password"), "UTF-8");
            } else if (scheduleUpdateRow.get("ARCHIVE_PASSWORD") != null && scheduleParams.has("archiveEnabled") && scheduleParams.getBoolean("archiveEnabled") && (!scheduleParams.has("passwordProtected") || scheduleParams.getBoolean("passwordProtected"))) {
                password = (String) scheduleUpdateRow.get("ARCHIVE_PASSWORD");
            }

            //getting prev repositoryId
            Long oldRepositoryId = (Long) scheduleUpdateRow.get("REPOSITORY_ID");
            Long changeRepositoryId = scheduleParams.getLong("repositoryId");

            // A repository change is handed to O365BackupUtil.updateRepository before any column
            // is written. If it fails, the method returns early and the schedule row keeps the old
            // repository.
            if (oldRepositoryId.compareTo(changeRepositoryId) != 0) {
                JSONObject updateRepositoryStatus = O365BackupUtil.updateRepository(backupId, oldRepositoryId, changeRepositoryId);
                if (!updateRepositoryStatus.getBoolean("status")) {
                    return updateRepositoryStatus;
                }
            }

            //UPDATE RMPO365BACKUPSCHEDULE TABLE
            scheduleUpdateRow.set("REPOSITORY_ID", changeRepositoryId);
            scheduleUpdateRow.set("BACKUP_SCHEDULE_NAME", backupName);
            scheduleUpdateRow.set("RETENTION_TYPE", retentionType);
            scheduleUpdateRow.set("RETENTION_COUNT", retentionCount);
            scheduleUpdateRow.set("EXCLUDED_FOLDER_IDS", excludedFolderIds.toString());
            if (GeneralUtil.isRMPIntegratedToOMP()) {
                scheduleUpdateRow.set("ARCHIVE_PATH", archivePath);
            } else {
                scheduleUpdateRow.set("ARCHIVE_REPOSITORY_ID", archiveRepositoryId);
            }
            scheduleUpdateRow.set("SECRETKEY", secretKey);
            scheduleUpdateRow.set("ARCHIVE_PASSWORD", password);

            // These Elasticsearch checks run after the fields are set in memory but before the row
            // is written, so a failure here leaves the schedule row in the database unchanged.
            if (GeneralUtil.isRMPIntegratedToOMP() && !ESUtil.isElasticsearchStarted()) {
                throw new Exception(resBundle.getString("rmp.admin.repo.elasticsearch_not_running"));
            }

            boolean allocationStatus = updateRoutingAllocationTemplate(backupId, GeneralUtil.isRMPIntegratedToOMP() ? ESUtils.getMasterNodeName().toLowerCase() : scheduleParams.getString("nodeName"));
            if (!allocationStatus) {
                throw new Exception(resBundle.getString("rmp.admin.repo.elasticsearch_not_running"));
            }

            // The schedule row is written first; the scheduler and the mailbox changes that follow
            // are saved by separate calls.
            dObj.updateRow(scheduleUpdateRow);
            CommonUtil.getPersistence().update(dObj);

            //get times
            String dwm = scheduleParams.get("dwm").toString();
            String dow = scheduleParams.get("dow").toString();
            String day = scheduleParams.get("day").toString();
            String hrs = scheduleParams.get("hrs").toString();
            String mins = scheduleParams.get("mins").toString();
            // The time unit is chosen from mins: "00" selects Hours and any other value selects
            // Minutes, for example "30". getScheduleFrequency reads the unit back to rebuild hrs
            // and mins.
            String unit = "Hours";
            if (mins.equals("00"))
                unit = "Hours";
            else
                unit = "Minutes";

            //update schedule calendar and task input
            O365BackupScheduler.updateCalendarTable(scheduleId, dwm, hrs, mins, unit, dow, day);
            // The task input is refreshed after the calendar update for the same schedule.
            O365BackupScheduler.updateTaskInputTable(scheduleId);

            JSONArray mailboxIds = scheduleParams.getJSONArray("mailboxIds");
            Criteria bidCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, 0);
            // All backup-object rows of this backup are loaded once, so each submitted mailbox is
            // matched in memory instead of with its own query.
            DataObject mbxDO = CommonUtil.getPersistence().get("RMPO365BackupObjects", bidCriteria);

            // First pass over the submitted IDs: a missing row is inserted live, and an existing
            // row, including one soft-deleted before, is marked live again.
            for (int i = 0; i < mailboxIds.length(); i++) {
                Long mailboxId = mailboxIds.getLong(i);
                Criteria mbxCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxId, 0);
                Row mbxRow = null;
                mbxRow = mbxDO.getRow("RMPO365BackupObjects", mbxCriteria);
                if (mbxRow == null) {
                    Row insertrow = new Row("RMPO365BackupObjects");
                    insertrow.set("BACKUP_ID", backupId);
                    insertrow.set("MAILBOX_ID", mailboxId);
                    insertrow.set("IS_DELETED", false);
                    mbxDO.addRow(insertrow);
                } else {
                    mbxRow.set("IS_DELETED", false);
                    mbxDO.updateRow(mbxRow);
                }
            }

            // Second pass: the rows matched by oldmbxsCriteria, which is built from the submitted
            // ID list, are flagged IS_DELETED instead of being removed. The single update below
            // then writes both passes together.
            Criteria oldmbxsCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), JSONArrayUtil.toLongArray(mailboxIds), 9);
            Iterator rowIterator = mbxDO.getRows("RMPO365BackupObjects", oldmbxsCriteria);
            while (rowIterator.hasNext()) {
                Row updateRow = (Row) rowIterator.next();
                updateRow.set("IS_DELETED", true);
                mbxDO.updateRow(updateRow);
            }
            CommonUtil.getPersistence().update(mbxDO);
            // The backup's mailboxes are registered again with MailboxManager after the membership
            // change.
            MailboxManager.getCollectionManager().registerAllMailboxes(backupId, true);
            status.put("status", true);

            // Automation policies are handled only in non-integrated mode. When automationSettings
            // is sent, the policy is updated and its link enabled; when it is absent, the link is
            // disabled. A failure here sets status back to false even though the schedule itself
            // was saved.
            if (!GeneralUtil.isRMPIntegratedToOMP()) {
                try {
                    if (scheduleParams.has("automationSettings")) {
                        JSONObject automationSettings = scheduleParams.getJSONObject("automationSettings");
                        automationSettings.put("associatedBackupId", backupId);
                        automationSettings.put("policyName", backupName + " Policy");
                        automationSettings.put("description", "");
                        automationSettings.put("accountId", scheduleParams.getLong("accountId"));
                        automationSettings.put("moduleId", 1);
                        O365BackupUtil.updateAutomationPolicySettings(automationSettings);
                        O365BackupUtil.setEnableStatus("RMPExchangeBackupVsAutoPolicy", backupId, true);
                    } else {
                        O365BackupUtil.setEnableStatus("RMPExchangeBackupVsAutoPolicy", backupId, false);
                    }
                } catch (Exception ex) {
                    status.put("errorMessage", ex.getMessage());
                    status.put("status", false);
                    LogWriter.office365.severe("Exception While Updating Policy");
                }
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in updating schedule : " + LogWriter.getStackTrace(ex));
            // The failure fields are written in their own try block because put can throw
            // JSONException, which is logged separately.
            try {
                status.put("status", false);
                status.put("errorMessage", ex.getMessage());
            } catch (JSONException ex1) {
                LogWriter.office365.severe("Exception in updating schedule ex1 : " + LogWriter.getStackTrace(ex1));
            }
        }
        return status;
    }

    public static String getSecretKey(Long backupId) {
        LogWriter.office365.log(Level.FINE, "API Called: O365BackupServer.getSecretKey");
        // Returns null when there is no schedule row, when SECRETKEY is null, or when the lookup
        // fails; otherwise the key is returned as a string.
        String secretKey = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupSchedule");
                secretKey = row.get("SECRETKEY") != null ? row.get("SECRETKEY").toString() : null;
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365BackupServer.getSecretKey: " + LogWriter.getStackTrace(e));
        }
        return secretKey;
    }

    public static JSONObject getArchivePassword(Long backupId) {
        LogWriter.office365.log(Level.FINE, "API Called: O365BackupServer.getArchivePassword");
        // The password key is set only when a schedule row for the backup is found; if there is no
        // row, or on any error, the object comes back empty.
        JSONObject retObj = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupSchedule");
                retObj.put("password", row.get("ARCHIVE_PASSWORD").toString());
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365BackupServer.getArchivePassword: " + LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    public static Long getRepositoryId(Long backupId) {
        // -1 is the value returned when the backup has no schedule row or the lookup fails.
        Long repositoryId = (long) -1;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupSchedule");
                repositoryId = (Long) row.get("REPOSITORY_ID");

            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365BackupServer.getRepositoryId: " + LogWriter.getStackTrace(e));
        }
        return repositoryId;
    }

    public static JSONObject getDefaultAutomationSettings(JSONObject params) {
        // Returns DEFAULT_AUTOMATION_SETTINGS as an array of two policy detail objects, the delete
        // policy first and the licence policy second, each found through
        // O365BackupUtil.checkForDefaultDeletePolicy with its own resource keys for the account.
        // If an exception occurs after the first entry is added, the partly filled array is still
        // returned.
        JSONObject settings = new JSONObject();
        JSONArray defaultAutomationSettings = new JSONArray();
        try {
            long o365AccountId = params.getLong("o365AccountId");

            long deletePolicyId = O365BackupUtil.checkForDefaultDeletePolicy(
                    "RMPExchangeBackupVsAutoPolicy",
                    "ACCOUNT_ID",
                    "rmp.automation.default_delete_policy",
                    "rmp.automation.exchange.default_delete_policy.description",
                    o365AccountId);

            long licensePolicyId = O365BackupUtil.checkForDefaultDeletePolicy(
                    "RMPExchangeBackupVsAutoPolicy",
                    "ACCOUNT_ID",
                    "rmp.automation.default_license_policy",
                    "rmp.automation.exchange.invalid_license_delete_policy.description",
                    o365AccountId);

            JSONObject deletePolicySettings = O365BackupUtil.getDefaultDeletePolicyDetails(deletePolicyId);
            JSONObject licensePolicySettings = O365BackupUtil.getDefaultDeletePolicyDetails(licensePolicyId);

            defaultAutomationSettings.put(deletePolicySettings);
            defaultAutomationSettings.put(licensePolicySettings);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in getting Default Automation Settings" + LogWriter.getStackTrace(e));
        }
        settings.put("DEFAULT_AUTOMATION_SETTINGS", defaultAutomationSettings);
        return settings;
    }
    public static JSONObject getAutomationSettings(Long accountId) {
        // Get-or-create: when the account has no settings row, a new one is added with its
        // generated values. Every later call for that account then finds a row, and the two
        // setting fields returned are whatever that row holds.
        JSONObject settings = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupAutomationSettings"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupAutomationSettings", "*"));
            query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupAutomationSettings", "O365_ACCOUNT_ID"), accountId, 0));

            DataObject dObj = CommonUtil.getPersistence().get(query);
            Row row = null;
            if (!dObj.isEmpty()) {
                row = dObj.getFirstRow("RMPO365BackupAutomationSettings");
            } else {
                dObj = new WritableDataObject();
                row = new Row("RMPO365BackupAutomationSettings");
                row.set("O365_ACCOUNT_ID", accountId);
                DataAccess.generateValues(row);
                dObj.addRow(row);
                CommonUtil.getPersistence().add(dObj);
            }
            settings.put("BACKUP_SCHEDULE_TO_ADD_MAILBOX", row.get("BACKUP_SCHEDULE_TO_ADD_MAILBOX"));
            settings.put("REMOVE_DELETED_MAILBOXES", row.get("REMOVE_DELETED_MAILBOXES"));

        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365BackupServer.getAutomationSettings: " + LogWriter.getStackTrace(e));
        }
        return settings;
    }

    private static void updateAutomationSettings(Long accountId, Long backupId) {
        // Looks up the automation settings row that names this backup as
        // BACKUP_SCHEDULE_TO_ADD_MAILBOX, so deleteSchedule can stop newly found mailboxes from
        // being added to a removed schedule.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupAutomationSettings"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupAutomationSettings", "*"));
            query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupAutomationSettings", "O365_ACCOUNT_ID"), accountId, 0));
            query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupAutomationSettings", "BACKUP_SCHEDULE_TO_ADD_MAILBOX"), backupId, 0));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupAutomationSettings");
                // -1 is the value that addAutoDiscoveredMailboxesToSchedule treats as no target
                // schedule.
                row.set("BACKUP_SCHEDULE_TO_ADD_MAILBOX", -1L);

                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365BackupServer.updateAutomationSettings: " + LogWriter.getStackTrace(e));
        }
    }

    public static boolean saveAutomationSettings(JSONObject settings) {
        // Updates the account's existing settings row and never inserts one. It returns true when
        // no row exists as well, and false only on an exception.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupAutomationSettings"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupAutomationSettings", "*"));
            query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupAutomationSettings", "O365_ACCOUNT_ID"), Long.valueOf(settings.getLong("O365_ACCOUNT_ID")), 0));

            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupAutomationSettings");
                row.set("BACKUP_SCHEDULE_TO_ADD_MAILBOX", settings.getLong("BACKUP_SCHEDULE_TO_ADD_MAILBOX"));
                row.set("REMOVE_DELETED_MAILBOXES", settings.getBoolean("REMOVE_DELETED_MAILBOXES"));
                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            }
            return true;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365BackupServer.saveAutomationSettings: " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Deletes the backup schedule
     *
     * @param scheduleParams
     * @return JSON
     */
    public static JSONObject deleteSchedule(JSONObject scheduleParams) {
        // STATUS is false until the whole deletion runs, and the exception path leaves it false.
        // With deleteBackupFiles set, the backup data, its indexes and its row are removed.
        // Without it, the row is deleted if the backup never ran and is soft-deleted if it did.
        LogWriter.office365.log(Level.FINE, "API Called: O365BackupServer.deleteSchedule");
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("STATUS", false);
            boolean deleteBackupFiles = scheduleParams.getBoolean("deleteBackupFiles");
            Long backupId = scheduleParams.getLong("backupId");
            Long scheduleId = scheduleParams.getLong("scheduleId");
            Long o365AccountId = -1L;
            LogWriter.office365.log(Level.FINE, "API called: O365BackupServer.deleteSchedule() backupId - " + backupId);
            // The scheduler entry is removed first, before the row is read, so the job stops even
            // when no schedule row is found.
            O365BackupScheduler.deleteSchedule(scheduleId);

            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupSchedule");
                o365AccountId = (Long) row.get("O365_ACCOUNT_ID");
                retObj.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME").toString());
                retObj.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID").toString());
                if (deleteBackupFiles) {
                    //remove backup data
                    Long repositoryId = (Long) row.get("REPOSITORY_ID");
                    // The repository data under exchangedata/<backupId> is deleted on a separate
                    // thread, so this call does not wait for it. The thread captures repositoryId
                    // and backupId and only logs the response.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            JSONObject response = RepositoryUtil.deleteBackupData(repositoryId, "exchangedata" + File.separator + backupId);
                            LogWriter.office365.info("RepositoryUtil.deleteBackupData backupId : " + backupId + " response = " + response.toString());
                        }
                    };
                    thread.start();

                    // The backup is removed from BackupCollectionManager and its row is removed.
                    BackupCollectionManager.getCollectionManager().deleteBackupObject(backupId);
                    dObj.deleteRow(row);
                    // The index patterns follow the names used in updateRoutingAllocationTemplate.
                    // For backup 42 they are o365mailboxcontent_42_*, o365mailboxtree_42_* and
                    // o365restoremailbox_*_42; all three are deleted asynchronously.
                    ESIndexer.deleteIndexAsync("o365mailboxcontent_" + backupId + "_*"); //delete content index
                    ESIndexer.deleteIndexAsync("o365mailboxtree_" + backupId + "_*"); //delete tree index
                    ESIndexer.deleteIndexAsync("o365restoremailbox_*_" + backupId); //delete restore index
                    ESIndexUtil.deleteOperationId(backupId); //delete operation id
                } else {
                    // A backup that never ran has no data to keep, so its row is deleted. A backup
                    // that has run keeps its row with IS_DELETED set, which getSchedules can still
                    // list through the IS_DELETED filter.
                    if (row.get("LAST_RUN_TIME") == null) {
                        dObj.deleteRow(row);
                    } else {
                        row.set("IS_DELETED", true);
                        dObj.updateRow(row);
                        if (!GeneralUtil.isRMPIntegratedToOMP()) {
                            O365BackupUtil.deleteAssociatedAutomationPolicy(backupId);
                        }
                    }
                }
                // A single update writes whichever row change was made above.
                CommonUtil.getPersistence().update(dObj);
            }
            // STATUS becomes true even when no schedule row was found.
            retObj.put("STATUS", true);
            // updateAutomationSettings runs after every deletion path so the account no longer
            // targets this backup for auto-discovered mailboxes.
            updateAutomationSettings(o365AccountId, backupId);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in deleting schedule : " + LogWriter.getStackTrace(ex));
        }
        return retObj;
    }

    /**
     * Returns elasticsearch repository details available for a backup
     *
     * @param backupId
     * @return JSON
     */
    public static JSONObject getESRepositoryDetails(Long backupId) {
        // Returns null when the backup has no single repository, because getRepositoryDetails then
        // yields null, or when the meta-repository lookup fails.
        JSONObject esrepoDetails = null;
        try {
            JSONObject repoDetails = getRepositoryDetails(backupId);
            esrepoDetails = RepositoryUtil.getMetaRepositoryDetails(repoDetails.getLong("REPOSITORY_ID"));
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getESRepositoryDetails() backupId : " + backupId + LogWriter.getStackTrace(ex));
        }
        return esrepoDetails;
    }

    /**
     * Returns storage details based on backupId
     *
     * @param backupId
     * @return JSON
     */
    public static JSONObject getRepositoryDetails(Long backupId) {
        // Inner joins the repository table to the schedule to find the repository of one backup.
        // Values are read by column position in select order: 0 is REPOSITORY_ID, 1 is
        // REPOSITORY_NAME, 2 is REPOSITORY_TYPE and 3 is IS_DELETED. The result is null unless
        // exactly one row matches.
        JSONObject repository = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            Join join = new Join("RMPStorageRepository", "RMPO365BackupSchedule", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, 2);
            query.addJoin(join);

            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"));

            query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, 0));
            query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
            query.setRange(new Range(1, -1));

            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);

            CVTableModel model = (CVTableModel) viewData.getModel();

            if (model.getRowCount() == 1) {
                repository = new JSONObject();
                repository.put("REPOSITORY_ID", model.getValueAt(0, 0));
                repository.put("REPOSITORY_NAME", model.getValueAt(0, 1));
                repository.put("REPOSITORY_TYPE", model.getValueAt(0, 2));
                repository.put("IS_DELETED", model.getValueAt(0, 3));
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getRepositoryDetails() backupId : " + backupId + LogWriter.getStackTrace(ex));
        }
        return repository;
    }

    /**
     * Builds one routing template per backup over its content and tree indexes. For backup 42 it
     * is named routing_allocation_exchange_backup_42 and covers o365mailboxcontent_42_* and
     * o365mailboxtree_42_*. Create and update call it with the chosen node, and it returns true
     * only when Status equals "Success", ignoring case.
     */
    private static boolean updateRoutingAllocationTemplate(Long backupId, String nodeName) throws JSONException {
        String templateName = "routing_allocation_exchange_backup_" + backupId;
        JSONArray indexes = new JSONArray();
        indexes.put("o365mailboxcontent_" + backupId + "_*");
        indexes.put("o365mailboxtree_" + backupId + "_*");
        JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
        return status.getString("Status").equalsIgnoreCase("Success");
    }

    /**
     * Adds newly discovered mailboxes to the backup schedule configured in the account's automation settings
     *
     * @param accountId
     * @param mailboxIds
     */
    public static void addAutoDiscoveredMailboxesToSchedule(Long accountId, JSONArray mailboxIds) {
        try {
            // An empty list returns at once, before the settings row is read or created.
            if(mailboxIds.length() == 0){
                return;
            }

            JSONObject automationSettings = getAutomationSettings(accountId);
            // BACKUP_SCHEDULE_TO_ADD_MAILBOX holds the target backup, and -1 means auto-add is
            // off.
            Long backupId = automationSettings.getLong("BACKUP_SCHEDULE_TO_ADD_MAILBOX");
            if (backupId.compareTo(-1L) != 0) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
                query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));

                // The incoming IDs are checked against RMPO365Mailboxes, and only the IDs found
                // there are inserted as backup objects.
                query.setCriteria(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(mailboxIds), 8));

                DataObject dObj = CommonUtil.getPersistence().get(query);
                JSONArray mailboxIdsToAdd = new JSONArray();
                if (!dObj.isEmpty()) {
                    Iterator iter = dObj.getRows("RMPO365Mailboxes");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        mailboxIdsToAdd.put(row.get("MAILBOX_ID"));
                    }
                }
                if (mailboxIdsToAdd.length() > 0) {

                insertRMPO365BackupObjects(backupId,mailboxIdsToAdd);

                // After the insert, the target backup's mailboxes are registered again with
                // MailboxManager so the new ones are picked up.
                MailboxManager.getCollectionManager().registerAllMailboxes(backupId, true);
                }
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in addAutoDiscoveredMailboxesToSchedule() : " + LogWriter.getStackTrace(ex));
        }
    }

    public static void removeMailboxesFromJobs(Long accountId, Collection<Long> mailboxIds) {
        try {
            JSONObject automationSettings = getAutomationSettings(accountId);
            // Nothing is done unless REMOVE_DELETED_MAILBOXES is true and IDs were passed. The
            // bulk update soft-deletes every backup-object row for these mailbox IDs, in any
            // backup, because the criterion uses only MAILBOX_ID.
            if (automationSettings.getBoolean("REMOVE_DELETED_MAILBOXES") && mailboxIds.size() > 0) {
                UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365BackupObjects");
                updateQuery.setUpdateColumn("IS_DELETED", true);
                Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxIds.toArray(), 8);
                updateQuery.setCriteria(criteria);
                CommonUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in removeMailboxesFromJobs() : " + LogWriter.getStackTrace(ex));
        }
    }

    private static void insertRMPO365BackupObjects(Long backupId, JSONArray mailboxIds) throws Exception {
        // Adds one live backup-object row per mailbox ID and writes them in chunks, starting a new
        // data object after each chunk.
        LogWriter.office365.info("API called: O365BackupServer.insertRMPO365BackupObjects()");
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < mailboxIds.length(); i++) {
                Row insertrow = new Row("RMPO365BackupObjects");
                insertrow.set("BACKUP_ID", backupId);
                insertrow.set("MAILBOX_ID", mailboxIds.getLong(i));
                insertrow.set("IS_DELETED", false);
                dataObject.addRow(insertrow);
                //Persist rows in batches of 5000
               if (i%5000 == 0) {
                   CommonUtil.getPersistence().add(dataObject);
                   dataObject = CommonUtil.getPersistence().constructDataObject();
               }
            }
            // This final add writes the rows left after the last chunk.
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            // Any failure is rethrown as a plain Exception that carries only the message, so
            // callers see the text but not the original exception type.
            throw new Exception(ex.getMessage());
        }
    }

    private static JSONObject getScheduleFrequency(Long scheduleId) {
        // Turns the scheduler calendar row into display fields, using two-digit padding such as 5
        // to "05". Unit Hours shows TIME_OF_DAY as hrs with mins "00". Unit Minutes splits it, for
        // example 570 gives hrs "09" and mins "30". Any other unit sets frequency to "-". Schedule
        // ID 0, or a missing calendar row, gives an empty object, and an error gives null.
        try {
            DecimalFormat formatter = new DecimalFormat("00");
            JSONObject data = new JSONObject();
            if (scheduleId.compareTo(0L) != 0) {
                Row calendarRow = O365BackupScheduler.getScheduleDetailsFromCalendar(scheduleId);
                if (calendarRow != null) {
                    data.put("frequency", calendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase());
                    data.put("days", (int) calendarRow.get("DAY_OF_WEEK"));
                    data.put("dates", formatter.format((int) calendarRow.get("DATE_OF_MONTH")));
                    if (((String) calendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")) {
                        data.put("hrs", formatter.format((long) calendarRow.get("TIME_OF_DAY")));
                        data.put("mins", "00");
                    } else if (((String) calendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")) {
                        data.put("hrs", formatter.format((long) calendarRow.get("TIME_OF_DAY") / 60));
                        data.put("mins", formatter.format((long) calendarRow.get("TIME_OF_DAY") % 60));
                    } else {
                        data.put("frequency", "-");
                    }
                }
            }
            return data;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    public static JSONObject getLastRunMailboxStats(long backupId){
        JSONObject mailboxStats = null;
        // Only one operation row is used: the one with the highest BACKUP_IDENTIFIER after the
        // descending sort is treated as the last run. The result is null when the backup has no
        // operation rows or on error.
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "SUCCESS_COUNT"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "FAILURE_COUNT"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "WARNING_COUNT"));
            query.addSortColumn(new SortColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), false));
            query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), backupId, 0));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupOperation");
                mailboxStats = new JSONObject();
                mailboxStats.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT"));
                mailboxStats.put("FAILURE_COUNT", row.get("FAILURE_COUNT"));
                mailboxStats.put("WARNING_COUNT", row.get("WARNING_COUNT"));
            }
        } catch (Exception ex){
            LogWriter.office365.severe("Exception in getting getLastRunMailboxStats for backup id - "+backupId+" : " + LogWriter.getStackTrace(ex));
        }
        return mailboxStats;
    }

    /**
     * Returns the number of configured mailboxes for a backup
     *
     * @param backupId
     * @return integer
     */
    public static int getConfiguredMailboxesCount(long backupId) {
        // Counts live backup-object rows of the backup. A negative size, or an exception, makes
        // the result 0.
        int mbxsCount = 0;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, 0));
            mbxsCount = DataAccess.get("RMPO365BackupObjects", criteria).size("RMPO365BackupObjects");
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting Configured Mailboxes count for backup id - " + backupId + " : " + LogWriter.getStackTrace(ex));
        }
        return mbxsCount < 0 ? 0 : mbxsCount;
    }

    /**
     * Returns the list of configured mailboxes for this backup.
     *
     * @param backupId
     * @return JSONArray
     */
    public static JSONArray getConfiguredMailboxes(long backupId) {
        try {
            // A page number of 0 with a limit of -1 gives Range(1, -1) in the paged method, so all
            // live configured mailboxes come back unfiltered. Errors yield an empty array.
            return O365BackupServer.getConfiguredMailboxes(backupId, 0, -1, "", "", -1, false, false).getJSONArray("MAILBOXES");
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting Configured Mailboxes for backup id - " + backupId + " : " + LogWriter.getStackTrace(ex));
            return new JSONArray();
        }
    }

    /**
     * Returns the list of configured mailboxes with pagination for a backup
     *
     * @param backupId
     * @param pageNo
     * @param tableLimit
     * @param displayName
     * @param smtp
     * @param mailboxType
     * @param onlyLiveMailboxes
     * @param onlyDeletedMailboxes
     * @return JSONObject
     */
    public static JSONObject getConfiguredMailboxes(long backupId, int pageNo, int tableLimit, String displayName, String smtp, int mailboxType, boolean onlyLiveMailboxes, boolean onlyDeletedMailboxes) {
        // COUNT and MAILBOXES are set to 0 and an empty array first, so an exception still returns
        // that shape. The method joins mailboxes to this backup's live backup objects and applies
        // the optional name, SMTP, type and deletion filters; an empty string or a type of -1 adds
        // no filter. It then runs one query for the full count and a second for the page.
        JSONObject configuredMbxs = new JSONObject();
        try {
            configuredMbxs.put("COUNT", 0);
            configuredMbxs.put("MAILBOXES", new JSONArray());
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            Join join = new Join("RMPO365Mailboxes", "RMPO365BackupObjects", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, 2);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "GUID"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "ITEMS_COUNT"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "BACKUP_SIZE"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, 0));
            if (!displayName.isEmpty()) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), O365BackupUtil.mickeyCriteriaEscape(displayName), 12, false));
            }
            if (!smtp.isEmpty()) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), O365BackupUtil.mickeyCriteriaEscape(smtp), 12, false));
            }
            if (mailboxType != -1) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), mailboxType, 0));
            }
            // onlyLiveMailboxes takes precedence: when both flags are true, only live mailboxes
            // are returned.
            if (onlyLiveMailboxes) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0));
            } else if (onlyDeletedMailboxes) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), true, 0));
            }
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), true));
            query.setRange(new Range(1, -1));
            configuredMbxs.put("COUNT", DBUtil.getCVTableModel(query).getRowCount());
            // The page range uses the same arithmetic as getSchedules: pageNo 1 with tableLimit 25
            // gives Range(26, 25).
            query.setRange(new Range((pageNo * tableLimit) + 1, tableLimit));
            CVTableModel model = DBUtil.getCVTableModel(query);
            int rowcount = model.getRowCount();
            JSONArray mailboxes = new JSONArray();
            for (int i = 0; i < rowcount; i++) {
                JSONObject mailboxInfo = new JSONObject();
                // Cells are read by select position: 1 is MAILBOX_ID, 2 is DISPLAY_NAME, 3 is
                // PRIMARY_SMTP_ADDRESS, 4 is IS_DELETED, 5 is MAILBOX_TYPE, 6 is GUID, and 7 and 8
                // are ITEMS_COUNT and BACKUP_SIZE. A null GUID becomes an empty string.
                String guid = model.getValueAt(i, 6) == null ? "" : model.getValueAt(i, 6).toString();
                mailboxInfo.put("MAILBOX_ID", (Long) model.getValueAt(i, 1));
                mailboxInfo.put("DISPLAY_NAME", model.getValueAt(i, 2).toString());
                // The UPN field is filled from PRIMARY_SMTP_ADDRESS.
                mailboxInfo.put("UPN", model.getValueAt(i, 3).toString());
                mailboxInfo.put("IS_DELETED", Boolean.parseBoolean(model.getValueAt(i, 4).toString()));
                mailboxInfo.put("MAILBOX_TYPE", Integer.parseInt(model.getValueAt(i, 5).toString()));
                mailboxInfo.put("GUID", guid);
                mailboxInfo.put("ITEMS_COUNT", model.getValueAt(i, 7));
                mailboxInfo.put("BACKUP_SIZE", model.getValueAt(i, 8));
                // RECIPIENT_TYPE is derived from the mailbox type through
                // O365Constants.geMailboxTypeDisplayName.
                mailboxInfo.put("RECIPIENT_TYPE", O365Constants.geMailboxTypeDisplayName((int) mailboxInfo.get("MAILBOX_TYPE")));
                mailboxes.put(mailboxInfo);
            }
            configuredMbxs.put("MAILBOXES", mailboxes);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting Configured Mailboxes for backup id - " + backupId + " : " + LogWriter.getStackTrace(ex));
        }
        return configuredMbxs;
    }

    /**
     * Returns mailbox information based on mailboxIds
     *
     * @param mailboxIds
     * @return JSONObject
     */
    public static JSONObject getMailboxesInfo(ArrayList<Long> mailboxIds) {
        // Returns an object keyed by mailbox ID as a string, holding only mailboxes in the list
        // that are not deleted. Unlike getConfiguredMailboxes, IS_DELETED is stored here as a
        // string. An exception is logged without its stack trace, and whatever entries were added
        // so far are returned.
        JSONObject mailboxesInfo = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0);
            criteria = criteria.and(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxIds.toArray(new Long[0]), 8);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), true));
            query.setRange(new Range(1, -1));

            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();

            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                JSONObject mailboxInfo = new JSONObject();
                mailboxInfo.put("MAILBOX_ID", (Long) model.getValueAt(i, 0));
                mailboxInfo.put("DISPLAY_NAME", model.getValueAt(i, 1).toString());
                mailboxInfo.put("UPN", model.getValueAt(i, 2).toString());
                mailboxInfo.put("IS_DELETED", model.getValueAt(i, 3).toString());
                mailboxInfo.put("MAILBOX_TYPE", Integer.parseInt(model.getValueAt(i, 4).toString()));
                mailboxesInfo.put(model.getValueAt(i, 0).toString(), mailboxInfo);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting Configured Mailboxes info");
        }
        return mailboxesInfo;
    }

    /**
     * Update the backup operation status for a backup
     *
     * @param backupId
     * @param status
     */
    public static void updateAllBackupOperationStatus(long backupId, int status) {
        try {
            // Sets BACKUP_STATUS on every operation row of the backup in one bulk update; failures
            // are only logged.
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365BackupOperation");
            updateQuery.setCriteria(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), backupId,
                    0));
            updateQuery.setUpdateColumn("BACKUP_STATUS", status);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Update the status of all restore operations related to a backup
     *
     * @param backupId
     * @param status
     */
    public static void updateAllRestoreOperationStatus(Long backupId, int status) {
        try {
            // The restore operations of a backup are reached through two joins: restore operation
            // to backup operation by BACKUP_IDENTIFIER, then backup operation to schedule by
            // BACKUP_ID. The BACKUP_ID criterion then limits the bulk STATUS update to that one
            // backup.
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365RestoreOperation");
            updateQuery.setUpdateColumn("STATUS", status);
            Join join = new Join("RMPO365RestoreOperation", "RMPO365BackupOperation", new String[]{"BACKUP_IDENTIFIER"},
                    new String[]{"BACKUP_IDENTIFIER"}, 2);
            Join join1 = new Join("RMPO365BackupOperation", "RMPO365BackupSchedule", new String[]{"BACKUP_ID"},
                    new String[]{"BACKUP_ID"}, 2);
            updateQuery.addJoin(join);
            updateQuery.addJoin(join1);
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, 0);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Method to read mailboxes from a csv file and saving it to an array
     *
     * @param file          CSV file uploaded
     * @param o365AccountId Office 365 account id
     * @return Array of all users to be processed from the CSV file
     * @throws Exception Throws when unable to read the CSV file
     */
    public static JSONArray processUploadedCSV(File file, Long o365AccountId) throws Exception {

        // result holds either mailbox rows as JSON objects or the single string INVALID_CSV_FILE,
        // so callers must check for that string before treating entries as rows.
        JSONArray result = new JSONArray();
        JSONArray fileEntries = new JSONArray();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {

            // Reading the header row
            String line = br.readLine();
            int index = 0;
            // The header is searched for PrimarySMTPAddress, ignoring case. For the header
            // "Name,PrimarySMTPAddress" the index is 1. If the column is not found, the index
            // stays 0 and the check below rejects the file unless the first column has that name.
            if (line != null) {
                String[] values = line.split(",");

                for (int i = 0; i < values.length; i++) {
                    if (values[i].equalsIgnoreCase("PrimarySMTPAddress")) {
                        index = i;
                        break;
                    }
                }
                fileEntries.put(values[index].trim());
            }
            //To check whether the selected file is a valid csv file or not based on the primaryAddress column name
            if (!fileEntries.getString(0).equalsIgnoreCase("PrimarySMTPAddress")) {
                result.put("INVALID_CSV_FILE");
                return result;
            }
            // Each non-empty data line is split on plain commas and the value at the header's
            // index is kept after trimming, so quoted fields that contain commas shift the
            // columns.
            while ((line = br.readLine()) != null) {
                if (!line.isEmpty()) {
                    String[] values = line.split(",");
                    fileEntries.put(values[index].trim());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // To remove the header, so it doesn't interfere with the fetched records
        fileEntries.remove(0);

        if (!fileEntries.isEmpty()) {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));

            // The addresses from the file are matched against the account's mailboxes that are not
            // deleted. The MAILBOX_TYPE criterion uses O365Constants.UNSHOWABLE_MAILBOX_TYPES.
            // Addresses with no match are simply absent from the result.
            Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), JSONArrayUtil.toStringArray(fileEntries), 8);
            Criteria o365AccountIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId, 0);
            Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0);
            Criteria unshowableMbxsCrit = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_MAILBOX_TYPES, 9);

            selectQuery.setCriteria(criteria.and(o365AccountIdCriteria).and(isDeletedCriteria).and(unshowableMbxsCrit));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));

            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            Iterator rows = dataObject.getRows("RMPO365Mailboxes");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Each match is returned as the row's JSON with MAILBOX_ID, PRIMARY_SMTP_ADDRESS
                // and DISPLAY_NAME, and the logged count is the number of matches rather than the
                // number of lines read.
                result.put(row.getAsJSON());
            }
        }
        LogWriter.office365.info("Mailboxes processed from CSV: " + result.length());
        return result;
    }

}
