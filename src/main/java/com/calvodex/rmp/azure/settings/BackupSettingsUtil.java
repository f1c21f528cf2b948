/*
 * Answers status and history questions about Azure tenant backups from the tables
 * BackupSettingsServer writes. It covers the active-operation count that gates a new run, enabling
 * or disabling a tenant's backup, and the next scheduled time. It also builds operation lists and
 * per-day charts. The list and chart methods share one query builder, so both filter by TENANT_ID
 * the same way and read operations newest first.
 */
package com.calvodex.rmp.azure.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupSettingsUtil {

    private static final String TENANTS = BackupSettingsServer.TENANTS;
    private static final String OPERATIONS = BackupSettingsServer.OPERATIONS;

    /**
     * Active means IN_QUEUE or IN_PROGRESS; finished, failed and interrupted operations are not
     * counted.
     */
    private static Criteria active(long tenantId) {
        return new Criteria(Column.getColumn(OPERATIONS, "TENANT_ID"), tenantId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(OPERATIONS, "STATUS"), new Integer[] {AzureConstants.AzureOperationStatus.IN_QUEUE.ordinal(),
                        AzureConstants.AzureOperationStatus.IN_PROGRESS.ordinal()}, QueryConstants.IN));
    }

    /**
     * {"ACTIVE_OPERATIONS": n} of the tenant's queued and running operations.
     */
    public static JSONObject getActiveOperationsCount(Long tenantId) throws Exception {
        // Math.max keeps the reported count at 0 or more whatever size returns.
        int count = CommonUtil.getPersistence().get(OPERATIONS, active(tenantId)).size(OPERATIONS);
        return new JSONObject().put("ACTIVE_OPERATIONS", Math.max(count, 0));
    }

    /**
     * Enables or disables the backup of the tenant, given by tenant id or by its account's id:
     * {"IS_SUCCESS": true} when a tenant was found.
     */
    public static JSONObject modifyTenantSettings(boolean enable, long id) {
        try {
            // The id is tried first as an O365_ACCOUNT_ID and, only when that matches nothing, as
            // a TENANT_ID; every matching row gets the new flag.
            DataObject dataObject = CommonUtil.getPersistence().get(TENANTS, new Criteria(Column.getColumn(TENANTS, "O365_ACCOUNT_ID"), id, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                dataObject = CommonUtil.getPersistence().get(TENANTS, new Criteria(Column.getColumn(TENANTS, "TENANT_ID"), id, QueryConstants.EQUAL));
            }
            for (Iterator<?> rows = dataObject.getRows(TENANTS); rows.hasNext();) {
                Row row = (Row) rows.next();
                row.set("IS_BACKUP_ENABLED", enable);
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
            // IS_SUCCESS tells whether either lookup found a row.
            return new JSONObject().put("IS_SUCCESS", !dataObject.isEmpty());
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in modifyTenantSettings: " + LogWriter.getStackTrace(e));
            return new JSONObject().put("IS_SUCCESS", false);
        }
    }

    /**
     * When the tenant's next scheduled backup is due (its settings' SCHEDULE_ID), in
     * milliseconds; -1 when none is scheduled.
     */
    public static long nextBackupSchedule(Long tenantId) throws Exception {
        // The tenant is read through getBackupSettings, so SCHEDULE_ID comes from the stored
        // settings JSON. A disabled tenant, or one without a schedule, gives -1 before Task_Input
        // is read.
        JSONArray tenants = BackupSettingsServer.getBackupSettings(tenantId).getJSONArray("TENANTS");
        if (tenants.length() == 0 || !tenants.getJSONObject(0).getBoolean("IS_BACKUP_ENABLED") || !tenants.getJSONObject(0).has("SCHEDULE_ID")) {
            return -1;
        }
        DataObject inputs = CommonUtil.getPersistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), tenants.getJSONObject(0).getLong("SCHEDULE_ID"), QueryConstants.EQUAL));
        Object time = inputs.isEmpty() ? null : inputs.getFirstRow("Task_Input").get("SCHEDULE_TIME");
        // Only a Date value counts; a missing Task_Input row or a null SCHEDULE_TIME gives -1.
        return time instanceof Date ? ((Date) time).getTime() : -1;
    }

    /**
     * Without TENANT_ID in params, every tenant's operations are selected; sorting by OPERATION_ID
     * descending puts the newest first.
     */
    private static SelectQuery operationsQuery(JSONObject params) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATIONS));
        query.addSelectColumn(Column.getColumn(OPERATIONS, "*"));
        if (params.has("TENANT_ID")) {
            query.setCriteria(new Criteria(Column.getColumn(OPERATIONS, "TENANT_ID"), params.getLong("TENANT_ID"), QueryConstants.EQUAL));
        }
        query.addSortColumn(new SortColumn(Column.getColumn(OPERATIONS, "OPERATION_ID"), false));
        return query;
    }

    /**
     * The latest operations (params COUNT of them, 10 by default): {"OPERATIONS": [...]}.
     */
    public static JSONObject prepareOperationList(JSONObject params) throws Exception {
        JSONArray operations = new JSONArray();
        int limit = params.optInt("COUNT", 10);
        // All matching rows are fetched, and the loop stops once COUNT entries are built: COUNT 5
        // over 20 rows returns the 5 newest.
        for (Iterator<?> rows = CommonUtil.getPersistence().get(operationsQuery(params)).getRows(OPERATIONS); rows.hasNext() && operations.length() < limit;) {
            Row row = (Row) rows.next();
            JSONObject operation = row.getAsJSON();
            // OPERATION_TYPE and STATUS are stored as enum ordinals, so values()[n] turns them
            // back into names. The times become text, and a missing END_TIME becomes the string
            // null.
            operation.put("OPERATION_TYPE_NAME", AzureConstants.AzureOperationType.values()[((Number) row.get("OPERATION_TYPE")).intValue()].name());
            operation.put("STATUS_NAME", AzureConstants.AzureOperationStatus.values()[((Number) row.get("STATUS")).intValue()].name());
            operation.put("START_TIME", String.valueOf(row.get("START_TIME")));
            operation.put("END_TIME", String.valueOf(row.get("END_TIME")));
            operations.put(operation);
        }
        return new JSONObject().put("OPERATIONS", operations);
    }

    /**
     * The number of operations per day and status: {"CHART": {day: {status: n}}}.
     */
    public static JSONObject prepareOperationChartData(JSONObject params) throws Exception {
        Map<String, JSONObject> days = new TreeMap<String, JSONObject>();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(operationsQuery(params)).getRows(OPERATIONS); rows.hasNext();) {
            Row row = (Row) rows.next();
            Object start = row.get("START_TIME");
            // The first 10 characters of a Timestamp's text are its date in year-month-day form;
            // rows without a Timestamp start are grouped under -.
            String day = start instanceof Timestamp ? start.toString().substring(0, 10) : "-";
            String status = AzureConstants.AzureOperationStatus.values()[((Number) row.get("STATUS")).intValue()].name();
            // Each day gets a status-to-count object on first use, and each row adds one to its
            // status. Three COMPLETED rows and one FAILED row on a day give {COMPLETED: 3, FAILED:
            // 1}.
            JSONObject counts = days.computeIfAbsent(day, key -> new JSONObject());
            counts.put(status, counts.optInt(status, 0) + 1);
        }
        // The TreeMap keeps the days in ascending text order while they are gathered.
        return new JSONObject().put("CHART", new JSONObject(days));
    }
}
