/*
 * Persistence and JSON helpers for dashboard counts. The refresh side reads definitions from
 * CasbDashCount, runs a count query and upserts CasbDashCountData rows keyed by count id and
 * source id. The display side walks page-to-group and group-to-count mappings and builds one JSON
 * object per group. It reads values through getDashCountDataFromDB, which uses the same key as
 * updateDashCountData. A page therefore shows whatever the last refresh stored for that source, or
 * 0 when nothing was stored.
 */
package com.calvodex.dsp.casb.component.dashboard.count;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.dashboard.CasbDashBoardInputManager;
import com.calvodex.dsp.casb.component.dashboard.CasbDashUtil;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbDashCountUtil {

    protected static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Loads every CasbDashCount row, since the criteria is null. NAME is stored already translated
     * through the i18n bundle, and the other columns are copied as they are.
     */
    protected static List<Map<String, Object>> getDashCountDetails() throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();
        List<Map<String, Object>> dashCountDetailList = new ArrayList<>();
        DataObject dObj = DBUtils.getPersistence().get("CasbDashCount", (Criteria) null);
        Iterator iter = dObj.getRows("CasbDashCount");
        while (iter.hasNext()) {
            Map<String, Object> dashCountDetail = new HashMap<>();
            Row row = (Row) iter.next();
            dashCountDetail.put("DASH_COUNT_ID", row.get("DASH_COUNT_ID"));
            dashCountDetail.put("NAME", rb.getString(row.get("NAME").toString()));
            dashCountDetail.put("TIME_PERIOD_ID", row.get("TIME_PERIOD_ID"));
            dashCountDetail.put("UNIQUE_CRUNCH_BY_ID", row.get("UNIQUE_CRUNCH_BY_ID"));
            dashCountDetail.put("QUERY", row.get("QUERY"));
            dashCountDetail.put("TABLE_PREFIX", row.get("TABLE_PREFIX"));
            dashCountDetailList.add(dashCountDetail);
        }
        return dashCountDetailList;
    }

    /**
     * Reads the named column from the first row only and returns 0 when the query yields no rows.
     * The connection and statement are closed by try-with-resources. The result set is not a
     * resource of the try, so it is closed separately in finally.
     */
    protected static Long getQueryValue(String query, String column) throws Exception {
        ResultSet resultSet = null;
        Long value = 0l;
        try (Connection connection = DBUtils.getRelationAPI().getConnection(); Statement statement = connection.createStatement()) {
            resultSet = CasbQueryUtil.executeAndGetDashCountData("Casb Dash Count Data", statement, query);
            if (resultSet.next()) {
                value = resultSet.getLong(column);
            }
        } finally {
            CasbCommonUtils.checkAndClose(resultSet);
        }
        return value;
    }

    /**
     * Upsert keyed by (dashCountID, sourceId). An existing row gets a new COUNT_DATA and
     * QUERY_RUN_TIME, in epoch milliseconds. Otherwise a new row is added to the same empty data
     * object. If several rows share the key, getRow updates only one of them.
     */
    protected static void updateDashCountData(Long dashCountID, Long sourceId, Long vaule) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CasbDashCountData", "DASH_COUNT_ID"), dashCountID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("CasbDashCountData", "SOURCE_ID"), sourceId, 0));
        
        DataObject dObj = DBUtils.getPersistence().get("CasbDashCountData", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("CasbDashCountData");
            row.set("COUNT_DATA", vaule);
            row.set("QUERY_RUN_TIME", System.currentTimeMillis());
            dObj.updateRow(row);
            DBUtils.getPersistence().update(dObj);
        } else {
            Row row = new Row("CasbDashCountData");
            row.set("DASH_COUNT_ID", dashCountID);
            row.set("SOURCE_ID", sourceId);
            row.set("COUNT_DATA", vaule);
            row.set("QUERY_RUN_TIME", System.currentTimeMillis());
            dObj.addRow(row);
            DBUtils.getPersistence().add(dObj);
        }
    }

    /**
     * Builds the page payload. The page's count groups are read in PRIORITY order. For each group,
     * a single joined query fetches the group row, its count mappings, the counts and their report
     * mappings, with counts ordered by mapping PRIORITY. Each count becomes a JSON object holding
     * labels, a millisecond time window, a priority, a forward route, a report id, and a name and
     * value from fillResult.
     */
    public static JSONArray getDashCountData(Long dashPageId, Long sourceId) throws Exception {

        JSONArray resultJson = new JSONArray();
        AdapterI18NBase rb = I18NUtils.getInstance();

        SelectQuery dashCountGroupSelectQuery = new SelectQueryImpl(new Table("CasbDashPageToDashCountGroupMapping"));
        dashCountGroupSelectQuery.setCriteria(new Criteria(Column.getColumn("CasbDashPageToDashCountGroupMapping", "DASH_PAGE_ID"), dashPageId, 0));
        List<SortColumn> sortColumns = new ArrayList<>();
        sortColumns.add(new SortColumn(Column.getColumn("CasbDashPageToDashCountGroupMapping", "PRIORITY"), Boolean.TRUE));
        dashCountGroupSelectQuery.addSortColumns(sortColumns);
        dashCountGroupSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dashCountGroupDObj = DBUtils.getPersistence().get(dashCountGroupSelectQuery);
        Iterator<Row> dashCountGroupRows = dashCountGroupDObj.getRows("CasbDashPageToDashCountGroupMapping");
        while (dashCountGroupRows.hasNext()) {
            JSONObject dashCountGroup = new JSONObject();
            JSONArray groupArray = new JSONArray();
            Row dashCountGroupRow = dashCountGroupRows.next();
            Long dashCountGroupId = (Long) dashCountGroupRow.get("DASH_COUNT_GROUP_ID");

            Long type = null;

            SelectQuery dashCountSelectQuery = new SelectQueryImpl(new Table("CasbDashCountGroup"));
            dashCountSelectQuery.setCriteria(new Criteria(Column.getColumn("CasbDashCountGroup", "DASH_COUNT_GROUP_ID"), dashCountGroupId, 0));
            Join join1 = new Join("CasbDashCountGroup", "CasbDashCountGroupToDashCountMapping", new String[]{"DASH_COUNT_GROUP_ID"}, new String[]{"DASH_COUNT_GROUP_ID"}, 1);
            dashCountSelectQuery.addJoin(join1);
            Join join2 = new Join("CasbDashCountGroupToDashCountMapping", "CasbDashCount", new String[]{"DASH_COUNT_ID"}, new String[]{"DASH_COUNT_ID"}, 1);
            dashCountSelectQuery.addJoin(join2);
            Join join3 = new Join("CasbDashCount", "CasbDashPageCountToReportsMapping", new String[]{"DASH_COUNT_ID"}, new String[]{"DASH_COUNT_ID"}, 1);
            dashCountSelectQuery.addJoin(join3);
            List<SortColumn> sortColumns2 = new ArrayList<>();
            sortColumns2.add(new SortColumn(Column.getColumn("CasbDashCountGroupToDashCountMapping", "PRIORITY"), Boolean.TRUE));
            dashCountSelectQuery.addSortColumns(sortColumns2);
            dashCountSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dashCountDObj = DBUtils.getPersistence().get(dashCountSelectQuery);
            // The query is restricted to one group id, so the first group row holds the group's
            // type and styles for all of its counts.
            Row typeRow = dashCountDObj.getFirstRow("CasbDashCountGroup");
            type = (Long) typeRow.get("DASH_COUNT_GROUP_TYPE");
            Iterator<Row> dashCountRows = dashCountDObj.getRows("CasbDashCount");
            while (dashCountRows.hasNext()) {
                Row dashCountRow = dashCountRows.next();
                Long dashCountID = (Long) dashCountRow.get("DASH_COUNT_ID");
                String resultType = (String) dashCountRow.get("RESULT_TYPE");

                // Picks this count's rows out of the joined data object to get its per-group
                // priority and its forward route and model fields.
                Row mappingRow = dashCountDObj.getRow("CasbDashCountGroupToDashCountMapping", new Criteria(Column.getColumn("CasbDashCountGroupToDashCountMapping", "DASH_COUNT_ID"), dashCountID, 0));

                Row mappingRow2 = dashCountDObj.getRow("CasbDashPageCountToReportsMapping", new Criteria(Column.getColumn("CasbDashPageCountToReportsMapping", "DASH_COUNT_ID"), dashCountID, 0));

                Long value = getDashCountDataFromDB(dashCountID, sourceId);
                JSONObject json = new JSONObject();
                // "time" is the translated period label. "reportTime" uses the same label except
                // that the all-time key is swapped for the this-month key, so only all-time counts
                // get a different report label.
                String displayName = (String) CasbDashBoardInputManager.getInstance().getTimePeriodMap((Long) dashCountRow.get("TIME_PERIOD_ID")).get("DISPLAY_NAME");
                json.put("time", rb.getString(displayName));
                if (displayName.equalsIgnoreCase("dsp.webgateway.count.all_time")) {
                    displayName = "fap.AudSelectElementAttr.This_Month";
                }
                json.put("reportTime", rb.getString(displayName));
                HashMap<String, Object> timePeriodDetail = CasbDashBoardInputManager.getInstance().getTimePeriodMap((Long) dashCountRow.get("TIME_PERIOD_ID"));
                HashMap timePeriod = CasbDashUtil.getTimePeriod((String) timePeriodDetail.get("ALIAS_NAME"));
                // FROM and TO are multiplied by 1000, so a FROM of 60 is emitted as 60000.
                json.put("startTime", ((Long) timePeriod.get("FROM")) * 1000);
                json.put("endTime", ((Long) timePeriod.get("TO")) * 1000);
                json.put("priority", mappingRow.get("PRIORITY"));
                json.put("forward_route_name", mappingRow2.get("FORWARD_ROUTE_NAME"));
                json.put("forward_model_id", getReportIdFromUvh(mappingRow2.get("FORWARD_MODEL_ID")));
                json = fillResult(json, rb.getString(dashCountRow.get("NAME").toString()), value, resultType);
                groupArray.put(json);
            }

            dashCountGroup.put("type", type);
            dashCountGroup.put("style1", typeRow.get("DASH_COUNT_GROUP_STYLE1"));
            dashCountGroup.put("style2", typeRow.get("DASH_COUNT_GROUP_STYLE2"));
            // Each group must have at least one count, because get(0) throws on an empty array.
            // dashCount0 repeats that first count alongside the full list.
            dashCountGroup.put("dashCount0", groupArray.get(0));
            dashCountGroup.put("dashCounts", groupArray);

            // The key is added only when the first count's priority is 1. Otherwise it is absent
            // rather than false.
            if (groupArray.getJSONObject(0).get("priority").toString().equals("1")) {
                dashCountGroup.put("separateSection", true);
            }
            resultJson.put(dashCountGroup);
        }

        return resultJson;
    }

    /**
     * Returns 0 for null, resolves a value containing ':' through getUVHValues on DspReports, and
     * otherwise parses it as a number. Any exception, such as a non-String value or "abc" failing
     * to parse, is logged and also yields 0. For example, "42" gives 42.
     */
    public static Long getReportIdFromUvh(Object uvh) {
        try {
            if (uvh == null) {
                return 0L;
            }

            String uvhString = (String) uvh;
            // a value containing ':' is a UVH reference, otherwise a plain report id
            if (uvhString.contains(":")) {
                return CasbQueryUtil.getUVHValues("DspReports", uvhString);
            } else {
                return Long.parseLong(uvhString);
            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
        return 0L;
    }

    /**
     * resultType must not be null, because toLowerCase would throw. "size" splits the value
     * through getSizeStr into a display value and a unit. Every other type, including "count",
     * emits the raw number.
     */
    private static JSONObject fillResult(JSONObject json, String name, Long value, String resultType) throws Exception {

        // The comparison is made on the already translated name, so the rename applies only when
        // the translation produces this exact text, ignoring case.
        if (name.equalsIgnoreCase("Top Cloud Apps Accessed")) {
            name = "Cloud Apps Accessed";
        }

        switch (resultType.toLowerCase()) {
            case "size":
                Object[] sizeArr = CasbCommonUtils.getSizeStr(value);
                json.put("name", name);
                json.put("value", sizeArr[0]);
                json.put("unit", sizeArr[1]);
                break;
            case "count":
            default:
                json.put("name", name);
                json.put("value", value);
                break;
        }

        return json;
    }

    /**
     * Returns 0 when no row exists for the pair, but returns null if the row exists with an empty
     * COUNT_DATA.
     */
    public static Long getDashCountDataFromDB(Long dashCountID, Long sourceId) throws Exception {
        Long value = 0L;
        Criteria criteria = new Criteria(Column.getColumn("CasbDashCountData", "DASH_COUNT_ID"), dashCountID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("CasbDashCountData", "SOURCE_ID"), sourceId, 0));
        DataObject dObj = DBUtils.getPersistence().get("CasbDashCountData", criteria);
        if (!dObj.isEmpty()) {
            Row graphDataRow = dObj.getRow("CasbDashCountData");
            value = (Long) graphDataRow.get("COUNT_DATA");
        }
        return value;
    }

}
