/*
 * Serves read requests for notification settings over HTTP POST. It parses the JSON in the
 * "request" form parameter, picks an action by its OPERATION value and passes the arguments to a
 * new NotificationSettingsHandler. Results and failures both go into one ResponseBuilder, which is
 * written as JSON after the try block, so every call gets a reply.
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

public class NotificationDataRetrieverServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(NotificationDataRetrieverServlet.class.getName());

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
        // The content type is set before any work, so it also holds on the error paths.
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            NotificationSettingsHandler notificationSettingsHandler = new NotificationSettingsHandler();
            // Malformed JSON or a missing OPERATION key throws JSONException, which falls to the
            // generic catch below.
            JSONObject request = new JSONObject(req.getParameter(NotificationConstants.REQUEST.REQUEST));
            String operation = request.getString(NotificationConstants.REQUEST.OPERATION);
            switch (operation) {
                case "GET_CONFIGURATION":
                // The configuration goes under the key "CONFIGURATION"; KEY is read as text and
                // parsed, so "42" gives 42, while non-numeric text throws NumberFormatException.
                responseBuilder.addKeyPair(NotificationConstants.REQUEST.CONFIGURATION,notificationSettingsHandler.getConfigurations(Long.valueOf(Long.parseLong(request.getString(NotificationConstants.REQUEST.KEY)))));
                break;
                case "GET_ELEMENTS":
                // GROUP_ID here and SEARCH_VALUE below are literal keys, not constants.
                responseBuilder.setResponse(notificationSettingsHandler.getUsers(request.getString("GROUP_ID")));
                break;
                case "GET_SUGGESTION":
                responseBuilder.setResponse(notificationSettingsHandler.getContactSuggestion(request.getString("SEARCH_VALUE")));
                break;
                // An unknown operation adds nothing, so the reply carries only the builder's
                // default status.
                default:
                break;
            }
        }
        catch (BaseStatusCode bsc) {
            // Caught before the generic handler, so a status raised by the handler is reported as
            // is.
            responseBuilder.setStatus(bsc);
            logger.log(Level.SEVERE,"BaseStatusCode Exception :",bsc);
        }
        catch (Exception exp) {
            // Any other failure is reported with the fixed code 65535 and the exception's message.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535,exp.getMessage()));
            logger.log(Level.SEVERE,"Exception at NotificationServlet :",exp);
        }

        // Runs on every path; the status message is resolved for the request's locale before
        // writing.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
