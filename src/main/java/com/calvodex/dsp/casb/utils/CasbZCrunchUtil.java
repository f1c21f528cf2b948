package com.calvodex.dsp.casb.utils;

import com.calvodex.dsp.casb.constants.crunch.uniquecrunch.CasbUCType;
import com.calvodex.dsp.casb.framework.dashboard.CasbFWDashboardReportView;
import com.calvodex.dsp.casb.framework.objects.datatable.query.sql.CasbSqlQuery;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpCrunchUtilBase;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CasbZCrunchUtil {

    /**
     * Util Method is used to run a Crunch, delegating daily crunches on ZCP to the adapter implementation.
     */
    public static void zCrunch(Long sourceId, List<String> tableList, String crunchTableName, String dataSource, String groupBy, Long fromTime, Long toTime, Long ucTypeFixedID, Long cvId) throws Exception {
        // Only daily crunches on ZCP go to the adapter implementation. Every other type runs the
        // local SQL crunch below.
        if (ZcpUtils.isZcp() && CasbUCType.DAILY.isSameFixedID(ucTypeFixedID)) {
            ((AdapterCpCrunchUtilBase) ImplSwitcher.getInstance(AdapterCpCrunchUtilBase.class)).crunch(sourceId, tableList, crunchTableName, dataSource, groupBy, fromTime, toTime, ucTypeFixedID, cvId);
            return;
        }
        crunch(sourceId, tableList, crunchTableName, dataSource, groupBy, fromTime, toTime, ucTypeFixedID, cvId);
    }

    /**
     * Util Method is used to trigger query for all Crunch operation.
     *
     * @param sourceId        - Source ID (not used here)
     * @param tableList       - Source Table list
     * @param crunchTableName - Name of the crunch table
     * @param dataSource      - Data source (not used here)
     * @param groupBy         - Column used in both the Select and Group by clauses
     * @param fromTime        - Time which needs to fetch data from
     * @param toTime          - Time which needs to fetch data to
     * @param ucTypeFixedID   - Type of Unique Crunch (@see {@link com.calvodex.dsp.casb.constants.crunch.uniquecrunch.CasbUCType} )
     * @param cvId            - Custom View ID to apply filter
     * @throws Exception
     */
    public static void crunch(Long sourceId, List<String> tableList, String crunchTableName, String dataSource, String groupBy, Long fromTime, Long toTime, Long ucTypeFixedID, Long cvId) throws Exception {
        HashMap timeGerated = new HashMap<>();
        timeGerated.put("FROM", fromTime);
        timeGerated.put("TO", toTime);
        HashMap<String, Object> sqlObject = new HashMap<>();
        sqlObject.put("${GROUP_BY}", groupBy);
        sqlObject.put("${SELECT_COLUMN}", groupBy);
        sqlObject.put("${TIME_GENERATED}", timeGerated);
        sqlObject.put("${crunchTable}", crunchTableName);
        sqlObject.put("TABLE_LIST", tableList);
        CasbSqlQuery sqlQuery = new CasbSqlQuery(cvId);
        String sqlQueryStr = sqlQuery.getSQLString(sqlObject);
        // This replaces any ${crunchTable} placeholder still left in the SQL that getSQLString
        // returns with the crunch table name.
        sqlQueryStr = sqlQueryStr.replace("${crunchTable}", (String) sqlObject.get("${crunchTable}"));
        CasbQueryUtil.executeDashboardTaskQuery("Casb Unique Crunch ", sqlQueryStr);
    }

    /**
     * Util Method is used to check whether current Report Id is Dash Graph or not.
     *
     * @param reportId - DSP_Reports.REPORT_ID
     */
    public static boolean isDashGraph(Long reportId) {
        // This looks up the value on every call. If no row matches, the list holds one null
        // element, so only a null reportId would match.
        List<Long> DASH_REPORTS = Arrays.asList(CasbQueryUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:casb_401"));
        return DASH_REPORTS.contains(reportId);
    }

    /**
     * Util Method is used to get Graph Data for all Dash Graphs.
     *
     * @param casbFWDashboardReportView - Report View Object
     * @param customMap                 - Custom Parameters to perform CV and other calculations
     * @param graphObject               - Graph Object to calculate Y values and other things like X etc...
     * @throws Exception
     */
    public static HashMap<String, Object> getReportGraph(CasbFWDashboardReportView casbFWDashboardReportView, HashMap<String, Object> customMap, GraphObject graphObject) throws Exception {
        return ((AdapterCpCrunchUtilBase) ImplSwitcher.getInstance(AdapterCpCrunchUtilBase.class)).getReportGraph(casbFWDashboardReportView, customMap, graphObject);
    }

}
