/*
 * Loads the fields of reports and views from mapping tables joined to ADSFields and its type
 * tables. It builds them as objects of the class configured as REPORTS_FIELD_INFO, or of the base
 * ReportsFieldInfo when none is. readFields is the shared path: one joined query per call, mapping
 * rows sorted by PRIORITY, then each row merged with its field and type rows. View data fields
 * also get the view's value representations, matrix views get their column values, and field
 * config rows are cached by field id.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.ReportValueInfo;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the fields of reports and of their views as ReportsFieldInfo objects of the product's
 * class (REPORTS_FIELD_INFO).
 */
public class FieldsUtil {

    private static final Logger LOGGER = Logger.getLogger(FieldsUtil.class.getName());

    private static final String FIELDS = "ADSFields";
    /**
     * Filled on first lookup of each field id; nothing in this class removes entries, so later
     * changes to FwReportsFieldsConfig are not read again.
     */
    private static final Map<Long, Row> FIELD_CONFIG = new ConcurrentHashMap<Long, Row>();
    /**
     * Marker cached for fields that have no config row, so a missing config is remembered instead
     * of queried again; getFieldConfigRow turns it back into null.
     */
    private static final Row NO_CONFIG = new Row();

    /**
     * The cast is unchecked, so a configured class that is not a ReportsFieldInfo fails later at
     * use, not here. Only a throw from getHandlerClass, such as no class being configured, leads
     * to the base class.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends ReportsFieldInfo> getReportsFieldInfoClass() {
        try {
            return (Class<? extends ReportsFieldInfo>) DataFetchUtil.getHandlerClass("REPORTS_FIELD_INFO");
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No report field class configured", e);
            return ReportsFieldInfo.class;
        }
    }

    /**
     * The fields of the report (FwReportsVsADSFields) in PRIORITY order; the list may be added to.
     */
    public static List<ReportsFieldInfo> getTableFields(Long reportId) throws Exception {
        // A null report id gives an empty list without a query.
        return readFields("FwReportsVsADSFields", "REPORT_ID", reportId);
    }

    /**
     * The row (group by) fields of the view (FwReportsViewsRows) in PRIORITY order.
     */
    public static List<ReportsFieldInfo> getRowFields(Long viewId) throws Exception {
        return readFields("FwReportsViewsRows", "VIEW_ID", viewId);
    }

    /**
     * The data fields of the view (FwReportsViewsDataFields), each with how its values are shown
     * (FwReportsViewsDataRep), as objects of the product's field class.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ReportsFieldInfo> List<T> getDataFieldsWithDataRep(Long viewId) throws Exception {
        // A view without data fields skips the representation query.
        List<ReportsFieldInfo> dataFields = readFields("FwReportsViewsDataFields", "VIEW_ID", viewId);
        if (dataFields.isEmpty()) {
            return (List<T>) dataFields;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViewsDataRep"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsDataRep", "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViewsDataRep", "VIEW_ID"), viewId, 0));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsDataRep", "PRIORITY"), true));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        // One list, ordered by PRIORITY, holds every representation of the view and is given to
        // each data field, not split per field.
        List<ReportValueInfo> valueInfos = new ArrayList<ReportValueInfo>();
        Iterator<?> rows = dataObject.getRows("FwReportsViewsDataRep");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            valueInfos.add(new ReportValueInfo((String) row.get("FIELD_VALUE"), (String) row.get("CONDITION_TYPE"), (String) row.get("DISPLAY_NAME"), (String) row.get("IMAGE_PATH"), (String) row.get("COLOR_CODE")));
        }
        for (ReportsFieldInfo dataField : dataFields) {
            dataField.setReportViewDataRep(valueInfos);
        }
        return (List<T>) dataFields;
    }

    /**
     * The column field of a matrix view (FwReportsViewsColumns) with its values
     * (FwReportsViewsColumnValues of its COLUMN_ID); null when the view has none.
     */
    public static SingleKeyMultiValHolder<ReportsFieldInfo, ReportsFieldInfo> getColumnFields(Long viewId) throws Exception {
        List<ReportsFieldInfo> columns = readFields("FwReportsViewsColumns", "VIEW_ID", viewId);
        if (columns.isEmpty()) {
            return null;
        }
        // Only the first column field, the one with the lowest PRIORITY, is used; its COLUMN_ID is
        // found by view and field id.
        Criteria columnCriteria = new Criteria(Column.getColumn("FwReportsViewsColumns", "VIEW_ID"), viewId, 0)
                .and(new Criteria(Column.getColumn("FwReportsViewsColumns", "FIELD_ID"), columns.get(0).getFieldId(), 0));
        Object columnId = DBHandler.getPersistenceObject().get("FwReportsViewsColumns", columnCriteria).getFirstValue("FwReportsViewsColumns", "COLUMN_ID");
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViewsColumnValues"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumnValues", "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViewsColumnValues", "COLUMN_ID"), columnId, 0));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsColumnValues", "PRIORITY"), true));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        List<ReportsFieldInfo> values = new ArrayList<ReportsFieldInfo>();
        Iterator<?> rows = dataObject.getRows("FwReportsViewsColumnValues");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Each column value becomes a field whose key and display name are both
            // COLUMN_VALUE_NAME; no field id is set.
            ReportsFieldInfo value = getReportsFieldInfoClass().newInstance();
            value.setFieldKey((String) row.get("COLUMN_VALUE_NAME"));
            value.setDisplayName((String) row.get("COLUMN_VALUE_NAME"));
            value.setColorCode((String) row.get("COLOR_CODE"));
            values.add(value);
        }
        return new SingleKeyMultiValHolder<ReportsFieldInfo, ReportsFieldInfo>(columns.get(0), values);
    }

    /**
     * The fields of a mapping table (a FIELD_ID per row, with optional DISPLAY_NAME, PRIORITY,
     * IS_ENABLED, IS_HIDDEN, SIZE, SORT_TYPE and AGGREGATION_TYPE) for the owner.
     */
    private static List<ReportsFieldInfo> readFields(String table, String ownerColumn, Long ownerId) throws Exception {
        // A null owner returns an empty list before any query runs.
        List<ReportsFieldInfo> fields = new ArrayList<ReportsFieldInfo>();
        if (ownerId == null) {
            return fields;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        // The inner join drops mapping rows whose FIELD_ID has no ADSFields row; the left joins
        // keep fields that lack a type or run-time type.
        query.addJoin(new Join(table, FIELDS, new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(FIELDS, "ADSFieldTypes", new String[] {"FIELD_TYPE_ID"}, new String[] {"FIELD_TYPE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(FIELDS, "ADSFieldRunTimeTypes", new String[] {"RUN_TIME_TYPE_ID"}, new String[] {"RUN_TIME_TYPE_ID"}, Join.LEFT_JOIN));
        for (String selected : new String[] {table, FIELDS, "ADSFieldTypes", "ADSFieldRunTimeTypes"}) {
            query.addSelectColumn(Column.getColumn(selected, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn(table, ownerColumn), ownerId, 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        // With no matching rows the data object lacks the mapping table, so the empty list is
        // returned.
        if (!dataObject.containsTable(table)) {
            return fields;
        }
        List<Row> rows = new ArrayList<Row>();
        for (Iterator<?> iterator = dataObject.getRows(table); iterator.hasNext();) {
            rows.add((Row) iterator.next());
        }
        // Rows without a numeric PRIORITY sort last; for example priorities 2, null, 1 come out as
        // 1, 2, null. List.sort is stable, so equal priorities keep the order in which the data
        // object returned them.
        rows.sort((first, second) -> Long.compare(number(first.get("PRIORITY")), number(second.get("PRIORITY"))));
        for (Row row : rows) {
            // Field and type rows are looked up in the data object already read, so no further
            // queries run per field.
            Row fieldRow = dataObject.getRow(FIELDS, new Criteria(Column.getColumn(FIELDS, "FIELD_ID"), row.get("FIELD_ID"), 0));
            // typeRow and runTimeRow may be null because of the left joins; the checks further
            // down guard that.
            Row typeRow = dataObject.getRow("ADSFieldTypes", new Criteria(Column.getColumn("ADSFieldTypes", "FIELD_TYPE_ID"), fieldRow.get("FIELD_TYPE_ID"), 0));
            Row runTimeRow = dataObject.getRow("ADSFieldRunTimeTypes", new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE_ID"), fieldRow.get("RUN_TIME_TYPE_ID"), 0));
            ReportsFieldInfo field = getReportsFieldInfoClass().newInstance();
            field.setFieldKey((String) fieldRow.get("NAME"));
            field.setFieldId((Long) fieldRow.get("FIELD_ID"));
            // readFields serves four mapping tables with different columns, so has() guards each
            // column only some of them carry.
            String displayName = has(row, "DISPLAY_NAME") ? (String) row.get("DISPLAY_NAME") : null;
            // A display name on the mapping row overrides the field's own display name.
            field.setDisplayName(displayName != null ? displayName : (String) fieldRow.get("DISPLAY_NAME"));
            field.setPredefined(Boolean.TRUE.equals(fieldRow.get("IS_PREDEFINED")));
            // Enabled unless the column exists and holds FALSE, so an absent or null value means
            // enabled. Hidden needs the column present and TRUE.
            field.setEnabled(!has(row, "IS_ENABLED") || !Boolean.FALSE.equals(row.get("IS_ENABLED")));
            field.setHidden(has(row, "IS_HIDDEN") && Boolean.TRUE.equals(row.get("IS_HIDDEN")));
            // SIZE is read through Number, so integer and long columns both work.
            if (has(row, "SIZE") && row.get("SIZE") != null) {
                field.setSize(((Number) row.get("SIZE")).intValue());
            }
            // SORT_TYPE and AGGREGATION_TYPE are set whenever the column exists, even when its
            // value is null.
            if (has(row, "SORT_TYPE")) {
                field.setSortType((String) row.get("SORT_TYPE"));
            }
            if (has(row, "AGGREGATION_TYPE")) {
                field.setAggregationType((String) row.get("AGGREGATION_TYPE"));
            }
            // Client ids are set only when the type row and its value exist; otherwise the field
            // object keeps its own default.
            if (typeRow != null && typeRow.get("FIELD_TYPE_CLIENT_ID") != null) {
                field.setFieldTypeClientID(((Number) typeRow.get("FIELD_TYPE_CLIENT_ID")).intValue());
            }
            if (runTimeRow != null && runTimeRow.get("RUN_TIME_TYPE_CLIENT_ID") != null) {
                field.setRunTimeTypeClientID(((Number) runTimeRow.get("RUN_TIME_TYPE_CLIENT_ID")).intValue());
            }
            fields.add(field);
        }
        return fields;
    }

    /**
     * Checks the row's column list, not its value, so a present column holding null still counts.
     */
    private static boolean has(Row row, String column) {
        return row.getColumns().contains(column);
    }

    /**
     * Non-numbers, null included, become Long.MAX_VALUE so they sort after every real priority.
     */
    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.MAX_VALUE;
    }

    /**
     * The display settings of the field (FwReportsFieldsConfig: IS_CLICKABLE, IS_SORTABLE,
     * IS_AGGREGATABLE, IS_FILTERABLE, CUSTOM_EXPRESSION); null when it has none.
     */
    public static Row getFieldConfigRow(Long fieldId) {
        // A null id is answered before the map is touched, because ConcurrentHashMap rejects null
        // keys.
        if (fieldId == null) {
            return null;
        }
        // Two threads that miss at the same time both query, and the later put replaces the
        // earlier one.
        Row config = FIELD_CONFIG.get(fieldId);
        if (config == null) {
            try {
                DataObject dataObject = DBHandler.getPersistenceObject().get("FwReportsFieldsConfig", new Criteria(Column.getColumn("FwReportsFieldsConfig", "FIELD_ID"), fieldId, 0));
                config = dataObject.isEmpty() ? NO_CONFIG : dataObject.getFirstRow("FwReportsFieldsConfig");
                FIELD_CONFIG.put(fieldId, config);
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Config of field " + fieldId + " could not be read", e);
                return null;
            }
        }
        return config == NO_CONFIG ? null : config;
    }

    /**
     * The FIELD_TYPE_ID of the type among the ADSFieldTypes rows of the data object.
     */
    public static Long getFieldTypeId(DataObject dataObject, String fieldType) throws Exception {
        // Searches only the rows already in the data object, so the caller must have loaded
        // ADSFieldTypes into it; null when no row matches.
        Row row = dataObject.getRow("ADSFieldTypes", new Criteria(Column.getColumn("ADSFieldTypes", "FIELD_TYPE"), fieldType, 0, false));
        return row == null ? null : (Long) row.get("FIELD_TYPE_ID");
    }

    /**
     * The RUN_TIME_TYPE_ID of the type among the ADSFieldRunTimeTypes rows of the data object.
     */
    public static Long getRunTimeTypeId(DataObject dataObject, String runTimeType) throws Exception {
        // Like getFieldTypeId, this reads only rows already loaded, here ADSFieldRunTimeTypes, and
        // gives null when none matches.
        Row row = dataObject.getRow("ADSFieldRunTimeTypes", new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE"), runTimeType, 0, false));
        return row == null ? null : (Long) row.get("RUN_TIME_TYPE_ID");
    }
}
