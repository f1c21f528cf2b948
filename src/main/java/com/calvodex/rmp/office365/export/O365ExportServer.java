/*
 * Records mailbox exports and reads them back for display. initiateExport resolves the destination
 * folder, which is either a given directory or a repository's RMPExportFiles folder. It checks the
 * licence for backup tasks and inserts the operation row with one object row per mailbox, unless
 * an EXPORT_IDENTIFIER is passed in. It then hands an ExportCollector to the shared thread pool;
 * while that collector runs it calls back into addStep, getMailboxUpn and getMailboxGuid. The read
 * methods share operationCriteria and toJSON; listing methods load every matching row and cut
 * pages out in memory.
 */
package com.calvodex.rmp.office365.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.flowhandler.export.ExportCollector;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exports of mailboxes (RMPO365ExportOperation, one row per export; RMPO365ExportObjects, one per
 * mailbox; RMPO365ExportSteps), run by ExportCollector on the shared pool.
 */
public class O365ExportServer {

    /**
     * Table names are package-visible so O365ExportUtil can reset statuses on the same tables.
     */
    static final String OPERATION = "RMPO365ExportOperation";
    static final String OBJECTS = "RMPO365ExportObjects";
    static final String STEPS = "RMPO365ExportSteps";

    /**
     * Builds a single-column equality criterion, the form most lookups here need.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Records and queues an export. {"status": true, "EXPORT_IDENTIFIER", "exportCollector"}, or
     * {"error": resource key} when the destination cannot be used or the licence does not cover
     * the mailboxes of a backup task.
     */
    public static JSONObject initiateExport(JSONObject params) {
        JSONObject result = new JSONObject();
        try {
            File exportFolder;
            // In the integrated mode EXPORT_DIRECTORY is required. getString throws when it is
            // absent, and the outer catch turns that into the generic failed_export key.
            if (GeneralUtil.isRMPIntegratedToOMP() || params.has("EXPORT_DIRECTORY")) {
                exportFolder = new File(params.getString("EXPORT_DIRECTORY"));
                // createDirectory reports a problem as a resource key and success as null; that
                // key is passed straight back to the caller.
                String error = GeneralUtil.createDirectory(exportFolder);
                if (error != null) {
                    return result.put("error", error);
                }
                if (!GeneralUtil.checkPermissions(exportFolder)) {
                    return result.put("error", "rmp.common.error.permission_denied_to_access_directory");
                }
            } else {
                JSONObject repository = RepositoryUtil.getRepositoryDetails(params.getLong("EXPORT_REPOSITORY_ID"));
                // A missing or soft-deleted repository stops the export before any row is written.
                if (repository == null || repository.getBoolean("IS_DELETED")) {
                    return result.put("error", "rmp.admin.dm.repository_deleted");
                }
                RepositoryManager manager = new RepositoryManager(repository.getLong("REPOSITORY_ID"), repository.getInt("REPOSITORY_TYPE"));
                // The connection only proves the storage is reachable and supplies its root. The
                // connection is closed once the path is built, and the collector later writes to
                // that path on its own.
                if (!manager.connectToStorage().getBoolean("status")) {
                    return result.put("error", "rmp.exchange.es.connect_repository_failed");
                }
                exportFolder = new File(manager.getRoot(), "RMPExportFiles");
                manager.disconnectStorage();
            }
            // MAILBOX_IDS takes precedence over MAILBOXES, the same order ExportCollector uses.
            // When neither is present the list is empty, so an operation row is still recorded
            // with MAILBOXES_COUNT 0.
            JSONArray mailboxIds = params.optJSONArray("MAILBOX_IDS") != null ? params.getJSONArray("MAILBOX_IDS") : params.optJSONArray("MAILBOXES");
            if (mailboxIds == null) {
                mailboxIds = new JSONArray();
            }
            if (params.optBoolean("isBackupTask")) {
                // Only backup tasks are licence-checked. A SUCCESS of false aborts before any row
                // is written.
                JSONObject license = validateExportMbxSelection(JSONArrayUtil.toLongArray(mailboxIds));
                if (!license.getBoolean("SUCCESS")) {
                    return result.put("error", "rmp.o365.license_management.license_exceeded");
                }
            }
            // A supplied EXPORT_IDENTIFIER reuses the rows already recorded under that id and
            // inserts nothing. Otherwise new rows are inserted and the generated id is returned.
            long exportIdentifier = params.has("EXPORT_IDENTIFIER") ? params.getLong("EXPORT_IDENTIFIER") : addOperation(params, exportFolder, mailboxIds);
            String jobName = params.optString("EXPORT_JOB_NAME", params.optString("SCHEDULE_NAME", "Export"));
            // The job folder name keeps letters, digits, space, dot, underscore and hyphen, turns
            // every other character into an underscore, and appends the id. For example, job
            // "Q1/Exp" with id 42 gives folder "Q1_Exp_42".
            File folder = new File(exportFolder, jobName.replaceAll("[^A-Za-z0-9 ._-]", "_") + "_" + exportIdentifier);
            ExportCollector collector = new ExportCollector(exportIdentifier, params, folder);
            // The export runs asynchronously. The collector is returned so callers can poll
            // isCompleted, read getErrorMessage or call stop.
            O365ThreadPool.getInstance().runTask(collector);
            result.put("status", true).put("EXPORT_IDENTIFIER", exportIdentifier).put("exportCollector", collector);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in initiateExport: " + LogWriter.getStackTrace(e));
            // Any exception, including a missing required parameter, yields this single generic
            // key rather than a specific cause.
            result.put("error", "rmp.exchange.export.failed_export");
        }
        return result;
    }

    /**
     * Inserts the operation row and all of its object rows in one add. The EXPORT_IDENTIFIER read
     * from the operation row before the add is copied into each object row, which links them to
     * the operation. The same column read after the add is the returned id.
     */
    private static long addOperation(JSONObject params, File exportFolder, JSONArray mailboxIds) throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row row = new Row(OPERATION);
        row.set("O365_ACCOUNT_ID", params.optLong("O365_ACCOUNT_ID"));
        row.set("BACKUP_ID", params.has("BACKUP_ID") ? params.getLong("BACKUP_ID") : null);
        row.set("BACKUP_IDENTIFIER", params.has("BACKUP_IDENTIFIER") ? params.getLong("BACKUP_IDENTIFIER") : null);
        // Uses the same name fallback as initiateExport, so the stored job name matches the folder
        // name.
        row.set("EXPORT_JOB_NAME", params.optString("EXPORT_JOB_NAME", params.optString("SCHEDULE_NAME", "Export")));
        row.set("EXPORT_PATH", exportFolder.getPath());
        row.set("EXPORT_REPOSITORY_ID", params.has("EXPORT_REPOSITORY_ID") ? params.getLong("EXPORT_REPOSITORY_ID") : null);
        Object initiated = params.opt("INITIATED_TIME");
        // INITIATED_TIME is used only when it is a Date object; any other type, such as a string,
        // falls back to the current time.
        row.set("EXPORT_TIME", initiated instanceof Date ? ((Date) initiated).getTime() : System.currentTimeMillis());
        row.set("EXPORT_DURATION", 0L);
        row.set("PASSWORD", params.optString("PASSWORD", null));
        row.set("FROM_DATE", params.optString("FROM_DATE", null));
        row.set("TO_DATE", params.optString("TO_DATE", null));
        // EXCLUDED_FOLDERS is stored as its JSON text; when absent an empty array is stored.
        row.set("EXCLUDED_FOLDERS", params.has("EXCLUDED_FOLDERS") ? params.get("EXCLUDED_FOLDERS").toString() : "[]");
        row.set("INITIATOR", params.optString("INITIATOR", "-"));
        // The operation starts RUNNING while each mailbox row starts IN_QUEUE; ExportCollector
        // overwrites both when it finishes.
        row.set("STATUS", O365Constants.RUNNING);
        row.set("SUCCESS_COUNT", 0L);
        // This is only a seed from TOTAL_COUNT; the collector replaces it with the number of items
        // it actually found.
        row.set("EXPORT_ITEMS_COUNT", params.optLong("TOTAL_COUNT", 0));
        row.set("MAILBOXES_COUNT", mailboxIds.length());
        row.set("SUCCESSFUL_MAILBOXES_COUNT", 0);
        row.set("IS_BACKUP_TASK", params.optBoolean("isBackupTask"));
        row.set("IS_ARCHIVE_TASK", params.optBoolean("isArchiveTask"));
        dataObject.addRow(row);
        for (int i = 0; i < mailboxIds.length(); i++) {
            Row object = new Row(OBJECTS);
            object.set("EXPORT_IDENTIFIER", row.get("EXPORT_IDENTIFIER"));
            // Ids may arrive as JSON numbers or numeric strings, and parsing through toString
            // accepts both. A non-numeric entry throws, so nothing is inserted.
            object.set("MAILBOX_ID", Long.parseLong(mailboxIds.get(i).toString()));
            object.set("STATUS", O365Constants.IN_QUEUE);
            object.set("TOTAL_COUNT", 0L);
            object.set("SUCCESS_COUNT", 0L);
            dataObject.addRow(object);
        }
        CommonUtil.getPersistence().add(dataObject);
        return (Long) row.get("EXPORT_IDENTIFIER");
    }

    /**
     * Writes one log step. A failure here is only logged, so a recording error never aborts the
     * export that called it.
     */
    public static void addStep(long exportIdentifier, long mailboxId, JSONArray stepDetails, int status, String errorMessage, long startTime) {
        try {
            DataObject dataObject = new WritableDataObject();
            Row row = new Row(STEPS);
            row.set("EXPORT_IDENTIFIER", exportIdentifier);
            row.set("MAILBOX_ID", mailboxId);
            row.set("STEP_DETAILS", stepDetails.toString());
            row.set("STATUS", status);
            row.set("ERROR_MESSAGE", errorMessage);
            row.set("START_TIME", startTime);
            // Elapsed whole seconds plus one, so the value is never zero: 2500 ms gives 3 and 0 ms
            // gives 1.
            row.set("TIME_TAKEN", (System.currentTimeMillis() - startTime) / 1000 + 1);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            LogWriter.office365.severe("Export step not recorded: " + LogWriter.getStackTrace(e));
        }
    }

    public static String getMailboxUpn(long mailboxId) {
        return O365ExplorerServer.getMailboxUpn(mailboxId);
    }

    /**
     * An unknown mailbox throws instead of returning null, so the collector marks that mailbox
     * FAILED. A null GUID column would come back as the text "null".
     */
    public static String getMailboxGuid(long mailboxId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get("RMPO365Mailboxes", eq("RMPO365Mailboxes", "MAILBOX_ID", mailboxId));
        if (dataObject.isEmpty()) {
            throw new Exception("No mailbox " + mailboxId);
        }
        return String.valueOf(dataObject.getFirstRow("RMPO365Mailboxes").get("GUID"));
    }

    /**
     * Combines optional filters with AND: the account if given, the backup-task flag if given, and
     * status RUNNING or IN_QUEUE when onlyActive. It returns null when none of them applies.
     */
    private static Criteria operationCriteria(JSONObject params, boolean onlyActive) {
        Criteria criteria = params.has("O365_ACCOUNT_ID") ? eq(OPERATION, "O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID")) : null;
        if (params.has("isBackupTask")) {
            Criteria kind = eq(OPERATION, "IS_BACKUP_TASK", params.getBoolean("isBackupTask"));
            criteria = criteria == null ? kind : criteria.and(kind);
        }
        if (onlyActive) {
            Criteria active = new Criteria(Column.getColumn(OPERATION, "STATUS"), new Integer[] {O365Constants.RUNNING, O365Constants.IN_QUEUE}, QueryConstants.IN);
            criteria = criteria == null ? active : criteria.and(active);
        }
        return criteria;
    }

    /**
     * Copies the listed columns, skipping nulls through putOpt. EXPORT_TIME accepts either a
     * Timestamp or an epoch-millisecond number. The password itself is never returned; only the
     * flag for whether one is set is exposed.
     */
    private static JSONObject toJSON(Row row) {
        JSONObject operation = new JSONObject();
        for (String column : new String[] {"EXPORT_IDENTIFIER", "O365_ACCOUNT_ID", "BACKUP_ID", "BACKUP_IDENTIFIER", "EXPORT_JOB_NAME", "EXPORT_PATH",
                "EXPORT_REPOSITORY_ID", "STATUS", "SUCCESS_COUNT", "EXPORT_ITEMS_COUNT", "MAILBOXES_COUNT", "SUCCESSFUL_MAILBOXES_COUNT", "INITIATOR"}) {
            operation.putOpt(column, row.get(column));
        }
        Object exportTime = row.get("EXPORT_TIME");
        operation.put("EXPORT_TIME", exportTime == null ? "-" : DateTimeUtil.formatDate(exportTime instanceof Timestamp ? (Timestamp) exportTime : new Timestamp(((Number) exportTime).longValue())));
        long duration = row.get("EXPORT_DURATION") == null ? 0 : ((Number) row.get("EXPORT_DURATION")).longValue();
        // A null or zero duration shows "0" instead of going through formatTimeUnit.
        operation.put("EXPORT_DURATION", duration == 0 ? "0" : GeneralUtil.formatTimeUnit(duration));
        operation.put("IS_PASSWORD_PROTECTED", row.get("PASSWORD") != null);
        return operation;
    }

    /**
     * A page (pageNo, tableLimit) of the exports, newest first.
     */
    public static JSONArray getExportOperations(JSONObject params) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATION));
        query.addSelectColumn(Column.getColumn(OPERATION, "*"));
        query.setCriteria(operationCriteria(params, false));
        // Sorted by EXPORT_IDENTIFIER descending.
        query.addSortColumn(new SortColumn(Column.getColumn(OPERATION, "EXPORT_IDENTIFIER"), false));
        JSONArray operations = new JSONArray();
        int limit = params.optInt("tableLimit", 10);
        // pageNo is zero-based, and every matching row is loaded before slicing. For example,
        // pageNo 2 with tableLimit 10 keeps rows at indexes 20 to 29.
        int first = params.optInt("pageNo", 0) * limit;
        int index = 0;
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(OPERATION); rows.hasNext(); index++) {
            Row row = (Row) rows.next();
            if (index >= first && index < first + limit) {
                operations.put(toJSON(row));
            }
        }
        return operations;
    }

    /**
     * {"count": n} of the exports, only those running or queued when onlyActive.
     */
    public static JSONObject getExportOperationsCount(JSONObject params, boolean onlyActive) throws Exception {
        int count = CommonUtil.getPersistence().get(OPERATION, operationCriteria(params, onlyActive)).size(OPERATION);
        // Math.max clamps any negative size reported for the table to zero.
        return new JSONObject().put("count", Math.max(count, 0));
    }

    /**
     * The export (params exportId) with its mailboxes.
     */
    public static JSONObject getExportSummary(JSONObject params) throws Exception {
        long exportId = params.getLong("exportId");
        DataObject dataObject = CommonUtil.getPersistence().get(OPERATION, eq(OPERATION, "EXPORT_IDENTIFIER", exportId));
        // An unknown export id gives an empty object, not an error.
        if (dataObject.isEmpty()) {
            return new JSONObject();
        }
        JSONObject summary = toJSON(dataObject.getFirstRow(OPERATION));
        JSONArray mailboxes = new JSONArray();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(OBJECTS, eq(OBJECTS, "EXPORT_IDENTIFIER", exportId)).getRows(OBJECTS); rows.hasNext();) {
            Row row = (Row) rows.next();
            // Each mailbox's UPN is looked up individually. PST_NAME holds the zip name written by
            // the collector and is omitted until it is set.
            mailboxes.put(new JSONObject().put("MAILBOX_ID", row.get("MAILBOX_ID")).put("UPN", String.valueOf(getMailboxUpn((Long) row.get("MAILBOX_ID"))))
                    .put("STATUS", row.get("STATUS")).putOpt("PST_NAME", row.get("PST_NAME")).put("TOTAL_COUNT", row.get("TOTAL_COUNT")).put("SUCCESS_COUNT", row.get("SUCCESS_COUNT")));
        }
        return summary.put("MAILBOXES", mailboxes);
    }

    /**
     * The export's steps (params exportId), oldest first.
     */
    public static JSONArray getExportSteps(JSONObject params, boolean all) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(STEPS));
        query.addSelectColumn(Column.getColumn(STEPS, "*"));
        Criteria criteria = eq(STEPS, "EXPORT_IDENTIFIER", params.getLong("exportId"));
        // showing arrives as a string, and a non-numeric value throws. With all set, or any value
        // other than the three filter constants, every step is kept.
        int showing = Integer.parseInt(params.optString("showing", "0"));
        if (!all && showing == O365Constants.STEPS_SHOWING_FAILED) {
            criteria = criteria.and(eq(STEPS, "STATUS", O365Constants.FAILED));
        } else if (!all && showing == O365Constants.STEPS_SHOWING_WARNING) {
            criteria = criteria.and(eq(STEPS, "STATUS", O365Constants.WARNING));
        } else if (!all && showing == O365Constants.STEPS_SHOWING_SUCCESS) {
            criteria = criteria.and(eq(STEPS, "STATUS", O365Constants.SUCCESSFUL));
        }
        query.setCriteria(criteria);
        // Ascending STEP_ID returns steps in the order they were inserted.
        query.addSortColumn(new SortColumn(Column.getColumn(STEPS, "STEP_ID"), true));
        JSONArray steps = new JSONArray();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(STEPS); rows.hasNext();) {
            Row row = (Row) rows.next();
            Integer status = row.get("STATUS") == null ? null : ((Number) row.get("STATUS")).intValue();
            // The display text is built by O365Util.getStep from the stored key-and-arguments
            // array together with the status.
            steps.put(new JSONObject().put("STEP", O365Util.getStep((String) row.get("STEP_DETAILS"), status)).put("STATUS", status)
                    .put("MAILBOX_ID", row.get("MAILBOX_ID")).put("TIME_TAKEN", row.get("TIME_TAKEN")).putOpt("ERROR_MESSAGE", row.get("ERROR_MESSAGE")));
        }
        return steps;
    }

    /**
     * A page (pageNo, stepsLimit) of the export's steps filtered by "showing" and "searchQuery":
     * {"steps", "STEPS_COUNT"}.
     */
    public static JSONObject formExportStepsWithFilter(JSONObject params) throws Exception {
        // The status filter runs in the query, while the text search runs here,
        // case-insensitively, on the rendered step.
        JSONArray all = getExportSteps(params, false);
        String search = params.optString("searchQuery", "").toLowerCase();
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (search.isEmpty() || all.getJSONObject(i).getString("STEP").toLowerCase().contains(search)) {
                filtered.put(all.get(i));
            }
        }
        int limit = Integer.parseInt(params.optString("stepsLimit", "25"));
        int first = Integer.parseInt(params.optString("pageNo", "0")) * limit;
        JSONArray page = new JSONArray();
        for (int i = first; i < filtered.length() && i < first + limit; i++) {
            page.put(filtered.get(i));
        }
        // STEPS_COUNT is the filtered total before paging. For example, 60 matches with stepsLimit
        // 25 and pageNo 2 returns items 50 to 59 with a count of 60.
        return new JSONObject().put("steps", page).put("STEPS_COUNT", filtered.length());
    }

    /**
     * Mailboxes exported straight from the service count against the licence as backed up ones
     * do.
     */
    public static JSONObject validateExportMbxSelection(Long[] mailboxIds) {
        // Both validate methods delegate to the same mailbox-selection check; its SUCCESS flag is
        // what initiateExport tests.
        return MailboxManagerServer.validateMailboxSelection(mailboxIds);
    }

    public static JSONObject validateMailboxSelection(Long[] mailboxIds) {
        return MailboxManagerServer.validateMailboxSelection(mailboxIds);
    }

    public static JSONArray processUploadedCSV(File file, Long o365AccountId) throws Exception {
        // Delegates unchanged to the backup server's CSV handling.
        return O365BackupServer.processUploadedCSV(file, o365AccountId);
    }
}
