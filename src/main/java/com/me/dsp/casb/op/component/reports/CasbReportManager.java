/*
 * Serves the web gateway report pages. getCatgoriesDetail builds a sub tab's report tree from one
 * joined query over categories, their report mappings and DspReports. It adds the sub tab's
 * default report and the time period choices. The other methods look up reports and views in
 * CasbFWReportAndViewCache. getReportInputParams returns a report's inputs, with its views split
 * into table ids and graph ids. getViewResult and exportView share the view helper, which sets
 * USER_ID when the request gives one. Every method is static except exportView, which is reached
 * through getInstance.
 */
package com.me.dsp.casb.op.component.reports;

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
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.me.dsp.casb.op.framework.reports.CasbFWReport;
import com.me.dsp.casb.op.framework.reports.CasbFWReportAndViewCache;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web gateway reports: the report tree of a sub tab (DspCasbReportCategories,
 * DspCasbReportCategoryMapping, DspCasbSubTabsDefaultReport), the inputs and views of a report,
 * and the data and export of a view.
 */
public class CasbReportManager {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile CasbReportManager instance;

    public static CasbReportManager getInstance() {
        if (instance == null) {
            synchronized (CasbReportManager.class) {
                if (instance == null) {
                    instance = new CasbReportManager();
                }
            }
        }
        return instance;
    }

    /** REPORT_LIST: the categories with their reports; DEFAULT_REPORT; TIME_PERIOD_MAP. */
    public static JSONObject getCatgoriesDetail(Long subTabId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("DspCasbReportCategories"));
        // Inner joins keep only categories that have at least one mapping whose report exists in
        // DspReports.
        Join mapping = new Join("DspCasbReportCategories", "DspCasbReportCategoryMapping", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);
        // The sub tab filter sits on this join, so only that sub tab's categories are read.
        mapping.setCriteria(new Criteria(Column.getColumn("DspCasbReportCategories", "SUB_TAB_ID"), subTabId, QueryConstants.EQUAL));
        query.addJoin(mapping);
        query.addJoin(new Join("DspCasbReportCategoryMapping", "DspReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Rows are ordered by category priority, then by mapping priority within each category.
        query.addSortColumn(new SortColumn(Column.getColumn("DspCasbReportCategories", "PRIORITY_ORDER"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("DspCasbReportCategoryMapping", "PRIORITY_ORDER"), true));
        DataObject dataObject = DBUtils.getPersistence().get(query);
        JSONArray categories = new JSONArray();
        // The joined result is split by table: each category is paired with its mapping rows by
        // CATEGORY_ID, and each mapping with its report row by REPORT_ID.
        Iterator<?> categoryRows = dataObject.getRows("DspCasbReportCategories");
        while (categoryRows.hasNext()) {
            Row category = (Row) categoryRows.next();
            JSONArray reports = new JSONArray();
            Iterator<?> mappings = dataObject.getRows("DspCasbReportCategoryMapping",
                    new Criteria(Column.getColumn("DspCasbReportCategoryMapping", "CATEGORY_ID"), category.get("CATEGORY_ID"), QueryConstants.EQUAL));
            while (mappings.hasNext()) {
                Row map = (Row) mappings.next();
                Row report = dataObject.getRow("DspReports", new Criteria(Column.getColumn("DspReports", "REPORT_ID"), map.get("REPORT_ID"), QueryConstants.EQUAL));
                // A mapping without a report row is skipped.
                if (report != null) {
                    reports.put(new JSONObject().put("REPORT_ID", map.get("REPORT_ID")).put("PRIORITY_ORDER", map.get("PRIORITY_ORDER"))
                            .put("REPORT_DISPLAY_NAME", report.get("REPORT_DISPLAY_NAME")));
                }
            }
            categories.put(new JSONObject().put("CATEGORY_ID", category.get("CATEGORY_ID")).put("CATEGORY_NAME", category.get("CATEGORY_NAME"))
                    .put("PRIORITY_ORDER", category.get("PRIORITY_ORDER")).put("REPORT_LIST", reports));
        }
        Row defaultReport = DBUtils.getPersistence().get("DspCasbSubTabsDefaultReport",
                new Criteria(Column.getColumn("DspCasbSubTabsDefaultReport", "SUB_TAB_ID"), subTabId, QueryConstants.EQUAL)).getRow("DspCasbSubTabsDefaultReport");
        JSONObject details = new JSONObject();
        details.put("REPORT_LIST", categories);
        // -1 marks a sub tab that has no default report row.
        details.put("DEFAULT_REPORT", defaultReport == null ? -1L : defaultReport.get("REPORT_ID"));
        details.put("TIME_PERIOD_MAP", InputManager.getTimePeriodMap());
        return details;
    }

    /** The report's inputs (with the values of reportInput selected) and its TABLE_VIEW and GRAPH_VIEW ids. */
    public static JSONObject getReportInputParams(Long reportId, String reportInput) throws Exception {
        CasbFWReport report = CasbFWReportAndViewCache.getReport(reportId);
        // An empty or null reportInput is passed as null instead of being parsed; a non-empty one
        // must be valid JSON.
        JSONObject params = report.emberInputParams(reportInput == null || reportInput.isEmpty() ? null : new JSONObject(reportInput));
        JSONArray tableViews = new JSONArray();
        JSONArray graphViews = new JSONArray();
        for (Long viewId : report.viewIds()) {
            Long returnType = report.reportView(viewId).getViewReturnType();
            // Only GRAPH_VIEW goes to the graph list; every other return type, including null, is
            // counted as a table view.
            if (ReportViewConstants.ReturnType.GRAPH_VIEW.equals(returnType)) {
                graphViews.put(viewId);
            } else {
                tableViews.put(viewId);
            }
        }
        params.put("TABLE_VIEW", tableViews);
        params.put("GRAPH_VIEW", graphViews);
        return params;
    }

    /** Sample data of a demo server; none is shipped, so there is nothing to show. */
    public static JSONObject getDemoData(JSONObject reportParams) {
        // Always returns an empty object, whatever the parameters.
        return new JSONObject();
    }

    /** VIEW_ID, RETURN_TYPE (the view's own unless given) and USER_ID. */
    public static JSONObject getViewResult(JSONObject jsonData) throws Exception {
        ReportView view = view(jsonData);
        // A RETURN_TYPE in the request overrides the view's own return type.
        return jsonData.has("RETURN_TYPE") ? view.getViewData(jsonData, jsonData.getLong("RETURN_TYPE")) : view.getViewData(jsonData);
    }

    public void exportView(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception {
        view(jsonData).exportViewData(request, response, jsonData);
    }

    private static ReportView view(JSONObject jsonData) throws Exception {
        // VIEW_ID is required; getLong throws when it is missing or not a number.
        ReportView view = CasbFWReportAndViewCache.getReportView(jsonData.getLong("VIEW_ID"));
        if (jsonData.has("USER_ID")) {
            view.setUserID(jsonData.getLong("USER_ID"));
        }
        return view;
    }
}
