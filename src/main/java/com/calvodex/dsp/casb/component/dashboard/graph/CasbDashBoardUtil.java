/*
 * Reads and writes dashboard graph settings and cached graph results through the persistence
 * layer. getDashGraphDetails joins graphs to a page mapping and builds one map per usable graph,
 * adding time period details after getTimePeriodSetId has remapped one configured period.
 * updateDashGraphDataInDB and getDashGraphDataFromDB store and load JSON text keyed by view,
 * source and time period. transformColumns rewrites size and category columns of that JSON for
 * display, and resetDashGraph deletes one user's graph rows.
 */
package com.calvodex.dsp.casb.component.dashboard.graph;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.dashboard.CasbDashBoardInputManager;
import com.calvodex.dsp.casb.constants.enumeration.CasbSystemParams;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbDashBoardUtil {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Returns the input id unless it equals the id found for the first name in the switch param,
     * in which case it returns the id for the second name. For example, with "A::B" where A
     * resolves to 5 and B to 7, input 5 gives 7 and input 6 gives 6. Any failure is logged at INFO
     * and the input is returned unchanged. Failures include a missing param, a value without "::",
     * a failed lookup, or a null input reaching equals().
     */
    public static Long getTimePeriodSetId(Long timePeriodSetId) {
        try {
            //Switch param holds "from::to" time period names; a matching id is replaced by the "to" one
            String timePeriodSwitch = CasbCommonUtils.getSysParams(CasbSystemParams.DASH_GRAPH_TIME_PERIOD_SWITCH, false);
            Long timePeriodSwtich_0 = CasbQueryUtil.getUVHValues("DspDashboardTimePeriod", timePeriodSwitch.split("::")[0]);
            Long timePeriodSwtich_1 = CasbQueryUtil.getUVHValues("DspDashboardTimePeriod", timePeriodSwitch.split("::")[1]);
            if (timePeriodSetId.equals(timePeriodSwtich_0)) {
                timePeriodSetId = timePeriodSwtich_1;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
        return timePeriodSetId;
    }

    /**
     * Builds one map per graph on page dashPageId that belongs to userId or has a null USER_ID,
     * sorted on the mapping's PRIORITY column. A non-null dashBoardId narrows the result to the
     * graph with that DASH_GRAPH_ID. Each map holds every selected column of the CasbDashGraph row
     * plus five time period keys.
     */
    protected static ArrayList<HashMap<String, Object>> getDashGraphDetails(Long dashPageId, Long userId, Long dashBoardId) throws Exception {

        ArrayList<HashMap<String, Object>> dashBoardDetails = new ArrayList<>();
        ArrayList<Long> reportGraphIds = new ArrayList();
        Table masterTable = new Table("CasbDashGraph");
        Table slaveTable = new Table("CasbDashPageToDashGraphMapping");
        Join join = new Join(masterTable, slaveTable, new String[]{"DASH_GRAPH_ID"}, new String[]{"DASH_GRAPH_ID"}, 1);
        List<SortColumn> sortColumns = new ArrayList<>();
        sortColumns.add(new SortColumn(Column.getColumn("CasbDashPageToDashGraphMapping", "PRIORITY"), Boolean.TRUE));
        Column column = Column.getColumn(null, "*");
        Criteria criteria = new Criteria(Column.getColumn(masterTable.getTableName(), "USER_ID"), userId, QueryConstants.EQUAL);
        // Rows with a null USER_ID are shared graphs, so they are returned for every user.
        criteria = criteria.or(new Criteria(Column.getColumn(masterTable.getTableName(), "USER_ID"), null, QueryConstants.EQUAL));
        if (dashBoardId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(masterTable.getTableName(), "DASH_GRAPH_ID"), dashBoardId, QueryConstants.EQUAL));
        }
        criteria = criteria.and(new Criteria(Column.getColumn(slaveTable.getTableName(), "DASH_PAGE_ID"), dashPageId, QueryConstants.EQUAL));
        SelectQuery selectQuery = new SelectQueryImpl(masterTable);
        selectQuery.addJoin(join);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumns(sortColumns);
        selectQuery.addSelectColumn(column);
        DataObject dObj = DBUtils.getPersistence().get(selectQuery);
        // Only CasbDashGraph rows are read; the mapping table serves just for the page filter and
        // the sort.
        Iterator iter = dObj.getRows(masterTable.getTableName());
        while (iter.hasNext()) {
            HashMap dashBoardGraphDetail = new HashMap();
            Row row = (Row) iter.next();
            // A row is used only when IS_DELETED is present and false; a null IS_DELETED counts as
            // not usable.
            if (row.get("IS_DELETED") != null && (Boolean) row.get("IS_DELETED") != true) {
                // Only the first row seen for each VIEW_ID is used. Skipped rows still record
                // their VIEW_ID below, so a deleted row placed earlier also hides a later live row
                // with the same VIEW_ID. For example, with VIEW_ID 9 deleted at priority 1 and
                // live at priority 2, no map is built for view 9.
                if (!reportGraphIds.contains((Long) row.get("VIEW_ID"))) {
                    Iterator columnsIter = row.getColumns().iterator();
                    while (columnsIter.hasNext()) {
                        Object columnName = columnsIter.next();
                        dashBoardGraphDetail.put((String) columnName, row.get((String) columnName));
                    }
                    // The stored period id passes through the switch before lookup, so the map
                    // describes the period that is actually shown.
                    Long timePeriodSetId = getTimePeriodSetId((Long) row.get("DASHBOARD_TIMEPERIOD_ID"));
                    HashMap timePeriodDetails = CasbDashBoardInputManager.getInstance().getDashBoardTimePeriod(timePeriodSetId);
                    dashBoardGraphDetail.put("TIMEPERIOD_NAME", timePeriodDetails.get("TIMEPERIOD_NAME"));
                    dashBoardGraphDetail.put("TIME_PERIOD_ID_1", timePeriodDetails.get("TIME_PERIOD_ID_1"));
                    dashBoardGraphDetail.put("TIME_PERIOD_ID_2", timePeriodDetails.get("TIME_PERIOD_ID_2"));
                    dashBoardGraphDetail.put("timePeriod2", timePeriodDetails.get("timePeriod2"));
                    dashBoardGraphDetail.put("timePeriod1", timePeriodDetails.get("timePeriod1"));
                    dashBoardDetails.add(dashBoardGraphDetail);
                    // Recording the id here, before continue, is what blocks later duplicates of
                    // this view.
                    reportGraphIds.add((Long) row.get("VIEW_ID"));
                    continue;
                }
            }
            // Reached for deleted rows and for repeated VIEW_IDs.
            reportGraphIds.add((Long) row.get("VIEW_ID"));
        }
        return dashBoardDetails;
    }

    /**
     * Upserts the cached graph JSON for one view, source and time period. If a row with that key
     * exists, the first one found gets the new GRAPH_DATA and a fresh QUERY_RUN_TIME. Otherwise a
     * new row is added. The whole graphData text is written to the log at INFO.
     */
    protected static void updateDashGraphDataInDB(Long viewID, Long sourceID, Long timePeriodId, String graphData) throws Exception {
        LOGGER.info("Casb - updateDashGraphDataInDB - viewID - " + viewID + " - sourceID - " + sourceID + " - timePeriodId - " + timePeriodId + " - graphData - " + graphData);
        Criteria criteria = new Criteria(Column.getColumn("CasbDashGraphData", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CasbDashGraphData", "VIEW_ID"), viewID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CasbDashGraphData", "TIME_PERIOD_ID"), timePeriodId, QueryConstants.EQUAL));
        DataObject dObj = DBUtils.getPersistence().get("CasbDashGraphData", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("CasbDashGraphData");
            row.set("GRAPH_DATA", graphData);
            row.set("QUERY_RUN_TIME", System.currentTimeMillis());
            dObj.updateRow(row);
            DBUtils.getPersistence().update(dObj);
        } else {
            Row row = new Row("CasbDashGraphData");
            row.set("VIEW_ID", viewID);
            row.set("SOURCE_ID", sourceID);
            row.set("TIME_PERIOD_ID", timePeriodId);
            row.set("GRAPH_DATA", graphData);
            row.set("QUERY_RUN_TIME", System.currentTimeMillis());
            dObj.addRow(row);
            DBUtils.getPersistence().add(dObj);
        }
    }

    /**
     * Parses GRAPH_DATA of the first row matching the same key used by updateDashGraphDataInDB. It
     * returns an empty JSONObject when nothing is cached, and text that is not valid JSON throws.
     */
    public static JSONObject getDashGraphDataFromDB(Long viewID, Long sourceID, Long timePeriodId) throws Exception {
        JSONObject graphData = null;
        Criteria criteria = new Criteria(Column.getColumn("CasbDashGraphData", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CasbDashGraphData", "VIEW_ID"), viewID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CasbDashGraphData", "TIME_PERIOD_ID"), timePeriodId, QueryConstants.EQUAL));
        DataObject dataObj = DBUtils.getPersistence().get("CasbDashGraphData", criteria);
        Iterator iter = dataObj.getRows("CasbDashGraphData");
        if (iter.hasNext()) {
            Row graphDataRow = (Row) iter.next();
            String graphDataStr = (String) graphDataRow.get("GRAPH_DATA");
            graphData = new JSONObject(graphDataStr);
        } else {
            graphData = new JSONObject();
        }
        return graphData;
    }

    /**
     * Turns a JSON or database number into Long. A Double is cut toward zero, so 2.9 gives 2. A
     * String must parse as a whole number, and null passes through as null.
     */
    private static Long getAsLong(Object value) {
        if (value instanceof String) {
            return Long.parseLong(value.toString());
        } else if (value instanceof Double) {
            return ((Double) value).longValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).longValue();
        }
        return (Long) value;
    }

    /**
     * Builds a new object holding only graphData, isSizeGraph and, for size graphs, sizeUnit and
     * possibly reload; other top-level keys of the input are dropped. Input without graphData
     * gives an empty object. Entries are changed in place, so the input array holds the same
     * rewritten objects.
     */
    public static JSONObject transformColumns(JSONObject graphData, List<String> columnList) throws Exception {
        JSONObject resultJsonObj = new JSONObject();
        if (graphData.has("graphData")) {
            // Sizes are shown in GB unless the input names a unit.
            String sizeUnit = graphData.has("sizeUnit") ? graphData.get("sizeUnit").toString() : "GB";
            Object value;
            boolean isZero = false;
            boolean isSizeGraph = false;
            JSONObject jobj;
            JSONArray jsonArray = graphData.getJSONArray("graphData");
            JSONArray resultJsonArr = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                jobj = jsonArray.getJSONObject(i);
                for (String column : columnList) {
                    // Size columns must be present in every entry, because a missing value reaches
                    // longValue() as null.
                    value = jobj.has(column) ? jobj.get(column) : null;
                    switch (column) {
                        case "TOTAL_SIZE":
                        case "DOWNLOAD_SIZE":
                        case "UPLOAD_SIZE":
                            isSizeGraph = true;
                            // The first element of getSizeStr's result is read as a Double in the
                            // chosen unit and rounded to the nearest whole number.
                            Object sizeArr[] = CasbCommonUtils.getSizeStr(getAsLong(value).longValue(), sizeUnit);
                            long sizeValue = Math.round((Double) sizeArr[0]);
                            // isZero is overwritten for every size value, so only the last one
                            // processed decides it. For example, values rounding to 3 then 0 leave
                            // it true, while 0 then 3 leave it false.
                            isZero = sizeValue == 0;
                            jobj.put(column, sizeValue);
                            break;
                        case "DOMAIN_PRIMARY_CATEGORY":
                            // Replaces a category id with the string the threat feed adapter gives
                            // for it; a missing id is passed on as null.
                            jobj.put(column, ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getStringForCategoryID(value != null ? value.toString() : (String) value));
                    }
                }
                resultJsonArr.put(jobj);
            }
            resultJsonObj.put("isSizeGraph", isSizeGraph);
            if (isSizeGraph) {
                resultJsonObj.put("sizeUnit", sizeUnit);
                // When the last size rounds to zero, the unit is reported as MB and reload is set
                // to true.
                if (isZero) {
                    resultJsonObj.put("sizeUnit", "MB");
                    resultJsonObj.put("reload", true);
                }
            } else {
                resultJsonObj.remove("sizeUnit");
            }
            resultJsonObj.put("graphData", resultJsonArr);
        }
        return resultJsonObj;
    }

    /**
     * Deletes every CasbDashGraph row owned by the user. A null id is refused because, as the
     * criteria in getDashGraphDetails shows, a null USER_ID marks shared rows.
     */
    public static void resetDashGraph(Long userID) throws Exception {
        if (userID == null) {
            throw new Exception("user id is empty");
        }
        Criteria criteria = new Criteria(Column.getColumn("CasbDashGraph", "USER_ID"), userID, QueryConstants.EQUAL);
        DBUtils.getPersistence().delete(criteria);
    }
}
