/*
 * Turns report result JSON into Highcharts option objects for dashboard widgets. The public entry
 * point picks a builder by REPORT_TYPE. Each builder reads SERIESDATA, CATEGORIES and label keys
 * from the input and assembles chart, axis, series, legend and plotOptions entries, marking the
 * result with isDashboard. Formatter function names go in as strings under callBackFunction keys.
 * The summary builder adds keys to the input's own SERIESDATA object and returns it as a series,
 * and the matrix builder does the same with Y_AXIS, so those input objects change.
 */
package com.calvodex.ela.server.dashboard.highcharts;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighChartsDataHandler {
    private static final Logger LOGGER = Logger.getLogger(HighChartsDataHandler.class.getName());

    /**
     * This method will return response data required for highcharts widget.
     *
     * @param jsonObject :  Response json object that needs to be converted to highcharts format.
     * @return : response data containing the required key and value pairs for highcharts.
     * @throws JSONException
     */
    public static JSONObject convertToHighChartsFormat(JSONObject jsonObject) throws JSONException {
        // Only SUMMARY, MATRIX and MULTI_FIELD_AGGREGATION are handled; any other report type
        // falls through to return null.
        switch (jsonObject.optString("REPORT_TYPE", null)) {
            case "SUMMARY":
                return getSummaryHighChartsJson(jsonObject);
            case "MATRIX":
                return getMatrixHighChartsJson(jsonObject);
            case "MULTI_FIELD_AGGREGATION":
                return getMultiFieldAggHighChartsJson(jsonObject);
        }
        return null;
    }

    /**
     * Builds a combination chart with one series and one y axis per entry of SERIESDATA.data, so
     * FIELD_DISPLAY_NAMES needs at least as many entries. At most 17 series can be drawn, because
     * the palette below has 17 colors and colors.get throws beyond it. For three entries, axes 0
     * and 2 sit on the opposite side and axis 1 on the normal side; series 0 is a column, and
     * series 1 and 2 are lines bound to axes 1 and 2.
     */
    private static JSONObject getMultiFieldAggHighChartsJson(JSONObject jsonObject) throws JSONException {

        JSONArray categories = jsonObject.getJSONArray("CATEGORIES");
        JSONArray dataArray = jsonObject.getJSONObject("SERIESDATA").getJSONArray("data");
        JSONArray fieldDisplayNames = jsonObject.getJSONArray("FIELD_DISPLAY_NAMES");
        String field = jsonObject.getString("XLABEL");
        JSONArray colors =  new JSONArray().put("#88B5E7").put("#AA3333").put("#88D86F").put("#00D0A1").put("#ED3DBB").put("#08AC3F").put("#DB3E45").put("#A5D8FC")
                .put("#00CCE9").put("#FFA412").put("#816EC2").put("#D300ED").put("#FF49CE").put("#1DCB92").put("#F3C100").put("#8B5158").put("#484848");

        JSONObject highchartsData = new JSONObject();
        JSONArray series = new JSONArray();
        JSONArray yAxis = new JSONArray();
        JSONObject label,yAxisTitle;

        for (int index = 0; index < dataArray.length(); index++) {
            label = new JSONObject().put("style", new JSONObject().put("color", colors.get(index)));
            yAxisTitle = new JSONObject().put("text", fieldDisplayNames.get(index)).put("style", new JSONObject().put("color", colors.get(index)));

            // alternate the y axes between the two sides of the chart
            yAxis.put(new JSONObject().put("min", 0).put("labels", label).put("title",yAxisTitle).put("opposite",index % 2 == 0 ) );

            JSONObject seriesData = new JSONObject().put("name",fieldDisplayNames.get(index));

            seriesData.put("type",index==0 ? "column" : "line");
            // org.json's put removes the key when the value is null, so the first series carries
            // no yAxis entry and uses the chart's first axis, while later series point at their
            // own axis by position.
            seriesData.put("yAxis",index==0 ? null : index);
            seriesData.put("data",dataArray.getJSONArray(index));
            seriesData.put("color",colors.get(index));

            series.put(seriesData);

        }

        highchartsData.put("chart",new JSONObject().put("zoomType","xy").put("backgroundColor","transparent"));
        highchartsData.put("title",new JSONObject().put("style",new JSONObject().put("display","none")));
        // The x axis takes the CATEGORIES list as it is and is titled with the raw XLABEL, not a
        // ProductBundle lookup as in the other two builders.
        highchartsData.put("xAxis",new JSONObject().put("categories",categories).put("title",new JSONObject().put("text",field)).put("labels",new JSONObject().put("callBackFunction","formatter")));
        highchartsData.put("yAxis",yAxis);
        highchartsData.put("legend",new JSONObject().put("layout","horizontal").put("align","center").put("verticalAlign","bottom"));
        highchartsData.put("series",series);
        highchartsData.put("handleEmptyState", true);
        highchartsData.put("credits", new JSONObject().put("enabled",false));
        highchartsData.put("isDashboard", true);

        return highchartsData;
    }


    /**
     * Builds a single-series summary chart: GRAPH_TYPE selects the pie, donut or per-type plot
     * options, and IS_SUMMARY_WIDGET later replaces the legend, chart and plotOptions with a
     * compact variant that lists values in CUSTOMLEGENDS.
     */
    public static JSONObject getSummaryHighChartsJson(JSONObject jsonObject) throws JSONException {
        JSONObject returnObj = new JSONObject();
        JSONArray series = new JSONArray();
        JSONObject seriesData = jsonObject.getJSONObject("SERIESDATA");
        JSONArray categories = jsonObject.getJSONArray("CATEGORIES");
        Object graphType = jsonObject.get("GRAPH_TYPE");
        // The series name comes from title when present, else from YLABEL, and each branch below
        // looks it up in ProductBundle.
        String title = jsonObject.optString("title", jsonObject.optString("YLABEL", null));
        String xLabel = jsonObject.optString("XLABEL", null);
        String yLabel = jsonObject.optString("YLABEL", null);
        String color = jsonObject.optString("CHART_COLOR", null);
        // With enableDrillDown true, chartClickCallBack must be present because getString throws
        // if it is missing; the chartClickAction flag set here is read back in the default branch.
        if (jsonObject.optBoolean("enableDrillDown", false)) {
            returnObj.put("chartClickAction", true);
            returnObj.put("chartClickCallBack", jsonObject.getString("chartClickCallBack"));
            returnObj.put("reportType", jsonObject.opt("reportType"));
        }

        JSONObject resetZoomButtonValue = new JSONObject().put("theme", new JSONObject().put("zIndex", 3));
        boolean isSummaryWidget = jsonObject.optBoolean("IS_SUMMARY_WIDGET", false);

        JSONObject plotOptions = new JSONObject();
        plotOptions.put("series", new JSONObject());
        // Seventeen-color palette used for pie and donut slices, and as the fallback when a
        // summary widget's column has no COLOR.
        JSONArray pieColors = new JSONArray().put("#0091CC").put("#AA24F1").put("#FFB738").put("#00D0A1").put("#ED3DBB").put("#08AC3F").put("#DB3E45").put("#A5D8FC")
                .put("#00CCE9").put("#FFA412").put("#816EC2").put("#D300ED").put("#FF49CE").put("#1DCB92").put("#F3C100").put("#8B5158").put("#484848");
        switch (graphType.toString()) {
            case "pie":
                // put returns the same object, so showInLegend and name are written into the
                // input's SERIESDATA, which then becomes the only series.
                series.put(seriesData.put("showInLegend", true).put("name", ProductBundle.getInstance().getString(title)));
                returnObj.put("legend", new JSONObject().put("itemMarginTop", 5).put("itemMarginBottom", 5).put("layout", "vertical").put("verticalAlign", "middle").put("align", "right").put("callBackFunction", "labelFormatter"));
                JSONObject pie = new JSONObject().put("allowPointSelect", false).put("cursor", "pointer").put("showInLegend", true).put("dataLabels", new JSONObject().put("enabled", false)).put("colors", pieColors);
                returnObj.put("plotOptions", plotOptions.put("pie", pie));
                break;
            case "donut":
                // A donut is drawn as a pie with a hollow center of half its size; rewriting
                // graphType makes chart.type below read pie.
                graphType = "pie";
                series.put(seriesData.put("innerSize", "50%").put("showInLegend", true).put("name", ProductBundle.getInstance().getString(title)));
                returnObj.put("legend", new JSONObject().put("itemMarginTop", 5).put("itemMarginBottom", 5).put("layout", "vertical").put("verticalAlign", "middle").put("align", "right").put("callBackFunction", "labelFormatter"));
                JSONObject donut = new JSONObject().put("allowPointSelect", false).put("cursor", "pointer").put("showInLegend", true).put("dataLabels", new JSONObject().put("enabled", false)).put("colors", pieColors);
                returnObj.put("plotOptions", plotOptions.put("pie", donut));
                break;
            default:
                // Other chart types hide the series from the legend, color it with CHART_COLOR and
                // record XCOLUMN under FIELD.
                series.put(seriesData.put("color", color).put("showInLegend", false).put("name", ProductBundle.getInstance().getString(title)).put("FIELD", jsonObject.optString("XCOLUMN", null)));
                returnObj.put("legend", new JSONObject().put("itemMarginTop", 5).put("itemMarginBottom", 5).put("layout", "vertical").put("verticalAlign", "bottom").put("align", "center"));
                // Options are keyed by the graph type name, for example column or line, so they
                // apply only to that series type.
                plotOptions.put(String.valueOf(graphType), new JSONObject().put("maxPointWidth", 30).put("minPointLength", 3).put("borderColor", "transparent"));
                // Point selection styling is added only when drill-down was enabled above: area
                // and line charts get a selected-marker state, column and bar get a selected-bar
                // state, and other types get only selection and the pointer cursor.
                if (returnObj.optBoolean("chartClickAction", false)) {
                    JSONObject plotOptionsSeries = new JSONObject().put("allowPointSelect", true).put("cursor", "pointer");
                    if (graphType.toString().equals("area") || graphType.toString().equals("line")) {
                        plotOptionsSeries.put("marker", new JSONObject().put("states", new JSONObject().put("select", new JSONObject().put("fillColor", "").put("lineWidth", 0))));
                    } else if (graphType.toString().equals("column") || graphType.toString().equals("bar")) {
                        plotOptionsSeries.put("states", new JSONObject().put("select", new JSONObject().put("color", "").put("borderWidth", 0).put("borderColor", "")));
                    }
                    plotOptions.put("series", plotOptionsSeries);
                }
                returnObj.put("plotOptions", plotOptions);
        }

        returnObj.put("xAxis", new JSONObject().put("categories", categories).put("title", new JSONObject().put("text", ProductBundle.getInstance().getString(xLabel))).put("labels", new JSONObject().put("callBackFunction", "formatter")));
        returnObj.put("credits", new JSONObject().put("enabled", false));
        returnObj.put("title", new JSONObject().put("style", new JSONObject().put("display", "none")));
        // REPORT_VIEW and COMPLIANCE_REPORT_REDIRECTION are copied into chart only when present,
        // since opt returns null for an absent key and put with null leaves the key out.
        returnObj.put("chart", new JSONObject().put("type", graphType).put("zoomType", "xy").put("backgroundColor", "transparent").put("REPORT_VIEW", jsonObject.opt("REPORT_VIEW"))
                .put("COMPLIANCE_REPORT_REDIRECTION", jsonObject.opt("COMPLIANCE_REPORT_REDIRECTION"))
                .put("resetZoomButtonValue", resetZoomButtonValue));
        returnObj.put("yAxis", new JSONObject().put("allowDecimals", false).put("min", 0).put("title", new JSONObject().put("text", ProductBundle.getInstance().getString(yLabel))));
        returnObj.put("series", series);
        returnObj.put("lang", new JSONObject().put("thousandsSep", ""));
        returnObj.put("tooltip", new JSONObject().put("style", new JSONObject().put("width", "200%")).put("outside", true));
        // A logarithmic y axis is used only with more than one data point and never for pies; min
        // 0 is removed because a logarithmic scale cannot reach zero, and startOnTick is turned
        // off.
        if (seriesData.getJSONArray("data").length() > 1 && jsonObject.optBoolean("IS_LOGARITHMIC") && !graphType.toString().equals("pie") && !graphType.toString().equals("donut")) {
            returnObj.getJSONObject("yAxis").put("type", "logarithmic").put("startOnTick", false).remove("min");
        }
        returnObj.put("handleEmptyState", true);
        // A summary widget overwrites the legend, chart and plotOptions set above, so any
        // drill-down point styling from the default branch is dropped.
        if (isSummaryWidget) {
            JSONArray columnProps = jsonObject.optJSONArray("COLUMN_PROPS");
            if (columnProps != null && columnProps.length() > 0) {
                JSONArray tempPieColors = new JSONArray();
                // Each column's own COLOR wins; otherwise the palette color at the same position
                // is used, so more than 17 columns without COLOR make pieColors.get throw.
                for (int i = 0; i < columnProps.length(); i++) {
                    if (columnProps.getJSONObject(i).has("COLOR")) {
                        tempPieColors.put(columnProps.getJSONObject(i).get("COLOR"));
                    } else {
                        tempPieColors.put(pieColors.get(i));
                    }
                }
                if (!tempPieColors.isEmpty()) {
                    pieColors = tempPieColors;
                }
            }

            returnObj.put("legend", new JSONObject().put("enabled", false));
            // The compact chart is 80 pixels tall with no top, bottom or right margin, and it no
            // longer carries zoomType or the report redirection keys.
            returnObj.put("chart", new JSONObject().put("type", graphType).put("height", 80).put("backgroundColor", "transparent").put("marginTop", 0).put("marginBottom", 0)
                    .put("marginRight", 0).put("resetZoomButtonValue", resetZoomButtonValue));

            JSONArray customLegends = new JSONArray();
            if (columnProps != null) {
                for (int i = 0; i < columnProps.length(); i++) {
                    JSONObject columnProp = columnProps.getJSONObject(i);
                    JSONArray jsonArray = seriesData.getJSONArray("data");
                    // A legend entry is made only for a nonzero y value when neither SHOW_LEGEND
                    // nor the column's SHOW_IN_LEGEND is false, and the data array must hold at
                    // least as many points as COLUMN_PROPS. With y values 4, 0 and 2, entries are
                    // made for positions 0 and 2 and keep colors 0 and 2, so they match their
                    // slices.
                    if (jsonArray.getJSONObject(i).getLong("y") != 0L && jsonObject.optBoolean("SHOW_LEGEND", true)) {
                        if (columnProp.optBoolean("SHOW_IN_LEGEND", true)) {
                            JSONObject customLegend = new JSONObject();
                            customLegend.put("TITLE", categories.get(i));
                            customLegend.put("VALUE", jsonArray.getJSONObject(i).getLong("y"));
                            customLegend.put("COLOR", pieColors.get(i));
                            customLegend.put("categoryValue", jsonArray.getJSONObject(i).optString("categoryValue"));
                            customLegends.put(customLegend);
                        }
                    }
                }
            }
            returnObj.put("CUSTOMLEGENDS", customLegends);
            // Empty-state handling is switched off for the widget, unlike in the other chart
            // paths.
            returnObj.put("handleEmptyState", false);
            JSONObject pie = new JSONObject().put("allowPointSelect", false).put("cursor", "pointer").put("showInLegend", true).put("colors", pieColors).put("borderColor", "transparent").put("dataLabels", new JSONObject().put("enabled", false));
            JSONObject seriesDetails = new JSONObject().put("point", new JSONObject());
            returnObj.put("plotOptions", new JSONObject().put("pie", pie).put("series", seriesDetails));
            returnObj.put("REPORT_ID", jsonObject.opt("REPORT_ID"));
        }

        // The legend title is localized through the ADS resource bundle; on failure the error is
        // logged and the chart is returned without a title. For a summary widget the title goes
        // into the disabled legend.
        if (jsonObject.opt("legendTitle") != null) {
            try {
                ADSResourceBundle i18n = I18N.getInstance().getBundle();
                ((JSONObject) returnObj.get("legend")).put("title", new JSONObject().put("text", i18n.getString(jsonObject.optString("legendTitle", ""))));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting ADSResourceBundle : ", e);
            }
        }
        returnObj.put("isGraphLiveReloadNeeded", true);
        returnObj.put("isDashboard", true);
        return returnObj;
    }

    /**
     * Builds a multi-series chart in which SERIESDATA is already an array of series and is passed
     * through unchanged. IS_STACKED and IS_LOGARITHMIC must both be present, because getBoolean
     * throws on a missing key.
     */
    public static JSONObject getMatrixHighChartsJson(JSONObject jsonObject) throws JSONException {
        JSONObject returnObj = new JSONObject();
        JSONArray seriesData = jsonObject.getJSONArray("SERIESDATA");
        JSONArray categories = jsonObject.getJSONArray("CATEGORIES");
        Object graphType = jsonObject.get("GRAPH_TYPE");
        String title = jsonObject.optString("title", jsonObject.optString("YLABEL", null));
        String xLabel = jsonObject.optString("XLABEL", null);
        String yLabel = jsonObject.optString("YLABEL", null);
        // Y_AXIS, when given, is the base y-axis object and receives allowDecimals and a title,
        // overwriting any it already had.
        JSONObject yAxis = jsonObject.optJSONObject("Y_AXIS");
        if (yAxis == null) {
            yAxis = new JSONObject();
        }
        if (jsonObject.optBoolean("enableDrillDown", false)) {
            returnObj.put("chartClickAction", true);
            returnObj.put("chartClickCallBack", jsonObject.getString("chartClickCallBack"));
            returnObj.put("reportType", jsonObject.opt("reportType"));
        }
        JSONObject resetZoomButtonValue = new JSONObject().put("theme", new JSONObject().put("zIndex", 3));
        returnObj.put("xAxis", new JSONObject().put("categories", categories)
                .put("title", new JSONObject().put("text", ProductBundle.getInstance().getString(xLabel))).put("labels", new JSONObject().put("callBackFunction", "formatter")));
        returnObj.put("credits", new JSONObject().put("enabled", false));
        returnObj.put("title", new JSONObject().put("style", new JSONObject().put("display", "none")));
        returnObj.put("chart", new JSONObject().put("type", graphType).put("zoomType", "xy").put("backgroundColor", "transparent").put("resetZoomButtonValue", resetZoomButtonValue));
        returnObj.put("legend", new JSONObject().put("itemMarginTop", 5).put("itemMarginBottom", 5).put("useHTML", true).put("callBackFunction", "matrixChartLabelFormatter"));
        returnObj.put("yAxis", yAxis.put("allowDecimals", false).put("title", new JSONObject().put("text", ProductBundle.getInstance().getString(yLabel))));
        returnObj.put("series", seriesData);
        returnObj.put("plotOptions", new JSONObject().put(String.valueOf(graphType), new JSONObject().put("maxPointWidth", 30)));
        returnObj.put("handleEmptyState", true);
        returnObj.put("lang", new JSONObject().put("thousandsSep", ""));
        returnObj.put("tooltip", new JSONObject().put("style", new JSONObject().put("width", "200%")));
        // Stacking applies to every type except area, and the logarithmic axis is considered only
        // when stacking is not applied. A stacked column chart therefore stays linear even with
        // IS_LOGARITHMIC true, while a stacked area chart can still become logarithmic.
        if (jsonObject.getBoolean("IS_STACKED") && !graphType.equals("area")) {
            returnObj.getJSONObject("plotOptions").put("series", new JSONObject().put("stacking", "normal"));
        } else if (jsonObject.getBoolean("IS_LOGARITHMIC")) {
            returnObj.getJSONObject("yAxis").put("type", "logarithmic").put("startOnTick", false);
        }
        returnObj.put("isGraphLiveReloadNeeded", true);
        returnObj.put("isDashboard", true);
        return returnObj;
    }
}
