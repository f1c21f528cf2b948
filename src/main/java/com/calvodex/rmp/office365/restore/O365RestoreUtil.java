/*
 * Records and reads the progress of restores in two tables. The operation table holds one row per
 * restore, whose STATUS and ERROR_MESSAGE setStatus overwrites, and the steps table gets one row
 * appended by addStep for each recorded step. After a restart, checkAndUpdateInterruptedRestores
 * moves rows still running or queued to interrupted. The summary reader converts the operation row
 * with O365RestoreServer.toJSON, while both step readers go through readSteps, which orders rows
 * by STEP_ID and renders each step's text with O365Util.getStep. Write methods log and swallow
 * every exception, so callers never learn of a failed write; the read methods throw.
 */
package com.calvodex.rmp.office365.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The steps and states of restores (RMPO365RestoreOperation, RMPO365RestoreSteps).
 */
public class O365RestoreUtil {

    static final String OPERATION = "RMPO365RestoreOperation";
    static final String STEPS = "RMPO365RestoreSteps";

    /**
     * Builds an equality criterion on one column; the updates and the reads of both tables share
     * it.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Updates every operation row carrying this RESTORE_IDENTIFIER. A null errorMessage leaves the
     * stored message as it was rather than clearing it, so a later status without a message keeps
     * an earlier one.
     */
    public static void setStatus(long restoreId, int status, String errorMessage) {
        try {
            UpdateQuery query = new UpdateQueryImpl(OPERATION);
            query.setCriteria(eq(OPERATION, "RESTORE_IDENTIFIER", restoreId));
            query.setUpdateColumn("STATUS", status);
            if (errorMessage != null) {
                query.setUpdateColumn("ERROR_MESSAGE", errorMessage);
            }
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            // The failure is only logged, so the caller cannot tell that the status was not
            // stored.
            LogWriter.office365.severe("Status of restore " + restoreId + " not recorded: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Appends one step row. stepDetails is stored as JSON text, which readSteps later turns into
     * readable text through O365Util.getStep. A null stepDetails throws inside the try and is only
     * logged.
     */
    public static void addStep(long restoreId, long mailboxId, JSONArray stepDetails, int status, String errorMessage, long startTime) {
        try {
            DataObject dataObject = new WritableDataObject();
            Row row = new Row(STEPS);
            row.set("RESTORE_IDENTIFIER", restoreId);
            row.set("MAILBOX_ID", mailboxId);
            row.set("STEP_DETAILS", stepDetails.toString());
            row.set("STATUS", status);
            row.set("ERROR_MESSAGE", errorMessage);
            row.set("START_TIME", startTime);
            // Integer division truncates to seconds and then 1 is added. For example, 2500 ms
            // gives 2 + 1 = 3, exactly 2000 ms also gives 3, and 0 ms gives 1, so the value is at
            // least 1 unless startTime lies in the future.
            row.set("TIME_TAKEN", (System.currentTimeMillis() - startTime) / 1000 + 1);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            LogWriter.office365.severe("Restore step not recorded: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * After a restart: restores left running or queued are marked interrupted.
     */
    public static void checkAndUpdateInterruptedRestores() {
        try {
            UpdateQuery query = new UpdateQueryImpl(OPERATION);
            // One update covers all restores in either status, whatever their id. Any restore
            // queued before this runs is also marked interrupted.
            query.setCriteria(new Criteria(Column.getColumn(OPERATION, "STATUS"), new Integer[] {O365Constants.RUNNING, O365Constants.IN_QUEUE}, QueryConstants.IN));
            query.setUpdateColumn("STATUS", O365Constants.INTERRUPTED);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in checkAndUpdateInterruptedRestores: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * The restore with its figures.
     */
    public static JSONObject formRestoreStepsSummary(Long restoreId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(OPERATION, eq(OPERATION, "RESTORE_IDENTIFIER", restoreId));
        // Returns an empty object rather than null when the restore does not exist, so callers
        // check for keys instead of null.
        return dataObject.isEmpty() ? new JSONObject() : O365RestoreServer.toJSON(dataObject.getFirstRow(OPERATION));
    }

    /**
     * Shared reader for both step views: it selects every column of matching step rows in
     * ascending STEP_ID order and maps each row to the JSON shape the views return.
     */
    private static JSONArray readSteps(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(STEPS));
        query.addSelectColumn(Column.getColumn(STEPS, "*"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn(STEPS, "STEP_ID"), true));
        JSONArray steps = new JSONArray();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(STEPS); rows.hasNext();) {
            Row row = (Row) rows.next();
            // STATUS is read as any Number and narrowed to Integer, and null stays null. The same
            // value feeds getStep and the output, and putOpt leaves ERROR_MESSAGE out when it is
            // null.
            Integer status = row.get("STATUS") == null ? null : ((Number) row.get("STATUS")).intValue();
            steps.put(new JSONObject().put("STEP_ID", row.get("STEP_ID")).put("MAILBOX_ID", row.get("MAILBOX_ID"))
                    .put("STEP", O365Util.getStep((String) row.get("STEP_DETAILS"), status)).put("STATUS", status)
                    .put("TIME_TAKEN", row.get("TIME_TAKEN")).putOpt("ERROR_MESSAGE", row.get("ERROR_MESSAGE")));
        }
        return steps;
    }

    /**
     * The restore's steps; with isRunning, those of the last minute.
     */
    public static JSONObject formRestoreStepsData(Long restoreId, boolean isRunning, Criteria filter) throws Exception {
        Criteria criteria = eq(STEPS, "RESTORE_IDENTIFIER", restoreId);
        if (isRunning) {
            // The window tests START_TIME, so a step that began more than 60 000 ms ago is left
            // out even if it was recorded just now.
            criteria = criteria.and(new Criteria(Column.getColumn(STEPS, "START_TIME"), System.currentTimeMillis() - 60000L, QueryConstants.GREATER_EQUAL));
        }
        if (filter != null) {
            // The caller's filter is ANDed onto the restore and time criteria, so it can only
            // narrow the result.
            criteria = criteria.and(filter);
        }
        JSONArray steps = readSteps(criteria);
        // Here count is the number of steps returned, with no paging involved.
        return new JSONObject().put("restoresteps", steps).put("count", steps.length());
    }

    /**
     * A page (pageNo, stepsLimit) of the restore's steps, filtered by "showing" and "searchQuery":
     * {"restoresteps", "count"}.
     */
    public static JSONObject formRestoreStepsWithFilter(JSONObject params, Long restoreId) throws Exception {
        Criteria criteria = eq(STEPS, "RESTORE_IDENTIFIER", restoreId);
        // A non-numeric "showing" throws NumberFormatException out of the method. The default 0,
        // or any value other than the three constants, applies no status filter.
        int showing = Integer.parseInt(params.optString("showing", "0"));
        if (showing == O365Constants.STEPS_SHOWING_SUCCESS) {
            // "Success" matches any status in RESTORE_SUCCESS_STEPS, while warning and failed each
            // match one status.
            criteria = criteria.and(new Criteria(Column.getColumn(STEPS, "STATUS"), O365Constants.RESTORE_SUCCESS_STEPS.toArray(), QueryConstants.IN));
        } else if (showing == O365Constants.STEPS_SHOWING_WARNING) {
            criteria = criteria.and(eq(STEPS, "STATUS", O365Constants.WARNING));
        } else if (showing == O365Constants.STEPS_SHOWING_FAILED) {
            criteria = criteria.and(eq(STEPS, "STATUS", O365Constants.FAILED));
        }
        JSONArray all = readSteps(criteria);
        // The search runs in memory after every status-matching row is read. It tests the rendered
        // STEP text, lowercasing both sides, and an empty query keeps every step.
        String search = params.optString("searchQuery", "").toLowerCase();
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (search.isEmpty() || all.getJSONObject(i).getString("STEP").toLowerCase().contains(search)) {
                filtered.put(all.get(i));
            }
        }
        int limit = Integer.parseInt(params.optString("stepsLimit", "25"));
        // Pages are zero-based: pageNo 2 with stepsLimit 25 starts at index 50 and takes indices
        // 50 to 74. A page past the end yields an empty array.
        int first = Integer.parseInt(params.optString("pageNo", "0")) * limit;
        JSONArray page = new JSONArray();
        for (int i = first; i < filtered.length() && i < first + limit; i++) {
            page.put(filtered.get(i));
        }
        // count is the total after filtering, not the page size, so a pager can compute the page
        // count.
        return new JSONObject().put("restoresteps", page).put("count", filtered.length());
    }
}
