/*
 * Serves write requests for notification settings over HTTP POST, dispatching on the OPERATION of
 * the JSON in the "request" form parameter to a new NotificationSettingsHandler. UPDATE changes
 * one named column of one notification and returns the handler's JSON. SAVE_CONFIGURATION stores a
 * whole configuration and returns no body beyond the status. The reply is written after the try
 * block on success and failure alike.
 */
package com.calvodex.itsf.common.notification.servlets;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.notification.NotificationSettingsHandler;
import com.calvodex.itsf.common.notification.constants.NotificationConstants;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class NotificationDataUpdateServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(NotificationDataUpdateServlet.class.getName());

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            NotificationSettingsHandler notificationSettingsHandler = new NotificationSettingsHandler();
            JSONObject request = new JSONObject(req.getParameter(NotificationConstants.REQUEST.REQUEST));
            String operation = request.getString(NotificationConstants.REQUEST.OPERATION);
            switch (operation) {
                case "UPDATE":
                    // getLong accepts KEY as a JSON number or as numeric text; COLUMN_NAME and
                    // VALUE must both be present, or the JSONException ends in the generic status.
                    JSONObject response = notificationSettingsHandler.updateNotificationDetails(request.getString(NotificationConstants.REQUEST.COLUMN_NAME),request.getString(NotificationConstants.REQUEST.VALUE),request.getLong(NotificationConstants.REQUEST.KEY));
                    responseBuilder.setResponse(response);
                    break;
                case "SAVE_CONFIGURATION":
                    // KEY is read as text and parsed with Long.parseLong, and CONFIGURATION is
                    // read as text and parsed again into its own JSONObject, unlike
                    // NotificationSettingsAPI.saveConfiguration, which reads a nested object.
                    notificationSettingsHandler.saveConfigurations(Long.parseLong(request.getString(NotificationConstants.REQUEST.KEY)),new JSONObject(request.getString(NotificationConstants.REQUEST.CONFIGURATION)));
                    break;
                // Unknown operations change nothing and return the default status.
                default:
                    break;
            }
        }
        catch (BaseStatusCode bsc) {
            // Kept ahead of the generic catch, so the handler's own status reaches the client
            // unchanged.
            responseBuilder.setStatus(bsc);
            logger.log(Level.SEVERE,"BaseStatusCode Exception :",bsc);
        }
        catch (Exception exp) {
            // Other failures get the fixed code 65535 with the exception message.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535,exp.getMessage()));
            logger.log(Level.SEVERE,"Exception at NotificationServlet :",exp);
        }

        // Written on every path, with the status text resolved for the request's locale.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
