/*
 * Applies changes to database log collection filter profiles. The JSON in the "request" parameter
 * names an ACTION, and each recognized action goes to a LogCollectionFilterManager method that
 * returns an integer status. A status of 0 sets a success message for that action, and any other
 * value becomes the response status through BaseStatusCode. A missing parameter, a missing or
 * unknown ACTION, or an exception all end with status code 7427. The response is written once at
 * the end in every case, after the status message is resolved for the caller's locale.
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

public class LogCollectionFilterActionServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (requestString != null) {
            try {
                JSONObject requestJSONObject = new JSONObject(requestString);
                // A missing ACTION gives null, and a switch on a null string throws
                // NullPointerException, which the catch turns into status 7427.
                String actionToDo = requestJSONObject.optString("ACTION", null);
                // Starting at 0 matches the success value tested after each manager call.
                int status = 0;
                switch (actionToDo) {
                    case "SaveDBFilterConfiguration":
                        // Only the save action passes the caller's user ID along with the request
                        // JSON.
                        status = LogCollectionFilterManager.saveDBFilterConfiguration(requestJSONObject, elarequestHandler.getUserID());
                        if (status == 0) {
                            responseBuilder.setCustomStatusMsg("ela.statuscode.logcollectionfilter.successfully.created.filter");
                        }
                        break;
                    case "EnableMultipleDBFilterProfiles":
                        // Enable and disable call the same manager method with the whole request
                        // JSON, so the result depends on what that JSON contains. The action name
                        // only picks the success message.
                        status = LogCollectionFilterManager.enableDisableFilters(requestJSONObject);
                        if (status == 0) {
                            responseBuilder.setCustomStatusMsg("ela.statuscode.logcollectionfilter.successfully.enabled.filter");
                        }
                        break;
                    case "DisableMultipleDBFilterProfiles":
                        status = LogCollectionFilterManager.enableDisableFilters(requestJSONObject);
                        if (status == 0) {
                            responseBuilder.setCustomStatusMsg("ela.statuscode.logcollectionfilter.successfully.disabled.filter");
                        }
                        break;
                    case "DeleteMultipleDBFilterProfiles":
                        status = LogCollectionFilterManager.deleteMultipleDBFilterProfiles(requestJSONObject);
                        if (status == 0) {
                            responseBuilder.setCustomStatusMsg("ela.statuscode.logcollectionfilter.successfully.deleted.filter");
                        }
                        break;
                    case "UpdateDBFilterConfiguration":
                        status = LogCollectionFilterManager.updateDBFilterProfile(requestJSONObject);
                        if (status == 0) {
                            responseBuilder.setCustomStatusMsg("ela.statuscode.logcollectionfilter.successfully.updated.filter");
                        }
                        break;
                    default:
                        // The catch below turns an unrecognized action into the generic status
                        // 7427.
                        throw new Exception();
                }
                // Nonzero codes are mapped to a base status. For example, a manager call that
                // returns 5 sets getBaseStatusCode(5) and adds no success message.
                if (status != 0) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
                }
            } catch (Exception exception) {
                // Any exception, including one thrown by a manager call, replaces any status
                // already set with 7427.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                Logger.getLogger(LogCollectionFilterActionServlet.class.getName()).log(Level.SEVERE, "Exception while getting Log Filter details : ", exception);
            }
        } else {
            // Without a "request" parameter no action runs, and only this status is sent.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // resolveStatusMsg is called last so that it sees whichever custom message or status the
        // branches set.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
