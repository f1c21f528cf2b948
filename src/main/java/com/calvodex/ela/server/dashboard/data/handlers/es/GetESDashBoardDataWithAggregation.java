/*
 * Turns report data from the parent handler into per-field totals for a dashboard widget, and
 * presents them as a count, as a comparison against a second time window, or as a donut chart
 * definition. getData sums each value column across all rows and writes the totals and column
 * names onto the request JSON. getCountJson and getGraphData both read those results from that
 * JSON. getCountJson may run getData twice, the second time after
 * DashboardUtils.appendModifiedTimeCriteria has altered the same JSON, so every call changes the
 * request object in place. getInstance creates one instance on first use and hands out that same
 * instance afterwards.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.data.handlers.conversionHandlers.DefaultConversionHandler;
import com.calvodex.itsf.common.callback.CallBackArguments;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class GetESDashBoardDataWithAggregation extends GetESDashBoardData {

    private static  GetESDashBoardDataWithAggregation instance = null;
    /**
     * Creates the handler on the first call and returns the same instance afterwards; the private
     * constructor leaves this as the only way to get one.
     */
    public static GetESDashBoardDataWithAggregation getInstance()
    {
        if(instance == null)
        {
            instance =new GetESDashBoardDataWithAggregation();
        }

        return instance;
    }
    private GetESDashBoardDataWithAggregation(){

    }
    @Override
    public JSONObject getData(JSONObject json) throws JSONException {
        try{
            // The parent's result must hold a DATA array, and each element of it carries its own
            // DATA object with COLUMNS and ROWS.
            JSONArray reportData = super.getData(json).getJSONArray("DATA");
            if (reportData.length() > 0) {
                JSONObject data;
                // With two or more report entries, the second entry is used and the first is
                // ignored; with exactly one, that one is used.
                if (reportData.length() > 1) {
                    data = reportData.getJSONObject(1).getJSONObject("DATA");
                } else {
                    data = reportData.getJSONObject(0).getJSONObject("DATA");
                }
                JSONArray column = data.optJSONArray("COLUMNS");
                JSONArray rows = data.optJSONArray("ROWS");
                JSONArray aggregationValuesArray = new JSONArray();
                JSONArray fieldDisplayNames = new JSONArray();
                int columnLength = column == null ? 0 : column.length();
                // Column 0 is only a label, so totals start at index 1. For example, COLUMNS
                // [label, A, B] with ROWS [[x, {VALUE:2}, {VALUE:3}], [y, {VALUE:4}, {VALUE:1}]]
                // gives names [A, B] and totals [6, 4].
                for (int fieldIndex = 1; fieldIndex < columnLength; fieldIndex++) { // from 1st field, 0th is skipped
                    fieldDisplayNames.put(column.getString(fieldIndex));
                    Long aggSum = 0L;
                    for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) {
                        // Each row is an array of cell objects at the same indexes as COLUMNS, and
                        // the cell at fieldIndex supplies a long VALUE.
                        aggSum += rows.getJSONArray(rowIndex).getJSONObject(fieldIndex).getLong("VALUE");
                    }
                    aggregationValuesArray.put(aggSum);
                }
                // Both arrays go onto the caller's JSON, so the returned object is the request
                // itself, holding totals and names at matching indexes.
                return json.put("AGGREGATION_ARRAY", aggregationValuesArray).put("REPORT_VIEW_DISPLAY_NAMES", fieldDisplayNames);
            } else {
                // With no report entries, a single zero total is stored so count callers sum to 0;
                // no display names are written in this branch.
                return json.put("AGGREGATION_ARRAY", (new JSONArray()).put(0L));
            }
        }catch (Exception e)
        {
            // Any failure is printed and null is returned instead of being thrown to the caller.
            e.printStackTrace();
        }
        return  null;
    }

    @Override
    public JSONObject getCountJson(JSONObject json, Long queryId) throws Exception {
        JSONObject returnJson = new JSONObject();
        Long totalAggValue = 0L;
        // getData returns the mutated request, so this array holds the current window's totals,
        // and their sum becomes COUNT.
        JSONArray AggregationArray = getData(json).getJSONArray("AGGREGATION_ARRAY");
        for(int index = 0; index < AggregationArray.length(); index++)
        {
            totalAggValue += AggregationArray.getLong(index);
        }
        if(json.optBoolean("COMPARISON_AVAILABLE", false)) {
            // Changes the criteria on the same json before the second getData call, which then
            // overwrites AGGREGATION_ARRAY with the comparison window's totals.
            DashboardUtils.appendModifiedTimeCriteria(json);
            AggregationArray = getData(json).getJSONArray("AGGREGATION_ARRAY");
            Long totalAggValueComp = 0L;
            for(int index = 0; index < AggregationArray.length(); index++)
            {
                totalAggValueComp += AggregationArray.getLong(index);
            }
            SimpleDateFormat displayFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
            // DATE is read after appendModifiedTimeCriteria, so the formatted start and end are
            // whatever DATE that call left in json.
            Date date = new Date(json.getJSONObject("DATE").getLong("startTime"));
            returnJson.put("COMPARISON_START_TIME", displayFormat.format(date));
            date = new Date(json.getJSONObject("DATE").getLong("endTime"));
            returnJson.put("COMPARISON_END_TIME", displayFormat.format(date));
            // A tie counts as an increase.
            returnJson.put("HAS_INCREASED",(totalAggValue>=totalAggValueComp));
            returnJson.put("VALUE_CHANGE",Math.abs(totalAggValue-totalAggValueComp));
            Format format = new DecimalFormat("0.00");
            // Both totals zero gives "0.00". An old total of zero with a non-zero current total
            // gives null, which org.json treats as removing the key. Otherwise, current 150
            // against old 100 gives 50*100.0/100 = "50.00", and current 50 against old 100 gives
            // "-50.00".
            returnJson.put("PERCENTAGE_CHANGE",totalAggValue==0L && totalAggValueComp==0L ? format.format(0) : (totalAggValueComp==0L ? null : format.format((totalAggValue-totalAggValueComp)*100.0/totalAggValueComp)));
            returnJson.put("COMPARISON_REPORT_ENABLED",json.optBoolean("COMPARISON_AVAILABLE",false));
            returnJson.put("OLD_VALUE",totalAggValueComp);
        }
        returnJson.put("COUNT", totalAggValue);
        return returnJson;
    }
    @Override
    public JSONObject getRequestJson(JSONObject jsonObject, DataObject dataObject, Row queryRow) throws Exception {
        return super.getRequestJson(jsonObject,dataObject,queryRow);
    }

    @Override
    public JSONObject getGraphData(JSONObject json) throws Exception {
        String formatterClass = json.optString("FORMATTER_CLASS", null);       //to get tooltip text;
        String yLabel = json.getString("YLABEL");
        // The returned object is the mutated request, holding display names and totals at matching
        // indexes.
        JSONObject data = getData(json);

        JSONArray seriesData = new JSONArray();
        JSONArray reportViewDisplayName = data.getJSONArray("REPORT_VIEW_DISPLAY_NAMES");
        JSONArray AggregationArray = data.getJSONArray("AGGREGATION_ARRAY");
        // Pairs each display name with the total at the same index to form the pie points.
        for (int index = 0; index < reportViewDisplayName.length(); index++) {
            seriesData.put(new JSONObject().put("name", reportViewDisplayName.get(index)).put("y", AggregationArray.getLong(index)));
        }

        JSONObject graph_data = new JSONObject();
        // The pie plot options use these slice colours in order.
        JSONArray colors = new JSONArray().put("#E6612C").put("#C5C5C5").put("#88D86F").put("#00D0A1")
                .put("#ED3DBB").put("#08AC3F").put("#DB3E45").put("#A5D8FC").put("#00CCE9").put("#FFA412")
                .put("#816EC2").put("#D300ED").put("#FF49CE").put("#1DCB92").put("#F3C100").put("#8B5158")
                .put("#484848");
        graph_data.put("plotOptions", new JSONObject()
                .put("pie", new JSONObject()
                        .put("allowPointSelect", true)
                        .put("cursor", "pointer")
                        .put("showInLegend", true)
                        .put("colors", colors)
                        .put("borderColor", "transparent")
                        .put("dataLabels", new JSONObject().put("enabled", false))
                ));
        graph_data.put("yAxis", new JSONObject()
                .put("allowDecimals", false)
                .put("min", 0)
                .put("title", new JSONObject().put("text", yLabel))
        );

        // The label formatter is a JavaScript function string run by the chart on the client. It
        // keeps labels shorter than 20 characters and cuts longer ones to their first 20
        // characters plus "...".
        graph_data.put("xAxis", new JSONObject()
                .put("categories", reportViewDisplayName).put("labels", new JSONObject().put("formatter", "function() {\n      \treturn this.value.length < 20 ? this.value : this.value.toString().substring(0,20)+\"...\";\n      }")));

        // An innerSize of 50% hollows the pie into a ring, and the single series takes the y label
        // as its name.
        graph_data.put("series", (new JSONArray()).put(new JSONObject()
                .put("innerSize", "50%")
                .put("data", seriesData)
                .put("name", yLabel)
                .put("showInLegend", true)));
        graph_data.put("chart", new JSONObject()
                .put("type", "pie")
                .put("height", 80)
                .put("backgroundColor", "transparent").put("marginTop", 0)
                .put("marginBottom", 0)
                .put("marginRight", 0)
        );
        graph_data.put("credits", new JSONObject().put("enabled", false));
        graph_data.put("legend", new JSONObject().put("enabled", false));
        graph_data.put("handleEmptyState", false);
        graph_data.put("title", new JSONObject()
                .put("style", new JSONObject()
                        .put("display", "none")));

        // The converter chosen by FORMATTER_CLASS receives the finished chart JSON under DATA_JSON
        // with the Y_AXIS_TOOLTIP operation, and that same graph_data object is returned once
        // convert has run.
        CallBackArguments callBackArguments = new CallBackArguments();
        callBackArguments.put("OPERATION", "Y_AXIS_TOOLTIP");
        callBackArguments.put("DATA_JSON", graph_data);
        DefaultConversionHandler dataConverterClass = DefaultConversionHandler.getInstance(formatterClass);
        dataConverterClass.convert(callBackArguments);
        return graph_data;
    }

}
