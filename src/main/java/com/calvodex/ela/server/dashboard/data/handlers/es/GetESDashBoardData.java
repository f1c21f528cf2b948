/*
 * Serves dashboard widget data from saved reports. getData reads the report id, an optional view
 * id and the date range from the request, fetches the report or view-tab data, and tags it with
 * the report type. The count, count JSON, graph, raw and table methods each reshape that one
 * response. getRequestJson builds the request from a widget's DashBoardESQueriesFwReports row.
 * Several methods write keys into the caller's request object.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.reports.util.DataFetchUtil;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.devices.ReportsDeviceHandler;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.data.GetDashboardData;
import com.calvodex.ela.server.dashboard.highcharts.HighChartsDataHandler;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>GetESDashboardData</h1>
 * This class holds the implementation of {@link GetDashboardData} interface for ES based dashboard
 *
 **/
public class GetESDashBoardData implements GetDashboardData {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static GetESDashBoardData instance = null;

	/**
	 * get single instance of this class
	 * <br> placed here to get the data like count, rawData from ES report
	 * 
	 * @return instance of the class for data manipulation
	 */
	public static GetESDashBoardData getInstance() {
		if (instance == null) {
			instance = new GetESDashBoardData();
		}
		return instance;
	}
	
	/**
	 * The constructor is protected, so subclasses can still be created while other callers go
	 * through getInstance.
	 */
	protected GetESDashBoardData() {}

	/**
	 * first entry point of data manipulation - It redirects to report fetch based
	 * on view tab and result return
	 * 
	 * @return count read from the report response
	 */
    @Override
    public Long getCount(JSONObject requestJSON, Long queryId) throws JSONException {
        // getData returns null when fetching fails, and in that case the lookup in
        // getCountFromReportResponse throws.
        JSONObject summaryData = getData(requestJSON);
        return getCountFromReportResponse(summaryData);
    }

    /*
     * 
     * getCountFromReportResponse Description: retrieve Count from Report Response
     * 
     */
    private long getCountFromReportResponse(JSONObject reportResponse) {

        JSONArray rowsArray = reportResponse.getJSONObject("TABLE_DATA").getJSONArray("ROWS");
        // Cell 0 of the first row holds the report id under FIELD, and cell 1 holds the count
        // under VALUE; ROWS [[{FIELD:12},{VALUE:40}]] gives 40.
        long count = rowsArray.getJSONArray(0).getJSONObject(1).getLong("VALUE");
        return count;
    }

	/*
	 * 
	 * getCountJson Description: Extract the count and report id from result
	 * 
	 */
    @Override
    public JSONObject getCountJson(JSONObject requestJSON, Long queryId) throws Exception {
        long count = 0L;
        JSONObject reportResponse = getData(requestJSON);

        count = reportResponse.length() == 0 ? 0L : getCountFromReportResponse(reportResponse);
        // The returned object is the first row's COMP_DATA, taken from inside the response;
        // REPORT_ID, enableDrillDown and COUNT are added to that nested object.
        JSONObject requiredResult = reportResponse.getJSONObject("TABLE_DATA").getJSONArray("ROWS").getJSONArray(0)
                .getJSONObject(1).getJSONObject("COMP_DATA");
        if (reportResponse.length() != 0) {
            requiredResult.put("REPORT_ID", reportResponse.getJSONObject("TABLE_DATA").getJSONArray("ROWS")
                    .getJSONArray(0).getJSONObject(0).getLong("FIELD"));
            requiredResult.put("enableDrillDown", true);
        }
        requiredResult.put("COUNT", count);
        return requiredResult;
    }

	/*
	 * 
	 * getData Description: It fetch the Report data from ES DB
	 * 
	 */
	protected JSONObject getData(JSONObject requestJSON) throws JSONException {
        JSONObject result = null;
        try {
            // REPORT_ID and DATE.startTime/endTime are required, and a missing key ends in the
            // catch block. VIEW_ID is optional: when present it selects the view-tab fetch.
            Long reportid = requestJSON.getLong("REPORT_ID");
            Long viewId = requestJSON.has("VIEW_ID") ? requestJSON.getLong("VIEW_ID") : null;
            // Reading start time and end time from 'DATE' JSONObject
            requestJSON.put("START_TIME",requestJSON.getJSONObject("DATE").getLong("startTime"));
            // The range is copied into the caller's request as START_TIME/END_TIME, which is the
            // form DataFetchUtil receives.
            requestJSON.put("END_TIME",requestJSON.getJSONObject("DATE").getLong("endTime"));

            ELAReports report = new ELAReports(reportid);
            if (viewId == null) {
                result = DataFetchUtil.getReportData(reportid, requestJSON);
            } else {
                result = DataFetchUtil.getViewTabData(reportid, viewId, requestJSON);
            }
            result.put("reportType", report.getReportType());

        } catch (Exception e) {
            // Errors are printed and swallowed, so every caller must handle a null result.
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * <p>getGraphData</p>
     * Method to retrieve data to draw a graph from the report data
     * @param requestJSON - request json passed to particular ELA Dashboard Data Source
     * @return data for graph drawing
     * @throws Exception
     */
    @Override
    public JSONObject getGraphData(JSONObject requestJSON) throws Exception {
        JSONObject result = getData(requestJSON);
        JSONArray columns = new JSONArray();
        JSONArray rows = new JSONArray();
        JSONObject columnProps = new JSONObject();
        ProductBundle rb = ProductBundle.getInstance();
        // Two response shapes are accepted: a DATA array whose entry at index 1 holds the chart
        // data, or COLUMNS/ROWS at the top level. With neither, columns and rows stay empty and
        // the series is empty.
        if(result.has("DATA") && result.getJSONArray("DATA").length() > 0){
            JSONArray dataArray = result.getJSONArray("DATA");
            JSONObject graphdata = dataArray.getJSONObject(1).getJSONObject("DATA");
            columns = graphdata.getJSONArray("COLUMNS");
            rows = graphdata.getJSONArray("ROWS");
            columnProps = graphdata.optJSONObject("COLUMN_PROPS");
        } else if(result.has("COLUMNS") && result.has("ROWS")){
            columns = result.getJSONArray("COLUMNS");
            rows = result.getJSONArray("ROWS");
            columnProps = result.optJSONObject("COLUMN_PROPS");
        }
        JSONArray seriesData = new JSONArray();
        JSONArray categories = new JSONArray();

        String x = columns.optString(0,null);
        String y = null;
        String xLabel = null;
        String yLabel = null;
        // The x column is the first column title. The y column is the literal "Count" for matrix
        // reports and the second title otherwise.
        if(result.has("REPORT_TYPE") && result.getString("REPORT_TYPE").equalsIgnoreCase("matrix")) {
            y = "Count";
        } else {
            y = columns.optString(1,null);
        }
        // Custom labels are used only when both XLABEL and YLABEL are present; otherwise both fall
        // back to "x" and "y".
        if(requestJSON.has("XLABEL") && requestJSON.has("YLABEL")) {
            xLabel = requestJSON.optString("XLABEL", null);
            yLabel = requestJSON.optString("YLABEL", null);
        } else {
            xLabel = "x";
            yLabel = "y";
        }

        List columnList = JSONUtil.toList(columns);
        JSONArray modifiedColumnProps = new JSONArray();
        JSONArray colorFromDB=  columnProps != null ? columnProps.optJSONArray("COLOR") : null;
        JSONArray showInLegendValues = columnProps != null ? columnProps.optJSONArray("SHOW_IN_LEGEND") : null;
        JSONArray showInChartValues = columnProps != null ? columnProps.optJSONArray("SHOW_IN_CHART") : null;
        String xlabelPrefix = "";
        // For summary widgets, each point name starts with the localized x label and " : ", unless
        // that label is empty.
        if(requestJSON.has("IS_SUMMARY_WIDGET") && requestJSON.optBoolean("IS_SUMMARY_WIDGET")){
            xlabelPrefix = xLabel.equalsIgnoreCase("") ? "" : ProductBundle.getInstance().getString(xLabel)+" : ";
        }

        //Iterate through each Row
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            String category = (String) row.getJSONObject(0).get("VALUE");
            // A row's first cell is matched to a column title. If case differs, the cell is
            // rewritten to the exact title: "errors" against a column "Errors" at position 2 gives
            // index 2 and VALUE "Errors".
            int index = columnList.indexOf(category); //Get the index position of the current column's title
            if( index< 0){
                for (int k = 0; k < columnList.size () ;k++) {
                    if(((String) columnList.get(k)).equalsIgnoreCase(category)){
                        index=k;
                        row.getJSONObject(0).put("VALUE",columnList.get(k));
                        category=(String) columnList.get(k);
                        break;
                    }
                }
            }
            //Do not consider the column if it should not be shown in chart
            if (showInChartValues == null || showInChartValues.getBoolean(index-1)) {
                categories.put(ProductBundle.getInstance().getString(category));
                JSONObject columnProp = new JSONObject();

                //Set Color for the bar
                if(colorFromDB != null){ //Get Color from DB
                    columnProp.put("COLOR", colorFromDB.get(index-1));
                } else if(index > 0){
                    columnProp.put("COLOR", CHART_COLORS.get(index-1));
                } else if(i==0 && requestJSON.has("CHART_COLOR")) {
                    columnProp.put("COLOR",requestJSON.get("CHART_COLOR"));
                }

                //Get Legend Status for each bar
                if (showInLegendValues != null) {
                    columnProp.put("SHOW_IN_LEGEND", showInLegendValues.get(index - 1));
                }

                modifiedColumnProps.put(columnProp);
                Long value = 0L;
                //Iterating through each column.. Starting from index 1 as index 0 would contain category value
                for (int j = 1; j < row.length(); j++) {
                    if(row.getJSONObject(j).get("VALUE") instanceof Integer) {
                        value += ((Integer) row.getJSONObject(j).get("VALUE")).longValue();
                    } else if(row.getJSONObject(j).get("VALUE") instanceof Long) {
                        value += (Long) row.getJSONObject(j).get("VALUE");
                    }
                }
                // The name is localized for display, while categoryValue keeps the raw category.
                seriesData.put(new JSONObject().put("name", xlabelPrefix + rb.getString(category)).put("y", value).put("categoryValue", category));
            }
        }

        JSONObject series = new  JSONObject();
        series.put("data", seriesData);

        // The click field comes from the first row's first cell, and it is set only when that cell
        // has both KEY and TITLE.
        if(rows.length() > 0) { //If rows is empty, we cannot get the field attribute required for click callback
            JSONObject fieldData = rows.getJSONArray(0).getJSONObject(0);
            String fieldKey = fieldData.optString("KEY", null);
            String fieldTitle = fieldData.optString("TITLE", null);
            if(fieldKey != null && fieldTitle != null) {
                series.put("fieldData", new JSONObject().put("FIELD", fieldKey).put("name", fieldTitle));
            }
        }

        // The chart converter reads its input from the request object itself, so these keys
        // overwrite the caller's values, including REPORT_TYPE, which becomes SUMMARY.
        requestJSON.put("XCOLUMN", x);
        requestJSON.put("XLABEL", xLabel);
        requestJSON.put("YCOLUMN", y);
        requestJSON.put("YLABEL", yLabel);
        requestJSON.put("REPORT_TYPE", "SUMMARY");
        requestJSON.put("SERIESDATA", series);
        requestJSON.put("CATEGORIES", categories);
        requestJSON.put("COLUMN_PROPS", modifiedColumnProps);
        Long reportId = requestJSON.optLong("REPORT_ID", 0L);

        // A missing or zero REPORT_ID skips click handling. Drill-down is enabled only when
        // setChartClickCallBack leaves a chartClickCallBack string in the request.
        if(reportId != 0L) {
            ELAReports report = new ELAReports(requestJSON.getLong("REPORT_ID"));
            requestJSON.put("reportType", report.getReportType());
            DashboardUtils.setChartClickCallBack(report.getReportType(), requestJSON);
            if(requestJSON.optString("chartClickCallBack", null) != null){
                requestJSON.put("enableDrillDown", true);
            }
        }

        JSONObject chartData = HighChartsDataHandler.convertToHighChartsFormat(requestJSON);
        if(requestJSON.has("startDate") && requestJSON.has("endDate")) {
            // optString returns an empty string when NAME is absent, so such widgets take the
            // logs_ prefix.
            String name = requestJSON.optString("NAME");
            String prefix = "";
            switch (name) {
                case "AlertCountOverview":
                    prefix = "alerts_";
                    break;
                case "CorrelatedIncidents":
                    prefix = "corr_";
                    break;
                default:
                    prefix = "logs_";
            }
            // When the archive check reports no free space for the range under that prefix, a
            // localized warning is added under DRIVE_SPACE.
            if (!ArchiveManager.isFreeSpaceAvailable(requestJSON.getLong("startDate"), requestJSON.getLong("endDate"), prefix)) {
                chartData.put("DRIVE_SPACE", rb.getString("ela.statuscode.displaytext.nodiskspace"));
            }
        }
        return chartData;
    }

	/*
	 * 
	 * getRawData Description: retrieve the raw data for the ES DB
	 * 
	 */
    @Override
    public JSONObject getRawData(JSONObject requestJSON) throws Exception {
        JSONObject requiredResult = new JSONObject();
        JSONObject reportResult = getData(requestJSON);
        // The processed report data is wrapped under RAW_DATA in a new object.
        return requiredResult.put("RAW_DATA", DashboardUtils.processRawDataFromReportData(reportResult));
    }

	/*
	 * 
	 * getTableData Description: getTableData from ES report return
	 * 
	 */
	@Override
	public JSONObject getTableData(JSONObject requestJSON) throws Exception
    {
        // Table data is the report response as fetched, including reportType, or null on failure.
        return getData(requestJSON);
    }

	/*
	 * 
	 * getRequestJson Description: prepare request json for ES query data
	 * 
	 */
    @Override
    public JSONObject getRequestJson(JSONObject requestJSON, DataObject dataObject, Row widgetRow) throws Exception
    {
        Row esRow = dataObject.getRow("DashBoardESQueriesFwReports", widgetRow);
        // org.json drops a key that is put with a null value, so a row with no VIEW_ID leaves the
        // key out and getData takes the full-report path.
        Object viewId = esRow.get("VIEW_ID");
        Long reportId = (Long) esRow.get("REPORT_ID");
        JSONObject date = requestJSON.getJSONObject("DATE");
        JSONObject requestJSONObj = new JSONObject();
        requestJSONObj.put("DATE", date);
        JSONArray allowedGroups = requestJSON.optJSONArray("ALLOWED_GROUPS");
        // Device selection for the report is limited to the caller's allowed groups.
        JSONObject deviceIDS = ReportsDeviceHandler.getSelectedDevices(reportId,allowedGroups);
        requestJSONObj.put("DEVICES", deviceIDS);
        requestJSONObj.put("VIEW_ID", viewId);
        requestJSONObj.put("REPORT_ID", reportId);
        // get throws if USER_ID or TIME_ZONE is missing from the incoming request.
        requestJSONObj.put("USER_ID", requestJSON.get("USER_ID"));
        requestJSONObj.put("TIME_ZONE", requestJSON.get("TIME_ZONE"));
        requestJSONObj.put("ALLOWED_GROUPS", allowedGroups);
        return requestJSONObj;
    }

    /**
     * Fallback bar palette of 17 colours, read at column index minus one: column 1 takes the first
     * colour.
     */
    public static final JSONArray CHART_COLORS = new JSONArray()
    .put("#0091CC")
    .put("#AA24F1")
    .put("#FFB738")
    .put("#00D0A1")
    .put("#ED3DBB")
    .put("#08AC3F")
    .put("#DB3E45")
    .put("#A5D8FC")
    .put("#00CCE9")
    .put("#FFA412")
    .put("#816EC2")
    .put("#D300ED")
    .put("#FF49CE")
    .put("#1DCB92")
    .put("#F3C100")
    .put("#8B5158")
    .put("#484848");
}
