/*
 * Builds the JSON for one dashboard header widget from its cached configuration, which is fetched
 * by HEADER_WIDGET_ID. The widget can have an optional graph, an optional status icon with a
 * message, and an optional headline count with a redirect link. Each part runs only when the
 * cached DataObject holds its table. Each part resolves its query row to an SQL type, and that
 * type picks the GetDashboardData handler that does the real fetch. The steps share the caller's
 * request JSON as scratch space: the graph step stores HITS and QUERY_ID there, so the icon step
 * can reuse that count, and the count step forwards HITS to its own request.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ela.server.adsreports.devices.ReportsDeviceHandler;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.DashboardWidgetsCache;
import com.calvodex.ela.server.dashboard.data.GetDashboardData;
import com.calvodex.ela.server.dashboard.data.handlers.conversionHandlers.DefaultConversionHandler;
import com.calvodex.itsf.common.callback.CallBackArguments;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardHeaderWidgetGenerator implements ELAComponentGenerator{

    private static final Logger LOGGER = Logger.getLogger(DashboardHeaderWidgetGenerator.class.getName());
    
    /**
     * The call order matters. getIconData and getCount read the HITS and QUERY_ID that
     * getGraphData writes into jsonObject, so running getGraphData later would make the icon step
     * run its own count queries.
     */
    @Override
    public JSONObject generate(JSONObject jsonObject, ADSResourceBundle ... adsResourceBundles) throws Exception {
        JSONObject responseJson = new JSONObject();
        DashboardHeaderWidgetGenerator.getGraphData(jsonObject, responseJson);
        DashboardHeaderWidgetGenerator.getIconData(jsonObject, responseJson);
        DashboardHeaderWidgetGenerator.getCount(jsonObject, responseJson);
        responseJson.put("responseType", "JSON");
        return responseJson;
    }

    /**
     * Fills GRAPH_DATA when the widget has a graph row. Failures while fetching are logged and
     * only drop the graph; they do not fail the whole widget. As side effects it writes
     * FORMATTER_CLASS, HITS and QUERY_ID into jsonObject.
     */
    private static void getGraphData(JSONObject jsonObject, JSONObject responseJson) throws Exception{
        DataObject dataObject = DashboardWidgetsCache.getHeaderDetails((Long) jsonObject.get("HEADER_WIDGET_ID"));
        Row headerDetailsRow;
        Row graphRow;
        Row queryRow;
        String formatterClass = null;
        if(dataObject.containsTable("DashboardHeaderWidgetDetails")){
            headerDetailsRow = dataObject.getRow("DashboardHeaderWidgetDetails");
            formatterClass = (String) headerDetailsRow.get("FORMATTER_CLASS");
            // Stored on the shared request so that the graph request below, and later getCount,
            // can pass the same formatter on.
            jsonObject.put("FORMATTER_CLASS", formatterClass);
        }
        if(dataObject.containsTable("DashboardHeaderWidgetGraphs")){
            graphRow = dataObject.getRow("DashboardHeaderWidgetGraphs");
            Long queryId = (Long)graphRow.get("QUERY_ID");
            DataObject queryDataObject = PersistenceDBUtil.getPersistence().get(DashboardUtils.getQueryDetailsSelectQuery(queryId));
            queryRow = queryDataObject.getRow("DashBoardQueries");
            int sqlType = (int) queryRow.get("SQL_TYPE");
            JSONObject requestJson = GetDashboardData.getInstance(sqlType).getRequestJson(jsonObject, queryDataObject, queryRow);
            // Every column of the graph row is copied into the request, replacing any key of the
            // same name that the handler already set.
            for(Object column : graphRow.getColumns()){
                requestJson.put((String) column, graphRow.get((String) column));
            }
            requestJson.put("SQL_TYPE", sqlType);
            requestJson.put("CHART_COLOR", requestJson.get("GRAPH_COLOUR"));
            requestJson.put("IS_SUMMARY_WIDGET", true);
            requestJson.put("SHOW_LEGEND", graphRow.get("SHOW_LEGEND"));
            requestJson.put("FORMATTER_CLASS", jsonObject.optString("FORMATTER_CLASS", null));

            JSONObject graphData	= new JSONObject();
            try
            {
                // If the request targets a report whose selected devices are not available for the
                // caller's ALLOWED_GROUPS, the null marker skips the fetch and the widget gets no
                // GRAPH_DATA.
                if(requestJson.has("REPORT_ID"))
                {
                    JSONObject hostDetailsJson = ReportsDeviceHandler.getSelectedDevices(requestJson.getLong("REPORT_ID"), jsonObject.optJSONArray("ALLOWED_GROUPS"));
                    if(!hostDetailsJson.getBoolean("IS_AVAILABLE"))
                    {
                        graphData	= null;
                    }
                }
                if(graphData!=null)
                {
                    graphData			= GetDashboardData.getInstance(sqlType).getGraphData(requestJson);	
                }
            }
            catch(Exception e)
            {
                graphData	= null;
                LOGGER.log(Level.SEVERE, "Exception occurred while getting graph data", e);
            }

            if(graphData != null){
                responseJson.put("GRAPH_DATA", graphData);
                // HITS from the graph result is cached for getIconData. If the graph has no HITS,
                // opt returns null and org.json's put removes the key, so the later steps fall
                // back to their own count queries.
                jsonObject.put("HITS", responseJson.getJSONObject("GRAPH_DATA").opt("HITS"));
            }
            // Set even when the graph failed, so QUERY_ID tells the next steps which query any
            // cached HITS belongs to.
            jsonObject.put("QUERY_ID", queryId);
        }
    }

    /**
     * Picks the widget's status icon. It uses the default icon row unless a non-default row
     * reports a count that is non-zero and differs from the default query's count. It writes
     * ICON_DATA with the icon class, an optional formatted message and an error class.
     */
    private static void getIconData(JSONObject jsonObject, JSONObject responseJson) throws Exception{
        DataObject dataObject = DashboardWidgetsCache.getHeaderDetails((Long) jsonObject.get("HEADER_WIDGET_ID"));
        if(dataObject.containsTable("DashboardHeaderWidgetDynamicIcons")){
            ProductBundle rb=ProductBundle.getInstance();
            // Sorting in place first makes the filtered iterator below yield rows in ascending
            // PRIORITY, so the loop picks the matching row with the lowest priority value.
            dataObject.sortRows("DashboardHeaderWidgetDynamicIcons", 
                    new SortColumn[] {new SortColumn(Column.getColumn("DashboardHeaderWidgetDynamicIcons", "PRIORITY"), true)});
            Iterator dynamicIconRows = dataObject.getRows("DashboardHeaderWidgetDynamicIcons",
                    new Criteria(Column.getColumn("DashboardHeaderWidgetDynamicIcons", "IS_DEFAULT"), false, 0));
            Row defaultIconRow = dataObject.getRow("DashboardHeaderWidgetDynamicIcons",
                    new Criteria(Column.getColumn("DashboardHeaderWidgetDynamicIcons", "IS_DEFAULT"), true, 0));
            String iconClass = (String) defaultIconRow.get("ICON_CLASS");
            String messageFormatter = (String) defaultIconRow.get("MESSAGE_FORMATER");
            String errorMsgClass = (String) defaultIconRow.get("ERROR_CLASS");
            Long errorCount  = null;
            Long queryId = (Long) defaultIconRow.get("QUERY_ID");
            // Without a default query no counts are compared, errorCount stays null, and the
            // default icon is shown with no message.
            if(queryId != null){
                DataObject queryDataObject = PersistenceDBUtil.getPersistenceLite().get(DashboardUtils.getQueryDetailsSelectQuery(queryId));
                Row queryRow = queryDataObject.getRow("DashBoardQueries");
                int sqlType = (int) queryRow.get("SQL_TYPE");
                JSONObject requestJson = GetDashboardData.getInstance(sqlType).getRequestJson(jsonObject, queryDataObject, queryRow);
                requestJson.put("SQL_TYPE", sqlType);
                // Reuses the graph's HITS when it was produced by this same query, instead of
                // running the count again.
                Long defaultCount = jsonObject.has("HITS") && jsonObject.get("QUERY_ID").equals(queryId)?jsonObject.getLong("HITS"):
                                                GetDashboardData.getInstance(sqlType).getCount(requestJson, queryId);
                Long count = null;
                Row iconRow;
                // The first dynamic icon (by priority) whose count is non-zero and differs from the default count wins
                while(dynamicIconRows.hasNext()){
                    iconRow = (Row) dynamicIconRows.next();
                    queryId = (Long) iconRow.get("QUERY_ID");
                    queryDataObject = PersistenceDBUtil.getPersistenceLite().get(DashboardUtils.getQueryDetailsSelectQuery(queryId));
                    queryRow = queryDataObject.getRow("DashBoardQueries");
                    sqlType = (int) queryRow.get("SQL_TYPE");
                    requestJson = GetDashboardData.getInstance(sqlType).getRequestJson(jsonObject, queryDataObject, queryRow);
                    count = jsonObject.has("HITS") && jsonObject.get("QUERY_ID").equals(queryId)?jsonObject.getLong("HITS"):
                                        GetDashboardData.getInstance(sqlType).getCount(requestJson, queryId);
                    if(count != 0 && !count.equals(defaultCount)){
                        iconClass = (String) iconRow.get("ICON_CLASS");
                        messageFormatter = (String) iconRow.get("MESSAGE_FORMATER");
                        errorMsgClass = (String) iconRow.get("ERROR_CLASS");
                        // Example: a default count of 10 and an icon count of 3 give errorCount 7,
                        // which is the number shown in the message.
                        errorCount = defaultCount - count;
                        break;
                    }
                }
            }
            String message = null;
            // The formatter holds resource keys split by one '$' that marks where the number goes.
            // "$ key" gives "7 <text>". "key $" gives "<text> 7", because split drops the trailing
            // empty piece and only messages[0] exists. "a $ b" gives "<a> 7 <b>". Keys are trimmed
            // and resolved through ProductBundle.
            if(messageFormatter != null && errorCount != null){
                String messages[] = messageFormatter.split("\\$");
                if(messageFormatter.startsWith("$"))	message = errorCount.toString()+" "+rb.getString(messages[1].trim());
				else if(messageFormatter.endsWith("$"))	message = rb.getString(messages[0].trim())+" "+errorCount.toString();
				else	message = rb.getString(messages[0].trim())+" "+errorCount.toString()+" "+rb.getString(messages[1].trim());
            }
            // Null values passed to put leave those keys out of ICON_DATA, so a widget with no
            // message sends no ERROR_MESSAGE.
            responseJson.put("ICON_DATA", new JSONObject().put("ICON_CLASS", iconClass).put("ERROR_MESSAGE", message).put("ERROR_MSG_CLASS", errorMsgClass));
        }
    }

    /**
     * Fills COUNT, REDIRECT_LINK and REDIRECT_LINK_TEXT from the widget's data row. It also
     * overwrites QUERY_ID in jsonObject with this row's query.
     */
    private static void getCount(JSONObject jsonObject, JSONObject responseJson) throws Exception{
        DataObject dataObject = DashboardWidgetsCache.getHeaderDetails((Long) jsonObject.get("HEADER_WIDGET_ID"));
        Row headerDetailsRow;
        Row headerDataRow;
        Row queryRow;
        String formatterClass = null;
        if(dataObject.containsTable("DashboardHeaderWidgetDetails")){
            headerDetailsRow = dataObject.getRow("DashboardHeaderWidgetDetails");
            formatterClass = (String) headerDetailsRow.get("FORMATTER_CLASS");
            jsonObject.put("FORMATTER_CLASS", formatterClass);
        }
        if(dataObject.containsTable("DashboardHeaderWidgetData")){
            headerDataRow = dataObject.getRow("DashboardHeaderWidgetData");
            Long queryId = (Long) headerDataRow.get("QUERY_ID");
            jsonObject.put("QUERY_ID", queryId);
            DataObject queryDataObject = PersistenceDBUtil.getPersistenceLite().get(DashboardUtils.getQueryDetailsSelectQuery(queryId));
            queryRow = queryDataObject.getRow("DashBoardQueries");
            int sqlType = (int) queryRow.get("SQL_TYPE");
            JSONObject requestJson = GetDashboardData.getInstance(sqlType).getRequestJson(jsonObject, queryDataObject, queryRow);
            requestJson.put("COMPARISON_AVAILABLE", headerDataRow.get("COMPARISON_AVAILABLE"));
            requestJson.put("COMPARISON_RANGE", headerDataRow.get("COMPARISON_RANGE"));
            requestJson.put("SQL_TYPE", sqlType);
            // Forwards the graph's HITS. When getGraphData stored none, the null value removes the
            // key instead of storing a null.
            requestJson.put("HITS", jsonObject.opt("HITS"));
            requestJson.put("FORMATTER_CLASS", jsonObject.optString("FORMATTER_CLASS", null));
            requestJson.put("isDashboard",true);
            JSONObject countJSON = DashboardHeaderWidgetGenerator.getCountJson(requestJson, queryId);
            // A REPORT_ID of 0 here means the handler's request carries no report, so the device
            // check is skipped.
            Long reportID = requestJson.optLong("REPORT_ID", 0L);
            if(reportID != 0L)
            {
                JSONObject hostDetailsJson = ReportsDeviceHandler.getSelectedDevices(reportID, requestJson.optJSONArray("ALLOWED_GROUPS"));
                if(!hostDetailsJson.getBoolean("IS_AVAILABLE"))
                {
                    // When the report's devices are not available, COUNT is forced to the string
                    // "0", replacing whatever number or abbreviation getCountJson produced.
                    countJSON.put("COUNT", "0");
                }
            }
            responseJson.put("COUNT", countJSON);
            responseJson.put("REDIRECT_LINK", headerDataRow.get("REDIRECT_LINK"));
            // REDIRECT_LINK_TEXT is stored as a resource key and is translated here.
            responseJson.put("REDIRECT_LINK_TEXT", ProductBundle.getInstance().getString((String) headerDataRow.get("REDIRECT_LINK_TEXT")));
        }
    }

    /**
     * Turns a handler's count result into the COUNT object and requires SQL_TYPE in json. For
     * "multi" reports it returns the second cell of the first table row. For all other reports it
     * returns the handler's own JSON after the formatter's conversion has run.
     */
    private static JSONObject getCountJson(JSONObject json, Long queryId) throws Exception{
        int sqlType = json.getInt("SQL_TYPE");
        String formatterClass = json.optString("FORMATTER_CLASS", null);
        JSONObject countJson = GetDashboardData.getInstance(sqlType).getCountJson(json, queryId);
        String reportType = countJson.optString("REPORT_TYPE", null);
        if(reportType != null && reportType.equalsIgnoreCase("multi")){
            JSONArray rows = countJson.getJSONObject("TABLE_DATA").getJSONArray("ROWS");
            // Expects at least one row with at least two cells: cell 0 carries REPORT_ID and cell
            // 1 carries VALUE.
            JSONArray firstRow = rows.getJSONArray(0);
            JSONObject returnJson = firstRow.getJSONObject(1);
            long count = returnJson.getLong("VALUE");
            // Large values are shortened with integer division. 250000 becomes "250K", 100000000
            // becomes "100000K", and 150000000 becomes "150M". Values of 100000 and below stay
            // numeric.
            returnJson.put("COUNT", count>100000?(((count>100000000)?(Long.toString(count/1000000)+"M"):(Long.toString(count/1000)+"K"))):count);
            returnJson.put("REPORT_ID", firstRow.getJSONObject(0).getLong("REPORT_ID"));
            // Only multi results are marked for drill-down; the single-value branch does not set
            // this flag.
            returnJson.put("enableDrillDown", true);
            return returnJson;
        }
        else{
            long count = countJson.getLong("COUNT");
            CallBackArguments callBackArguments = new CallBackArguments();
            callBackArguments.put("COUNT", count);
            callBackArguments.put("OPERATION","CONVERT");
            callBackArguments.put("DATA_JSON", countJson);
            // The handler is chosen by FORMATTER_CLASS, which is null when none was configured.
            // countJson is passed as DATA_JSON and that same object is returned, so any change the
            // handler makes to it reaches the caller.
            DefaultConversionHandler dataConverterClass = DefaultConversionHandler.getInstance(formatterClass);
            dataConverterClass.convert(callBackArguments);
            return countJson;
        }
    }
}
