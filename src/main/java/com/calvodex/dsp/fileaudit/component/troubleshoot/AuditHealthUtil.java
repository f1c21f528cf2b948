/*
 * Gathers the data behind an audit health page for one file server and shapes it for a table
 * widget. getHeadingList and getHealthResultInEmberFormat build the fixed three-column heading
 * (name, severity, message) and wrap caller-supplied result rows into the map the front end reads.
 * The remaining static helpers each run one check against persistence: meta and backup-meta table
 * entries for a report table, the presence and size of a report table, enabled profile counts,
 * share counts, and the lookup tables whose time range reaches back into a retention window. Most
 * helpers catch their own failures and return 0, an empty list or a default status rather than
 * throwing, so callers cannot tell "nothing found" apart from "query failed".
 */
package com.calvodex.dsp.fileaudit.component.troubleshoot;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.profile.ReportProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.util.MoveRecreateTableHandler;
import com.calvodex.dsp.fileaudit.constants.Severity;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditProfileType;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditProfileSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditProfileSearchType;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class AuditHealthUtil {

    private static final Logger log = Logger.getLogger(AuditHealthUtil.class.getName());

    /**
     * The list order is NAME, SEVERITY, MESSAGE, but the column indexes are 1, 3 and 2, so the
     * displayed column order follows COLUMN_INDEX rather than list position: name, then message,
     * then severity.
     */
    protected static ArrayList<HashMap<String, Object>> getHeadingList() {
        ArrayList<HashMap<String, Object>> tableHeadingList = new ArrayList<>();
        tableHeadingList.add(getTableHeadColumnMap("fap.common.text.name", "NAME", "String", 1));
        tableHeadingList.add(getTableHeadColumnMap("fap.alerts.severity", "SEVERITY", "Severity", 3));
        tableHeadingList.add(getTableHeadColumnMap("fap.reports.message", "MESSAGE", "String", 2));
        return tableHeadingList;
    }

    /**
     * Every key is stored in lower case (for example "column_display_name", "is_sort_enabled"), so
     * readers of the map must use the lower-case form; only "column_heading" is written that way
     * directly. Sorting and searching are off for every column, and "-" is the default text for an
     * empty cell.
     */
    private static HashMap<String, Object> getTableHeadColumnMap(String displayName, String columnName, String returnType, Integer columnIndex) {
        HashMap<String, Object> headMap = new HashMap<>();
        headMap.put("COLUMN_DISPLAY_NAME".toLowerCase(), displayName);
        headMap.put("COLUMN_VALUE".toLowerCase(), columnName);
        headMap.put("IS_SORT_ENABLED".toLowerCase(), Boolean.FALSE);
        headMap.put("IS_SEARCH_ENABLED".toLowerCase(), Boolean.FALSE);
        headMap.put("RETURN_TYPE".toLowerCase(), returnType);
        headMap.put("RETURN_TYPE_COLUMN_VALUE".toLowerCase(), "");
        headMap.put("IS_VISIBLE".toLowerCase(), Boolean.TRUE);
        headMap.put("COLUMN_INDEX".toLowerCase(), columnIndex);
        headMap.put("DEFAULT_TEXT".toLowerCase(), "-");
        headMap.put("column_heading", Boolean.TRUE);
        return headMap;
    }

    /**
     * The heading list, the rows and the literal column name "NAME" are passed to
     * FrameworkTableUtil.getConfiguredDataList to build the row list. tableNoData is always FALSE,
     * even when data is empty. The navigation, action and method entries are set to null
     * explicitly. A null tableID throws a NullPointerException from toString.
     */
    public static HashMap<Object, Object> getHealthResultInEmberFormat(ArrayList<HashMap<String, Object>> tableHeadList, ArrayList<HashMap<String, Object>> data, Long tableID) throws Exception {
        HashMap<Object, Object> emberTableDetailsHashMap = new HashMap<>();
        emberTableDetailsHashMap.put("tableNoData", Boolean.FALSE);
        emberTableDetailsHashMap.put("tableDataList", FrameworkTableUtil.getConfiguredDataList(tableHeadList, data, "NAME"));
        emberTableDetailsHashMap.put("table_id", tableID.toString());
        emberTableDetailsHashMap.put("tableHeadingList", tableHeadList);
        emberTableDetailsHashMap.put("navigationObject", null);
        emberTableDetailsHashMap.put("tableActionList", null);
        emberTableDetailsHashMap.put("tableMethod", null);

        return emberTableDetailsHashMap;
    }

    /**
     * Returns the agent ids held by the server's audit object; nothing is caught here, so a failed
     * lookup or a null object surfaces to the caller as an exception.
     */
    static Long[] getAgentIds(Long serverID) {
        AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(serverID);
        Long[] agentIds = obj.getAgentIdList();
        return agentIds;
    }

    /**
     * Counts DspMetaTable rows whose TABLE_NAME matches tableName exactly. Any failure is logged
     * and yields 0, the same value as "no entries".
     */
    static int getMetaTableCount(String tableName) {
        int tableCount = 0;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, 0);
            ArrayList<HashMap<String, Object>> metaTableList = CommonDBUtils.getTableValues("DspMetaTable", criteria);
            tableCount = metaTableList.size();
        } catch (Exception ex) {
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Error while processing metaTable", ex);
        }
        return tableCount;
    }

    /**
     * Sorting START_TIME ascending with Range(1, 1) keeps only the first row, so the result is the
     * earliest start time recorded for the table. 0 is returned both when no entry exists and when
     * the query fails.
     */
    static Long getMetaTableStartTime(String tableName) {
        Long time = 0L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspMetaTable"));
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("DspMetaTable", "START_TIME"), Boolean.TRUE.booleanValue()));
            selectQuery.setRange(new Range(1, 1));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow("DspMetaTable");
                time = row.getLong("START_TIME");
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Error while processing metaTable", ex);
        }
        return time;
    }

    /**
     * Mirrors getMetaTableStartTime but sorts END_TIME descending, so the single returned row
     * carries the latest end time; 0 again means no entry or an error.
     */
    static Long getMetaTableEndTime(String tableName) {
        Long time = 0L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspMetaTable"));
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("DspMetaTable", "END_TIME"), Boolean.FALSE.booleanValue()));
            selectQuery.setRange(new Range(1, 1));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow("DspMetaTable");
                time = row.getLong("END_TIME");
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Error while processing metaTable", ex);
        }
        return time;
    }

    /**
     * Same earliest-start lookup as getMetaTableStartTime, run against DspBackUpMetaTable instead
     * of DspMetaTable.
     */
    static Long getBackupMetaTableStartTime(String tableName) {
        Long time = 0L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspBackUpMetaTable", "TABLE_NAME"), tableName, 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBackUpMetaTable"));
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("DspBackUpMetaTable", "START_TIME"), Boolean.TRUE.booleanValue()));
            selectQuery.setRange(new Range(1, 1));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow("DspBackUpMetaTable");
                time = row.getLong("START_TIME");
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Error while processing backupmetaTable", ex);
        }
        return time;
    }

    /**
     * Same latest-end lookup as getMetaTableEndTime, run against DspBackUpMetaTable.
     */
    static Long getBackupMetaTableEndTime(String tableName) {
        Long time = 0L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspBackUpMetaTable", "TABLE_NAME"), tableName, 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBackUpMetaTable"));
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("DspBackUpMetaTable", "END_TIME"), Boolean.FALSE.booleanValue()));
            selectQuery.setRange(new Range(1, 1));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow("DspBackUpMetaTable");
                time = row.getLong("END_TIME");
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Error while processing metaTable", ex);
        }
        return time;
    }

    /**
     * Counts DspBackUpMetaTable rows for the given table name; errors are logged and give 0.
     */
    static int getBackupMetaTableCount(String tableName) {
        int tableCount = 0;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspBackUpMetaTable", "TABLE_NAME"), tableName, 0);
            ArrayList<HashMap<String, Object>> list = CommonDBUtils.getTableValues("DspBackUpMetaTable", criteria);
            tableCount = list.size();
        } catch (Exception ex) {
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Error while processing Backup metaTable", ex);
        }
        return tableCount;
    }

    /**
     * Reads one row to prove the table exists, then counts its UNIQUE_ID values. The status starts
     * as NO_PROBLEM with a "present" message and is raised to TROUBLE only when the count exceeds
     * 600000, so 600,000 rows stays NO_PROBLEM and 600,001 becomes TROUBLE. isAudit only picks
     * between the audit-table and alert-table message keys.
     */
    static HashMap<String, Object> getTableStatus(String tableName, Boolean isAudit) {
        HashMap<String, Object> tableStatus = new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setRange(new Range(1, 1));
        try {
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            tableStatus.put("Status", Severity.NO_PROBLEM);
            tableStatus.put("Message", isAudit ? "dsp.audit.health.audit_table.present" : "dsp.audit.health.alert_table.present");
            // additionalDetail is added only when the table has at least one row, so callers must
            // allow for the key being absent.
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow(tableName);
                tableStatus.put("additionalDetail", row.getAsJSON());
            }
            selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID").count());
            int count = QueryUtil.getCount(selectQuery);
            if (count > 600000) {
                tableStatus.put("Status", Severity.TROUBLE);
                tableStatus.put("Message", isAudit ? "dsp.audit.health.audit_table.more_data" : "dsp.audit.health.alert_table.more_data");
            }
        } catch (Exception ex) {
            // Any exception from either query leads here: the table is recreated and a query is
            // run once more. selectQuery holds whichever query was built last, so if the failure
            // came from the count step it is the count query that is repeated. Only whether this
            // retry throws matters; its result is ignored.
            MoveRecreateTableHandler.getInstance().createTable(tableName);
            try {
                CommonUtil.getPersistence().get(selectQuery);
                // Success after recreation reports NO_PROBLEM with a "recreated" message; a second
                // failure reports CRITICAL. If additionalDetail was set before the failure it
                // stays in the map.
                tableStatus.put("Status", Severity.NO_PROBLEM);
                tableStatus.put("Message", isAudit ? "dsp.audit.health.audit_table.recreated_table" : "dsp.audit.health.alert_table.recreated_table");
            } catch (Exception exception) {
                tableStatus.put("Status", Severity.CRITICAL);
                tableStatus.put("Message", isAudit ? "dsp.audit.health.audit_table.not_present_after_recreating_contact_support" : "dsp.audit.health.alert_table.not_present_after_recreating_contact_support");
            }
        }
        return tableStatus;
    }

    /**
     * Counts profiles of the chosen type (audit or alert) that are enabled (IS_ENABLED equal to
     * true), using the search type that takes in both global and server-local profiles for this
     * server. Failures are logged and return 0.
     */
    static int getEnabledProfileCount(Long serverID, Boolean isAudit) {
        int profileCount = 0;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspReportProfileDetails", "IS_ENABLED"), (true), 0);
            AuditProfileSearchQuery searchQuery = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SERVER_GLOBAL_AND_LOCAL_PROFILE).
                    serverId(serverID).
                    profileType(isAudit ? AuditProfileType.AUDIT_PROFILE : AuditProfileType.ALERT_PROFILE).
                    criteria(criteria).
                    build();
            profileCount = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfilesCount(searchQuery);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Error while getting enabled profiles count", ex);
        }
        return profileCount;
    }

    /**
     * Loads every DspShareGeneralDetails row whose HOST_COMPUTER equals the server's audit name,
     * together with any matching DspServerFoldersMapping rows. The server lookup and the name read
     * happen before the try, and only DataAccessException is caught, so other runtime errors reach
     * the caller.
     */
    static HashMap<String, Integer> getServerShareInfo(Long serverID) {
        HashMap<String, Integer> shareDetails = new HashMap<>();
        AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(serverID);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspShareGeneralDetails"));
        // Outer join so that shares without a folder mapping are still counted
        Join join = new Join("DspShareGeneralDetails", "DspServerFoldersMapping", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 1);
        Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), obj.getAuditServerName(), 0);
        selectQuery.addJoin(join);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Every counter is seeded to 0 so each key is present even when no rows match. Key
        // spelling is mixed ("Local_file" against "local_folder") and must be matched exactly by
        // callers.
        shareDetails.put("share", 0);
        shareDetails.put("subShare", 0);
        shareDetails.put("local_folder", 0);
        shareDetails.put("Local_file", 0);
        shareDetails.put("configuredSharedFolder", 0);
        shareDetails.put("totalShare", 0);
        try {
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                Iterator<Row> rows = dObj.getRows("DspShareGeneralDetails");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // Each row falls into exactly one bucket: share when IS_SHARE is true,
                    // otherwise by OBJECT_TYPE ("Subfolder", then "Folder"), with anything else
                    // counted as Local_file. As a result, totalShare always equals the sum of
                    // those four counters.
                    if (row.getBoolean("IS_SHARE")) {
                        shareDetails.put("share", shareDetails.get("share") + 1);
                    } else if (row.get("OBJECT_TYPE").equals("Subfolder")) {
                        shareDetails.put("subShare", shareDetails.get("subShare") + 1);
                    } else if (row.get("OBJECT_TYPE").equals("Folder")) {
                        shareDetails.put("local_folder", shareDetails.get("local_folder") + 1);
                    } else {
                        shareDetails.put("Local_file", shareDetails.get("Local_file") + 1);
                    }
                    // The mapping row is looked up in the same joined DataObject by SHARE_ID, so
                    // configuredSharedFolder counts rows that have at least one mapping, at most
                    // once per row.
                    Criteria subCriteria = new Criteria(Column.getColumn("DspServerFoldersMapping", "SHARE_ID"), row.get("SHARE_ID"), 0);
                    Row mappingRow = dObj.getRow("DspServerFoldersMapping", subCriteria);
                    if (mappingRow != null) {
                        shareDetails.put("configuredSharedFolder", shareDetails.get("configuredSharedFolder") + 1);
                    }
                    shareDetails.put("totalShare", shareDetails.get("totalShare") + 1);
                }
            }
        } catch (DataAccessException ex) {
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Error while getting share details -", ex);
        }
        return shareDetails;
    }

    /**
     * Returns the LOOKUP_TABLENAME of each non-imported meta entry whose TABLE_NAME is checked
     * against the audit or alert report name and whose END_TIME is bounded by the cutoff and by 0.
     * The bounds are compared in seconds, because the cutoff divides currentTimeMillis by 1000.
     * Errors print a stack trace and give the list collected so far, usually empty.
     */
    static ArrayList<String> getMetaTables(Long timePeriod, Boolean isAuditTable) {
        ArrayList<String> metaTableList = new ArrayList<>();
        try {
            // Days to seconds: a timePeriod of 30 gives 30 * 86400 = 2,592,000 seconds, and the
            // cutoff is that many seconds before now. A null timePeriod fails on unboxing, which
            // is caught below and yields an empty list.
            Long timePeriodInSeconds = timePeriod * 24 * 60 * 60; // Converting Days into Seconds
            Long from = System.currentTimeMillis() / 1000 - timePeriodInSeconds;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspMetaTable"));
            Criteria crit = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), isAuditTable ? "FapAuditReport" : "FapAlertReport", 10);
            crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), from, 7));
            crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), 0, 5));
            crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "IMPORT_TABLE"), false, 0));
            selectQuery.setCriteria(crit);
            selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "TABLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "LOOKUP_TABLENAME"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("DspMetaTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String metaTableName = (String) row.get("LOOKUP_TABLENAME");
                metaTableList.add(metaTableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metaTableList;
    }

    /**
     * Works like getMetaTables, but it always checks against the alert report name and applies the
     * cutoff and the 0 bound to START_TIME instead of END_TIME. Because of that, the window is
     * decided by when each alert table began rather than when it ended.
     */
    static ArrayList<String> getAlertMetaTableList(Long retentionPeriod) {
        ArrayList<String> metaTableList = new ArrayList<>();
        try {
            Long timePeriodInSeconds = retentionPeriod * 24 * 60 * 60; // Converting Days into Seconds
            Long from = System.currentTimeMillis() / 1000 - timePeriodInSeconds;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspMetaTable"));
            Criteria crit = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), "FapAlertReport", 10);
            crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "START_TIME"), from, 7));
            crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "START_TIME"), 0, 5));
            crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "IMPORT_TABLE"), false, 0));
            selectQuery.setCriteria(crit);
            selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "TABLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "LOOKUP_TABLENAME"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("DspMetaTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String metaTableName = (String) row.get("LOOKUP_TABLENAME");
                metaTableList.add(metaTableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metaTableList;
    }
}
