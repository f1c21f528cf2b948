/*
 * Drives the dashboard's incident header widgets: it builds the incident query, narrows it by
 * widget name, checks the caller's access, and adds colour legend data to results. getCount and
 * getResult check access before delegating to BaseQueryHandler, and throw status 7426 when the
 * admin-server flag is set without the incident widget allowed, or when the user has neither
 * VIEW_MY_INCIDENTS nor VIEW_ALL_INCIDENTS. appendAllCriteria picks filters and, for ALL_INCIDENTS
 * and ACTIVE_INCIDENTS, turns the select list into a grouped count. getData then attaches per-row
 * colours for those two widgets, and AVERAGE_CLOSING_TIME runs its own query instead of the base
 * count.
 */
package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;
import com.calvodex.ela.server.incident.util.IncidentUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.util.RelationalAPIUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentHeaderWidgetQueryHandler extends BaseQueryHandler {

    private static final Logger LOGGER = Logger.getLogger(IncidentHeaderWidgetQueryHandler.class.getName());

    @Override
    public Query getDefaultQuery() {
        SelectQuery selectQuery = IncidentDBUtil.getIncidentSelectQuery(null, null);
        return selectQuery;
    }

    @Override
    public void appendAllCriteria(Query query, JSONObject json) throws Exception {

        SelectQuery selectQuery = (SelectQuery) query;

        // WIDGET_NAME and DATE are read with strict getters, so a request missing either fails
        // with JSONException before any criteria is built.
        String headerWidgetName = json.getString("WIDGET_NAME");
        JSONObject dateObject = json.getJSONObject("DATE");
        dateObject.getLong("startTime");
        dateObject.getLong("endTime");
        Criteria criteria = null;

        // A widget name matching no case leaves criteria null, and ALL_INCIDENTS adds no filter,
        // only regrouping by status.
        switch (headerWidgetName) {
            case "ALL_INCIDENTS":
                setGroupByAndSelectColumns(selectQuery, "ADSIncidentStatus", "STATUS", "STATUS_COLOUR");
                break;
            case "ACTIVE_INCIDENTS":
                // CLOSED_TIME is matched against -1 with comparator 0, and rows are counted per
                // severity and its colour.
                criteria = new Criteria(Column.getColumn("ADSIncidents", "CLOSED_TIME"), Integer.valueOf(-1), 0);
                setGroupByAndSelectColumns(selectQuery, "ADSIncidentSeverity", "SEVERITY", "SEVERITY_COLOUR");
                break;
            case "UNASSIGNED_INCIDENTS":
                criteria = new Criteria(Column.getColumn("ADSIncidentVsUser", "INCIDENT_VS_USER_MAPPING_ID"), null, 0);
                break;
            case "OVERDUE_INCIDENTS":
                // The time is taken once, when the criteria is built, not when the query runs.
                Long currentTime = System.currentTimeMillis();
                // Three conditions are ANDed: DUE_DATE against null with comparator 1, DUE_DATE
                // against the current time with comparator 7, and CLOSED_TIME against -1 as for
                // active incidents.
                criteria = new Criteria(Column.getColumn("ADSIncidents", "DUE_DATE"), null, 1);
                criteria = criteria.and(Column.getColumn("ADSIncidents", "DUE_DATE"), currentTime, 7);
                criteria = criteria.and(Column.getColumn("ADSIncidents", "CLOSED_TIME"), Integer.valueOf(-1), 0);
                break;
        }

        // optLong yields 0 when USER_ID is absent, and that 0 is then used for both the access
        // lookup and the ASSIGN_TO filter.
        Long userId = json.optLong("USER_ID");
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
        // Without VIEW_ALL_INCIDENTS the ASSIGN_TO condition is ANDed onto the widget filter, or
        // stands alone when the widget added none.
        if (!userAccessResource.isValidAction("VIEW_ALL_INCIDENTS")) {
            Criteria userCriteria = new Criteria(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"), userId, 0);
            criteria = criteria != null ? criteria.and(userCriteria) : userCriteria;
        }
        // setCriteria replaces any criteria the query held; for ALL_INCIDENTS with full visibility
        // it becomes null.
        selectQuery.setCriteria(criteria);
    }

    @Override
    public Long getCount(JSONObject json) throws Exception {

        String headerWidgetName = json.getString("WIDGET_NAME");
        Long count = 0L;
        Long userId = json.getLong("USER_ID");

        try {
            UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
            Boolean isAccessGrantedForMyIncidents = userAccessResource.isValidAction("VIEW_MY_INCIDENTS");
            Boolean isAccessGrantedForAllIncidents = userAccessResource.isValidAction("VIEW_ALL_INCIDENTS");
            JSONObject allowedWidgets = json.optJSONObject("allowedWidgets");

            // Denial is a thrown status 7426, which the catch below logs and rethrows, as it does
            // any DataAccessException from the access lookup.
            if ((json.optBoolean("isAdminServer") && !allowedWidgets.optBoolean("incident")) || (!isAccessGrantedForAllIncidents && !isAccessGrantedForMyIncidents)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
        } catch (BaseStatusCode | DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting useraccessresource for incident view : ", ex);
            throw ex;
        }
        switch (headerWidgetName) {
            // AVERAGE_CLOSING_TIME returns the closing-time average instead of a row count; every
            // other name uses the base handler's count.
            case "AVERAGE_CLOSING_TIME":
                count = getAverageClosingTime();
                break;
            default:
                count = super.getCount(json);
        }
        return count;
    }

    /**
     * Runs IncidentUtil's average closing time query on its own connection and returns AVERAGE as
     * a long. It returns 0 when no row or value comes back, or when an SQLException or
     * QueryConstructionException is logged. If several rows come back, the last non-null value
     * wins.
     */
    private Long getAverageClosingTime() {
        Long closingTime = 0L;
        SelectQuery selectQuery = IncidentUtil.getAverageClosingTimeQuery(null);
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()){
                Object value = dataSet.getValue("AVERAGE");
                if(value != null){
                    // A Double average is truncated, e.g. 5400000.9 becomes 5400000; any other
                    // type is cast to Long.
                    if(value instanceof Double) {
                        closingTime = ((Double) value).longValue();
                    } else {
                        closingTime = (Long) value;
                    }
                }
            }
        } catch (SQLException | QueryConstructionException e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching data : ", e);
        } finally {
            // Closing in finally releases the dataset and connection even when execution fails.
            RelationalAPIUtil.closeResultSetOrDataSet(null,dataSet);
            RelationalAPIUtil.closeStmtAndConnection(null,connection);
        }
        return closingTime == null ? 0 : closingTime;
    }

    /**
     * Replaces the select list with COUNT(INCIDENT_ID) aliased COUNT plus the group column and its
     * colour column. It groups by the colour column and then the group column, and sorts on the
     * count with the ascending flag false. For ALL_INCIDENTS this yields one row per status with
     * its colour and incident count.
     */
    private static void setGroupByAndSelectColumns(SelectQuery selectQuery, String groupByTableName, String groupByColumnName, String colorColumnName) {
        List<Column> selectedColumns = selectQuery.getSelectColumns();
        for (Column selectedColumn : selectedColumns) {
            selectQuery.removeSelectColumn(selectedColumn);
        }
        ArrayList<Column> selectColumns = new ArrayList<Column>();

        Column countColumn = Column.getColumn("ADSIncidents", "INCIDENT_ID", "COUNT").count();
        countColumn.setColumnAlias("COUNT");
        selectColumns.add(countColumn);
        selectColumns.add(Column.getColumn(groupByTableName, groupByColumnName));
        selectColumns.add(Column.getColumn(groupByTableName, colorColumnName));
        selectQuery.addSelectColumns(selectColumns);

        ArrayList<GroupByColumn> groupByList = new ArrayList<GroupByColumn>();

        GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn(groupByTableName, groupByColumnName), true);
        GroupByColumn statusGroupByColumn = new GroupByColumn(Column.getColumn(groupByTableName, colorColumnName), true);

        groupByList.add(statusGroupByColumn);
        groupByList.add(groupByColumn);

        GroupByClause statusGroupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(statusGroupByClause);

        SortColumn sortColumn = new SortColumn(countColumn, false);
        selectQuery.addSortColumn(sortColumn);
    }

    @Override
    public LinkedList<HashMap<Object, Object>> getResult(JSONObject json)
            throws Exception {

        Long userId = json.getLong("USER_ID");
        try {
            UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
            Boolean isAccessGrantedForMyIncidents = userAccessResource.isValidAction("VIEW_MY_INCIDENTS");
            Boolean isAccessGrantedForAllIncidents = userAccessResource.isValidAction("VIEW_ALL_INCIDENTS");
            JSONObject allowedWidgets = json.optJSONObject("allowedWidgets");

            if ((json.optBoolean("isAdminServer") && !allowedWidgets.optBoolean("incident")) || (!isAccessGrantedForAllIncidents && !isAccessGrantedForMyIncidents)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
        } catch (BaseStatusCode | DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting useraccessresource for incident view : ", ex);
            throw ex;
        }
        return super.getResult(json);
    }


    @Override
    public JSONArray getData(JSONObject json, LinkedList<HashMap<Object, Object>> tableData) throws JSONException {
        if (tableData != null && !tableData.isEmpty()) {

            String headerWidgetName = json.getString("WIDGET_NAME");
            JSONArray columnProps = null;

            if (headerWidgetName.equalsIgnoreCase("ALL_INCIDENTS")) {
                columnProps = setColorColumnProps(tableData, "STATUS_COLOUR");
            } else if (headerWidgetName.equalsIgnoreCase("ACTIVE_INCIDENTS")) {
                columnProps = setColorColumnProps(tableData, "SEVERITY_COLOUR");
            }
            // For other widget names columnProps is null, and org.json's put with a null value
            // removes any COLUMN_PROPS key already present.
            json.put("COLUMN_PROPS", columnProps);
        }
        return super.getData(json, tableData);
    }

    /**
     * Builds one JSON object per row, in row order, so entry i describes row i. Row keys are
     * Column objects matched by column name, ignoring case. A matching row gets COLOR with the
     * cell value and SHOW_IN_LEGEND true, and a row lacking the colour column yields an empty
     * object.
     */
    private JSONArray setColorColumnProps(LinkedList<HashMap<Object, Object>> table, String colourColumnName) {
        JSONArray columnProps = new JSONArray();
        for (HashMap<Object, Object> singleRowHashMap : table) {
            JSONObject columnPropObj = new JSONObject();
            for (Object obj : singleRowHashMap.keySet()) {
                Column column = (Column) obj;
                if (colourColumnName.equalsIgnoreCase(column.getColumnName())) {
                    columnPropObj.put("COLOR", singleRowHashMap.get(obj));
                    columnPropObj.put("SHOW_IN_LEGEND", true);
                }
            }
            columnProps.put(columnPropObj);
        }
        return columnProps;
    }

}
