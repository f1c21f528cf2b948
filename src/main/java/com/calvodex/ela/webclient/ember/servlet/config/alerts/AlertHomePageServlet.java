/*
 * Serves the alert home page: doPost saves the user's chosen view fields, and doGet answers read
 * operations such as tool data, single alerts, more details, threshold alerts, alert fields,
 * category counts and view fields. Both parse the JSON request parameter, branch on its OPERATION,
 * fill a ResponseBuilder and write it in the caller's locale, even when the operation is unknown
 * or fails. Reads of an alert or incident first check that the caller is an administrator or may
 * view that alert, or may view the incident when one is given. Failing the check throws
 * BaseStatusCode 7426.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.alerts.AlertFieldHandler;
import com.calvodex.ela.server.common.alerts.AlertFilterOptions;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertHomePageServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(AlertHomePageServlet.class.getName());

    /**
     * Only SAVE_VIEW_FIELDS is handled, and the save result becomes status 0 on success or 1
     * otherwise. JSON errors and a null OPERATION, which makes the String switch throw
     * NullPointerException, are only printed, leaving the builder's default response.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        JSONObject reqJSONObject;
        String request = requestHandler.getRequestParameter("request");
        if (request != null) {
            try {
                reqJSONObject = new JSONObject(request);
                Long userId = requestHandler.getUserID();
                String operation = reqJSONObject.optString("OPERATION", null);
                switch (operation) {
                    case "SAVE_VIEW_FIELDS":
                        JSONArray fieldsList = reqJSONObject.getJSONArray("FIELDS");
                        boolean status = AlertFieldHandler.saveViewFields(userId, fieldsList, requestHandler.getLocale());
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status ? 0 : 1));
                        break;
                    default:
                        break;
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * Any BaseStatusCode thrown by an operation, including the access denials, becomes the
     * response status. Every other exception, such as a null OPERATION or a non-numeric incident
     * ID, is logged and becomes status 1.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject reqJSONObject;
        JSONObject result;
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        if (request != null) {
            JSONArray resultArr = new JSONArray();
            try {
                reqJSONObject = new JSONObject(request);
                String dateFormat = DateFormatUtil.getDisplayDateformat();
                Long userId = requestHandler.getUserID();
                TimeZone timeZone = requestHandler.getTimeZone();
                String operation = reqJSONObject.optString("OPERATION", null);
                boolean isAdmin = requestHandler.isAdministrator();
                switch (operation) {
                    case "GETTOOLDATA":
                        // No per-alert check here: the options handler receives isAdmin and userId
                        // and fills responseBuilder itself.
                        AlertFilterOptions.getAlertToolData(isAdmin, userId, responseBuilder);
                        break;
                    case "GETALERT":
                        // Administrators skip the per-alert check; other users need view access to
                        // the given ALERTID, or 7426 is thrown.
                        if (isAdmin || AlertUtil.checkAlertViewAccess(reqJSONObject.optString("ALERTID", null), userId)) {
                            result = AlertEditAndUpdateHandler.getAlertDocData(userId, reqJSONObject, requestHandler.getTimeZone(), dateFormat, requestHandler.getLocale());
                            responseBuilder.setResponse(result);
                        } else throw BaseStatusCode.getBaseStatusCode(7426);
                        break;
                    case "GETMOREDETAILS":
                        // With an INCIDENT_ID, only incident view access is checked, even for
                        // administrators; without one, the GETALERT rule applies. A passing check
                        // continues to the shared details call below.
                        String incidentId = reqJSONObject.optString("INCIDENT_ID", null);
                        if (incidentId == null) {
                            if (isAdmin || AlertUtil.checkAlertViewAccess(reqJSONObject.optString("ALERTID", null), userId)) {
                            } else {
                                throw BaseStatusCode.getBaseStatusCode(7426);
                            }
                        } else if (!IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedForViewIncident(userId, Long.parseLong(incidentId))) {
                            throw BaseStatusCode.getBaseStatusCode(7426);
                        }
                        AlertEditAndUpdateHandler.getMoreDetails(userId, reqJSONObject, responseBuilder, requestHandler.getTimeZone(), dateFormat, requestHandler.getLocale());
                        break;
                    // Uses the same access rule as GETMOREDETAILS, but the threshold lookup itself
                    // receives no user ID.
                    case "GET_THRESHOLD_ALERTS":
                        String incident = reqJSONObject.optString("INCIDENT_ID", null);
                        if (incident == null) {
                            if (isAdmin || AlertUtil.checkAlertViewAccess(reqJSONObject.optString("ALERTID", null), userId)) {
                            } else {
                                throw BaseStatusCode.getBaseStatusCode(7426);
                            }
                        } else if (!IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedForViewIncident(userId, Long.parseLong(incident))) {
                            throw BaseStatusCode.getBaseStatusCode(7426);
                        }
                        AlertEditAndUpdateHandler.getThresholdAlerts(reqJSONObject, requestHandler.getTimeZone(), dateFormat,
                                responseBuilder, requestHandler.getLocale());
                        break;
                    case "GET_ALERT_FIELD":
                        // ALERTID must hold a JSON array string here, so one check covers several
                        // alerts; a missing key throws JSONException, which is reported as status
                        // 1.
                        if (isAdmin || AlertUtil.checkAlertViewAccess(new JSONArray(reqJSONObject.getString("ALERTID")), userId)) {
                            AlertEditAndUpdateHandler.getAlertField(reqJSONObject, responseBuilder, reqJSONObject.optString("ALERT_FIELD", null));
                        } else throw BaseStatusCode.getBaseStatusCode(7426);
                        break;
                    case "GET_ALERT_CATEGORY_DATA":
                        // DATE must be an object whose startTime and endTime are read with
                        // getLong, so a missing value throws. Counts are computed for the caller's
                        // time zone and user, then returned under alertWidgetCount with status 0.
                        String criteria = reqJSONObject.optString("criteria", null);
                        JSONObject date = reqJSONObject.getJSONObject("DATE");
                        Long startTime = date.getLong("startTime");
                        Long endTime = date.getLong("endTime");
                        resultArr = AlertCategoryDataRetriever.getCategoryBasedCount(criteria, startTime, endTime, timeZone, userId);
                        responseBuilder.addKeyPair("alertWidgetCount", resultArr);
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        break;
                    case "GET_VIEW_FIELDS":
                        // TABLE_NAME may be absent, in which case null is passed to the field
                        // lookup.
                        String tableName = reqJSONObject.optString("TABLE_NAME", null);
                        result = AlertFieldHandler.getViewFields(userId, tableName);
                        responseBuilder.setResponse(result);
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        break;
                    // Unknown operations set nothing, so the builder's default response is
                    // written.
                    default:
                        break;
                }
            } catch (BaseStatusCode baseStatusCode) {
                responseBuilder.setStatus(baseStatusCode);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred while execution Alert Home Page Operations", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
            }
        }
        // Also reached when the request parameter is missing, giving the builder's default
        // response.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

}
