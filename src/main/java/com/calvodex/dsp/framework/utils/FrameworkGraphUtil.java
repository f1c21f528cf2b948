package com.calvodex.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;

/**
 * Report graphs: copies of a graph's settings for a new view, and the labels a technician gives a
 * view's graph.
 */
public final class FrameworkGraphUtil {

    private FrameworkGraphUtil() {
    }

    /**
     * A copy, not yet stored, of the graph's settings (DspGraphOptions) with its graph types
     * (DspGraphTypeMapping) and drill-down columns (DspGraphDrillDownColumn), under a new
     * GRAPH_OPT_ID. The title replaces the copied one when given.
     */
    public static DataObject cloneGraph(Long graphOptId, String graphTitle) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject clone = new WritableDataObject();
        DataObject original = persistence.get("DspGraphOptions", new Criteria(Column.getColumn("DspGraphOptions", "GRAPH_OPT_ID"), graphOptId, QueryConstants.EQUAL));
        if (original.isEmpty()) {
            throw new IllegalArgumentException("No graph " + graphOptId);
        }
        Row source = original.getFirstRow("DspGraphOptions");
        Row graph = new Row("DspGraphOptions");
        copyColumns(source, graph, "GRAPH_OPT_ID");
        if (graphTitle != null) {
            graph.set("GRAPH_TITLE", graphTitle);
        }
        clone.addRow(graph);
        for (String table : new String[] {"DspGraphTypeMapping", "DspGraphDrillDownColumn"}) {
            DataObject children = persistence.get(table, new Criteria(Column.getColumn(table, "GRAPH_OPT_ID"), graphOptId, QueryConstants.EQUAL));
            Iterator iterator = children.getRows(table);
            while (iterator.hasNext()) {
                Row child = new Row(table);
                copyColumns((Row) iterator.next(), child, null);
                child.set("GRAPH_OPT_ID", graph.get("GRAPH_OPT_ID"));
                clone.addRow(child);
            }
        }
        return clone;
    }

    private static void copyColumns(Row from, Row to, String skipColumn) {
        for (Object column : from.getColumns()) {
            String name = (String) column;
            if (!name.equalsIgnoreCase(skipColumn) && from.get(name) != null) {
                to.set(name, from.get(name));
            }
        }
    }

    /**
     * Stores the technician's labels, title and limit for the graph of the report view
     * (DspUserGraphOptions), replacing earlier ones; true once stored.
     */
    public static Boolean saveGraphLabels(Long graphId, String xLabel, String yLabel, String title, Long limit, Long userId, Long reportViewId) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        Criteria criteria = new Criteria(Column.getColumn("DspUserGraphOptions", "REPORT_VIEW_ID"), reportViewId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DspUserGraphOptions", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject dataObject = persistence.get("DspUserGraphOptions", criteria);
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row("DspUserGraphOptions") : dataObject.getFirstRow("DspUserGraphOptions");
        row.set("GRAPH_ID", graphId);
        row.set("REPORT_VIEW_ID", reportViewId);
        row.set("USER_ID", userId);
        row.set("XLABEL", xLabel);
        row.set("YLABEL", yLabel);
        row.set("GRAPH_TITLE", title);
        row.set("LIMIT", limit);
        if (isNew) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
        return Boolean.TRUE;
    }
}
