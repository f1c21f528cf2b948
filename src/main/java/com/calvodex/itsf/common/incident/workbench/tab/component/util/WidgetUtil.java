/*
 * Turns raw widget data into display JSON for analysis-tab widgets. processWidgetData is the entry
 * point: it builds a chart payload with getChartData or a table payload with getTableData, and
 * returns a no-data payload when the input object is null or empty. A chart payload is built by
 * filling placeholders in a fixed JSON template, parsing it, and then adjusting axes, plot options
 * and series to suit the widget's chart type and flags. getTimeSliceCriteria and getTimeSlice work
 * on the request criteria instead, picking a bucket size from the length of the time range. The
 * class keeps no state between calls.
 */
package com.calvodex.itsf.common.incident.workbench.tab.component.util;

import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants;
import com.calvodex.itsf.common.incident.workbench.tab.constants.AnalysisTabDataConstants;
import com.calvodex.itsf.common.incident.workbench.tab.util.AnalysisTabDataUtil;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetUtil {

    /**
     * Adds TIME_SLICE to the criteria object in place, and only for chart widgets that need time
     * slicing. In that case the criteria must carry a TIME object with numeric START_TIME and
     * END_TIME, or getJSONObject and getLong throw.
     */
    public static void getTimeSliceCriteria(JSONObject criteria, WidgetConstants.Widgets widget) {
        if (widget.isChartDisplay() && widget.isTimeSliceNeeded()) {
            JSONObject timeData = criteria.getJSONObject("TIME");
            criteria.put("TIME_SLICE", getTimeSlice(timeData.getLong("START_TIME"), timeData.getLong("END_TIME")));
        }
    }

    public static JSONObject processWidgetData(JSONObject dsData, WidgetConstants.Widgets widget, Locale locale) throws Exception{
        return processWidgetData(dsData, widget, locale, null);
    }

    public static JSONObject processWidgetData(JSONObject dsData, WidgetConstants.Widgets widget, Locale locale, JSONObject displayCustomization) throws Exception {
        return processWidgetData(dsData, widget, locale, displayCustomization, null);
    }

   /**
    * An empty dsData object (length 0) is treated the same as null and yields the no-data payload.
    * The error message matters only in that no-data case and is ignored whenever data is present.
    */
   public static JSONObject processWidgetData(JSONObject dsData, WidgetConstants.Widgets widget, Locale locale, JSONObject displayCustomization, String errorMessage) throws Exception{
        JSONObject data;
        if (dsData != null && dsData.length() > 0) {
            if (widget.isChartDisplay()) {
                data = getChartData(widget, dsData, locale, displayCustomization);
            } else {
                data = getTableData(widget, dsData,locale);
            }
            // Set after the chart or table payload is built, so both kinds carry the flag.
            data.put(AnalysisTabDataConstants.IS_DATA_AVAILABLE,Boolean.TRUE);
        } else if(errorMessage != null){
            data    = AnalysisTabDataUtil.getNoDataContent(widget.getNoDataContent(locale, errorMessage));
            data.put(AnalysisTabDataConstants.IS_ERROR_DISPLAY, Boolean.TRUE);
        } else {
            data    = AnalysisTabDataUtil.getNoDataContent(widget.getNoDataContent(locale));
        }
        return data;
    }

    /**
     * Returns the largest bucket whose threshold the range strictly exceeds. For example, a
     * two-hour range is 7200000 ms, which is above 3600000 but not above 86400000, so "1h" is
     * returned; a range of exactly 3600000 ms falls through to "1m". A zero or negative range
     * gives "1s", and a null argument fails on unboxing.
     */
    public static String getTimeSlice(Long startTime, Long endTime) {

        long timeInterval = endTime - startTime;

        // Bucket size grows with the length of the time range (thresholds in milliseconds)
        if (timeInterval > 32140800000L) {
            return "1y";
        } else if (timeInterval > 2678400000L) {
            return "1M";
        } else if (timeInterval > 86400000L) {
            return "1d";
        } else if (timeInterval > 3600000L) {
            return "1h";
        } else if (timeInterval > 60000L) {
            return "1m";
        } else {
            return "1s";
        }

    }

    /**
     * Changes data in place when it drops zero values for column charts. The returned object holds
     * the chart options plus componentName, REPORT_ID and IS_TIME_FIELD_CHART, and
     * IS_MULTI_FIELD_CHART for multi-field charts.
     */
    public static JSONObject getChartData(WidgetConstants.Widgets widget, JSONObject data, Locale locale, JSONObject displayCustomization) throws Exception {
        String yTitle = widget.getYTitle(locale);
        JSONArray columns = widget.getColumns(locale);
        JSONArray reportsList = widget.getDrillDownReports();

        if (widget.getChartType() == WidgetConstants.ChartType.COLUMN) {
            JSONArray tempArray = data.getJSONArray("VALUE_DATA");
           int i;
           // Removes each zero entry together with the column name and drill-down report at the
           // same index, so the three arrays stay aligned. The index steps back because the next
           // element shifts into the freed slot. For VALUE_DATA [5, 0, 0, 3] this leaves [5, 3]
           // and drops columns 1 and 2.
           for(i=0; i < tempArray.length(); i++){
               if(tempArray.optLong(i) == 0){
                   tempArray.remove(i);
                   columns.remove(i);
                   reportsList.remove(i);
                   i--;
               }
           }
           data.put("VALUE_DATA", tempArray);
        }

        // Every $ placeholder must be replaced before the string is parsed into a JSONObject,
        // because $HEIGHT and $WIDTH sit unquoted and $CATEGORIES_LIST must become an array
        // literal.
        String widgetChartData = "{ "
                + "\"chart\": { "
                +     "\"type\": \"$CHART_TYPE\", "
                +     "\"height\": $HEIGHT, "
                +     "\"width\": $WIDTH, "
                +     "\"backgroundColor\": \"transparent\", "
                +     "\"zoomType\": \"xy\", "
                +     "\"resetZoomButtonValue\": { "
                +         "\"theme\": { "
                +             "\"zIndex\": 3 "
                +         "} "
                +     "} "
                + "}, "
                + "\"chartClickAction\": true, "
                + "\"chartClickCallBack\": \"chartClickHandler\", "
                + "\"credits\": { "
                +     "\"enabled\": false "
                + "}, "
                + "\"handleEmptyState\": true, "
                + "\"legend\": { "
                +     "\"layout\": \"vertical\", "
                +     "\"verticalAlign\": \"bottom\", "
                +     "\"itemMarginBottom\": 5, "
                +     "\"itemMarginTop\": 5, "
                +     "\"align\": \"center\" "
                + "}, "
                + "\"reportType\": \"normal\", "
                + "\"title\": { "
                +     "\"style\": { "
                +         "\"display\": \"none\" "
                +     "} "
                + "}, "
                + "\"tooltip\": { "
                +     "\"enabled\": true, "
                +     "\"style\": { "
                +         "\"width\": \"200%\" "
                +     "} "
                + "}, "
                + "\"xAxis\": { "
                +     "\"categories\": $CATEGORIES_LIST "
                + "}, "
                + "\"yAxis\": { "
                +     "\"allowDecimals\": false, "
                +     "\"title\": { "
                +         "\"text\": \"$Y_TITLE\" "
                +     "} "
                + "} "
                + "}";
            // Time-sliced widgets use the returned TIME_DATA labels as categories when they are
            // present; all other cases use the widget's column names.
            widgetChartData = widgetChartData.replace("$CATEGORIES_LIST", (((widget.isTimeSliceNeeded() && data.has("TIME_DATA")) ? data.optJSONArray("TIME_DATA").toString() : columns.toString())));

        widgetChartData = widgetChartData.replace("$Y_TITLE", yTitle);
        widgetChartData = widgetChartData.replace("$CHART_TYPE", widget.getChartType().getChartName());

        // With a customization object, HEIGHT and WIDTH each fall back to their own default when
        // the key is missing. Without one, the helper fills in both defaults.
        if(displayCustomization != null) {
            widgetChartData = widgetChartData.replace("$HEIGHT", String.valueOf(displayCustomization.has("HEIGHT") ? displayCustomization.optLong("HEIGHT") : WidgetConstants.GraphConstants.DEFAULT_HEIGHT.longValue()));
            widgetChartData = widgetChartData.replace("$WIDTH", String.valueOf(displayCustomization.has("WIDTH") ? displayCustomization.optLong("WIDTH") : WidgetConstants.GraphConstants.DEFAULT_WIDTH.longValue()));
        } else{
            widgetChartData = setAllDefaultChartCustomizationValues(widgetChartData);
        }

        JSONObject chartData = new JSONObject(widgetChartData);
        // Starts empty so the key exists for every chart type; only pie and area charts replace it
        // below.
        chartData.put("plotOptions", new JSONObject());

        // A time-sliced widget without TIME_DATA gets a datetime x-axis in place of the category
        // axis, so the categories inserted above are discarded.
        if (widget.isTimeSliceNeeded() && !data.has("TIME_DATA")) {
            chartData.remove("xAxis");
            JSONObject temp = new JSONObject();
            temp.put("type", "datetime");
            temp.put("tickInterval", 0l);
            chartData.put("xAxis", temp);
        }

        JSONObject yAxis = chartData.optJSONObject("yAxis");

        if (widget.isLogarithmicGraph()) {
            yAxis.put("type", "logarithmic");
        }

        if (widget.getYMinValue() != null) {
            yAxis.put("min", widget.getYMinValue());
        }

        if (widget.getYMaxValue() != null) {
            yAxis.put("max", widget.getYMaxValue());
        }

        chartData.put("yAxis", yAxis);

        // Runs after the datetime substitution, so the title goes onto whichever x-axis is
        // current. Pie charts then drop both axes, title included.
        if (widget.isXTitleNeeded()) {
            JSONObject xAxis = chartData.optJSONObject("xAxis");
            JSONObject title = new JSONObject();
            title.put("text", widget.getXTitle(locale));
            xAxis.put("title", title);
            chartData.put("xAxis", xAxis);
        }

        // Pie charts have no axes and get data labels turned off under their chart name. Area
        // charts get markers of radius 6, line width 2, 20 percent fill opacity, and lines drawn
        // across null points.
        if (widget.getChartType() == WidgetConstants.ChartType.PIE) {
            chartData.remove("xAxis");
            chartData.remove("yAxis");
            JSONObject temp = new JSONObject();
            temp.put("enabled", Boolean.FALSE);
            JSONObject temp2 = new JSONObject();
            temp2.put("dataLabels", temp);
            temp = new JSONObject();
            temp.put(WidgetConstants.ChartType.PIE.getChartName(), temp2);
            chartData.put("plotOptions", temp);
        } else if (widget.getChartType() == WidgetConstants.ChartType.AREA) {
            JSONObject temp = new JSONObject();
            temp.put("radius", 6);
            JSONObject temp2 = new JSONObject();
            temp2.put("marker", temp);
            temp2.put("lineWidth", 2);
            temp2.put("fillOpacity", 0.2);
            temp2.put("connectNulls", true);
            temp = new JSONObject();
            temp.put("series", temp2);
            chartData.put("plotOptions", temp);
        }

        JSONArray seriesData = new JSONArray();
        // Single-colour widgets send the whole VALUE_DATA array as one series without a legend
        // entry, in the first criteria colour.
        if (widget.getIsSingleColor()) {
            JSONObject temp = new JSONObject();
            temp.put("color", widget.getCriteriaColors().get(0));
            temp.put("showInLegend", Boolean.FALSE);
            temp.put("data", data.getJSONArray("VALUE_DATA"));
            temp.put("name", widget.getYTitle(locale));
            seriesData.put(temp);
        } else if (widget.getChartType() != WidgetConstants.ChartType.PIE) {

            // Builds one series per criteria colour: series i takes its name from columns[i] and
            // its data from VALUE_DATA[i]. Both arrays therefore need at least as many entries as
            // there are colours, or get throws.
            JSONArray colorData = widget.getCriteriaColors();
            for (int i = 0; i < colorData.length(); i++) {
                JSONObject temp = new JSONObject();
                temp.put("color", colorData.get(i));
                temp.put("showInLegend", Boolean.TRUE);
                temp.put("name", columns.get(i));
                temp.put("data", data.getJSONArray("VALUE_DATA").get(i));
                seriesData.put(temp);
            }

            chartData.put("IS_MULTI_FIELD_CHART", Boolean.TRUE);
        } else {

            // Pie data becomes one series of slices, each pairing a column name with the value at
            // the same index. If VALUE_DATA is missing or shorter, opt returns null and those
            // slices get no y value instead of an error.
            JSONArray valueData = data.optJSONArray("VALUE_DATA");
            JSONArray plotData = new JSONArray();
            for (int i = 0; i < columns.length(); i++) {
                JSONObject temp = new JSONObject();
                temp.put("name", columns.get(i));
                temp.put("y", valueData != null ? valueData.opt(i) : null);
                plotData.put(temp);
            }

            JSONObject temp = new JSONObject();
            temp.put("name", "");
            temp.put("showInLegend", Boolean.TRUE);
            temp.put("colors", widget.getCriteriaColors());
            temp.put("data", plotData);
            seriesData.put(temp);
        }

        chartData.put("series", seriesData);
        chartData.put(AnalysisTabDataConstants.COMPONENT_NAME, widget.getComponentName());
        chartData.put("REPORT_ID", reportsList);
        chartData.put("IS_TIME_FIELD_CHART", widget.isTimeSliceNeeded());

        // CATEGORY_VALUE is copied through only for time-sliced widgets.
        if (widget.isTimeSliceNeeded() && data.has("CATEGORY_VALUE")) {
            chartData.put("CATEGORY_VALUE", data.optJSONArray("CATEGORY_VALUE"));
        }
        return chartData;
    }

    /**
     * VALUE_DATA is read column by column: each inner array holds one column's values, and the row
     * count comes from the first column. An empty VALUE_DATA therefore throws, and every column
     * must be at least as long as the first. The data is transposed into ROWS, an array of rows of
     * cell objects, and the result has the form {DATA: {COLUMNS, ROWS}, componentName}.
     */
    public static JSONObject getTableData(WidgetConstants.Widgets widget, JSONObject data, Locale locale) throws Exception {
        JSONObject tableData = new JSONObject();
        JSONObject temp = new JSONObject();
        JSONArray rowValue = new JSONArray();
        JSONArray processedData = data.getJSONArray("VALUE_DATA");

        /*
        * The widget's additional field values are a map of column name to extra key/value pairs:
        *
        * {
        * "COLUMN(Field Name)": {
        *     "key1": "value1",
        *     "key2": "value2",
        *     ...
        *     "keyN": "valueN"
        *   },
        * }
        *
        * After constructing each column value object, the pairs for that column
        * are added to the column's value object.
        * */
        temp.put("COLUMNS", widget.getColumns(locale));

        int length = processedData.getJSONArray(0).length();

        JSONObject additionalValues = widget.getAdditionalFieldValues();

        for (int i = 0; i < length; i++) {
            JSONArray values = new JSONArray();

            for (int j = 0; j < processedData.length(); j++) {
                JSONObject objValue = new JSONObject();
                // Column names are matched to data arrays by position, so the widget must supply
                // at least one name per data column.
                String column = temp.getJSONArray("COLUMNS").getString(j);
                JSONArray jsonData = processedData.getJSONArray(j);

                // A Duration cell holds the milliseconds elapsed since the stored timestamp; a
                // stored value 5000 ms in the past yields 5000.
                if (column.equals("Duration")) {
                    objValue.put("VALUE", (System.currentTimeMillis() - jsonData.getLong(i)));
                } else {
                    objValue.put("VALUE", jsonData.get(i));
                }

                // Widget level additional fields for this column
                if (additionalValues != null && additionalValues.has(column)) {
                    // Extra keys are added after VALUE, so an extra key named VALUE would replace
                    // the cell value. The same pairs are repeated in that column's cell on every
                    // row.
                    Iterator<String> keys = additionalValues.getJSONObject(column).keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = additionalValues.getJSONObject(column).get(key);
                        objValue.put(key, value);
                    }
                }

                values.put(objValue);
            }
            rowValue.put(values);
        }

        temp.put("ROWS", rowValue);
        tableData.put("DATA", temp);
        tableData.put(AnalysisTabDataConstants.COMPONENT_NAME, widget.getComponentName());
        return tableData;
    }

    /**
     * Converts the constants with String.valueOf, so they must print as plain numbers for the
     * template to stay valid JSON.
     */
    private static String setAllDefaultChartCustomizationValues(String chartData) {
        // Set the height and width if customization is not present
        chartData = chartData.replace("$HEIGHT", String.valueOf(WidgetConstants.GraphConstants.DEFAULT_HEIGHT));
        chartData = chartData.replace("$WIDTH", String.valueOf(WidgetConstants.GraphConstants.DEFAULT_WIDTH));

        return chartData;
    }

}
