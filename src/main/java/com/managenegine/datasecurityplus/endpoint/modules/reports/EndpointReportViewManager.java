/*
 * Builds and serves the report views of the endpoint reports. getReportView looks a view up in the
 * views cache, and on a miss reads its DspReportViews row, instantiates the class named in
 * CLASS_NAME and caches it by view id. getViewResult and exportView both go through that lookup
 * and then ask the view for its data or its export. getReportDetails lists a report's views,
 * grouped by return type, with each view's inputs, and getViewInputData supplies the time periods
 * and the filter rule sets. Calling reload empties the cache, so the next request rebuilds each
 * view from its row.
 */
package com.managenegine.datasecurityplus.endpoint.modules.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The endpoint reports' views (DspReportViews of the reports known as DspReports:REPORT_ID:DEP_*).
 * Each view is an instance of its CLASS_NAME, a report view made from the view's details; views
 * are made on first use and kept.
 */
public class EndpointReportViewManager {

    private static final Logger LOGGER = Logger.getLogger(EndpointReportViewManager.class.getName());
    private static volatile EndpointReportViewManager instance;
    /**
     * Keyed by REPORT_VIEW_ID; one instance per view, shared by every caller until reload.
     */
    private final Map<Long, ReportView> views = new ConcurrentHashMap<Long, ReportView>();

    public static EndpointReportViewManager getInstance() {
        if (instance == null) {
            synchronized (EndpointReportViewManager.class) {
                if (instance == null) {
                    instance = new EndpointReportViewManager();
                }
            }
        }
        return instance;
    }

    private ReportView getReportView(Long viewId, Long userId) throws Exception {
        ReportView view = views.get(viewId);
        if (view == null) {
            // Only a cache miss reads the table; a missing row is an exception and nothing is
            // cached for that id.
            Row row = CommonUtil.getPersistence().get("DspReportViews", new Criteria(Column.getColumn("DspReportViews", "REPORT_VIEW_ID"), viewId, QueryConstants.EQUAL)).getRow("DspReportViews");
            if (row == null) {
                throw new Exception("No report view " + viewId);
            }
            JSONObject details = new JSONObject();
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                // Null columns are stored as JSONObject.NULL so that their key stays in the
                // details handed to the view.
                details.put((String) column, value == null ? JSONObject.NULL : value);
            }
            Class<?> viewClass = Class.forName((String) row.get("CLASS_NAME"));
            ReportView created;
            try {
                // A constructor taking the details JSON is preferred; classes without one are
                // built with the no-argument constructor and given the id, report, name and CV_ID
                // through setters.
                Constructor<?> constructor = viewClass.getConstructor(JSONObject.class);
                created = (ReportView) constructor.newInstance(details);
            } catch (NoSuchMethodException e) {
                created = (ReportView) viewClass.newInstance();
                created.setViewID(viewId);
                created.setReportID((Long) row.get("REPORT_ID"));
                created.setViewName((String) row.get("REPORT_VIEW_NAME"));
                created.setCvID((Long) row.get("CV_ID"));
            }
            // If two threads miss on the same id at once, each builds a view and the later put
            // replaces the earlier one in the cache.
            views.put(viewId, created);
            view = created;
        }
        // The user id is set on the shared cached instance on every lookup, so the view holds the
        // id of the latest caller; it is null when the request has no USER_ID.
        view.setUserID(userId);
        return view;
    }

    /** VIEW_ID, USER_ID and RETURN_TYPE (table unless given). */
    public JSONObject getViewResult(JSONObject jsonData) throws Exception {
        ReportView view = getReportView(jsonData.getLong("VIEW_ID"), jsonData.has("USER_ID") ? jsonData.getLong("USER_ID") : null);
        // Without RETURN_TYPE the view is asked for its table data.
        Long returnType = jsonData.has("RETURN_TYPE") ? jsonData.getLong("RETURN_TYPE") : ReportViewConstants.ReturnType.TABLE_VIEW;
        return view.getViewData(jsonData, returnType);
    }

    /** The report (UVH_REPORT_ID, e.g. DEP_1) with its graph, table and plain views and their inputs. */
    public JSONObject getReportDetails(JSONObject jsonData) throws Exception {
        // UVH_REPORT_ID is the report's name, for example DEP_1, looked up as
        // DspReports:REPORT_ID:DEP_1 to get the numeric REPORT_ID.
        Long reportId = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:" + jsonData.get("UVH_REPORT_ID"));
        JSONObject report = new JSONObject();
        JSONArray graphViews = new JSONArray();
        JSONArray tableViews = new JSONArray();
        JSONArray plainViews = new JSONArray();
        JSONObject inputs = new JSONObject();
        DataObject dataObject = CommonUtil.getPersistence().get("DspReportViews", new Criteria(Column.getColumn("DspReportViews", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        // The rows are sorted on PRIORITY before grouping, so each of the three lists keeps that
        // order.
        dataObject.sortRows("DspReportViews", new SortColumn("DspReportViews", "PRIORITY", true));
        Iterator<?> rows = dataObject.getRows("DspReportViews");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // IS_DEFAULT_VIEW carries the row's IS_CUSTOM_VIEW value, or JSON null when it is
            // unset.
            JSONObject view = new JSONObject().put("OBJECT_ID", row.get("REPORT_VIEW_ID")).put("OBJECT_NAME", row.get("REPORT_VIEW_NAME"))
                    .put("RETURN_TYPE", row.get("RETURN_TYPE")).put("IS_DEFAULT_VIEW", row.get("IS_CUSTOM_VIEW") == null ? JSONObject.NULL : row.get("IS_CUSTOM_VIEW"));
            Object returnType = row.get("RETURN_TYPE");
            // Return types are compared as strings, so the match holds whether the column comes
            // back as a Long, an Integer or text.
            if (String.valueOf(ReportViewConstants.ReturnType.GRAPH_VIEW).equals(String.valueOf(returnType))) {
                graphViews.put(view);
            } else if (String.valueOf(ReportViewConstants.ReturnType.TABLE_VIEW).equals(String.valueOf(returnType))) {
                tableViews.put(view);
            } else {
                // Every return type other than graph or table, including null, lands in the plain
                // list.
                plainViews.put(view);
            }
            // Inputs are keyed by the view id as a string, so each view in the three lists can
            // find its own.
            inputs.put(String.valueOf(row.get("REPORT_VIEW_ID")), InputManager.getReportInputListMap((Long) row.get("REPORT_VIEW_ID"), null));
        }
        // REPORT_ID is JSON null when the name did not resolve.
        report.put("REPORT_ID", reportId == null ? JSONObject.NULL : reportId);
        report.put("GRAPH_VIEW", graphViews);
        report.put("TABLE_VIEW", tableViews);
        report.put("PLAIN_VIEW", plainViews);
        report.put("REPORT_INPUT_MAP", inputs);
        return report;
    }

    public JSONObject getViewInputData(JSONObject jsonData, AdventNetResourceBundle rb) throws Exception {
        JSONObject input = new JSONObject();
        input.put("TIME_PERIOD_MAP", InputManager.getTimePeriodMap());
        // The filter offered is the rule sets of NETWORK_AUDIT_TABLE_FILTER, converted from a map
        // to JSON.
        input.put("FILTER", ServerUtil.getInstance().mapToJSONObject(RulesManager.getInstance().getRuleSets(null, "NETWORK_AUDIT_TABLE_FILTER")));
        return input;
    }

    public void exportView(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception {
        // Uses the same cached lookup as getViewResult; the view writes the export to the
        // response.
        getReportView(jsonData.getLong("VIEW_ID"), jsonData.has("USER_ID") ? jsonData.getLong("USER_ID") : null).exportViewData(request, response, jsonData);
    }

    /** Drops the kept views, after views changed. */
    public void reload() {
        // Views are rebuilt one by one on their next request, from their current rows.
        views.clear();
        LOGGER.log(Level.INFO, "ENDPOINT :: report views reloaded");
    }
}
