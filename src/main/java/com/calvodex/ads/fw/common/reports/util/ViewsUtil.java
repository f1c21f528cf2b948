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

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The views (tabs) of reports, FwReportsViews, and their types, FwReportsViewsTypes.
 */
public class ViewsUtil {

    private static final String VIEWS = "FwReportsViews";
    private static final String VIEW_TYPES = "FwReportsViewsTypes";

    /**
     * The visible views of the report (only those of the given ids, when any), in PRIORITY order:
     * [{ID, NAME, TITLE, VIEW_TYPE}].
     */
    public static JSONArray getViewTabs(Long reportId, Long[] viewIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(VIEWS));
        query.addJoin(new Join(VIEWS, VIEW_TYPES, new String[] {"VIEW_TYPE_ID"}, new String[] {"VIEW_TYPE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(VIEWS, "*"));
        query.addSelectColumn(Column.getColumn(VIEW_TYPES, "*"));
        Criteria criteria = new Criteria(Column.getColumn(VIEWS, "REPORT_ID"), reportId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(VIEWS, "IS_VISIBLE"), false, 1));
        if (viewIds != null && viewIds.length > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn(VIEWS, "VIEW_ID"), viewIds, 8));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn(VIEWS, "PRIORITY"), true));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        JSONArray views = new JSONArray();
        Iterator<?> rows = dataObject.getRows(VIEWS);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Row typeRow = dataObject.getRow(VIEW_TYPES, new Criteria(Column.getColumn(VIEW_TYPES, "VIEW_TYPE_ID"), row.get("VIEW_TYPE_ID"), 0));
            String title = (String) row.get("DISPLAY_NAME");
            views.put(new JSONObject().put("ID", row.get("VIEW_ID")).put("NAME", row.get("VIEW_NAME"))
                    .put("TITLE", title != null ? title : row.get("VIEW_NAME"))
                    .put("VIEW_TYPE", typeRow == null ? null : typeRow.get("VIEW_TYPE")));
        }
        return views;
    }

    /**
     * A column (e.g. VIEW_TYPE, HANDLER_CLASS) of the type of the view; null for an unknown view.
     */
    public static Object getViewTypeDetails(Long viewId, String columnName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(VIEWS));
        query.addJoin(new Join(VIEWS, VIEW_TYPES, new String[] {"VIEW_TYPE_ID"}, new String[] {"VIEW_TYPE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(VIEW_TYPES, "*"));
        query.addSelectColumn(Column.getColumn(VIEWS, "VIEW_ID"));
        query.setCriteria(new Criteria(Column.getColumn(VIEWS, "VIEW_ID"), viewId, 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        return dataObject.containsTable(VIEW_TYPES) ? dataObject.getFirstRow(VIEW_TYPES).get(columnName) : null;
    }

    /**
     * The VIEW_TYPE_ID of the view type (SUMMARY, MATRIX...); null for an unknown type.
     */
    public static Long getViewTypeId(String viewType) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(VIEW_TYPES, new Criteria(Column.getColumn(VIEW_TYPES, "VIEW_TYPE"), viewType, 0, false));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(VIEW_TYPES).get("VIEW_TYPE_ID");
    }

    /**
     * Adds to the data object the row field of the view (FwReportsViewsRows).
     */
    public static void addViewsRow(DataObject dataObject, Object viewId, JSONObject field) throws Exception {
        addField(dataObject, "FwReportsViewsRows", viewId, field, 1);
    }

    /**
     * Adds to the data object the row fields of the view, in the order given.
     */
    public static void addViewsRows(DataObject dataObject, Object viewId, JSONArray fields) throws Exception {
        for (int index = 0; index < fields.length(); index++) {
            addField(dataObject, "FwReportsViewsRows", viewId, fields.get(index), index + 1);
        }
    }

    /**
     * Adds to the data object the column field of the (matrix) view (FwReportsViewsColumns).
     */
    public static void addViewsColumn(DataObject dataObject, Object viewId, JSONObject field) throws Exception {
        addField(dataObject, "FwReportsViewsColumns", viewId, field, 1);
    }

    /**
     * The field is a FIELD_ID, or an object with FIELD_ID (or id), or with the field's name as
     * value.
     */
    private static void addField(DataObject dataObject, String table, Object viewId, Object field, int priority) throws Exception {
        Object fieldId = field;
        if (field instanceof JSONObject) {
            JSONObject fieldJSON = (JSONObject) field;
            fieldId = fieldJSON.has("FIELD_ID") ? fieldJSON.get("FIELD_ID") : fieldJSON.has("id") ? fieldJSON.get("id") : ReportsUtil.getFieldId(fieldJSON.getString("value"));
        }
        if (fieldId instanceof String) {
            fieldId = ((String) fieldId).matches("\\d+") ? Long.valueOf((String) fieldId) : ReportsUtil.getFieldId((String) fieldId);
        }
        Row row = new Row(table);
        row.set("VIEW_ID", viewId);
        row.set("FIELD_ID", fieldId instanceof Number ? ((Number) fieldId).longValue() : fieldId);
        if (row.getColumns().isEmpty() || row.getColumns().contains("PRIORITY")) {
            row.set("PRIORITY", priority);
        }
        dataObject.addRow(row);
    }
}
