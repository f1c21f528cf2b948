/*
 * Refreshes the stored dashboard count values and reads them back for display. fillDashCountData
 * loads every count definition and works out one period start per definition. It then stores a
 * value for source id 0 and for each configured gateway source, always in that order. A value is
 * either a plain row count of a table or the result of the definition's query run against the
 * first crunch table found for that period. getDashCountData only reads what the last refresh
 * stored.
 */
package com.calvodex.dsp.casb.component.dashboard.count;

import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.component.crunch.uniquecrunch.CasbUCrunchUtil;
import com.calvodex.dsp.casb.component.dashboard.CasbDashBoardInputManager;
import com.calvodex.dsp.casb.component.dashboard.CasbDashUtil;
import com.calvodex.dsp.casb.constants.crunch.uniquecrunch.CasbUCBy;
import com.calvodex.dsp.casb.constants.crunch.uniquecrunch.CasbUCType;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class CasbDashCountManager {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Resolves a definition's period to its start time. A GLOBAL period is looked up as DAILY, so
     * global counts use the daily window. The FROM value of the period alias is then passed
     * through CasbCommonUtils.timeFloor.
     */
    private static Long fromTime(Long timePeriodId) throws Exception {
        if (CasbUCType.GLOBAL.isSameid(timePeriodId)) {
            timePeriodId = CasbUCType.DAILY.id();
        }
        HashMap<String, Object> timePeriodDetail = CasbDashBoardInputManager.getInstance().getTimePeriodMap(timePeriodId);
        HashMap timePeriod = CasbDashUtil.getTimePeriod((String) timePeriodDetail.get("ALIAS_NAME"));
        Long fromTime = (Long) timePeriod.get("FROM");
        return CasbCommonUtils.timeFloor(fromTime, true);
    }

    /**
     * Processes definitions one after another with no catch, so an exception from one definition
     * propagates and ends the loop for the rest.
     */
    public static void fillDashCountData() throws Exception {
        List<Map<String, Object>> dashCountDetailList = CasbDashCountUtil.getDashCountDetails();
        for (Map<String, Object> dashCountDetail : dashCountDetailList) {
            Long dashCountID = (Long) dashCountDetail.get("DASH_COUNT_ID");
            LOGGER.info("Casb - fillDashCountData - dashCountID " + dashCountID + " started - " + System.currentTimeMillis());
            Long timePeriodId = (Long) dashCountDetail.get("TIME_PERIOD_ID");
            Long uniqueCrunchById = (Long) dashCountDetail.get("UNIQUE_CRUNCH_BY_ID");
            String query = (String) dashCountDetail.get("QUERY");
            String tablePrefix = (String) dashCountDetail.get("TABLE_PREFIX");

            // Computed once per definition and shared by all of its sources, so every source's
            // value refers to the same window.
            Long fromTime = fromTime(timePeriodId);
            fillDashCountData(dashCountID, timePeriodId, uniqueCrunchById, query, tablePrefix, fromTime);

            LOGGER.info("Casb - fillDashCountData - dashCountID " + dashCountID + " Completed - " + System.currentTimeMillis());
        }
    }

    /**
     * Despite their names, the third and fourth arguments carry the raw time period id and
     * crunch-by id. The seven-argument overload converts them to fixed ids.
     */
    private static void fillDashCountData(Long dashCountID, Long ucTypeFixedID, Long ucByFixedID, String query, String tablePrefix, Long fromTime) throws Exception {

        // Source id 0 gets its own stored row before the per-gateway rows, using the same table
        // prefix and query.
        fillDashCountData(dashCountID, 0L, ucTypeFixedID, ucByFixedID, query, tablePrefix, fromTime);

        for (WebGateway gateway : WebGatewayManager.getConfiguredServersList()) {
            Long sourceId = gateway.config().sourceID();
            fillDashCountData(dashCountID, sourceId, ucTypeFixedID, ucByFixedID, query, tablePrefix, fromTime);
        }
    }

    private static void fillDashCountData(Long dashCountID, Long sourceId, Long timePeriodId, Long uniqueCrunchById, String query, String tablePrefix, Long fromTime) throws Exception {
        // These two prefixes ignore the period and the source. The whole table is counted on
        // UNIQUE_ID, so every source row receives the same number.
        if (tablePrefix.equals("CASBAuthorizedServices") || tablePrefix.equals("CASBBannedServices")) {
            long rowCount = DBUtils.getTableRowCount(tablePrefix, "UNIQUE_ID", null);
            CasbDashCountUtil.updateDashCountData(dashCountID, sourceId, rowCount);
        } else {

            Long ucTypeFixedID = CasbUCType.getEnum(timePeriodId).fixedID();
            Long ucByFixedID = CasbUCBy.getEnum(uniqueCrunchById).fixedID();
            // fromTime is passed as both range arguments, and only the first table returned is
            // used.
            List<String> tableList = CasbUCrunchUtil.getCrunchTables(tablePrefix, sourceId, ucTypeFixedID, ucByFixedID, fromTime, fromTime);
            // Storing 0 overwrites any earlier value, so a period without a crunch table shows 0
            // rather than stale data.
            if (tableList.isEmpty()) {
                CasbDashCountUtil.updateDashCountData(dashCountID, sourceId, 0L);
            } else {
                String table = tableList.get(0);
                // The definition query must contain the ${resultTable} placeholder and return a
                // COUNT_VALUE column. For example, "SELECT COUNT(*) AS COUNT_VALUE FROM
                // ${resultTable}" with table T1 becomes "SELECT COUNT(*) AS COUNT_VALUE FROM T1".
                String countQuery = query.replace("${resultTable}", table);
                Long vaule = CasbDashCountUtil.getQueryValue(countQuery, "COUNT_VALUE");

                CasbDashCountUtil.updateDashCountData(dashCountID, sourceId, vaule);
            }

        }
    }

    public static JSONArray getDashCountData(Long dashPageId, Long sourceId) throws Exception {

        return CasbDashCountUtil.getDashCountData(dashPageId, sourceId);
    }
}
