package com.calvodex.ads.fw.onpremise.systemdiagnostics;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Helpers of the system diagnostics pages: sizes for display and the chart configuration of a
 * trend. A trend is an array of series {name, color, data: [{name (x label), y, category (y
 * label), ...}]}.
 */
public class GenericHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger(GenericHandlerUtil.class.getName());

    static final String[] SIZE_UNITS = { "Bytes", "KB", "MB", "GB", "TB", "PB" };

    public static double convertBytesToGB(long bytes) {
        return bytes / (1024.0 * 1024.0 * 1024.0);
    }

    public static double convertBytesToMB(Long bytes) {
        return bytes == null ? 0.0 : bytes / (1024.0 * 1024.0);
    }

    /**
     * The byte count in the largest unit it reaches (1024 based) with the number pattern, e.g.
     * ("1610612736", "0.00") gives "1.50 GB". Zero, a negative or an unreadable count gives
     * "0 Bytes".
     */
    public static String convertSizeForDisplay(String bytes, String pattern) {
        BigDecimal value;
        try {
            value = new BigDecimal(bytes == null ? "0" : bytes.trim());
        } catch (NumberFormatException e) {
            return "0 Bytes";
        }
        if (value.signum() <= 0) {
            return "0 Bytes";
        }
        int unit = 0;
        BigDecimal step = BigDecimal.valueOf(1024);
        while (value.compareTo(step) >= 0 && unit < SIZE_UNITS.length - 1) {
            value = value.divide(step);
            unit++;
        }
        if (unit == 0) {
            return value.toBigInteger() + " Bytes";
        }
        DecimalFormat format = new DecimalFormat(pattern == null || pattern.trim().isEmpty() ? "0.00" : pattern.trim(), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        return format.format(value) + " " + SIZE_UNITS[unit];
    }

    /**
     * The CATEGORY_IMPLEMENTATION classes of the category table, the only classes the diagnostics
     * may instantiate; empty when the table cannot be read.
     */
    public static HashSet<String> getCategoriesImplList(String tableName) {
        HashSet<String> classes = new HashSet<>();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            Iterator<?> rows = dataObject.getRows(tableName);
            while (rows.hasNext()) {
                Object impl = ((Row) rows.next()).get("CATEGORY_IMPLEMENTATION");
                if (impl != null) {
                    classes.add(String.valueOf(impl));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Category implementations of " + tableName + " could not be read", e);
        }
        return classes;
    }

    /**
     * The x-axis labels of the trend: with allSeries those of every series in first-seen order,
     * else those of its longest series.
     */
    public static JSONArray getChartCategories(JSONArray trend, boolean allSeries) {
        Set<String> labels = new LinkedHashSet<>();
        JSONArray longest = new JSONArray();
        for (int i = 0; i < trend.length(); i++) {
            JSONArray data = trend.getJSONObject(i).optJSONArray("data");
            if (data == null) {
                continue;
            }
            if (data.length() > longest.length()) {
                longest = data;
            }
            if (allSeries) {
                for (int j = 0; j < data.length(); j++) {
                    labels.add(data.getJSONObject(j).optString("name"));
                }
            }
        }
        if (!allSeries) {
            for (int j = 0; j < longest.length(); j++) {
                labels.add(longest.getJSONObject(j).optString("name"));
            }
        }
        return new JSONArray(labels);
    }

    /**
     * The chart configuration: chart {type, spacingBottom, marginBottom}, xAxis {categories},
     * yAxis {title {text}}, series (the trend) and legend.
     */
    public static JSONObject getGraphData(JSONArray trend, JSONArray categories, String chartType, String yAxisTitle) {
        JSONObject chart = new JSONObject();
        chart.put("type", chartType);
        chart.put("spacingBottom", 30);
        chart.put("marginBottom", 80);
        JSONObject graph = new JSONObject();
        graph.put("chart", chart);
        graph.put("title", new JSONObject().put("text", ""));
        graph.put("xAxis", new JSONObject().put("categories", categories));
        graph.put("yAxis", new JSONObject().put("min", 0).put("title", new JSONObject().put("text", yAxisTitle)));
        graph.put("legend", new JSONObject().put("enabled", trend.length() > 1));
        graph.put("series", trend);
        return graph;
    }
}
