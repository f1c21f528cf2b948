/*
 * Imports database log collection filter profiles for one action,
 * "ImportMultipleDBFilterProfiles", named by ACTION in the JSON of the "request" parameter. The
 * servlet passes the HTTP request, the parsed JSON and the caller's user ID to
 * LogCollectionFilterManager. It reads back a JSON object that holds a STATUS_CODE and,
 * optionally, a "response" payload. Status 0 adds a success message, and any other code becomes
 * the response status. A missing parameter, any other action or any exception gives status 7427.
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

public class LogCollectionFilterImportServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
        // The reply uses the plain-or-HTML content type instead of the JSON type used by the other
        // servlets.
        elarequestHandler.setContentType(ResponseType.PLAINORHTML);
        String requestString = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (requestString != null) {
            try {
                JSONObject requestJSONObject = new JSONObject(requestString);
                String actionToDo = requestJSONObject.optString("ACTION", null);
                int status = 0;
                switch (actionToDo) {
                    case "ImportMultipleDBFilterProfiles":
                        // Unlike the other servlets here, this one gives the manager the
                        // HttpServletRequest itself, not only the parsed JSON.
                        JSONObject responseObject = LogCollectionFilterManager.importMultipleDBFilterProfiles(request, requestJSONObject, elarequestHandler.getUserID());
                        // getInt throws when STATUS_CODE is absent or not a number. Control then
                        // goes to the catch, which sets status 7427.
                        status = responseObject.getInt("STATUS_CODE");
                        if (status == 0) {
                            responseBuilder.setCustomStatusMsg("ela.statuscode.logcollectionfilter.successfully.imported.filter");
                        }
                        // The payload is copied whenever it is present, so a failed import can
                        // still return details alongside its error status.
                        if (responseObject.has("response")) {
                            responseBuilder.setResponse(responseObject.getJSONObject("response"));
                        }
                        if (status != 0) {
                            // For example, a STATUS_CODE of 3 sets getBaseStatusCode(3) and leaves
                            // out the success message.
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
                        }
                        break;
                    default:
                        throw new Exception();
                }
            } catch (Exception exception) {
                // This replaces any status set above with 7427.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                Logger.getLogger(LogCollectionFilterImportServlet.class.getName()).log(Level.SEVERE, "Exception while getting Log Filter details : ", exception);
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // The response is written once, whichever path ran.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
