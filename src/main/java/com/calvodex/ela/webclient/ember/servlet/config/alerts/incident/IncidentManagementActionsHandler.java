/*
 * Serves incident-management requests that arrive as a JSON string in the "request" parameter, and
 * dispatches on its OPERATION field to IncidentDataProvider, the notifier refresh steps or
 * ELAIncidentManagementOperationHandler. Each branch fills the shared ResponseBuilder. Only the
 * provider branches return a status code; the other branches leave it at 0. A malformed body or a
 * missing parameter yields 7427, and an unknown or absent operation yields 7429. The built
 * response is always written, localized for the caller.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts.incident;

import com.adventnet.sa.server.nf.IncidentToolConstants;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.alerts.incident.ELAIncidentManagementOperationHandler;
import com.calvodex.ela.server.common.alerts.incident.IncidentDataProvider;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidentManagementActionsHandler extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                // Resolved for every request, though only GET_CUSTOM_INCIDENT_DATA passes the
                // bundle on.
                ADSResourceBundle rb = I18N.getInstance().getBundle(req);

                JSONObject reqJsonObject = new JSONObject(request);

                // A missing OPERATION gives null, and switching on a null String throws
                // NullPointerException, which the generic catch turns into 7429.
                final String operation = reqJsonObject.optString("OPERATION", null);
                // Stays 0 for REFRESH_NOTIFIERS and GET_CUSTOM_INCIDENT_DATA, because only the
                // provider calls return a code.
                int statusCode = 0;
                switch (operation) {

                    case "GET_CONFIGURATION":
                        statusCode = IncidentDataProvider.getConfiguration(responseBuilder);
                        break;

                    case "GET_PROFILES":
                        statusCode = IncidentDataProvider.getProfileDetails(reqJsonObject, responseBuilder);
                        break;

                    case "SAVE_PROFILES":
                        statusCode = IncidentDataProvider.saveProfileDetails(reqJsonObject, responseBuilder);
                        break;
                    case "REFRESH_NOTIFIERS":
                        // Clears the alert cache, then reloads tool settings, then reloads
                        // notifiers. The status stays 0 unless one of these calls throws, which
                        // gives 7429.
                        AlertUtil.clearCache();
                        IncidentToolConstants.getInstance().refreshToolSettings();
                        NotificationManager.getInstance().refreshAllNotifiers();
                        break;

                    case "GET_CUSTOM_INCIDENT_DATA":
                        JSONObject commonIncidentData = new ELAIncidentManagementOperationHandler().getCommonIncidentData(req, rb);
                        responseBuilder.setResponse(commonIncidentData);
                        break;

                    default:
                        // Unknown operation names end here and are answered with 7429 by the
                        // generic catch.
                        throw new UnsupportedOperationException("Not supported yet.");
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(statusCode));
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed request JSON gets the same code, 7427, as a missing request parameter.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                e.printStackTrace();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Runs on every path, including errors, so the client always gets a JSON body with a
        // status message resolved for its locale.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
