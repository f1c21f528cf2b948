/*
 * Builds the JSON response for report-based dashboard widgets. generate reads the module, report,
 * component, container and optional view ids, works out whether the widget renders as a chart,
 * tile or map, and checks device availability. It then picks a client component name and invokes a
 * private handler that the module resolves on this class. Each handler fetches report data through
 * getData and reshapes its COLUMNS and ROWS into chart series, map data or table data. Handlers
 * mostly write results and flags back into the request object they receive and return it, so the
 * ISGRAPH, ISMAP, ISTILE and START_TIME keys must be set before dispatch. generateRawData reuses
 * the same dispatch to produce a RAW_DATA payload.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ContainerOptions;
import com.calvodex.ads.fw.common.reports.util.DataFetchUtil;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.devices.ReportsDeviceHandler;
import com.calvodex.ela.server.dashboard.DashboardMapReportsCache;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.DashboardWidgetsCache;
import com.calvodex.ela.server.dashboard.constants.DashboardModules;
import com.calvodex.ela.server.dashboard.highcharts.HighChartsDataHandler;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The module looks up a handler method on this class by reflection with a single JSONObject
 * parameter, so the private handler names and signatures below form a contract with
 * DashboardModules; renaming one can break that lookup even though the compiler sees nothing
 * wrong.
 */
public class DashboardReportGenerator implements ELAComponentGenerator{
    private static final Logger LOGGER = Logger.getLogger(DashboardReportGenerator.class.getName());
    
    @Override
    public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... adsResourceBundles) throws Exception {
        JSONObject responseJson = new JSONObject();
        
        
        Long moduleId = jsonObject.getLong("MODULE_ID");
        DashboardModules module = DashboardModules.getModule(moduleId);
        
        Long reportId = jsonObject.getLong("REPORT_ID");
        Long componentId = jsonObject.getLong("COMP_ID");
        Long containerId = jsonObject.getLong("containerId");
        // VIEW_ID is optional and cast straight to Long: absent means report-level data, and a
        // value stored as an Integer would fail the cast with ClassCastException.
        Long viewId = (Long) jsonObject.opt("VIEW_ID");

        // With no view, fieldSize is 0, so the REPORTS_SUMMARY override below can only fire for a
        // view whose row fields number two or more.
        int fieldSize = viewId == null ? 0 : FieldsUtil.getRowFields(viewId).size();

        // The three flags compare the same WIDGET_TYPE string against different values, so at most
        // one starts out true; the map flag also needs a view that DashboardMapReportsCache
        // reports as map-capable.
        boolean isGraph = ((jsonObject.optString("WIDGET_TYPE", null) != null) && jsonObject.optString("WIDGET_TYPE",null).equals("chart"));
        boolean isTile = ((jsonObject.optString("WIDGET_TYPE", null) != null) && jsonObject.optString("WIDGET_TYPE",null).equals("tile"));
        boolean isMap = (jsonObject.optString("WIDGET_TYPE", null) != null) && (jsonObject.optString("WIDGET_TYPE",null).equals("map")) && viewId != null &&  DashboardMapReportsCache.isMapSupported(viewId);

        // Module rules override the widget type: a summary with more than one row field, a table
        // module or a matrix summary module never renders as a chart, while the multi-report graph
        // module always does. For example, a REPORTS_SUMMARY widget typed "chart" whose view has 2
        // row fields renders as a table.
        if((module.equals(DashboardModules.REPORTS_SUMMARY) && fieldSize > 1) || module.equals(DashboardModules.DASHBOARD_TABLE) || module.equals(DashboardModules.DASHBOARD_MATRIX_SUMMARY)){
            isGraph = false;
        }
        else if (module.equals(DashboardModules.DASHBOARD_MULTI_REPORT_GRAPH)) {
            isGraph = true;
        }

        // These flags go into the request before dispatch because summaryTypeHandler,
        // matrixTypeHandler and multiReportTypeHandler branch on them.
        jsonObject.put("ISGRAPH", isGraph);
        jsonObject.put("ISMAP", isMap);
        jsonObject.put("ISTILE",isTile);
        // When no selected device is available, the method returns early with the error-handler
        // component and the device details; no handler runs and no time range is copied.
        JSONObject hostDetailsJson = ReportsDeviceHandler.getSelectedDevices(reportId, jsonObject.optJSONArray("ALLOWED_GROUPS"));
        if(!hostDetailsJson.getBoolean("IS_AVAILABLE")) {
            responseJson.put("DATA", new JSONObject().put("DEVICE_NOT_AVAILABLE",true).put("DEVICES",hostDetailsJson).put("isDashboard",true));          
            responseJson.put("NAME", "dashboard/reports-error-handler");
            responseJson.put("responseType","JSON");
            return responseJson;
        }
        // DATE must hold numeric startTime and endTime; they are copied to top-level keys for the
        // data fetch and reused for the archive free-space check.
        Long startTime = jsonObject.getJSONObject("DATE").getLong("startTime");
        Long endTime = jsonObject.getJSONObject("DATE").getLong("endTime");
        jsonObject.put("START_TIME", startTime);
        jsonObject.put("END_TIME", endTime);
        jsonObject.put("isDashboard",true);

        // Component name precedence is tile, then chart, then map, then the per-component cache
        // entry, then the module default. For example, a map widget in
        // DASHBOARD_MULTI_REPORT_GRAPH gets "chart-component", because isGraph was forced true
        // above.
        responseJson.put("NAME", isTile ? "dashboard/multi-report-tile" : isGraph ? "chart-component" : isMap ? "dashboard/map-card": (DashboardWidgetsCache.getClientComponentName(componentId) != null ? DashboardWidgetsCache.getClientComponentName(componentId) : module.getDefaultClientComponentName()));
        responseJson.put("responseType","JSON");

        // When the module has no handler, DATA is put as null, which org.json treats as removing
        // the key; the later getJSONObject("DATA") then throws and the catch block builds the
        // no-data response.
        Method handlerMethod = module.getReportModuleTypeHandlerMethod(this.getClass(), new Class[]{JSONObject.class});
        
        try {

            // The handler usually returns the mutated request itself, though the multi-report
            // table branch returns a separate table object; REPORT_ID, isDashboard and containerId
            // are layered onto whichever object comes back.
            responseJson.put("DATA", handlerMethod != null ? ((JSONObject) handlerMethod.invoke(this, jsonObject)).put("REPORT_ID", reportId).put("isDashboard", true).put("containerId",containerId):null);
            // The free-space check only adds a DRIVE_SPACE message at the top level of the
            // response, so the message survives even when DATA is replaced below.
            if (!ArchiveManager.isFreeSpaceAvailable(startTime, endTime, "logs_")) {
                ProductBundle rb = ProductBundle.getInstance();
                responseJson.put("DRIVE_SPACE", rb.getString("ela.statuscode.displaytext.nodiskspace"));
            }   
            // Handlers signal empty data by setting NAME to the error-handler component in their
            // result; that whole payload is then swapped for a small no-data marker.
            if (responseJson.getJSONObject("DATA").has("NAME") && responseJson.getJSONObject("DATA").getString("NAME").equalsIgnoreCase("dashboard/reports-error-handler")) {
                // Custom no-data text applies only outside embedded dashboards, when
                // USE_CUSTOM_NO_DATA_TEXT equals "true" ignoring case and CUSTOM_NODATA_TEXT is
                // present.
                if(!jsonObject.optBoolean("isEmbedDashboard") && jsonObject.has("USE_CUSTOM_NO_DATA_TEXT") && jsonObject.getString("USE_CUSTOM_NO_DATA_TEXT").equalsIgnoreCase("true") && jsonObject.has("CUSTOM_NODATA_TEXT")) {
                    ProductBundle rb = ProductBundle.getInstance();
                    // CUSTOM_NODATA_TEXT is a resource key. For a key k, the texts come from k,
                    // k.desc, k.link.title and k.link.url in the product bundle.
                    String noDataText = jsonObject.getString("CUSTOM_NODATA_TEXT");

                    JSONObject noDataJSON = new JSONObject();
                    noDataJSON.put("TITLE", rb.getString(noDataText));
                    noDataJSON.put("DESCRIPTION", rb.getString(noDataText + ".desc"));
                    JSONObject link = new JSONObject()
                        .put("TITLE", rb.getString(noDataText + ".link.title"))
                        .put("URL", rb.getString(noDataText + ".link.url"))
                        .put("TYPE", 2);
                    noDataJSON.put("LINK", link);
                    responseJson.put("DATA", new JSONObject().put("NO_DATA_AVAILABLE", true).put("REPORT_ID", reportId).put("NO_DATA_CUSTOM_PARAMS", noDataJSON));
                }
                else {
                    responseJson.put("DATA", new JSONObject().put("NO_DATA_AVAILABLE", true).put("REPORT_ID", reportId));
                }
                responseJson.put("NAME", "dashboard/reports-error-handler");
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting dashboard data",e);
            responseJson.put("responseType","JSON");
            JSONObject data = new JSONObject();
            data.put("isDashboard", true);
            data.put("containerId",containerId);
            responseJson.put("DATA", new JSONObject().put("NO_DATA_AVAILABLE", true));
            responseJson.put("NAME", "dashboard/reports-error-handler");
            responseJson.put("responseType", "JSON");            
        }
        
        return responseJson;
    }
    
    /**
     * Expects DATA entry 1 to hold the table, with column 0 holding country codes and column 1
     * holding counts, and entry 0 to hold optional series metadata. Builds geobubble axes that use
     * index 0 for geo, index 1 for bubble size, and both for tooltips. mapData wraps a single
     * array of [code, count] pairs. For example, rows [["us",5],["private",3]] give [[["US",5]]].
     */
    private JSONObject summaryMapTypeHandler(JSONObject jsonObject) throws Exception {
        
        Long containerId = jsonObject.getLong("containerId");
        JSONObject data = getData(jsonObject);

        new ContainerOptions().getDataModel(containerId);

        JSONArray dataArray = data.getJSONArray("DATA");
        if (dataArray.length() > 0) {
            // Relies on DATA having at least two entries whenever it is non-empty, with the table
            // at index 1.
            JSONObject graphdata = (dataArray.getJSONObject(1)).getJSONObject("DATA");

            JSONArray columns = graphdata.getJSONArray("COLUMNS");
            JSONArray rows = graphdata.getJSONArray("ROWS");
            jsonObject.put("mapType", "geobubble");
            JSONObject axesData = new JSONObject();
            axesData.put("geo", new JSONArray().put(0));
            axesData.put("z", new JSONArray().put(1));
            axesData.put("tooltip", new JSONArray().put(0).put(1));
            jsonObject.put("axesData", axesData);

            JSONArray columnData = new JSONArray();

            JSONObject geoColumnData = new JSONObject();
            geoColumnData.put("dataindex", 0);
            geoColumnData.put("columnname", columns.optString(0, null));
            geoColumnData.put("datatype", "geo");
            geoColumnData.put("joinBy", "zc-a2");

            JSONObject formatData = new JSONObject();
            formatData.put("format", new JSONObject().put("mapBy", "name"));
            geoColumnData.put("geo", formatData);

            JSONObject countColumnData = new JSONObject();
            countColumnData.put("dataindex", 1);
            countColumnData.put("columnname", columns.optString(1, null));
            countColumnData.put("datatype", "numeric");

            columnData.put(geoColumnData);
            columnData.put(countColumnData);
            jsonObject.put("columnData", columnData);

            JSONArray mapData = new JSONArray();
            JSONArray temp = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONArray local = new JSONArray();
                JSONArray row = rows.getJSONArray(i);
                // The first cell's VALUE must be a String; it is upper-cased, so "private" is
                // dropped regardless of its case.
                String countryCode = ((String) row.getJSONObject(0).get("VALUE")).toUpperCase();
                if (!countryCode.equals("PRIVATE")) {
                    local.put(countryCode);
                    local.put(row.getJSONObject(1).get("VALUE"));
                    temp.put(local);
                }
            }
            mapData.put(temp);

            // The first series entry is forwarded as fieldData only when both FIELD and name are
            // present.
            JSONArray dataArraySeriesValue = dataArray.getJSONObject(0).getJSONObject("DATA").optJSONArray("series");
            if (dataArraySeriesValue != null && dataArraySeriesValue.length() != 0) {
                JSONObject fieldData = dataArraySeriesValue.getJSONObject(0);
                String field = fieldData.optString("FIELD", null);
                String fieldName = fieldData.optString("name", null);
                if (field != null && fieldName != null) {
                    jsonObject.put("fieldData", new JSONObject().put("FIELD", field).put("name", fieldName));
                }
            }

            // getData always sets reportType from the report, so drill-down is enabled whenever
            // the report type is non-null.
            String reportType = data.optString("reportType",null);
            if(reportType != null){
                jsonObject.put("enableDrillDown",true);
                jsonObject.put("reportType",reportType);
            }                  

            jsonObject.put("mapData", mapData);
        }
        else{
            // An empty DATA array marks the result as no-data through NAME, which generate then
            // detects.
            jsonObject.put("NAME", "dashboard/reports-error-handler");
        }

        return jsonObject;
    }
    
    /**
     * Chooses a report-level fetch or a view-tab fetch depending on VIEW_ID and passes the whole
     * request, so START_TIME, END_TIME and any other request keys reach DataFetchUtil. It then
     * tags the result with the report type so that handlers can decide on drill-down.
     */
    private JSONObject getData(JSONObject jsonObject) throws Exception {
        Long reportId = jsonObject.getLong("REPORT_ID");
        Long viewId = (Long) jsonObject.opt("VIEW_ID");
        ELAReports reports = new ELAReports(reportId);
        
        JSONObject response;
        if(viewId == null) {
            response = DataFetchUtil.getReportData(reportId, jsonObject);
        }
        else {
            response = DataFetchUtil.getViewTabData(reportId, viewId, jsonObject);
        }

        response.put("reportType", reports.getReportType());

        return response;
    }
    
    /**
     * Handles two layouts. For a single aggregation, the table sits at DATA[1] and each point is
     * {name, y, categoryValue} built from cells 0 and 1. For multiple field aggregation, the table
     * sits at DATA[0] and every column after the first becomes a series of longs. For example,
     * columns [Host, Count, Size] with rows [[h1,3,10],[h2,4,20]] give [[3,4],[10,20]] and
     * FIELD_DISPLAY_NAMES [Count, Size].
     */
    private JSONObject summaryChartTypeHandler(JSONObject jsonObject) throws Exception{
        
        Long containerId = jsonObject.getLong("containerId");
        JSONObject data = getData(jsonObject);
        Boolean multipleFieldAggregation = data.optBoolean("MULTIPLE_FIELD_AGGREGATION", false);
        JSONArray dataArray = data.getJSONArray("DATA");
        if(dataArray.length() > 0)
        {
            JSONObject graphdata = null;
            if(!multipleFieldAggregation) {
                graphdata = (dataArray.getJSONObject(1)).getJSONObject("DATA");
            } else {
                graphdata = (dataArray.getJSONObject(0)).getJSONObject("DATA");
            }

            JSONArray columns = graphdata.getJSONArray("COLUMNS");
            JSONArray rows = graphdata.getJSONArray("ROWS");
            
            JSONArray seriesData = new JSONArray();
            JSONArray categories = new JSONArray();
            String x = columns.optString(0, null);
            String y = columns.optString(1, null);
            // Categories take each row's first cell in row order, so they line up index by index
            // with the points of every series.
            for (int i = 0; i < rows.length(); i++) 
            {
                JSONArray row = (JSONArray) rows.getJSONArray(i);
                categories.put(row.getJSONObject(0).get("VALUE"));
            }
            for (int i = 1; i < columns.length(); i++) 
            {
                JSONArray currentSeries = new JSONArray();
                for (int j = 0; j < rows.length(); j++) 
                {
                    JSONArray row = (JSONArray) rows.getJSONArray(j);                    
                    // In the single-aggregation branch, every outer pass reads cell 1, and only
                    // the first resulting series is kept further down.
                    if(!multipleFieldAggregation) {
                        JSONObject temp = new JSONObject();
                        temp.put("name", row.getJSONObject(0).get("VALUE"));
                        temp.put("y", row.getJSONObject(1).get("VALUE"));   
                        temp.put("categoryValue", row.getJSONObject(0).opt("categoryValue"));
                        currentSeries.put(temp);
                    }
                    else {
                        currentSeries.put(row.getJSONObject(i).getLong("VALUE"));
                    }
                }
                seriesData.put(currentSeries);
            }

            JSONObject series = null;

            if(!multipleFieldAggregation) {
                // Chart settings come from the container's data model, using whichever key the
                // TYPE object's iterator yields first.
                JSONObject conOptions = new ContainerOptions().getDataModel(containerId);
                Object priority = conOptions.getJSONObject("TYPE").keys().next();
                JSONObject type = conOptions.getJSONObject("TYPE").getJSONObject((String) priority);
                jsonObject.put("IS_STACKED", type.get("IS_STACKED"));
                jsonObject.put("IS_LOGARITHMIC", type.get("IS_LOGARITHMIC"));
                jsonObject.put("GRAPH_TYPE", type.get("TYPE"));
                jsonObject.put("CHART_COLOR", type.get("CHART_COLOR"));
                jsonObject.put("REPORT_TYPE", "SUMMARY");
                // A single-aggregation chart plots one series of point objects, so the outer array
                // is unwrapped to that series.
                seriesData = seriesData.getJSONArray(0);
            }
            else {

                jsonObject.put("REPORT_TYPE", "MULTI_FIELD_AGGREGATION");
                JSONArray fieldNames = new JSONArray();
                for (int i = 1; i < columns.length(); i++) {
                    fieldNames.put(columns.getString(i));
                }
                jsonObject.put("FIELD_DISPLAY_NAMES", fieldNames);
            }

            series = new JSONObject();
            series.put("data", seriesData);

            JSONArray dataArraySeriesValue = dataArray.getJSONObject(0).getJSONObject("DATA").optJSONArray("series");
            if(dataArraySeriesValue != null && dataArraySeriesValue.length() !=0)
            {
                JSONObject fieldData = dataArraySeriesValue.getJSONObject(0);
                String field = fieldData.optString("FIELD",null);
                String fieldName = fieldData.optString("name",null);
                // The "Time" clause matters only when FIELD is absent; org.json's put with a null
                // value then leaves FIELD out of fieldData.
                if ((field != null && fieldName != null) || "Time".equalsIgnoreCase(fieldName)) {
                    series.put("fieldData",new JSONObject().put("FIELD",field).put("name",fieldName));
                }
            }
            
            jsonObject.put("XCOLUMN",x);
            jsonObject.put("XLABEL", x);
            jsonObject.put("YCOLUMN", y);
            jsonObject.put("SERIESDATA", series);
            jsonObject.put("YLABEL", y);
            jsonObject.put("CATEGORIES", categories);
            
            String reportType = data.optString("reportType",null);
            if(reportType != null){
                // setChartClickCallBack may add chartClickCallBack; drill-down is enabled only
                // when it did.
                DashboardUtils.setChartClickCallBack(reportType, jsonObject);
                if(jsonObject.optString("chartClickCallBack",null) != null) {
                    jsonObject.put("enableDrillDown",true);
                    jsonObject.put("reportType",reportType);
                }
            }                     
            
            // The converted object replaces the request as the result, so generate's NAME check
            // applies to whatever this conversion returns.
            return HighChartsDataHandler.convertToHighChartsFormat(jsonObject);
        }
        else
        {
            jsonObject.put("NAME", "dashboard/reports-error-handler");
        }
        return jsonObject;
    }
    
    /**
     * Reads chart settings from the container before checking the data, so a missing data model
     * fails even when there is no data. Each column after the first becomes an HTML-encoded, named
     * series of integers taken from the table at DATA[1]. categoryValues maps each row label to
     * its categoryValue; with duplicate labels, the last row wins.
     */
    private JSONObject matrixChartTypeHandler(JSONObject jsonObject) throws Exception{
        Long containerId = jsonObject.getLong("containerId");
        JSONObject data = getData(jsonObject);
        
        JSONObject conOptions = new ContainerOptions().getDataModel(containerId);
        Object priority = conOptions.getJSONObject("TYPE").keys().next();
        JSONObject type = conOptions.getJSONObject("TYPE").getJSONObject((String)priority);
        jsonObject.put("IS_STACKED",type.get("IS_STACKED"));
        jsonObject.put("IS_LOGARITHMIC",type.get("IS_LOGARITHMIC"));
        jsonObject.put("GRAPH_TYPE",type.get("TYPE"));
        if(data.has("DATA") && data.getJSONArray("DATA").length() > 0)
        {         
            JSONArray dataArray = data.getJSONArray("DATA");
            JSONObject graphdata = (dataArray.getJSONObject(1)).getJSONObject("DATA");

            JSONArray columns = graphdata.getJSONArray("COLUMNS");
            JSONArray rows = graphdata.getJSONArray("ROWS");
            JSONObject columnProps = graphdata.optJSONObject("COLUMN_PROPS");

            // COLUMN_PROPS.COLOR takes precedence; otherwise a fixed palette of 17 colours is
            // used, and series i takes entry (i-1) modulo the palette length when that index is
            // present.
            JSONArray colors = columnProps != null ? columnProps.optJSONArray("COLOR") : null;
            if (colors == null) {
                colors = new JSONArray()
                        .put("#0091CC").put("#AA24F1").put("#FFB738")
                        .put("#00D0A1").put("#ED3DBB").put("#08AC3F")
                        .put("#DB3E45").put("#A5D8FC").put("#00CCE9")
                        .put("#FFA412").put("#816EC2").put("#D300ED")
                        .put("#FF49CE").put("#1DCB92").put("#F3C100")
                        .put("#8B5158").put("#484848");
            }

            JSONArray series = new JSONArray();
            JSONObject chartData = new JSONObject();
            String x = columns.optString(0,null);
            // The Y axis is always labelled COUNT because matrix cells are counts.
            String y = "COUNT";
            for (int i=1; i < columns.length(); i++) 
            {
                JSONObject seriesData = new JSONObject();
                JSONObject currentRow = new JSONObject();
                seriesData.put("name", IAMEncoder.encodeHTML((String)columns.get(i)));
                JSONArray categoryEntry = new JSONArray();
                for (int j=0;j<rows.length();j++)
                {
                    JSONArray eachCategory = (JSONArray) rows.get(j);
                    // Each cell VALUE must be an integer string; a missing or non-numeric value
                    // throws NumberFormatException, which generate turns into a no-data response.
                    categoryEntry.put(Integer.parseInt(eachCategory.getJSONObject(i).optString("VALUE",null)));
                    JSONObject rowData = new JSONObject();
                    rowData.put("categoryValue",eachCategory.getJSONObject(0).opt("categoryValue"));
                    currentRow.put(eachCategory.getJSONObject(0).getString("VALUE"),rowData);
                }
                seriesData.put("categoryValues",currentRow);
                seriesData.put("data",categoryEntry);
                if (colors != null && !colors.isNull(i - 1)) {
                    seriesData.put("color", colors.get((i - 1) % colors.length()));
                }
                series.put(seriesData);
                chartData.put((String)columns.get(i), categoryEntry);
            }
        
            JSONArray categories = new JSONArray();
            for (int i=0;i<rows.length();i++)
            {
                categories.put(((JSONObject) ((JSONArray) rows.get(i)).get(0)).optString("VALUE", null));
            }

            jsonObject.put("XCOLUMN",x);
            jsonObject.put("XLABEL", x);
            jsonObject.put("YCOLUMN", y);
            jsonObject.put("YLABEL", y);
            jsonObject.put("REPORT_TYPE","MATRIX");
            jsonObject.put("SERIESDATA", series);
            jsonObject.put("CATEGORIES", categories);
            
            // Drill-down for matrix charts is keyed on "matrix" rather than the fetched report
            // type.
            DashboardUtils.setChartClickCallBack("matrix", jsonObject);
            if(jsonObject.optString("chartClickCallBack",null) != null) {
                jsonObject.put("enableDrillDown",true);
                jsonObject.put("reportType","MATRIX");
            }
            
        return HighChartsDataHandler.convertToHighChartsFormat(jsonObject);
        }
        else
        {
            jsonObject.put("NAME", "dashboard/reports-error-handler");
        }
        return jsonObject;
    }
    
    /**
     * The dispatch order is map, then chart, then table, so a request flagged as both map and
     * graph renders as a map.
     */
    private JSONObject summaryTypeHandler(JSONObject jsonObject) throws Exception {

        if(jsonObject.optBoolean("ISMAP", false)){
            return summaryMapTypeHandler(jsonObject);
        }
        if(jsonObject.optBoolean("ISGRAPH", false)){
            return summaryChartTypeHandler(jsonObject);
        }        
        return summaryViewTypeHandler(jsonObject);
    }
    
    /**
     * A one-entry DATA array yields DATA[0].DATA, while a longer one yields DATA[1].DATA.
     * Drill-down flags are set whenever the array is non-empty, even if the error-handler branch
     * was taken.
     */
    private JSONObject summaryViewTypeHandler(JSONObject jsonObject) throws Exception {
        // json table format
        JSONObject data = getData(jsonObject);

        JSONArray dataArray = data.getJSONArray("DATA");
        int dataArrLen = dataArray.length();
        if (dataArrLen == 1 && dataArray.getJSONObject(0).has("DATA")) {
            jsonObject.put("DATA", dataArray.getJSONObject(0).getJSONObject("DATA"));
        }
        else if(dataArrLen > 1 && dataArray.getJSONObject(1).has("DATA")) {
            jsonObject.put("DATA", (dataArray.getJSONObject(1)).getJSONObject("DATA"));
        }
        else{
            jsonObject.put("NAME", "dashboard/reports-error-handler");
        }
        if (dataArrLen > 0) {
            String reportType = data.optString("reportType", null);
            if (reportType != null) {
                jsonObject.put("enableDrillDown", true);
                jsonObject.put("reportType", reportType);
            }
        }

        return jsonObject;
    }
    
    /**
     * Chart requests go to matrixChartTypeHandler; otherwise the table at DATA[1] is returned
     * under DATA.
     */
    private JSONObject matrixTypeHandler(JSONObject jsonObject) throws Exception {
        
        if(jsonObject.optBoolean("ISGRAPH", false)){
            return matrixChartTypeHandler(jsonObject);
        }

        // json table format        
        JSONObject data = getData(jsonObject);

        if(data.has("DATA") && data.getJSONArray("DATA").length() > 0){
            JSONArray dataArray = data.getJSONArray("DATA");
            jsonObject.put("DATA", (dataArray.getJSONObject(1)).getJSONObject("DATA"));
            
            String reportType = data.optString("reportType",null);
            if(reportType != null){
                jsonObject.put("enableDrillDown",true);
                jsonObject.put("reportType",reportType);
            }   
        }
        else
        {
            jsonObject.put("NAME", "dashboard/reports-error-handler");
        }
        return jsonObject;
    }
    
    /**
     * Returns the request unchanged, so the response DATA is the request itself plus the fields
     * generate adds.
     */
    private JSONObject reportTypeHandler(JSONObject jsonObject) throws Exception {
        return jsonObject;
    }
    
    /**
     * Works on TABLE_DATA, whose column 0 header is replaced first by an optional
     * CUSTOM_X_AXIS_NAME resource, so the chart, tile and table forms all see the new header. The
     * chart form drops rows whose count is 0 or less from both categories and points, keeping the
     * two aligned: rows [[A,5],[B,0]] give categories [A] and a single point {name:A, y:5}.
     */
    private JSONObject multiReportTypeHandler(JSONObject jsonObject) throws Exception {
        JSONObject data = getData(jsonObject);
        String customXAxisName = jsonObject.optString("CUSTOM_X_AXIS_NAME",null);
        if(customXAxisName != null) {
            data.getJSONObject("TABLE_DATA").getJSONArray("COLUMNS").put(0, ProductBundle.getInstance().getString(customXAxisName));
        }
        if (jsonObject.optBoolean("ISGRAPH", false)) {
            Long containerId = jsonObject.getLong("containerId");
            JSONObject conOptions = new ContainerOptions().getDataModel(containerId);

            Object priority = conOptions.getJSONObject("TYPE").keys().next();
            JSONObject type = conOptions.getJSONObject("TYPE").getJSONObject((String) priority);
            jsonObject.put("IS_STACKED", type.get("IS_STACKED"));
            jsonObject.put("IS_LOGARITHMIC", type.get("IS_LOGARITHMIC"));
            jsonObject.put("GRAPH_TYPE", type.get("TYPE"));
            
            JSONObject graphData = data.getJSONObject("TABLE_DATA");
            jsonObject.put("CHART_COLOR", type.get("CHART_COLOR"));
            JSONArray columns = graphData.getJSONArray("COLUMNS");
            JSONArray rows = graphData.getJSONArray("ROWS");

            String x = columns.optString(0, null);
            String y = columns.optString(1, null);

            JSONArray seriesData = new JSONArray();
            JSONArray categories = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = (JSONArray) rows.getJSONArray(i);
                // The count cell must be numeric; getLong throws otherwise.
                long value =  row.getJSONObject(1).getLong("VALUE");
                if(value > 0){
                    categories.put(row.getJSONObject(0).get("VALUE"));
                    JSONObject field = row.optJSONObject(2);
                    JSONObject temp = new JSONObject();
                    temp.put("name", row.getJSONObject(0).get("VALUE"));
                    temp.put("y", value);
                    String url = row.getJSONObject(0).optString("URL", null);
                    if(url!=null){
                        temp.put("url", url);
                    }
                    // FIELD becomes the third cell's numeric FIELD when that cell exists without a
                    // URL; otherwise it is the whole first cell object.
                    if (field != null && !field.has("URL")) {
                        temp.put("FIELD", field.getLong("FIELD"));
                    } else {
                        temp.put("FIELD", row.getJSONObject(0));
                    }
                    seriesData.put(temp);
                }
            }

            JSONObject series = new JSONObject();
            series.put("data", seriesData);

            jsonObject.put("XCOLUMN", x);
            jsonObject.put("XLABEL", x);
            jsonObject.put("YCOLUMN", y);
            jsonObject.put("YLABEL", y);
            jsonObject.put("REPORT_TYPE", "SUMMARY");
            jsonObject.put("SERIESDATA", series);
            jsonObject.put("CATEGORIES", categories);
            jsonObject.put("REPORT_VIEW", "multi");
            // Redirection is decided from the first point alone, by whether it carries a url.
            if(seriesData.length() > 0 && seriesData.getJSONObject(0).has("url")) {
                jsonObject.put("COMPLIANCE_REPORT_REDIRECTION", "true");
            }
            
            String reportType = data.optString("reportType",null);
            if(reportType != null){
                DashboardUtils.setChartClickCallBack(reportType, jsonObject);
                if(jsonObject.optString("chartClickCallBack",null) != null) {
                    jsonObject.put("enableDrillDown",true);
                    jsonObject.put("reportType",reportType);
                }
            }
            
            return HighChartsDataHandler.convertToHighChartsFormat(jsonObject);
        } else if (jsonObject.optBoolean("ISTILE", false)){
            String reportType = data.optString("reportType",null);
            if(reportType != null){
                jsonObject.put("enableDrillDown",true).put("REPORT_TYPE",reportType);
            }   
            jsonObject.put("DATA",data.getJSONObject("TABLE_DATA"));
            return jsonObject;           
        } else {
            // The table form returns TABLE_DATA itself instead of the request, so generate's
            // REPORT_ID, isDashboard and containerId land on the table object.
            JSONObject tableData = data.getJSONObject("TABLE_DATA");
            String reportType = data.optString("reportType",null);
            if(reportType!=null){                
                tableData.put("enableDrillDown",true).put("REPORT_TYPE",reportType);
            }   
            return tableData;
        }
    }
    
    @Override
    public JSONObject generateRawData(JSONObject dataModel) throws Exception {
        JSONObject data = new JSONObject();
        try{
            JSONObject request = new JSONObject();

            Long reportId = (Long) dataModel.getLong("REPORT_ID");
            Long viewId = (Long) dataModel.opt("VIEW_ID");    
            Long moduleId  = (Long) dataModel.getLong("MODULE_ID");  

            request.put("VIEWID",viewId);
            request.put("REPORTID",reportId);

            JSONObject date = new JSONObject();
            // startDate and endDate are required because get throws when a key is missing, and the
            // catch below then returns an empty object.
            date.put("startDate",dataModel.get("startDate"));
            date.put("endDate",dataModel.get("endDate"));
            date.put("DateTimeFilter",dataModel.opt("DateTimeFilter"));
            request.put ("DATE",date);

            JSONObject hostDetailsJson = ReportsDeviceHandler.getSelectedDevices(reportId, dataModel.optJSONArray("ALLOWED_GROUPS"));
            request.put("DEVICES", hostDetailsJson);

            Long startTime = dataModel.getJSONObject("DATE").getLong("startTime");
            Long endTime = dataModel.getJSONObject("DATE").getLong("endTime");
            // START_TIME and END_TIME are written into dataModel itself because the handler and
            // getData read them from the object they receive.
            dataModel.put("START_TIME", startTime);
            dataModel.put("END_TIME", endTime);
            DashboardModules module = DashboardModules.getModule(moduleId);
            Method handlerMethod = module.getReportModuleTypeHandlerMethod(this.getClass(), new Class[]{JSONObject.class});

            JSONObject reportData = handlerMethod != null ? ((JSONObject) handlerMethod.invoke(this, dataModel)).put("REPORT_ID", reportId).put("isDashboard", true):null;

            if(reportData.has("DATA")) {
                return data.put("RAW_DATA",DashboardUtils.processRawDataFromReportData(reportData.getJSONObject("DATA")));
            }
           
            return data.put("RAW_DATA",DashboardUtils.processRawDataFromReportData(reportData));            

        }
        catch (Exception e){
            // On any failure the stack trace is printed and the returned object has no RAW_DATA
            // key.
            e.printStackTrace();
        }

        return data;
    }
    
}
