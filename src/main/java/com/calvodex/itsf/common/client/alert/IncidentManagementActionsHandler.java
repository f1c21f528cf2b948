/*
 * Handles incident-management actions sent by POST. After parsing the "request" JSON and
 * validating the user and OPERATION, an if-else chain sends configuration and profile reads and
 * saves to IncidentDataProvider. Those methods fill the ResponseBuilder and return the status code
 * to report. The incident-management operation object from IncidentManagementUtil has its cache
 * cleared after a profile save or a notifier refresh, and it supplies the data for
 * GET_CUSTOM_INCIDENT_DATA. Every branch only records a code, and one setStatus call after the
 * chain applies it. A missing parameter gives 7427.
 */
package com.calvodex.itsf.common.client.alert;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.IncidentManagementOperationInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.alert.incident.IncidentDataProvider;
import com.calvodex.itsf.common.alert.util.AlertUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidentManagementActionsHandler extends HttpServlet {
    
    private static final Logger LOGGER = Logger.getLogger(IncidentManagementActionsHandler.class.getName());
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        if (request != null) {
            try {
                
                // The localized bundle comes from the request and is passed to the provider and
                // handler calls that build display text.
                ADSResourceBundle rb = I18N.getInstance().getBundle(req);
                
                JSONObject reqJsonObject = new JSONObject(request);
                String operation = reqJsonObject.getString("OPERATION");
                // No branch matches an unknown OPERATION, so it keeps this default and is reported
                // as 7427.
                int statusCode = 7427;
                Long userId = requestHandler.getUserID();
                
                // Any failure in this check is signaled only by a thrown BaseStatusCode, because
                // the returned value is not used.
                AlertUtil.isValidRequest(userId, operation);
                
                // getIncidentManagementOperationObj may return null. Each branch checks for that
                // and then continues without cache clearing or custom data.
                IncidentManagementOperationInterface handler = null;
                if ("GET_CONFIGURATION".equals(operation)) {
                    statusCode = IncidentDataProvider.getConfiguration(responseBuilder, rb);
                } else if ("GET_PROFILES".equals(operation)) {
                    statusCode = IncidentDataProvider.getProfileDetails(reqJsonObject, responseBuilder, rb);
                } else if ("SAVE_PROFILES".equals(operation)) {
                    statusCode = IncidentDataProvider.saveProfileDetails(reqJsonObject, responseBuilder);
                    // The cache is cleared only after saveProfileDetails returns, and this happens
                    // whatever code it returned. If the save throws, the cache is left as it was.
                    handler = IncidentManagementUtil.getIncidentManagementOperationObj();
                    if (handler != null) {
                        handler.clearCache();
                    }
                } else if ("REFRESH_NOTIFIERS".equals(operation)) {
                    handler = IncidentManagementUtil.getIncidentManagementOperationObj();
                    if (handler != null) {
                        handler.clearCache();
                    }
                    // REFRESH_NOTIFIERS reports 0 even when no operation object exists and nothing
                    // was cleared.
                    statusCode = 0;
                } else if ("GET_CUSTOM_INCIDENT_DATA".equals(operation)) {
                    handler = IncidentManagementUtil.getIncidentManagementOperationObj();
                    if(handler != null) {
                        JSONObject response = handler.getCommonIncidentData(req, rb);
                        responseBuilder.setResponse(response);
                    }
                    // Status 0 is reported even when the handler is null and no response body was
                    // set.
                    statusCode = 0;
                }
                
                // This is the single place where the status is applied, using the code chosen by
                // the branch above or the 7427 default.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(statusCode));
                
            } catch (BaseStatusCode e) {
                responseBuilder.setStatus(e);
            } catch (JSONException e) {
                // JSONException, from malformed text or a missing OPERATION, maps to 7427. Every
                // other exception maps to 7429. Both are logged at INFO with only the message,
                // without the stack trace.
                LOGGER.log(Level.INFO, e.getMessage());
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage());
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
