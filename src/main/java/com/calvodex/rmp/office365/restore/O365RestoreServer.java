/*
 * Creates restore records and reads them back. createRestore writes a row in
 * RMPO365RestoreOperation as IN_QUEUE, opens an audit entry and hands the restore to RestoreTask.
 * The read methods build one shared filter with criteria() and turn rows into JSON with toJSON,
 * for a page or a count. The history methods run the same queries.
 */
package com.calvodex.rmp.office365.restore;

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
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.flowhandler.restore.RestoreTask;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Timestamp;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Restores of backed up mailbox items (RMPO365RestoreOperation).
 */
public class O365RestoreServer {

    /**
     * The table name comes from O365RestoreUtil, so both classes use the same table.
     */
    private static final String OPERATION = O365RestoreUtil.OPERATION;

    /**
     * Records the restore and queues it: {"status": true, "RESTORE_IDENTIFIER"}, or false with
     * "errorMsg".
     */
    public static JSONObject createRestore(JSONObject params, String initiator) {
        JSONObject result = new JSONObject();
        try {
            // The job name defaults to "Restore" and is used both for the row and for the audit
            // entry.
            String jobName = params.optString("RESTORE_JOB_NAME", "Restore");
            DataObject dataObject = new WritableDataObject();
            Row row = new Row(OPERATION);
            // getLong and getJSONArray throw on missing keys, so a request without account,
            // backup, run or mailbox ids returns status false with that message.
            row.set("O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"));
            row.set("BACKUP_ID", params.getLong("BACKUP_ID"));
            row.set("BACKUP_IDENTIFIER", params.getLong("BACKUP_IDENTIFIER"));
            row.set("RESTORE_JOB_NAME", jobName);
            row.set("MAILBOX_IDS", params.getJSONArray("MAILBOX_IDS").toString());
            row.set("STATUS", O365Constants.IN_QUEUE);
            row.set("RESTORE_TIME", new Timestamp(System.currentTimeMillis()));
            row.set("RESTORE_DURATION", 0L);
            row.set("RESTORE_ITEMS_COUNT", params.optLong("RESTORE_ITEMS_COUNT", 0));
            row.set("SUCCESS_COUNT", 0L);
            row.set("FAILURE_COUNT", 0L);
            row.set("SKIPPED_COUNT", 0L);
            row.set("INITIATOR", initiator);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            // The id is read from the row after the add and is passed to RestoreTask and returned
            // to the caller.
            Long restoreId = (Long) row.get("RESTORE_IDENTIFIER");
            // The audit entry's key goes to RestoreTask along with the restore id.
            long auditPK = O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_RECOVERY, jobName, RMPAuditHandler.restore, "In Progress");
            // If this throws, the row and the audit entry stay written while the result reports
            // false.
            RestoreTask.runTask(restoreId, params, initiator, auditPK, jobName);
            result.put("status", true).put("RESTORE_IDENTIFIER", restoreId);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in createRestore: " + LogWriter.getStackTrace(e));
            result.put("status", false).put("errorMsg", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * putOpt skips null columns, so they are absent from the JSON. MAILBOX_IDS is parsed back into
     * an array ("[]" when null), RESTORE_TIME becomes "-" when null, and a null or zero duration
     * becomes "0".
     */
    static JSONObject toJSON(Row row) {
        JSONObject operation = new JSONObject();
        for (String column : new String[] {"RESTORE_IDENTIFIER", "O365_ACCOUNT_ID", "BACKUP_ID", "BACKUP_IDENTIFIER", "RESTORE_JOB_NAME", "STATUS",
                "RESTORE_ITEMS_COUNT", "SUCCESS_COUNT", "FAILURE_COUNT", "SKIPPED_COUNT", "INITIATOR", "ERROR_MESSAGE"}) {
            operation.putOpt(column, row.get(column));
        }
        operation.put("MAILBOX_IDS", new JSONArray(row.get("MAILBOX_IDS") == null ? "[]" : row.get("MAILBOX_IDS").toString()));
        operation.put("RESTORE_TIME", row.get("RESTORE_TIME") == null ? "-" : DateTimeUtil.formatDate((Timestamp) row.get("RESTORE_TIME")));
        long duration = row.get("RESTORE_DURATION") == null ? 0 : ((Number) row.get("RESTORE_DURATION")).longValue();
        operation.put("RESTORE_DURATION", duration == 0 ? "0" : GeneralUtil.formatTimeUnit(duration));
        return operation;
    }

    /**
     * The filters are ANDed. The keys backupId and BACKUP_ID both map to BACKUP_ID, so giving both
     * adds two conditions on one column. The result is null when no filter applies.
     */
    private static Criteria criteria(JSONObject params, boolean onlyActive) {
        Criteria criteria = null;
        for (String[] filter : new String[][] {{"O365_ACCOUNT_ID", "O365_ACCOUNT_ID"}, {"backupId", "BACKUP_ID"}, {"BACKUP_ID", "BACKUP_ID"}}) {
            if (params.has(filter[0])) {
                Criteria single = new Criteria(Column.getColumn(OPERATION, filter[1]), params.getLong(filter[0]), QueryConstants.EQUAL);
                criteria = criteria == null ? single : criteria.and(single);
            }
        }
        if (onlyActive) {
            // Active means RUNNING or IN_QUEUE.
            Criteria active = new Criteria(Column.getColumn(OPERATION, "STATUS"), new Integer[] {O365Constants.RUNNING, O365Constants.IN_QUEUE}, QueryConstants.IN);
            criteria = criteria == null ? active : criteria.and(active);
        }
        return criteria;
    }

    /**
     * A page (pageNo, tableLimit) of the restores, newest first; only active ones when onlyActive.
     */
    public static JSONArray getRestoreOperations(JSONObject params, boolean onlyActive) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATION));
        query.addSelectColumn(Column.getColumn(OPERATION, "*"));
        query.setCriteria(criteria(params, onlyActive));
        // Newest first, by descending identifier.
        query.addSortColumn(new SortColumn(Column.getColumn(OPERATION, "RESTORE_IDENTIFIER"), false));
        JSONArray operations = new JSONArray();
        // Paging is done in memory over all matching rows: pageNo 2 with tableLimit 10 gives first
        // = 20 and keeps rows 20 to 29.
        int limit = params.optInt("tableLimit", 10);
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

    public static JSONObject getRestoreOperationsCount(JSONObject params, boolean onlyActive) throws Exception {
        // The reported count is never below 0.
        int count = CommonUtil.getPersistence().get(OPERATION, criteria(params, onlyActive)).size(OPERATION);
        return new JSONObject().put("count", Math.max(count, 0));
    }

    /**
     * The restores of one backup (params backupId), as history.
     */
    public static JSONArray getOperationHistory(JSONObject params, boolean onlyActive) throws Exception {
        // This is the same query as getRestoreOperations, with onlyActive passed through.
        return getRestoreOperations(params, onlyActive);
    }

    public static JSONObject getOperationHistoryCount(JSONObject params, boolean onlyActive) throws Exception {
        return getRestoreOperationsCount(params, onlyActive);
    }
}
