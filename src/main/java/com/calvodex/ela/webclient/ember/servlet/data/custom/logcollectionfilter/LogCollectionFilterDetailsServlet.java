/*
 * Serves read-only details for database log collection filters. The JSON in the "request"
 * parameter names an ACTION, and the matching LogCollectionFilterManager call supplies the whole
 * response payload. Three actions are recognized: the default details, the details of a selected
 * filter, and the criteria fields for a log type group. A missing parameter, a missing or unknown
 * ACTION, or any exception from the manager gives status code 7427, and a response is written in
 * every case.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.logcollectionfilter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.settings.admin.logcollectionfilter.LogCollectionFilterManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LogCollectionFilterDetailsServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (requestString != null) {
            try {
                JSONObject requestJSONObject = new JSONObject(requestString);
                String actionToDo = requestJSONObject.optString("ACTION", null);
                int status = 0;
                switch (actionToDo) {
                    // Unlike the other two actions, this one does not use the request JSON.
                    case "GetDefaultDBFilterDetails":
                        responseBuilder.setResponse(LogCollectionFilterManager.getDefaultDetails());
                        break;
                    case "GetSelectedDBFilterDetails":
                        // The request JSON goes to the manager unchanged, so any selection keys
                        // the manager needs must come from the client in that same object.
                        responseBuilder.setResponse(LogCollectionFilterManager.getFilterDetails(requestJSONObject));
                        break;
                    case "GetDBFilterFieldsForLogType":
                        responseBuilder.setResponse(LogCollectionFilterManager.getCriteriaFieldsForLogTypeGroup(requestJSONObject));
                        break;
                    default:
                        // An unknown action reaches the catch and becomes status 7427. A missing
                        // ACTION does too, because a switch on null throws.
                        throw new Exception();
                }
                if (status != 0) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
                }
            } catch (Exception exception) {
                // The error status is set and logged, and the response is still written below.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                Logger.getLogger(LogCollectionFilterDetailsServlet.class.getName()).log(Level.SEVERE, "Exception while getting Log Filter details : ", exception);
            }
        } else {
            // With no parameter nothing is looked up, and only the status is sent.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
