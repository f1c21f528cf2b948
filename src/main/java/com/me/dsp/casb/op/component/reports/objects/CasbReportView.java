/*
 * Wraps a view's details in the framework's ReportView and adds graph helpers: the ids of upload
 * reports read from DspReports, a graph view's column list, raw graph data turned into chart JSON
 * with its labels and view settings, and a small JSON summary of the view. Each graph method
 * builds a fresh GraphObject from the view's graph id and user id, so nothing is cached between
 * calls.
 */
package com.me.dsp.casb.op.component.reports.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.utils.CasbJsonUtils;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A view of a web gateway report: the product's report view with the gateway's graph handling.
 */
public class CasbReportView extends ReportView {

    /**
     * CasbFWReport creates views by reflection through a public constructor taking a JSONObject,
     * so this signature must stay; the details hold the report and view row columns plus TABLE_ID,
     * GRAPH_ID or RULE_SET_ID when the view has them.
     */
    public CasbReportView(JSONObject viewDetails) throws Exception {
        super(viewDetails);
    }

    /** The reports of uploaded files (report name containing "upload"), which need decrypted traffic. */
    public static List<Long> getUploadReportIDList() {
        List<Long> ids = new ArrayList<Long>();
        // Any failure of the query is logged and swallowed, so callers get the ids read so far,
        // often an empty list, and never an exception.
        try {
            Iterator<?> rows = DBUtils.getPersistence().get("DspReports",
                    new Criteria(Column.getColumn("DspReports", "REPORT_NAME"), "*upload*", QueryConstants.LIKE, false)).getRows("DspReports");
            while (rows.hasNext()) {
                ids.add((Long) ((Row) rows.next()).get("REPORT_ID"));
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger("CPLogger").log(java.util.logging.Level.INFO, "Casb - upload reports not read", ex);
        }
        return ids;
    }

    /** The columns of the view's graph. */
    public List<String> getGraphColumns() throws Exception {
        // Only graph views carry a graph id to read from; any other return type fails at once,
        // with the view id in the message.
        if (!ReportViewConstants.ReturnType.GRAPH_VIEW.equals(getViewReturnType())) {
            throw new Exception("Not a graph view -> " + getViewID());
        }
        return new GraphObject(getGraphID(), getUserID()).getColumnList();
    }

    /** The raw graph data (graphData) as the page's chart. */
    public JSONObject rawDataToEmberGraph(JSONObject rawData) throws Exception {
        Map<String, Object> reportInfo = CasbJsonUtils.jsonToMap(rawData);
        GraphObject graphObject = new GraphObject(getGraphID(), getUserID());
        // rawData must carry its rows under the graphData key, read here through the map form of
        // the JSON.
        graphObject.convertDataToHighChartFormat((ArrayList) reportInfo.get("graphData"));
        JSONObject graph = graphObject.generateHighChartGraph();
        graph.put("XLABEL", graphObject.getxLable());
        graph.put("YLABEL", graphObject.getyLable());
        graph.put("REPORT_VIEW_ID", getViewID());
        graph.put("hasPopupView", false);
        graph.put("viewSize", getViewSize());
        return graph;
    }

    public JSONObject getViewNameAsJSONObj() throws Exception {
        JSONObject view = new JSONObject();
        view.put("OBJECT_ID", getViewID());
        view.put("OBJECT_NAME", I18NUtils.getInstance().getString(getViewDisplayName()));
        view.put("IS_DEFAULT_VIEW", getIsCustomView());
        view.put("RETURN_TYPE", getViewReturnType());
        return view;
    }
}
