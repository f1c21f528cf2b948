/*
 * Loads a report and builds its views. The constructor fetches the report row, the input mapping
 * and the view rows through ReportAndViewUtil, sorts the view rows by PRIORITY and creates each
 * view with createView, keeping them in a LinkedHashMap in that order. createView merges the
 * report's and the view's columns with the ids of the view's table, graph and rule set into one
 * JSON object for the view constructor. Later calls only read this built state: viewIds and
 * reportView look up views, and emberInputParams turns the input rows into page JSON.
 */
package com.me.dsp.casb.op.framework.reports;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.framework.reports.ReportAndViewUtil;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;
import com.me.dsp.casb.op.component.reports.objects.CasbReportView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A web gateway report with its views, each made from its DspReportViews row (and its table or
 * graph) as an instance of its CLASS_NAME, a CasbReportView unless another is named.
 */
public class CasbFWReport {

    private final Long reportID;
    private final Row reportRow;
    private final Map<Long, ReportView> views = new LinkedHashMap<Long, ReportView>();
    private final Map<Row, Row> inputs;

    @SuppressWarnings("unchecked")
    public CasbFWReport(Long reportID) throws Exception {
        this.reportID = reportID;
        Map<String, Object> rows = ReportAndViewUtil.getallReportsRelatedRow(reportID);
        this.reportRow = (Row) rows.get("REPROT_ROW");
        // A missing report row means the id is unknown, so construction fails rather than yielding
        // a report without views.
        if (reportRow == null) {
            throw new Exception("No report " + reportID);
        }
        this.inputs = (Map<Row, Row>) rows.get("REPROT_INPUT_MAPPING");
        List<Row> viewRows = new ArrayList<Row>(((Map<Long, Row>) rows.get("REPROT_VIEW_ROWS")).values());
        Collections.sort(viewRows, new Comparator<Row>() {
            @Override
            public int compare(Row first, Row second) {
                // Views without PRIORITY sort last as Long.MAX_VALUE; priorities 2, none and 1
                // come out as 1, 2, none, and the stable sort keeps equal priorities in the order
                // the map returned them.
                return Long.compare(priority(first), priority(second));
            }
        });
        for (Row viewRow : viewRows) {
            views.put((Long) viewRow.get("REPORT_VIEW_ID"), createView(viewRow));
        }
    }

    private static long priority(Row row) {
        Object priority = row.get("PRIORITY");
        return priority == null ? Long.MAX_VALUE : ((Number) priority).longValue();
    }

    private ReportView createView(Row viewRow) throws Exception {
        JSONObject details = new JSONObject();
        // Report columns go in first and view row columns after, so a column present in both takes
        // the view row's value; null values are left out, so an absent key stands for null.
        for (String column : new String[]{"REPORT_ID", "REPORT_NAME", "REPORT_DISPLAY_NAME", "IS_CUSTOM_REPORT"}) {
            if (reportRow.get(column) != null) {
                details.put(column, reportRow.get(column));
            }
        }
        for (Object column : viewRow.getColumns()) {
            if (viewRow.get((String) column) != null) {
                details.put((String) column, viewRow.get((String) column));
            }
        }
        Map<String, Object> related = ReportAndViewUtil.getallViewRelatedRow((Long) viewRow.get("REPORT_VIEW_ID"));
        Row table = (Row) related.get("TABLE_VIEW_ROW");
        Row graph = (Row) related.get("GRAPH_VIEW_ROW");
        Row ruleSet = (Row) related.get("RULESET_MAPPPING_ROW");
        if (table != null) {
            details.put("TABLE_ID", table.get("TABLE_ID"));
        }
        if (graph != null) {
            details.put("GRAPH_ID", graph.get("GRAPH_ID"));
        }
        if (ruleSet != null) {
            details.put("RULE_SET_ID", ruleSet.get("RULE_SET_ID"));
        }
        String className = (String) viewRow.get("CLASS_NAME");
        // A named class must be on the classpath, have a public constructor taking a JSONObject
        // and extend ReportView, or creation throws and the whole report fails to build.
        Class<?> viewClass = className == null || className.isEmpty() ? CasbReportView.class : Class.forName(className);
        Constructor<?> constructor = viewClass.getConstructor(JSONObject.class);
        return (ReportView) constructor.newInstance(details);
    }

    public Long reportID() {
        return reportID;
    }

    /** The views' ids in priority order. */
    public List<Long> viewIds() {
        // Returns a copy, so callers cannot change the report's view order.
        return new ArrayList<Long>(views.keySet());
    }

    /** The view of the id, or null when it is not one of this report's. */
    public ReportView reportView(Long viewID) {
        return views.get(viewID);
    }

    /**
     * The report's inputs for the page: input holds each input (by its name) with its settings
     * and, when values holds a value for it, that value selected.
     */
    public JSONObject emberInputParams(JSONObject values) {
        JSONObject input = new JSONObject();
        JSONArray order = new JSONArray();
        Iterator<Map.Entry<Row, Row>> entries = inputs.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Row, Row> entry = entries.next();
            Row inputRow = entry.getKey();
            if (inputRow == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            for (Object column : inputRow.getColumns()) {
                Object value = inputRow.get((String) column);
                // Null columns become JSONObject.NULL, so every column of the input row appears as
                // a key.
                item.put((String) column, value == null ? JSONObject.NULL : value);
            }
            // Inputs are keyed by INPUT_TYPE; a null type yields the key "null".
            String name = String.valueOf(inputRow.get("INPUT_TYPE"));
            if (values != null && values.has(name)) {
                item.put("selectedValue", values.get(name));
            }
            input.put(name, item);
            // order records the names in the map's iteration order, which the input object alone
            // does not carry.
            order.put(name);
        }
        return new JSONObject().put("input", input).put("order", order).put("REPORT_ID", reportID);
    }
}
