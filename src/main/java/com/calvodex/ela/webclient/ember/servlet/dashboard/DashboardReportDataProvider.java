/*
 * Supplies the data model for a report pinned to a dashboard, keyed by the pinned report's UID in
 * componentId. It reads the pinned row and resolves the widget's request parameters and the user's
 * allowed groups into the incoming JSON. For the table module it also runs the report table model
 * to attach the first page of rows. The same JSON object is filled in and returned. When the
 * report or its view is missing, a separate error response is returned instead and isDataAvailable
 * turns false.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.model.ADSUITableModel;
import com.calvodex.ads.fw.common.table.model.ADSUITableModelContainer;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.constants.DashboardModules;
import com.calvodex.ela.server.dashboard.constants.DashboardWidgetParamTarget;
import com.calvodex.ela.server.dashboard.constants.DashboardWidgetParamTypes;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.DashboardClientUtil;

import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardReportDataProvider implements ComponentDataProvider {

    private static final Logger LOGGER = Logger.getLogger(DashboardReportDataProvider.class.getName());
    /**
     * Starts true and is set false only by noReportAvailableResponse. Nothing resets it, so it
     * stays false for the rest of this instance's life.
     */
    private boolean isDataAvailable = true;
    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest httpServletRequest, JSONObject jsonObject) {
        try{
            Long componentId = jsonObject.getLong("componentId");
            long comp_id = jsonObject.getLong("COMP_ID");
            Criteria criteria = new Criteria(Column.getColumn("DashboardPinnedFwReports", "UID"), componentId, 0);
            DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get("DashboardPinnedFwReports", criteria);
            if(dataObject.containsTable("DashboardPinnedFwReports")){
                Row dashboardPinnedReportsRow = dataObject.getRow("DashboardPinnedFwReports");

                Long reportId = (Long) dashboardPinnedReportsRow.get("REPORT_ID");
                Long viewId = (Long) dashboardPinnedReportsRow.get("VIEW_ID");
                if(viewId != null) {
                    // A pinned report tied to a disabled view is treated the same as a missing
                    // report.
                    if(!ReportsUtil.isViewEnabled(viewId)) return noReportAvailableResponse();
                    jsonObject.put("VIEW_ID", viewId);
                }
                jsonObject.put("WIDGET_TYPE", dashboardPinnedReportsRow.get("TYPE"));
                DataObject widgetRequestParamsDO = DashboardUtils.getDashboardWidgetParamDetails(comp_id,  DashboardWidgetParamTarget.REQUEST);

                Iterator widgetRequestParamsRows = widgetRequestParamsDO.getRows("DashboardWidgetVsParams");
                // Each REQUEST-target parameter is resolved by its type from the widget row, the
                // servlet request and jsonObject as built so far. The result is stored under its
                // PARAM_NAME.
                while (widgetRequestParamsRows.hasNext()){
                    Row widgetParamsRow = (Row) widgetRequestParamsRows.next();
                    String paramName  = (String) widgetParamsRow.get("PARAM_NAME");
                    DashboardWidgetParamTypes type = DashboardWidgetParamTypes.getType((Integer) widgetParamsRow.get("PARAM_TYPE"));
                    jsonObject.put(paramName, DashboardClientUtil.getParamValue(type, widgetParamsRow, httpServletRequest, jsonObject));
                }
                // Set after the parameter loop, so the pinned row's report ID wins over any
                // parameter named REPORT_ID.
                jsonObject.put("REPORT_ID", reportId);
                ClientRequestHandler clientRequestHandler = new ClientRequestHandler(httpServletRequest, null);
                Long userId = clientRequestHandler.getUserID();
                Long viewID  = clientRequestHandler.getViewID();
                HttpSession session = clientRequestHandler.getRequest().getSession();
                // Allowed groups are resolved from the session and the user's view-based access,
                // and jsonObject is passed in to receive them.
                CommonUtil.getAllowedGroups(CommonUtil.getViewBasedUserAccessResource(session, userId, viewID), session, jsonObject);
                DashboardModules module = DashboardModules.getModule(jsonObject.optLong("MODULE_ID"));
                // Only the REPORTS_TABLE module gets table data here; other modules return with
                // parameters only. When MODULE_ID is absent, optLong makes it 0.
                if(module.equals(DashboardModules.REPORTS_TABLE)){
                    // Must run after REPORT_ID is stored, because formTableRequest reads it back
                    // and casts it to Long.
                    formTableRequest(jsonObject);
                    ResponseBuilder responseBuilder = new ResponseBuilder();
                    TableUniqueIdentifier tableUniqueIdentifier = new TableUniqueIdentifier(jsonObject, clientRequestHandler.getLocale());
                    JSONObject tableStructure = ClientTableStructureHandler.getTableStructure(tableUniqueIdentifier);
                    ADSUITableModel model = ADSUITableModelContainer.getModel(tableUniqueIdentifier);
                    // The model writes its rows into responseBuilder. The table structure is then
                    // attached to that response, so the client receives layout and data together
                    // under DATA.
                    model.execute(clientRequestHandler, jsonObject, responseBuilder);
                    JSONObject response = responseBuilder.getResponseJson();
                    response.put("TABLE_STRUCTURE", tableStructure);
                    jsonObject.put("DATA", response);
                }
                TimeZone timeZone = clientRequestHandler.getTimeZone();
                jsonObject.put("TIME_ZONE",timeZone);
                if(userId!=null) {
                    jsonObject.put("USER_ID", userId);
                }
            }
            else return noReportAvailableResponse();
        }
        catch (Exception e){
            try {
                // Falls back to the time zone ID the client stored in the session, because the
                // failure may have come before the handler's time zone was read.
                jsonObject.put("TIME_ZONE", CommonUtil.getTimezoneFromOffset((String) httpServletRequest.getSession().getAttribute("clientTimeZoneID")));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            LOGGER.log(Level.INFO, "Exception occurred while getting report data - {0}", e.getMessage());
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Shapes jsonObject into a request for ReportsRawLogsTable. It uses the DATE range, asks for
     * the first 10 rows from position 1 sorted by TIME, and adds a CUSTOM_STRUCTURE that ties the
     * table to this report ID. DATE must be present; otherwise optJSONObject returns null and the
     * chain throws into the caller's catch.
     */
    private void formTableRequest(JSONObject jsonObject){
        jsonObject
                .put("TABLE_NAME", "ReportsRawLogsTable")
                .put("START_TIME", jsonObject.optJSONObject("DATE").optLong("startTime"))
                .put("END_TIME", jsonObject.optJSONObject("DATE").optLong("endTime"))
                .put("STARTFROM", 1)
                .put("LIMIT", 10)
                .put("SORTBY", "TIME");
        Long reportID = (Long)jsonObject.get("REPORT_ID");
        JSONObject customStr = new JSONObject().put("UNIQUE_ID",reportID)
                .put("REQUEST_PARAMS",new JSONObject().put("REPORT_ID",reportID));
        jsonObject.put("CUSTOM_STRUCTURE",customStr);
    }

    /**
     * Builds a new JSON that replaces the widget's data model with the reports error handler
     * component. It also marks this provider as having no data.
     */
    private JSONObject noReportAvailableResponse(){
        JSONObject responseJson = new JSONObject();
        responseJson.put("DATA", new JSONObject().put("REPORT_NOT_AVAILABLE", true));
        responseJson.put("NAME", "dashboard/reports-error-handler");
        responseJson.put("responseType", "JSON");
        isDataAvailable = false;
        return responseJson;
    }
}
