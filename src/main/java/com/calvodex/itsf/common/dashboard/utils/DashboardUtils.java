/*
 * Supplies the queries and helpers behind dashboard widgets. Two builders return select queries
 * over the header and body widget tables, with their related tables joined and every column
 * selected. populateWidgetDetails reads a DataObject holding body widget, graph and query rows and
 * copies their values into a widget JSON object. It then resolves the widget's REQUEST-target
 * parameters into that object through DashboardClientUtil. bytesConverter renders a byte count for
 * display.
 */
package com.calvodex.itsf.common.dashboard.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.dashboard.constants.DashboardWidgetParamTarget;
import com.calvodex.itsf.common.dashboard.constants.DashboardWidgetParamTypes;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.Iterator;

import org.json.JSONObject;

public class DashboardUtils {


    public static SelectQuery getHeaderWidgetsSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DashboardHeaderWidgetDetails"));
        // All three joins key on HEADER_WIDGET_ID from the details table, so each joined table
        // relates directly to the widget rather than to one another.
        selectQuery.addJoin(new Join("DashboardHeaderWidgetDetails", "DashboardHeaderWidgetGraphs", new String[]{"HEADER_WIDGET_ID"}, new String[]{"HEADER_WIDGET_ID"}, 1));
        selectQuery.addJoin(new Join("DashboardHeaderWidgetDetails", "DashboardHeaderWidgetDynamicIcons", new String[]{"HEADER_WIDGET_ID"}, new String[]{"HEADER_WIDGET_ID"}, 1));
        selectQuery.addJoin(new Join("DashboardHeaderWidgetDetails", "DashboardHeaderWidgetData", new String[]{"HEADER_WIDGET_ID"}, new String[]{"HEADER_WIDGET_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("DashboardHeaderWidgetDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashboardHeaderWidgetGraphs", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashboardHeaderWidgetDynamicIcons", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashboardHeaderWidgetData", "*"));
        return selectQuery;
    }

    public static SelectQuery getBodyWidgetsSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DashboardBodyWidgets"));
        selectQuery.addJoin(new Join("DashboardBodyWidgets", "DashboardBodyWidgetGraphs", new String[]{"GRAPH_ID"}, new String[]{"GRAPH_ID"}, 1));
        // This join hangs off the graph table, not the widget table, matching the graph's QUERY_ID
        // to the query's ID. populateWidgetDetails follows the same chain.
        selectQuery.addJoin(new Join("DashboardBodyWidgetGraphs", "DashBoardQueries", new String[]{"QUERY_ID"}, new String[]{"ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("DashboardBodyWidgets", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashboardBodyWidgetGraphs", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashBoardQueries", "*"));
        return selectQuery;
    }

    public static void populateWidgetDetails(JSONObject jsonObject, DataObject dataObject) throws Exception {
        // The first body widget row is used, and the graph row is the one joined to it. Graph
        // columns are copied after widget columns, so a column name present in both ends up with
        // the graph's value.
        Row dashboardWidgetsRow = dataObject.getRow("DashboardBodyWidgets");
        Row dashboardWidgetGraphRow = dataObject.getRow("DashboardBodyWidgetGraphs", dashboardWidgetsRow);
        for (Object column : dashboardWidgetsRow.getColumns()) {
            jsonObject.put((String) column, dashboardWidgetsRow.get((String) column));
        }
        for (Object column : dashboardWidgetGraphRow.getColumns()) {
            jsonObject.put((String) column, dashboardWidgetGraphRow.get((String) column));
        }
        Row queryRow = dataObject.getRow("DashBoardQueries", dashboardWidgetGraphRow);
        // SQL_TYPE is the only query column copied, and it must be non-null since the cast unboxes
        // it to int.
        int sqlType = (Integer) queryRow.get("SQL_TYPE");
        jsonObject.put("SQL_TYPE", sqlType);
        // COMP_ID must have been among the copied columns; optLong yields 0 when it is missing.
        final DataObject widgetRequestParamsDO = getDashboardWidgetParamDetails(jsonObject.optLong("COMP_ID"), DashboardWidgetParamTarget.REQUEST);
        Iterator<?> widgetRequestParamsRows = widgetRequestParamsDO.getRows("DashboardWidgetVsParams");
        while (widgetRequestParamsRows.hasNext()) {
            Row widgetParamsRow = (Row) widgetRequestParamsRows.next();
            String paramName = (String) widgetParamsRow.get("PARAM_NAME");
            final DashboardWidgetParamTypes type = DashboardWidgetParamTypes.getType((Integer) widgetParamsRow.get("PARAM_TYPE"));
            // Parameters resolve in row order against this same object, with no request. A
            // JSON_OBJECT parameter can therefore read widget columns and parameters added before
            // it, and a transformed parameter also leaves PARAM_VALUE set here.
            jsonObject.put(paramName, DashboardClientUtil.getParamValue(type, widgetParamsRow, null, jsonObject));
        }
    }

    public static DataObject getDashboardWidgetParamDetails(Long componentId, DashboardWidgetParamTarget target) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DashboardWidgetVsParams", "COMPONENT_ID"), componentId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("DashboardWidgetVsParams", "TARGET"), target.getValue(), 0));
        return PersistenceHandler.getPersistenceLite().get("DashboardWidgetVsParams", criteria);
    }

    public static String bytesConverter(long count) {
        Format formatter;
        formatter = new DecimalFormat("0.00");
        // Thresholds are strict, so 1024 prints "1024 B" while 1536 prints "1.50KB" and 3221225472
        // prints "3.00GB". Only the byte form has a space before the unit.
        return count > 1024 ? count > 1048576 ? count > 1073741824 ? formatter.format((double) count / 1073741824) + "GB" : formatter.format((double) count / 1048576) + "MB" : formatter.format((double) count / 1024) + "KB" : count + " B";
    }
}
