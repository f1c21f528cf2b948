/*
 * Static helpers over the persistence tables of Office 365 backups: schedules, their runs, each
 * run's steps, and the automation policies mapped to backups and mailboxes. backupNow finds or
 * registers the in-memory Backup through BackupCollectionManager, refuses it while it is locked or
 * queued, then marks it queued and hands a BackupCollector to O365ThreadPool; updateSteps records
 * each step, and checkAndUpdateInterruptedBackups marks left-over runs after a restart. The read
 * methods build JSON through getOperations and readSteps, both sorted by id, and page the full
 * result in memory. Policy methods insert a policy row plus a mapping row, and deletePolicy
 * removes mapping rows before the policy row.
 */
package com.calvodex.rmp.office365.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.flowhandler.schedule.Backup;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup runs, their steps and history, and the automation policies of the backup schedules.
 * <p>
 * A backup schedule (RMPO365BackupSchedule) runs as operations (RMPO365BackupOperation, one row
 * per run, keyed by BACKUP_IDENTIFIER); each run records its steps (RMPO365BackupSteps), with
 * STATUS values of O365Constants. Automation policies (RMPAutomationPolicy) are mapped to backups
 * (RMPExchangeBackupVsAutoPolicy) and to mailboxes (RMPExchangePolicyVsMailbox).
 */
public class O365BackupUtil {

    /**
     * Table names used by the queries below; package-private, so other classes of the package can
     * build criteria on the same names.
     */
    static final String SCHEDULE = "RMPO365BackupSchedule";
    static final String OPERATION = "RMPO365BackupOperation";
    static final String STEPS = "RMPO365BackupSteps";
    static final String OBJECTS = "RMPO365BackupObjects";
    static final String POLICY = "RMPAutomationPolicy";
    static final String BACKUP_VS_POLICY = "RMPExchangeBackupVsAutoPolicy";
    static final String POLICY_VS_MAILBOX = "RMPExchangePolicyVsMailbox";

    /** Criteria fields of the automation policies of module 1 (Exchange backups). */
    private static final String[][] POLICY_FIELDS = {
            {"MAILBOX_DELETED", "rmp.automation.field.mailbox_deleted", "boolean"},
            {"MAILBOX_INACTIVE_DAYS", "rmp.automation.field.mailbox_inactive_days", "number"},
            {"MAILBOX_UNLICENSED", "rmp.automation.field.mailbox_unlicensed", "boolean"},
            {"MAILBOX_TYPE", "rmp.automation.field.mailbox_type", "list"}};

    /**
     * Builds an EQUAL criterion on table.column with the value as given; most single-value filters
     * below go through it.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Reads the rows of one table matching the criteria through the shared persistence, returning
     * them in a DataObject.
     */
    private static DataObject get(String table, Criteria criteria) throws Exception {
        return CommonUtil.getPersistence().get(table, criteria);
    }

    /**
     * Makes text safe as a pattern of a CONTAINS criterion: '*' and '\' match themselves.
     */
    public static String mickeyCriteriaEscape(String value) {
        // Null passes through, so callers may hand in optional text.
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled first: "a*b\c" becomes "a*b\\c", then "a\*b\\c". Done the
        // other way round, the backslash added before '*' would itself be doubled.
        return value.replace("\\", "\\\\").replace("*", "\\*");
    }

    /* ---------------- backup runs ---------------- */

    /**
     * Creates the in-memory backup of every schedule that is not deleted.
     */
    public static void registerAllBackupObjects() {
        // The whole loop sits in one try, so a failure is logged and the schedules after the
        // failing row are not registered.
        try {
            // Only schedules whose IS_DELETED is false get an in-memory object.
            DataObject schedules = get(SCHEDULE, eq(SCHEDULE, "IS_DELETED", false));
            for (Iterator<?> rows = schedules.getRows(SCHEDULE); rows.hasNext();) {
                BackupCollectionManager.getCollectionManager().registerBackup((Long) ((Row) rows.next()).get("BACKUP_ID"));
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in registerAllBackupObjects: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Queues a run of the backup now. {"status": true}, or false with errorMsg when the backup is
     * running or queued already or does not exist.
     */
    public static JSONObject backupNow(Long backupId, Long scheduleId, String initiator) {
        JSONObject result = new JSONObject();
        try {
            // The collection manager holds one Backup object per backup id.
            Backup backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
            // No object yet for this id: it is registered here and read again, so schedules added
            // after registerAllBackupObjects can still run.
            if (backup == null) {
                BackupCollectionManager.getCollectionManager().registerBackup(backupId);
                backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
            }
            // Either a held lock or the queued flag refuses a second run; errorMsg carries the
            // resource key itself, not translated text.
            if (backup.lock.isLocked() || backup.isQueued()) {
                return result.put("status", false).put("errorMsg", "rmp.exchange.backup.already_running");
            }
            // Only the account id is used; with no schedule row the details are empty, getLong
            // throws, and the catch returns status false.
            JSONObject details = getBackupJobDetails(backupId.longValue());
            BackupCollector collector = new BackupCollector(details.getLong("O365_ACCOUNT_ID"), backupId, initiator);
            // The flag is set before the task is submitted, so a second call arriving before the
            // collector starts is already refused by the check above.
            backup.setQueued(true);
            O365ThreadPool.getInstance().runTask(collector);
            result.put("status", true);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in backupNow: " + LogWriter.getStackTrace(e));
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            result.put("status", false).put("errorMsg", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * After a restart: runs left running or queued are marked interrupted, and so are their
     * schedules. Returns the affected "backupIdentifiers" and "backupIds".
     */
    public static HashMap<String, ArrayList<Long>> checkAndUpdateInterruptedBackups() {
        // Both lists are put into the map before any query, so callers always find both keys,
        // empty when nothing matched or the query failed.
        HashMap<String, ArrayList<Long>> details = new HashMap<String, ArrayList<Long>>();
        ArrayList<Long> backupIdentifiers = new ArrayList<Long>();
        ArrayList<Long> backupIds = new ArrayList<Long>();
        details.put("backupIdentifiers", backupIdentifiers);
        details.put("backupIds", backupIds);
        try {
            // Only rows still RUNNING or IN_QUEUE can be left over from before the restart.
            DataObject operations = get(OPERATION, new Criteria(Column.getColumn(OPERATION, "BACKUP_STATUS"),
                    new Integer[] {O365Constants.RUNNING, O365Constants.IN_QUEUE}, QueryConstants.IN));
            for (Iterator<?> rows = operations.getRows(OPERATION); rows.hasNext();) {
                Row row = (Row) rows.next();
                int status = ((Number) row.get("BACKUP_STATUS")).intValue();
                // Queued runs become INTERRUPTED_IN_QUEUE and running ones INTERRUPTED, so a run
                // that never started stays distinguishable.
                row.set("BACKUP_STATUS", status == O365Constants.IN_QUEUE ? O365Constants.INTERRUPTED_IN_QUEUE : O365Constants.INTERRUPTED);
                row.set("END_TIME", new Timestamp(System.currentTimeMillis()));
                // updateRow changes only the DataObject in memory; every changed row is written by
                // the single update after the loop.
                operations.updateRow(row);
                backupIdentifiers.add((Long) row.get("BACKUP_IDENTIFIER"));
                // A backup with several open runs would otherwise be listed once per run; contains
                // compares the boxed Long values.
                if (!backupIds.contains(row.get("BACKUP_ID"))) {
                    backupIds.add((Long) row.get("BACKUP_ID"));
                }
            }
            // One update persists every changed operation row; if it throws, the lists already
            // hold ids whose rows were not written.
            CommonUtil.getPersistence().update(operations);
            // A bulk update sets every schedule whose STATUS is RUNNING to INTERRUPTED, whether or
            // not one of its runs matched above.
            UpdateQuery schedules = new UpdateQueryImpl(SCHEDULE);
            schedules.setCriteria(eq(SCHEDULE, "STATUS", O365Constants.RUNNING));
            schedules.setUpdateColumn("STATUS", O365Constants.INTERRUPTED);
            CommonUtil.getPersistence().update(schedules);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in checkAndUpdateInterruptedBackups: " + LogWriter.getStackTrace(e));
        }
        return details;
    }

    /**
     * Refreshes the backup's current indices, so that everything written before a restart can be
     * searched.
     */
    public static void checkIndexStatusOfBackup(long backupId) {
        // Index names are prefix + backupId + "_" + version id; version slot 0 goes with the tree
        // index, 1 with the content index. With backupId 12 and tree version 3 the name is the
        // tree prefix followed by "12_3".
        ESIndexer.refreshIndexWithRetry(O365Constants.MAIL_BOX_TREE_PREFIX + backupId + "_" + ESIndexUtil.getVersionId(backupId, 0));
        ESIndexer.refreshIndexWithRetry(O365Constants.MAIL_BOX_CONTENT_PREFIX + backupId + "_" + ESIndexUtil.getVersionId(backupId, 1));
    }

    /**
     * Looks only at schedules of the same account that are not deleted, so a deleted schedule's
     * name can be taken again; the trailing false is the criterion's case-sensitivity flag.
     */
    public static boolean isBackupNamePresent(String backupName, long accountId) throws Exception {
        Criteria criteria = eq(SCHEDULE, "O365_ACCOUNT_ID", accountId).and(new Criteria(Column.getColumn(SCHEDULE, "BACKUP_SCHEDULE_NAME"), backupName, QueryConstants.EQUAL, false))
                .and(eq(SCHEDULE, "IS_DELETED", false));
        return !get(SCHEDULE, criteria).isEmpty();
    }

    /**
     * True when the schedule of params' backupId is gone or marked deleted.
     */
    public static boolean isBackupScheduleDeleted(JSONObject params) throws Exception {
        // getLong throws when params lacks backupId.
        DataObject dataObject = get(SCHEDULE, eq(SCHEDULE, "BACKUP_ID", params.getLong("backupId")));
        // A missing row counts as deleted; Boolean.TRUE.equals treats a null IS_DELETED as not
        // deleted.
        return dataObject.isEmpty() || Boolean.TRUE.equals(dataObject.getFirstRow(SCHEDULE).get("IS_DELETED"));
    }

    /**
     * The schedule's columns (BACKUP_SCHEDULE_NAME, O365_ACCOUNT_ID, REPOSITORY_ID, ...); empty
     * when there is no such schedule.
     */
    public static JSONObject getBackupJobDetails(long backupId) throws Exception {
        // An empty JSONObject lets callers use opt lookups, but getLong on it throws.
        DataObject dataObject = get(SCHEDULE, eq(SCHEDULE, "BACKUP_ID", backupId));
        return dataObject.isEmpty() ? new JSONObject() : dataObject.getFirstRow(SCHEDULE).getAsJSON();
    }

    /**
     * Unboxes the id, so a null backupId throws NullPointerException.
     */
    public static JSONObject getBackupJobDetails(Long backupId) throws Exception {
        return getBackupJobDetails(backupId.longValue());
    }

    /**
     * The start of the retention window: backed up items last modified before it are removed.
     * Null when the schedule keeps items forever.
     */
    public static Date getRetentionDate(JSONObject backupDetails, Date startTime) {
        // A missing RETENTION_TYPE defaults to FOREVER, which falls to the default branch and
        // returns null.
        int type = backupDetails.optInt("RETENTION_TYPE", O365Constants.FOREVER);
        // A missing count is 0, so DAYS with no count gives startTime itself.
        int count = backupDetails.optInt("RETENTION_COUNT", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);
        // Calendar clamps to the end of a shorter month: MONTHS with count 1 and a start of May 31
        // gives April 30; YEARS with count 2 from March 5 gives March 5 two years earlier.
        switch (type) {
            case O365Constants.DAYS:
                calendar.add(Calendar.DATE, -count);
                return calendar.getTime();
            case O365Constants.MONTHS:
                calendar.add(Calendar.MONTH, -count);
                return calendar.getTime();
            case O365Constants.YEARS:
                calendar.add(Calendar.YEAR, -count);
                return calendar.getTime();
            default:
                // FOREVER and any unrecognised type return null, meaning nothing is old enough to
                // remove.
                return null;
        }
    }

    /**
     * Adds a step of a run (stepId 0) or, with the id of an earlier step, the step that ends it.
     * Returns the new step's id.
     *
     * @param stepDetails resource key and its arguments, see O365Util.parseJSONToString
     * @param timeTaken   seconds
     * @param status       a status of O365Constants; -1 while the step runs
     * @param errorMessage the reason of a failure: text, or a resource key with its arguments
     */
    public static Long updateSteps(long backupIdentifier, JSONArray stepDetails, long timeTaken, int status, Object errorMessage, long mailboxId, long stepId, Long startTime) {
        try {
            // Each call inserts a new row; an ending step is a separate row pointing at its start
            // through PARENT_STEP_ID, not an update of the first.
            DataObject dataObject = new WritableDataObject();
            Row row = new Row(STEPS);
            row.set("BACKUP_IDENTIFIER", backupIdentifier);
            row.set("MAILBOX_ID", mailboxId);
            row.set("STEP_DETAILS", stepDetails.toString());
            row.set("BACKUP_STEP_STATUS", status);
            row.set("TIME_TAKEN", timeTaken);
            // Stored as text; a JSONArray becomes "[...]", which errorText later recognises by its
            // leading '[' and resolves as a resource key.
            row.set("ERROR_MESSAGE", errorMessage == null ? null : errorMessage.toString());
            // 0 marks a step without a parent.
            row.set("PARENT_STEP_ID", stepId);
            // Stored as epoch milliseconds, which formatTime accepts as a Number and the
            // one-minute window of formBackupStepsData compares against.
            row.set("START_TIME", startTime != null ? startTime : System.currentTimeMillis());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            // Returns the STEP_ID the row holds after the add, i.e. the id assigned on insert.
            return (Long) row.get("STEP_ID");
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in updateSteps: " + LogWriter.getStackTrace(e));
            // On failure 0 is returned, the same value as "no parent", so passing it back as
            // stepId records the end step without a parent.
            return 0L;
        }
    }

    /* ---------------- run history ---------------- */

    public static ArrayList<Long> getAllBackupIdentifiers(Long backupId) throws Exception {
        // Every run of the backup regardless of status, oldest identifier first; only the ids are
        // returned.
        SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATION));
        query.addSelectColumn(Column.getColumn(OPERATION, "*"));
        query.setCriteria(eq(OPERATION, "BACKUP_ID", backupId));
        query.addSortColumn(new SortColumn(Column.getColumn(OPERATION, "BACKUP_IDENTIFIER"), true));
        ArrayList<Long> identifiers = new ArrayList<Long>();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(OPERATION); rows.hasNext();) {
            identifiers.add((Long) ((Row) rows.next()).get("BACKUP_IDENTIFIER"));
        }
        return identifiers;
    }

    /**
     * The runs of params' backupId: {"BACKUP_IDENTIFIERS": [{BACKUP_IDENTIFIER, START_TIME,
     * BACKUP_STATUS}]} for those that finished with data (successful or with warnings).
     */
    public static JSONObject getBackupIdentifier(JSONObject params) throws Exception {
        JSONArray identifiers = new JSONArray();
        // Ascending and limited to SUCCESSFUL or WARNING runs.
        for (Row row : getOperations(params.getLong("backupId"), true, true)) {
            identifiers.put(new JSONObject().put("BACKUP_IDENTIFIER", row.get("BACKUP_IDENTIFIER"))
                    .put("START_TIME", formatTime(row.get("START_TIME"))).put("BACKUP_STATUS", row.get("BACKUP_STATUS")));
        }
        return new JSONObject().put("BACKUP_IDENTIFIERS", identifiers);
    }

    /**
     * The latest (or, with latest false, the first) run of params' backupId; null when none.
     */
    public static Long getBackupIdentifier(JSONObject params, boolean latest) throws Exception {
        // Counts runs of every status.
        return getBackupIdentifier(params, latest, false);
    }

    /**
     * As getBackupIdentifier(params, latest), counting only runs that finished with data when
     * onlyCompleted.
     */
    public static Long getBackupIdentifier(JSONObject params, boolean latest, boolean onlyCompleted) throws Exception {
        // ascending is !latest, so element 0 is the wanted run: for runs 5, 7, 9, latest true
        // sorts 9, 7, 5 and returns 9; latest false returns 5.
        List<Row> operations = getOperations(params.getLong("backupId"), !latest, onlyCompleted);
        return operations.isEmpty() ? null : (Long) operations.get(0).get("BACKUP_IDENTIFIER");
    }

    /**
     * Loads every matching run into memory; paging callers slice this list.
     */
    private static List<Row> getOperations(long backupId, boolean ascending, boolean onlyCompleted) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATION));
        query.addSelectColumn(Column.getColumn(OPERATION, "*"));
        Criteria criteria = eq(OPERATION, "BACKUP_ID", backupId);
        // SUCCESSFUL and WARNING are the two statuses that count as a run that finished with data.
        if (onlyCompleted) {
            criteria = criteria.and(new Criteria(Column.getColumn(OPERATION, "BACKUP_STATUS"), new Integer[] {O365Constants.SUCCESSFUL, O365Constants.WARNING}, QueryConstants.IN));
        }
        query.setCriteria(criteria);
        // Identifier order serves as run order everywhere here.
        query.addSortColumn(new SortColumn(Column.getColumn(OPERATION, "BACKUP_IDENTIFIER"), ascending));
        List<Row> result = new ArrayList<Row>();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(OPERATION); rows.hasNext();) {
            result.add((Row) rows.next());
        }
        return result;
    }

    private static String formatTime(Object time) {
        // Shown as "-" when no time is stored.
        if (time == null) {
            return "-";
        }
        // Accepts a Date (Timestamp included) or epoch milliseconds as a Number; any other type
        // throws ClassCastException.
        long millis = time instanceof Date ? ((Date) time).getTime() : ((Number) time).longValue();
        return DateTimeUtil.formatDate(new Timestamp(millis));
    }

    /**
     * Figures of a run: backupItemsCount, backupItemsSize (bytes), BACKUP_DURATION_LONG
     * (milliseconds); with formatted, their display texts too.
     */
    public static JSONObject getBackupInfo(Row operationRow, boolean formatted) {
        JSONObject info = new JSONObject();
        // Null counts and sizes read as 0.
        long items = operationRow.get("ITEMS_COUNT") == null ? 0 : ((Number) operationRow.get("ITEMS_COUNT")).longValue();
        long size = operationRow.get("BACKUP_SIZE") == null ? 0 : ((Number) operationRow.get("BACKUP_SIZE")).longValue();
        long duration = 0;
        Object start = operationRow.get("START_TIME");
        Object end = operationRow.get("END_TIME");
        // A duration only when both times are Dates; a run still going, with no END_TIME, gets 0.
        // Start 10:00:00 and end 10:02:30 give 150000; an end before the start is clamped to 0.
        if (start instanceof Date && end instanceof Date) {
            duration = Math.max(0, ((Date) end).getTime() - ((Date) start).getTime());
        }
        info.put("BACKUP_IDENTIFIER", operationRow.get("BACKUP_IDENTIFIER"));
        info.put("BACKUP_STATUS", operationRow.get("BACKUP_STATUS"));
        info.put("backupItemsCount", items);
        info.put("backupItemsSize", size);
        info.put("BACKUP_DURATION_LONG", duration);
        if (formatted) {
            info.put("BACKUP_SIZE", GeneralUtil.formatSize(size));
            // A zero duration is shown as "0" without calling the unit formatter.
            info.put("BACKUP_DURATION", duration == 0 ? "0" : GeneralUtil.formatTimeUnit(duration));
            info.put("START_TIME", formatTime(start));
            info.put("END_TIME", formatTime(end));
            // putOpt skips nulls, so INITIATOR and ERROR_MESSAGE are absent rather than null when
            // not stored.
            info.putOpt("INITIATOR", operationRow.get("INITIATOR"));
            info.putOpt("ERROR_MESSAGE", operationRow.get("ERROR_MESSAGE"));
        }
        return info;
    }

    /**
     * The run with the name of its schedule and account.
     */
    public static JSONObject getBackupDetails(long backupIdentifier) throws Exception {
        DataObject dataObject = get(OPERATION, eq(OPERATION, "BACKUP_IDENTIFIER", backupIdentifier));
        // No such run gives an empty object.
        if (dataObject.isEmpty()) {
            return new JSONObject();
        }
        Row operation = dataObject.getFirstRow(OPERATION);
        JSONObject details = getBackupInfo(operation, true);
        // If the schedule row is gone the job details are empty and the putOpt calls below add
        // nothing.
        JSONObject job = getBackupJobDetails((Long) operation.get("BACKUP_ID"));
        details.put("BACKUP_ID", operation.get("BACKUP_ID"));
        details.putOpt("BACKUP_SCHEDULE_NAME", job.opt("BACKUP_SCHEDULE_NAME"));
        details.putOpt("O365_ACCOUNT_ID", job.opt("O365_ACCOUNT_ID"));
        details.putOpt("REPOSITORY_ID", job.opt("REPOSITORY_ID"));
        return details;
    }

    public static JSONObject formBackupSummary(Long backupIdentifier) throws Exception {
        JSONObject summary = getBackupDetails(backupIdentifier);
        // The run row is read again here because getBackupDetails does not return the raw
        // counters.
        DataObject dataObject = get(OPERATION, eq(OPERATION, "BACKUP_IDENTIFIER", backupIdentifier));
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow(OPERATION);
            summary.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT"));
            summary.put("FAILURE_COUNT", row.get("FAILURE_COUNT"));
            summary.put("WARNING_COUNT", row.get("WARNING_COUNT"));
            // The numeric status is turned into its display form by O365Constants.getStatus.
            summary.put("STATUS", O365Constants.getStatus(((Number) row.get("BACKUP_STATUS")).intValue()));
        }
        return summary;
    }

    private static String errorText(Object errorMessage) {
        if (errorMessage == null) {
            return null;
        }
        String text = errorMessage.toString();
        // Text starting with '[' is a stored resource key with its arguments and is resolved
        // through getStep with no status; anything else is returned unchanged.
        return text.startsWith("[") ? O365Util.getStep(text, null) : text;
    }

    /**
     * The run's steps, oldest first, each with its text; with isRunning only the steps still
     * running or added in the last minute.
     */
    public static JSONObject formBackupStepsData(Long backupIdentifier, boolean isRunning, Criteria filter) throws Exception {
        Criteria criteria = eq(STEPS, "BACKUP_IDENTIFIER", backupIdentifier);
        if (isRunning) {
            // The OR is built as one criterion and then ANDed, so the run filter applies to both
            // branches: a step still running (-1) or started within 60000 ms. With now at 1000000
            // that means START_TIME of 940000 or later.
            criteria = criteria.and(eq(STEPS, "BACKUP_STEP_STATUS", -1).or(new Criteria(Column.getColumn(STEPS, "START_TIME"),
                    System.currentTimeMillis() - 60000L, QueryConstants.GREATER_EQUAL)));
        }
        if (filter != null) {
            // An extra caller filter narrows the result further.
            criteria = criteria.and(filter);
        }
        JSONArray steps = readSteps(criteria, null);
        return new JSONObject().put("backupsteps", steps).put("count", steps.length());
    }

    /**
     * One page of the run's steps, filtered by params "showing" (see O365Constants.STEPS_SHOWING_*)
     * and "searchQuery"; {"backupsteps": [...], "count": total}.
     */
    public static JSONObject formStepsWithFilter(JSONObject params, Long backupIdentifier) throws Exception {
        Criteria criteria = eq(STEPS, "BACKUP_IDENTIFIER", backupIdentifier);
        // showing arrives as text; a non-numeric value throws NumberFormatException, and any value
        // other than the three STEPS_SHOWING constants applies no status filter.
        int showing = Integer.parseInt(params.optString("showing", "0"));
        if (showing == O365Constants.STEPS_SHOWING_SUCCESS) {
            // "Success" covers every status in BACKUP_SUCCESS_STEPS, not one value.
            criteria = criteria.and(new Criteria(Column.getColumn(STEPS, "BACKUP_STEP_STATUS"), O365Constants.BACKUP_SUCCESS_STEPS.toArray(), QueryConstants.IN));
        } else if (showing == O365Constants.STEPS_SHOWING_WARNING) {
            criteria = criteria.and(eq(STEPS, "BACKUP_STEP_STATUS", O365Constants.WARNING));
        } else if (showing == O365Constants.STEPS_SHOWING_FAILED) {
            criteria = criteria.and(eq(STEPS, "BACKUP_STEP_STATUS", O365Constants.FAILED));
        }
        String search = params.optString("searchQuery", "");
        if (!search.isEmpty()) {
            // The search runs on the stored STEP_DETAILS text (the key and its arguments), not on
            // the rendered step text, with '*' and '\' escaped.
            criteria = criteria.and(new Criteria(Column.getColumn(STEPS, "STEP_DETAILS"), mickeyCriteriaEscape(search), QueryConstants.CONTAINS, false));
        }
        // Pages are 0-based: limit 25 and pageNo 2 take indices 50 to 74; a page past the end is
        // empty, and count is the total before paging.
        int limit = Integer.parseInt(params.optString("stepsLimit", "25"));
        int pageNo = Integer.parseInt(params.optString("pageNo", "0"));
        JSONArray all = readSteps(criteria, null);
        JSONArray page = new JSONArray();
        for (int i = pageNo * limit; i < all.length() && i < (pageNo + 1) * limit; i++) {
            page.put(all.get(i));
        }
        return new JSONObject().put("backupsteps", page).put("count", all.length());
    }

    private static JSONArray readSteps(Criteria criteria, Range range) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(STEPS));
        query.addSelectColumn(Column.getColumn(STEPS, "*"));
        query.setCriteria(criteria);
        // Oldest step first, by STEP_ID.
        query.addSortColumn(new SortColumn(Column.getColumn(STEPS, "STEP_ID"), true));
        // Every caller in this class passes null, so all matching rows are read.
        if (range != null) {
            query.setRange(range);
        }
        JSONArray steps = new JSONArray();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(STEPS); rows.hasNext();) {
            Row row = (Row) rows.next();
            // A null status stays null rather than failing the unboxing, and getStep receives it
            // as is.
            Integer status = row.get("BACKUP_STEP_STATUS") == null ? null : ((Number) row.get("BACKUP_STEP_STATUS")).intValue();
            JSONObject step = new JSONObject();
            step.put("STEP_ID", row.get("STEP_ID"));
            step.put("MAILBOX_ID", row.get("MAILBOX_ID"));
            step.put("STEP", O365Util.getStep((String) row.get("STEP_DETAILS"), status));
            step.put("STATUS", status);
            step.put("TIME_TAKEN", row.get("TIME_TAKEN"));
            step.putOpt("ERROR_MESSAGE", errorText(row.get("ERROR_MESSAGE")));
            step.put("PARENT_STEP_ID", row.get("PARENT_STEP_ID"));
            step.put("START_TIME", formatTime(row.get("START_TIME")));
            steps.put(step);
        }
        return steps;
    }

    /**
     * One page of a backup's runs, newest first: {"OPERATIONS": [...], "COUNT": total}. With
     * onlyCompleted, runs without data are left out.
     */
    public static JSONObject getBackupOperations(JSONObject params, boolean onlyCompleted) throws Exception {
        // Newest run first.
        List<Row> operations = getOperations(params.getLong("backupId"), false, onlyCompleted);
        // tableLimit defaults to 10: pageNo 1 takes runs 10 to 19 of the sorted list; COUNT is the
        // total before paging.
        int limit = params.optInt("tableLimit", 10);
        int pageNo = params.optInt("pageNo", 0);
        JSONArray page = new JSONArray();
        for (int i = pageNo * limit; i < operations.size() && i < (pageNo + 1) * limit; i++) {
            page.put(getBackupInfo(operations.get(i), true));
        }
        return new JSONObject().put("OPERATIONS", page).put("COUNT", operations.size());
    }

    /**
     * Status of the backup's latest run; NOBACKUPS when it never ran.
     */
    public static int getLastRunStatus(long backupId) throws Exception {
        List<Row> operations = getOperations(backupId, false, false);
        // NOBACKUPS stands in for a backup with no run rows; otherwise the newest run's status is
        // returned.
        return operations.isEmpty() ? O365Constants.NOBACKUPS : ((Number) operations.get(0).get("BACKUP_STATUS")).intValue();
    }

    /**
     * Runs queued or running for the account's backups: {"ACTIVE_BACKUPS_COUNT": n,
     * "BACKUP_IDS": [...]}.
     */
    public static JSONObject getActiveBackupsCount(Long accountId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATION));
        // The join to the schedule is what allows filtering by account.
        query.addJoin(new Join(OPERATION, SCHEDULE, new String[] {"BACKUP_ID"}, new String[] {"BACKUP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(OPERATION, "*"));
        query.setCriteria(eq(SCHEDULE, "O365_ACCOUNT_ID", accountId).and(new Criteria(Column.getColumn(OPERATION, "BACKUP_STATUS"),
                new Integer[] {O365Constants.RUNNING, O365Constants.IN_QUEUE}, QueryConstants.IN)));
        JSONArray backupIds = new JSONArray();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(OPERATION); rows.hasNext();) {
            // One entry per active run, so a backup with one running and one queued run appears
            // twice and is counted twice.
            backupIds.put(((Row) rows.next()).get("BACKUP_ID"));
        }
        return new JSONObject().put("ACTIVE_BACKUPS_COUNT", backupIds.length()).put("BACKUP_IDS", backupIds);
    }

    /**
     * Mailboxes backed up in a run (params backupIdentifier), with their figures:
     * {"MAILBOXES": [{MAILBOX_ID, STATUS, ITEMS_COUNT, BACKUP_SIZE}], "COUNT": n}.
     */
    public static JSONObject getBackedupMailboxes(JSONObject params) throws Exception {
        Criteria criteria = eq(STEPS, "BACKUP_IDENTIFIER", params.getLong("backupIdentifier"))
                .and(new Criteria(Column.getColumn(STEPS, "MAILBOX_ID"), 0L, QueryConstants.GREATER_THAN))
                .and(new Criteria(Column.getColumn(STEPS, "BACKUP_STEP_STATUS"), O365Constants.BACKUP_SUCCESS_STEPS.toArray(), QueryConstants.IN));
        JSONArray steps = readSteps(criteria, null);
        JSONArray mailboxes = new JSONArray();
        List<Object> seen = new ArrayList<Object>();
        for (int i = 0; i < steps.length(); i++) {
            Object mailboxId = steps.getJSONObject(i).get("MAILBOX_ID");
            // Steps come oldest first, so each mailbox keeps the status of its first successful
            // step; output holds only MAILBOX_ID and STATUS.
            if (!seen.contains(mailboxId)) {
                seen.add(mailboxId);
                mailboxes.put(new JSONObject().put("MAILBOX_ID", mailboxId).put("STATUS", steps.getJSONObject(i).get("STATUS")));
            }
        }
        return new JSONObject().put("MAILBOXES", mailboxes).put("COUNT", mailboxes.length());
    }

    /**
     * The steps recorded for one mailbox (params mailboxId) across the runs of params backupId.
     */
    public static JSONObject getMailboxBackupHistory(JSONObject params) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(STEPS));
        // The join lets the filter use the run's BACKUP_ID, which the step rows do not carry.
        query.addJoin(new Join(STEPS, OPERATION, new String[] {"BACKUP_IDENTIFIER"}, new String[] {"BACKUP_IDENTIFIER"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(STEPS, "*"));
        query.addSelectColumn(Column.getColumn(OPERATION, "*"));
        query.setCriteria(eq(OPERATION, "BACKUP_ID", params.getLong("backupId")).and(eq(STEPS, "MAILBOX_ID", params.getLong("mailboxId"))));
        // Newest step first, across every run of the backup and every status.
        query.addSortColumn(new SortColumn(Column.getColumn(STEPS, "STEP_ID"), false));
        JSONArray history = new JSONArray();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(STEPS); rows.hasNext();) {
            Row row = (Row) rows.next();
            Integer status = row.get("BACKUP_STEP_STATUS") == null ? null : ((Number) row.get("BACKUP_STEP_STATUS")).intValue();
            history.put(new JSONObject().put("BACKUP_IDENTIFIER", row.get("BACKUP_IDENTIFIER"))
                    .put("STEP", O365Util.getStep((String) row.get("STEP_DETAILS"), status)).put("STATUS", status)
                    .put("START_TIME", formatTime(row.get("START_TIME"))).putOpt("ERROR_MESSAGE", errorText(row.get("ERROR_MESSAGE"))));
        }
        return new JSONObject().put("HISTORY", history).put("COUNT", history.length());
    }

    /**
     * The backups (not deleted) that the mailbox is configured in.
     */
    public static ArrayList<Long> getMailboxConfiguredSchedules(long mailboxId) throws Exception {
        ArrayList<Long> backupIds = new ArrayList<Long>();
        // One BACKUP_ID per RMPO365BackupObjects row of the mailbox, in the order the rows are
        // read.
        for (Iterator<?> rows = get(OBJECTS, eq(OBJECTS, "MAILBOX_ID", mailboxId)).getRows(OBJECTS); rows.hasNext();) {
            backupIds.add((Long) ((Row) rows.next()).get("BACKUP_ID"));
        }
        return backupIds;
    }

    /**
     * The account's Office 365 group mailboxes, one page: {"MAILBOXES": [...], "COUNT": total}.
     */
    public static JSONObject getGroupMailboxes(JSONObject params) throws Exception {
        Criteria criteria = eq("RMPO365Mailboxes", "O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"))
                .and(eq("RMPO365Mailboxes", "MAILBOX_TYPE", O365Constants.RecipientType.GroupMailbox.ordinal()))
                .and(eq("RMPO365Mailboxes", "IS_DELETED", false));
        String name = params.optString("displayName", "");
        if (!name.isEmpty()) {
            // The name search is escaped and uses CONTAINS with the case flag false.
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), mickeyCriteriaEscape(name), QueryConstants.CONTAINS, false));
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
        query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), true));
        JSONArray all = new JSONArray();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows("RMPO365Mailboxes"); rows.hasNext();) {
            Row row = (Row) rows.next();
            all.put(new JSONObject().put("MAILBOX_ID", row.get("MAILBOX_ID")).put("DISPLAY_NAME", row.get("DISPLAY_NAME"))
                    .put("UPN", row.get("PRIMARY_SMTP_ADDRESS")));
        }
        // Without tableLimit the page size is the total, so pageNo 0 returns everything and any
        // later page is empty; tableLimit 0 gives an empty page.
        int limit = params.optInt("tableLimit", all.length());
        int pageNo = params.optInt("pageNo", 0);
        JSONArray page = new JSONArray();
        for (int i = pageNo * limit; i < all.length() && i < (pageNo + 1) * limit; i++) {
            page.put(all.get(i));
        }
        return new JSONObject().put("MAILBOXES", page).put("COUNT", all.length());
    }

    /**
     * The mailboxes a schedule selects by condition: params "accountId", "conditions" (each
     * {field, operator, value} on DISPLAY_NAME, PRIMARY_SMTP_ADDRESS or MAILBOX_TYPE) and
     * "matchAll". With includeDeleted, deleted mailboxes are included.
     */
    public static Criteria getFilterCriteria(JSONObject scheduleParams, boolean includeDeleted) {
        String table = "RMPO365Mailboxes";
        // The account id comes from accountId, else O365_ACCOUNT_ID, else 0.
        Criteria criteria = eq(table, "O365_ACCOUNT_ID", scheduleParams.optLong("accountId", scheduleParams.optLong("O365_ACCOUNT_ID")));
        if (!includeDeleted) {
            criteria = criteria.and(eq(table, "IS_DELETED", false));
        }
        // Mailbox types in UNSHOWABLE_MAILBOX_TYPES are excluded whatever the conditions say.
        criteria = criteria.and(new Criteria(Column.getColumn(table, "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_MAILBOX_TYPES, QueryConstants.NOT_IN));
        JSONArray conditions = scheduleParams.optJSONArray("conditions");
        Criteria conditionCriteria = null;
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String field = condition.getString("field");
            // Conditions on other fields are skipped without error.
            if (!("DISPLAY_NAME".equals(field) || "PRIMARY_SMTP_ADDRESS".equals(field) || "MAILBOX_TYPE".equals(field))) {
                continue;
            }
            String operator = condition.optString("operator", "contains");
            Object value = condition.get("value");
            // Unknown or missing operators fall back to CONTAINS.
            int comparator = "equals".equals(operator) ? QueryConstants.EQUAL : "startsWith".equals(operator) ? Criteria.STARTS_WITH
                    : "endsWith".equals(operator) ? QueryConstants.ENDS_WITH : "notContains".equals(operator) ? Criteria.NOT_CONTAINS : QueryConstants.CONTAINS;
            // MAILBOX_TYPE always becomes an equality on the parsed number, ignoring the operator;
            // a non-numeric value throws. Only pattern comparators get their text escaped, an
            // EQUAL value is used as typed.
            Criteria single = "MAILBOX_TYPE".equals(field) ? eq(table, field, Integer.parseInt(value.toString()))
                    : new Criteria(Column.getColumn(table, field), comparator == QueryConstants.EQUAL ? value.toString() : mickeyCriteriaEscape(value.toString()), comparator, false);
            // Conditions combine left to right: with matchAll false, three conditions give (c1 OR
            // c2) OR c3; matchAll defaults to true.
            conditionCriteria = conditionCriteria == null ? single : scheduleParams.optBoolean("matchAll", true) ? conditionCriteria.and(single) : conditionCriteria.or(single);
        }
        // With no usable condition, every showable mailbox of the account matches.
        return conditionCriteria == null ? criteria : criteria.and(conditionCriteria);
    }

    /**
     * Moves the backup to another repository: allowed only while it does not run; the schedule's
     * later runs write to the new repository and start new indices there.
     */
    public static JSONObject updateRepository(Long backupId, Long oldRepositoryId, Long newRepositoryId) throws Exception {
        JSONObject status = new JSONObject();
        Backup backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
        // A backup without an in-memory object counts as idle and may be moved.
        if (backup != null && (backup.lock.isLocked() || backup.isQueued())) {
            // Unlike backupNow, this error is translated text, under the key errorMessage.
            return status.put("status", false).put("errorMessage", ResourceBundleMgr.getInstance().getBundle().getString("rmp.exchange.backup.running_cannot_change_repository"));
        }
        JSONObject newRepository = RepositoryUtil.getRepositoryDetails(newRepositoryId);
        // A missing or deleted target repository refuses the move.
        if (newRepository == null || newRepository.optBoolean("IS_DELETED")) {
            return status.put("status", false).put("errorMessage", ResourceBundleMgr.getInstance().getBundle().getString("rmp.admin.dm.repository_deleted"));
        }
        // Both version ids (tree and content) are bumped, so the next run writes index names with
        // new versions; oldRepositoryId is used only in the log line.
        ESIndexUtil.updateIndexVersionId(backupId, 0);
        ESIndexUtil.updateIndexVersionId(backupId, 1);
        LogWriter.office365.info("Backup " + backupId + " moved from repository " + oldRepositoryId + " to " + newRepositoryId);
        return status.put("status", true);
    }

    /* ---------------- automation policies ---------------- */

    /**
     * Backups that have an automation policy.
     */
    public static List<Long> getAssociatedBackupIds() throws Exception {
        List<Long> backupIds = new ArrayList<Long>();
        // All mapping rows are read.
        for (Iterator<?> rows = get(BACKUP_VS_POLICY, (Criteria) null).getRows(BACKUP_VS_POLICY); rows.hasNext();) {
            Object backupId = ((Row) rows.next()).get("BACKUP_ID");
            // Null and non-positive ids are skipped, which leaves out the account-level mappings
            // stored with BACKUP_ID -1; a backup with several policies appears once per mapping.
            if (backupId != null && ((Number) backupId).longValue() > 0) {
                backupIds.add(((Number) backupId).longValue());
            }
        }
        return backupIds;
    }

    /**
     * The account's policy with the (resource key) name given, created when missing; returns its
     * id.
     */
    public static long checkForDefaultDeletePolicy(String mappingTable, String accountColumn, String nameKey, String descriptionKey, long accountId) throws Exception {
        // Account-level policies are mapped with BACKUP_ID -1; this and the name key identify the
        // one to reuse.
        Criteria criteria = eq(mappingTable, accountColumn, accountId).and(eq(mappingTable, "BACKUP_ID", -1L));
        SelectQuery query = new SelectQueryImpl(Table.getTable(POLICY));
        query.addJoin(new Join(POLICY, mappingTable, new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(POLICY, "*"));
        query.setCriteria(criteria.and(eq(POLICY, "POLICY_NAME", nameKey)));
        DataObject existing = CommonUtil.getPersistence().get(query);
        // Found: its id is returned and nothing is created.
        if (!existing.isEmpty()) {
            return (Long) existing.getFirstRow(POLICY).get("POLICY_ID");
        }
        // The criteria come from the key text: one containing "delete" sets MAILBOX_DELETED true,
        // any other sets it false; one containing "license" is replaced by MAILBOX_UNLICENSED
        // true, which wins when both words appear.
        JSONObject criteriaJson = new JSONObject().put("MAILBOX_DELETED", nameKey.contains("delete"));
        if (nameKey.contains("license")) {
            criteriaJson = new JSONObject().put("MAILBOX_UNLICENSED", true);
        }
        // Created as a default, disabled policy of module 1 whose action deletes backup data; the
        // mapping below is disabled as well.
        long policyId = addPolicy(nameKey, descriptionKey, 1L, accountId, true, false, criteriaJson, new JSONObject().put("DELETE_BACKUP_DATA", true));
        addMapping(mappingTable, accountColumn, accountId, -1L, policyId, false);
        return policyId;
    }

    private static long addPolicy(String name, String description, long moduleId, long accountId, boolean isDefault, boolean enabled, JSONObject criteria, JSONObject actions) throws Exception {
        // Inserts one policy row and returns the POLICY_ID it holds after the add.
        DataObject dataObject = new WritableDataObject();
        Row row = new Row(POLICY);
        row.set("POLICY_NAME", name);
        row.set("DESCRIPTION", description);
        row.set("MODULE_ID", moduleId);
        row.set("ACCOUNT_ID", accountId);
        row.set("IS_DEFAULT", isDefault);
        row.set("IS_ENABLED", enabled);
        row.set("CRITERIA", criteria.toString());
        row.set("ACTIONS", actions.toString());
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        return (Long) row.get("POLICY_ID");
    }

    private static void addMapping(String mappingTable, String accountColumn, long accountId, long backupId, long policyId, boolean enabled) throws Exception {
        // Inserts one mapping row linking an account, a backup (or -1) and a policy.
        DataObject dataObject = new WritableDataObject();
        Row row = new Row(mappingTable);
        row.set(accountColumn, accountId);
        row.set("BACKUP_ID", backupId);
        row.set("POLICY_ID", policyId);
        row.set("IS_ENABLED", enabled);
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
    }

    private static JSONObject policyToJSON(Row row) {
        JSONObject policy = new JSONObject();
        policy.put("POLICY_ID", row.get("POLICY_ID"));
        String name = String.valueOf(row.get("POLICY_NAME"));
        // Default policies store resource keys for name and description, translated here; user
        // policies keep their text as stored.
        policy.put("POLICY_NAME", Boolean.TRUE.equals(row.get("IS_DEFAULT")) ? ResourceBundleMgr.getInstance().getBundle().getString(name) : name);
        String description = row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION").toString();
        // An empty description is not looked up as a key.
        policy.put("DESCRIPTION", Boolean.TRUE.equals(row.get("IS_DEFAULT")) && !description.isEmpty() ? ResourceBundleMgr.getInstance().getBundle().getString(description) : description);
        policy.put("MODULE_ID", row.get("MODULE_ID"));
        policy.put("IS_DEFAULT", row.get("IS_DEFAULT"));
        policy.put("IS_ENABLED", row.get("IS_ENABLED"));
        // Stored JSON text is parsed back; a null column becomes an empty object.
        policy.put("CRITERIA", new JSONObject(row.get("CRITERIA") == null ? "{}" : row.get("CRITERIA").toString()));
        policy.put("ACTIONS", new JSONObject(row.get("ACTIONS") == null ? "{}" : row.get("ACTIONS").toString()));
        return policy;
    }

    public static JSONObject getDefaultDeletePolicyDetails(long policyId) throws Exception {
        DataObject dataObject = get(POLICY, eq(POLICY, "POLICY_ID", policyId));
        // A missing policy yields an empty object.
        return dataObject.isEmpty() ? new JSONObject() : policyToJSON(dataObject.getFirstRow(POLICY));
    }

    /**
     * The policy with whether it is enabled for the backup and the number of mailboxes it applies
     * to.
     */
    public static JSONObject getAutomationPolicyDetails(long policyId, Long backupId, long moduleId, String title) throws Exception {
        JSONObject policy = getDefaultDeletePolicyDetails(policyId);
        DataObject mapping = get(BACKUP_VS_POLICY, eq(BACKUP_VS_POLICY, "POLICY_ID", policyId).and(eq(BACKUP_VS_POLICY, "BACKUP_ID", backupId)));
        // The policy-wide IS_ENABLED is replaced by this backup's mapping flag, false when no
        // mapping exists.
        policy.put("IS_ENABLED", !mapping.isEmpty() && Boolean.TRUE.equals(mapping.getFirstRow(BACKUP_VS_POLICY).get("IS_ENABLED")));
        policy.put("BACKUP_ID", backupId);
        // Counts mailbox mappings of the policy across all backups; a negative size is clamped to
        // 0.
        int mailboxes = get(POLICY_VS_MAILBOX, eq(POLICY_VS_MAILBOX, "POLICY_ID", policyId)).size(POLICY_VS_MAILBOX);
        policy.put("ASSOCIATED_MAILBOXES_COUNT", Math.max(mailboxes, 0));
        return policy;
    }

    /**
     * The criteria fields of the module's policies: {"FIELDS": [{FIELD, DISPLAY_NAME, TYPE}]}.
     */
    public static JSONObject getFields(long moduleId) {
        JSONArray fields = new JSONArray();
        // Only module 1 has fields; any other module gets an empty array.
        if (moduleId == 1L) {
            for (String[] field : POLICY_FIELDS) {
                fields.put(new JSONObject().put("FIELD", field[0]).put("DISPLAY_NAME", ResourceBundleMgr.getInstance().getBundle().getString(field[1])).put("TYPE", field[2]));
            }
        }
        return new JSONObject().put("FIELDS", fields);
    }

    /**
     * The values a list field (params "field") can take.
     */
    public static JSONObject getFieldOptions(JSONObject params) {
        JSONArray options = new JSONArray();
        // MAILBOX_TYPE lists the recipient type names; boolean fields offer true and false; number
        // fields and unknown names get no options.
        if ("MAILBOX_TYPE".equals(params.optString("field"))) {
            JSONArray names = O365Constants.getRecipientTypes();
            for (int i = 0; i < names.length(); i++) {
                options.put(names.get(i));
            }
        } else if ("boolean".equals(fieldType(params.optString("field")))) {
            options.put(true).put(false);
        }
        return new JSONObject().put("OPTIONS", options);
    }

    private static String fieldType(String field) {
        // Linear lookup in POLICY_FIELDS; null for a field not listed.
        for (String[] candidate : POLICY_FIELDS) {
            if (candidate[0].equals(field)) {
                return candidate[2];
            }
        }
        return null;
    }

    /**
     * Stores a policy (settings policyName, description, moduleId, accountId, criteria, actions,
     * associatedBackupId) enabled for its backup; {"status": true, "POLICY_ID": id}.
     */
    public static JSONObject saveBackupAutomationSettings(JSONObject settings) throws Exception {
        long accountId = settings.getLong("accountId");
        // Without associatedBackupId the mapping is stored with -1, the BACKUP_ID used by
        // account-level policies, so getAssociatedBackupIds skips it.
        long backupId = settings.optLong("associatedBackupId", -1L);
        // policyName and accountId are required (getString and getLong throw); the policy is saved
        // as not default and enabled, with empty criteria or actions when absent.
        long policyId = addPolicy(settings.getString("policyName"), settings.optString("description", ""), settings.optLong("moduleId", 1L), accountId, false,
                true, settings.optJSONObject("criteria") == null ? new JSONObject() : settings.getJSONObject("criteria"),
                settings.optJSONObject("actions") == null ? new JSONObject() : settings.getJSONObject("actions"));
        addMapping(BACKUP_VS_POLICY, "ACCOUNT_ID", accountId, backupId, policyId, true);
        return new JSONObject().put("status", true).put("POLICY_ID", policyId);
    }

    /**
     * Changes the policy of settings' associatedBackupId (or POLICY_ID); a backup without one gets
     * a new policy.
     */
    public static JSONObject updateAutomationPolicySettings(JSONObject settings) throws Exception {
        // An explicit POLICY_ID wins; otherwise the policy is found through the backup's mapping.
        Criteria criteria = settings.has("POLICY_ID") ? eq(POLICY, "POLICY_ID", settings.getLong("POLICY_ID")) : null;
        if (criteria == null) {
            DataObject mapping = get(BACKUP_VS_POLICY, eq(BACKUP_VS_POLICY, "BACKUP_ID", settings.optLong("associatedBackupId", -1L)));
            // A backup with no mapping gets a new policy, so settings must then carry what
            // saveBackupAutomationSettings requires.
            if (mapping.isEmpty()) {
                return saveBackupAutomationSettings(settings);
            }
            // With several mappings for the backup, only the first row's policy is changed.
            criteria = eq(POLICY, "POLICY_ID", mapping.getFirstRow(BACKUP_VS_POLICY).get("POLICY_ID"));
        }
        DataObject policies = get(POLICY, criteria);
        if (policies.isEmpty()) {
            // The id points at no policy: nothing is changed.
            return new JSONObject().put("status", false);
        }
        Row row = policies.getFirstRow(POLICY);
        // Only keys present in settings overwrite columns; criteria and actions must be JSON
        // objects or getJSONObject throws.
        if (settings.has("policyName")) {
            row.set("POLICY_NAME", settings.getString("policyName"));
        }
        if (settings.has("description")) {
            row.set("DESCRIPTION", settings.getString("description"));
        }
        if (settings.has("criteria")) {
            row.set("CRITERIA", settings.getJSONObject("criteria").toString());
        }
        if (settings.has("actions")) {
            row.set("ACTIONS", settings.getJSONObject("actions").toString());
        }
        policies.updateRow(row);
        CommonUtil.getPersistence().update(policies);
        return new JSONObject().put("status", true).put("POLICY_ID", row.get("POLICY_ID"));
    }

    /**
     * The policies of params' accountId (and moduleId), with their backups.
     */
    public static JSONObject getBackupAutomationSettings(JSONObject params) throws Exception {
        Criteria criteria = eq(POLICY, "ACCOUNT_ID", params.getLong("accountId"));
        // moduleId is optional; without it policies of every module are returned.
        if (params.has("moduleId")) {
            criteria = criteria.and(eq(POLICY, "MODULE_ID", params.getLong("moduleId")));
        }
        JSONArray policies = new JSONArray();
        for (Iterator<?> rows = get(POLICY, criteria).getRows(POLICY); rows.hasNext();) {
            Row row = (Row) rows.next();
            JSONObject policy = policyToJSON(row);
            JSONArray backups = new JSONArray();
            // One mapping query per policy; default policies list their -1 mapping.
            for (Iterator<?> mappings = get(BACKUP_VS_POLICY, eq(BACKUP_VS_POLICY, "POLICY_ID", row.get("POLICY_ID"))).getRows(BACKUP_VS_POLICY); mappings.hasNext();) {
                Row mapping = (Row) mappings.next();
                backups.put(new JSONObject().put("BACKUP_ID", mapping.get("BACKUP_ID")).put("IS_ENABLED", mapping.get("IS_ENABLED")));
            }
            policy.put("BACKUPS", backups);
            policies.put(policy);
        }
        return new JSONObject().put("POLICIES", policies);
    }

    /**
     * Deletes the policy of params POLICY_ID with its mappings; default policies stay.
     */
    public static JSONObject deleteAutomationPolicySettings(JSONObject params) throws Exception {
        long policyId = params.getLong("POLICY_ID");
        DataObject policy = get(POLICY, eq(POLICY, "POLICY_ID", policyId));
        // Missing and default policies are refused with status false.
        if (policy.isEmpty() || Boolean.TRUE.equals(policy.getFirstRow(POLICY).get("IS_DEFAULT"))) {
            return new JSONObject().put("status", false);
        }
        deletePolicy(policyId);
        return new JSONObject().put("status", true);
    }

    private static void deletePolicy(long policyId) throws Exception {
        // Mappings go before the policy row, so a failure part way never leaves mapping rows
        // pointing at a removed policy.
        CommonUtil.getPersistence().delete(eq(POLICY_VS_MAILBOX, "POLICY_ID", policyId));
        CommonUtil.getPersistence().delete(eq(BACKUP_VS_POLICY, "POLICY_ID", policyId));
        CommonUtil.getPersistence().delete(eq(POLICY, "POLICY_ID", policyId));
    }

    /**
     * Deletes the policies made for the backup (the accounts' default policies stay).
     */
    public static void deleteAssociatedAutomationPolicy(Long backupId) throws Exception {
        for (Iterator<?> rows = get(BACKUP_VS_POLICY, eq(BACKUP_VS_POLICY, "BACKUP_ID", backupId)).getRows(BACKUP_VS_POLICY); rows.hasNext();) {
            // Deleting a policy removes its mappings for every backup, not only this one.
            long policyId = (Long) ((Row) rows.next()).get("POLICY_ID");
            DataObject policy = get(POLICY, eq(POLICY, "POLICY_ID", policyId));
            // A mapping whose policy row is missing is left in place, and default policies are
            // kept.
            if (!policy.isEmpty() && !Boolean.TRUE.equals(policy.getFirstRow(POLICY).get("IS_DEFAULT"))) {
                deletePolicy(policyId);
            }
        }
    }

    public static void deleteMailboxesAssociatedWithPolicy(List<Long> mailboxIds) throws Exception {
        // An empty list is skipped rather than sending an IN criterion with no values; otherwise
        // every policy mapping of the listed mailboxes is removed.
        if (!mailboxIds.isEmpty()) {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(POLICY_VS_MAILBOX, "MAILBOX_ID"), JSONArrayUtil.toLongArray(mailboxIds), QueryConstants.IN));
        }
    }

    /**
     * Enables or disables the policy (params POLICY_ID, isEnabled) for params' backupId, or for
     * every backup when there is none.
     */
    public static JSONObject enableDisablePolicy(JSONObject params) throws Exception {
        long policyId = params.getLong("POLICY_ID");
        // isEnabled is required; getBoolean throws without it.
        boolean enable = params.getBoolean("isEnabled");
        UpdateQuery query = new UpdateQueryImpl(BACKUP_VS_POLICY);
        Criteria criteria = eq(BACKUP_VS_POLICY, "POLICY_ID", policyId);
        // Without backupId every mapping of the policy changes.
        if (params.has("backupId")) {
            criteria = criteria.and(eq(BACKUP_VS_POLICY, "BACKUP_ID", params.getLong("backupId")));
        }
        query.setCriteria(criteria);
        query.setUpdateColumn("IS_ENABLED", enable);
        CommonUtil.getPersistence().update(query);
        // The policy row's own flag is set too, even when only one backup's mapping was targeted.
        UpdateQuery policy = new UpdateQueryImpl(POLICY);
        policy.setCriteria(eq(POLICY, "POLICY_ID", policyId));
        policy.setUpdateColumn("IS_ENABLED", enable);
        CommonUtil.getPersistence().update(policy);
        return new JSONObject().put("status", true);
    }

    /**
     * Sets IS_ENABLED of the backup's rows of a mapping table (e.g. its policy mappings).
     */
    public static void setEnableStatus(String tableName, long backupId, boolean enable) {
        try {
            // Works on any table with BACKUP_ID and IS_ENABLED columns; failures are logged, not
            // thrown.
            UpdateQuery query = new UpdateQueryImpl(tableName);
            query.setCriteria(eq(tableName, "BACKUP_ID", backupId));
            query.setUpdateColumn("IS_ENABLED", enable);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in setEnableStatus: " + LogWriter.getStackTrace(e));
        }
    }

    public static void setEnableStatus(String tableName, Long backupId, boolean enable) {
        // The unboxing happens before the try of the other overload, so a null backupId throws to
        // the caller.
        setEnableStatus(tableName, backupId.longValue(), enable);
    }
}
