/*
 * Produces the data for a dashboard widget backed by an ADS UI table. It builds a request JSON
 * from the widget's stored REQUEST parameters and fills in the table name. It then runs the
 * matching ADSUITableModel into a ResponseBuilder, rewrites each result row using the widget's
 * RESPONSE parameters, and can attach custom no-data text. The incoming jsonObject is both input
 * and output: fields such as TIME_ZONE and DATA are added to it and it is returned.
 * isDataAvailable is instance state that is only ever set to false here, so once one call fails,
 * later reads on the same instance report false.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.model.ADSUITableModel;
import com.calvodex.ads.fw.common.table.model.ADSUITableModelContainer;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.DashboardWidgetsCache;
import com.calvodex.ela.server.dashboard.constants.DashboardWidgetParamTarget;
import com.calvodex.ela.server.dashboard.constants.DashboardWidgetParamTypes;
import com.calvodex.ela.webclient.ember.common.util.DashboardClientUtil;

import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardADSUITableDataProvider implements ComponentDataProvider {

    /**
     * Starts true and is cleared by either catch in getDataModel. Nothing in this class sets it
     * back to true.
     */
    private boolean isDataAvailable = true;

    @Override
    public boolean isDataAvailable() {
        return this.isDataAvailable;
    }

    private static final Logger LOGGER = Logger.getLogger(DashboardADSUITableDataProvider.class.getName());

    @Override
    public JSONObject getDataModel(HttpServletRequest httpServletRequest, JSONObject jsonObject) {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // These reads sit outside the try, so a missing containerId or COMP_ID propagates to the
        // caller instead of clearing isDataAvailable.
        Long containerId = jsonObject.getLong("containerId");
        Long componentId = jsonObject.getLong("COMP_ID");
        // CONTAINER_ID is added before any work so that the error path, which returns this same
        // response object, still carries it.
        JSONObject response = responseBuilder.getResponseJson().put("CONTAINER_ID", containerId);
        try {
            JSONObject request = new JSONObject();
            // The table id comes from "componentId", while parameter lookups below use COMP_ID.
            request.put("TABLE_ID", jsonObject.get("componentId"));
            TimeZone timeZone = CommonUtil.getTimezoneFromOffset((String) httpServletRequest.getSession().getAttribute("clientTimeZoneID"));
            // Stored on jsonObject so that the parameter resolvers below, which receive
            // jsonObject, can use the client's time zone.
            jsonObject.put("TIME_ZONE", timeZone);

            DataObject widgetRequestParamsDO = DashboardUtils.getDashboardWidgetParamDetails(componentId, DashboardWidgetParamTarget.REQUEST);
            Iterator widgetRequestParamsRows = widgetRequestParamsDO.getRows("DashboardWidgetVsParams");
            // Each REQUEST parameter row is resolved by its type against the servlet request and
            // jsonObject. A later row with the same PARAM_NAME overwrites an earlier one.
            while (widgetRequestParamsRows.hasNext()) {
                Row widgetParamsRow = (Row) widgetRequestParamsRows.next();
                String paramName = (String) widgetParamsRow.get("PARAM_NAME");
                DashboardWidgetParamTypes type = DashboardWidgetParamTypes.getType((Integer) widgetParamsRow.get("PARAM_TYPE"));
                request.put(paramName, DashboardClientUtil.getParamValue(type, widgetParamsRow, httpServletRequest, jsonObject));
            }

            JSONObject allowedWidgets = jsonObject.optJSONObject("allowedWidgets");
            // Rejects with 7426 only when ACTION is non-empty, allowedWidgets is present, and its
            // entry for that action is not true. For example, ACTION "X" with {"X":false} or
            // without an "X" key is rejected, while a missing allowedWidgets allows everything.
            if(!request.optString("ACTION").isEmpty() && (allowedWidgets!=null && !allowedWidgets.optBoolean(request.optString("ACTION")))) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }

            request.put("DASHBOARD_CALL", true);
            // Must run after the parameter loop, because a parameter may already have supplied
            // TABLE_NAME, which skips the database lookup.
            setADSTableName(request);
            jsonObject.put("showLastUpdatedTime",request.optBoolean("SHOWLASTUPDATEDTIME"));
            jsonObject.put("containerClass",request.optString("CONTAINER_CLASS"));
            // A null response is passed because this handler is used only for the user, view,
            // session and locale.
            ClientRequestHandler clientRequestHandler = new ClientRequestHandler(httpServletRequest, null);
            Long userId = clientRequestHandler.getUserID();
            Long viewID = clientRequestHandler.getViewID();
            HttpSession session= clientRequestHandler.getRequest().getSession();

            CommonUtil.getAllowedGroups(CommonUtil.getViewBasedUserAccessResource(session, userId, viewID), session, jsonObject);

            if (request.optBoolean("GETPROVIDERID")) {
                CorrelationUtil.getcustomStructure(request.getString("DISPLAY_NAME"), request);
            }

            // The model is chosen from the finished request plus the locale, so every field the
            // request needs must already be set at this point.
            TableUniqueIdentifier tableUniqueIdentifier = new TableUniqueIdentifier(request, clientRequestHandler.getLocale());
            ADSUITableModel model = ADSUITableModelContainer.getModel(tableUniqueIdentifier);
            model.execute(clientRequestHandler, request, responseBuilder);

            DataObject widgetResponseParamsDO = DashboardUtils.getDashboardWidgetParamDetails(componentId, DashboardWidgetParamTarget.RESPONSE);
            // Post-processing runs only when RESPONSE parameters exist and the model put a
            // "response" array into the result.
            if (widgetResponseParamsDO.containsTable("DashboardWidgetVsParams") && response.has("response")) {
                for (int i = 0; i < response.getJSONArray("response").length(); i++) {
                    // A fresh iterator is taken for each row because an iterator can be walked
                    // only once.
                    Iterator widgetResponseParamsRows = widgetResponseParamsDO.getRows("DashboardWidgetVsParams");
                    JSONObject temp = response.getJSONArray("response").getJSONObject(i);
                    while (widgetResponseParamsRows.hasNext()) {
                        Row widgetParamsRow = (Row) widgetResponseParamsRows.next();
                        String paramName = (String) widgetParamsRow.get("PARAM_NAME");
                        DashboardWidgetParamTypes type = DashboardWidgetParamTypes.getType((Integer) widgetParamsRow.get("PARAM_TYPE"));
                        // The row itself is passed as the context, so RESPONSE parameters resolve
                        // against row values rather than the widget settings.
                        temp.put(paramName, DashboardClientUtil.getParamValue(type, widgetParamsRow, httpServletRequest, temp));
                    }
                }
            }
            // Custom no-data text applies only outside embedded dashboards, when
            // USE_CUSTOM_NO_DATA_TEXT is the string "true", CUSTOM_NODATA_TEXT is set, and
            // totalCount is 0. getLong throws if totalCount is absent, which sends control to the
            // generic catch.
            if (!jsonObject.optBoolean("isEmbedDashboard") && request.has("USE_CUSTOM_NO_DATA_TEXT") &&
                    (request.getString("USE_CUSTOM_NO_DATA_TEXT").equalsIgnoreCase("true") && request.has("CUSTOM_NODATA_TEXT")) && response.getLong("totalCount") == 0) {
                ProductBundle rb = ProductBundle.getInstance();
                String noDataText = request.getString("CUSTOM_NODATA_TEXT");
                JSONObject noDataJSON = new JSONObject();
                // All bundle keys come from the one base key. For base "abc" the lookups are
                // "abc", "abc.desc", "abc.link.title" and "abc.link.url".
                noDataJSON.put("TITLE", rb.getString(noDataText));
                noDataJSON.put("DESCRIPTION", rb.getString(noDataText + ".desc"));
                JSONObject link = new JSONObject()
                        .put("TITLE", rb.getString(noDataText + ".link.title"))
                        .put("URL", rb.getString(noDataText + ".link.url"))
                        .put("TYPE", 2);
                noDataJSON.put("LINK", link);
                response.put("NO_DATA_CUSTOM_PARAMS", noDataJSON);
            }
            jsonObject.put("DATA", response);
        } catch (BaseStatusCode baseStatusCode) {
            // On a status error the returned object is replaced with a minimal one holding DATA,
            // NAME and responseType, which drops every field added to jsonObject earlier.
            this.isDataAvailable = false;
            responseBuilder.setStatus(baseStatusCode);
            // The custom message is looked up using the key that setStatus left in STATUS_MSG.
            responseBuilder.setCustomStatusMsg(ProductBundle.getInstance().getString(response.getString("STATUS_MSG")));
            jsonObject = new JSONObject().put("DATA", response).put("NAME", DashboardWidgetsCache.getClientComponentName(componentId)).put("responseType", "JSON");
        } catch (Exception e) {
            // Any other failure returns jsonObject as modified so far, with no DATA entry.
            this.isDataAvailable = false;
            LOGGER.log(Level.INFO, "Exception occurred while getting data", e);
        }
        return jsonObject;
    }

    /**
     * Queries ADSUITableDetails by TABLE_ID only when TABLE_NAME is absent, and stores the NAME of
     * the first matching row. A DataAccessException leaves TABLE_NAME unset, and a missing
     * TABLE_ID throws JSONException to the caller.
     */
    private void setADSTableName(JSONObject request) throws JSONException {
        // Look up the table name by table id when it isn't given
        if (!request.has("TABLE_NAME")) {
            Long tableId = request.getLong("TABLE_ID");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableDetails", "TABLEID"), tableId, 0));
            try {
                String name = PersistenceDBUtil.getPersistence().get(selectQuery).getFirstRow("ADSUITableDetails").get("NAME").toString();
                request.put("TABLE_NAME", name);
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
