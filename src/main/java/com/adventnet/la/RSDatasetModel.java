package com.adventnet.la;

import com.adventnet.la.util.ProductBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of a report building block's query, and the chart data set made of two of its
 * columns: the x column names the categories (pie sections), the y column gives their values.
 */
public class RSDatasetModel {

    private static final String[] COLORS = {"#4F81BD", "#C0504D", "#9BBB59", "#8064A2", "#4BACC6", "#F79646"};

    private final List<String> columns;
    private final List<List<Object>> rows;
    private String xColumn;
    private String yColumn;
    private String type;
    private Map reportContext;

    public RSDatasetModel(List<String> columns, List<List<Object>> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * The rows as {columns: [...], rows: [[...], ...]}.
     */
    public JSONObject getResultSetAsJSON() throws JSONException {
        JSONArray rowArray = new JSONArray();
        for (List<Object> row : rows) {
            rowArray.put(new JSONArray(row));
        }
        return new JSONObject().put("columns", new JSONArray(columns)).put("rows", rowArray);
    }

    public void setXYColumn(String xColumn, String yColumn) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setReportContext(Map reportContext) {
        this.reportContext = reportContext;
    }

    /**
     * A pie data set for the type pie, else a category data set with one series.
     */
    public Object produceDataset(Map context) {
        int x = columns.indexOf(xColumn);
        int y = columns.indexOf(yColumn);
        if ("pie".equals(type)) {
            DefaultPieDataset dataset = new DefaultPieDataset();
            for (List<Object> row : rows) {
                dataset.setValue(String.valueOf(row.get(x)), toNumber(row.get(y)));
            }
            return dataset;
        }
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (List<Object> row : rows) {
            dataset.addValue(toNumber(row.get(y)), yColumn, String.valueOf(row.get(x)));
        }
        return dataset;
    }

    public String getNoDataMessage() {
        return ProductBundle.getInstance().getString("compGraph.NoData");
    }

    /**
     * The colours of the series, by series index as text.
     */
    public Map getColorMap() {
        Map<String, String> colors = new HashMap<String, String>();
        for (int i = 0; i < COLORS.length; i++) {
            colors.put(String.valueOf(i), COLORS[i]);
        }
        return colors;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return Double.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
