/*
 * Serves the user-audit notification settings over POST by dispatching on the TYPE field of the
 * JSON "request" parameter to UserAuditNotificationHandler. IS_NOTIFIED, VIEW and SAVE are matched
 * case-insensitively, and each puts the handler's result in the response with status 0. VIEW and
 * SAVE receive the whole request JSON. An unknown TYPE or a missing request yields a FAILED body
 * with status 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.technician.audit.notification;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.technician.audit.notification.UserAuditNotificationHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class UserAuditNotificationConfigServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                // A missing TYPE gives null, and the equalsIgnoreCase call below then throws
                // NullPointerException. The generic catch sets 7427 without the FAILED body that
                // the else branch adds.
                String method=reqJsonObject.optString("TYPE",null);
                if(method.equalsIgnoreCase("IS_NOTIFIED")) {
                    responseBuilder.setResponse(UserAuditNotificationHandler.isNotificationEnabled());
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
                else if (method.equalsIgnoreCase("VIEW")){
                    responseBuilder.setResponse(UserAuditNotificationHandler.viewConfigurations(reqJsonObject));
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
                else if(method.equalsIgnoreCase("SAVE")){
                    responseBuilder.setResponse(UserAuditNotificationHandler.saveConfigurations(reqJsonObject));
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
                else{
                    // The FAILED body is set before the throw, so it stays in the builder; the
                    // BaseStatusCode catch replaces only the status.
                    responseBuilder.setResponse(new JSONObject().put("STATUS","FAILED").put("STATUS_MESSAGE","ember.useraudit.notification.invalid_parameters"));
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (BaseStatusCode e) {
                // Keeps the code of the thrown status, which is 7427 for the unknown-TYPE branch.
                responseBuilder.setStatus(e);
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                e.printStackTrace();
            }
        } else {
            // Gives the same FAILED body and 7427 status as an unknown TYPE, so both errors reach
            // the client in one shape.
            try{
                responseBuilder.setResponse(new JSONObject().put("STATUS","FAILED").put("STATUS_MESSAGE","ember.useraudit.notification.invalid_parameters"));
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));

            }catch(Exception e){
                e.printStackTrace();
            }

        }
        // Written on every path, with the status message resolved for the caller's locale.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

}
