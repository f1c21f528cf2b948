/*
 * Offers the same notification-settings reads and writes as the two servlets, but as one method
 * per action instead of a switch on OPERATION, so the caller picks the action by choosing the
 * method. Each method parses the "request" form parameter as JSON and calls a fresh
 * NotificationSettingsHandler. It then collects the result or error status in a ResponseBuilder
 * and writes the JSON reply itself. Every method returns null, so the output is only what was
 * written to the HttpServletResponse. One shared instance comes from getInstance, and it holds no
 * instance fields, so concurrent calls share no state here.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class NotificationSettingsAPI {

    private static final Logger LOGGER = Logger.getLogger(NotificationSettingsAPI.class.getName());
    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees a fully built object.
     */
    private static volatile NotificationSettingsAPI instance = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private NotificationSettingsAPI() {}

    public static NotificationSettingsAPI getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each building one.
        if(instance == null) {
            synchronized (NotificationSettingsAPI.class) {
                if(instance == null) {
                    instance = new NotificationSettingsAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Reads KEY as text and parses it to a long, for example "42" to 42, then puts the handler's
     * configuration under the "CONFIGURATION" key; a non-numeric KEY or a malformed request ends
     * in status 65535 with the exception message.
     */
    public String getConfiguration(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            NotificationSettingsHandler notificationSettingsHandler = new NotificationSettingsHandler();
            JSONObject request = new JSONObject(req.getParameter(NotificationConstants.REQUEST.REQUEST));
            responseBuilder.addKeyPair(NotificationConstants.REQUEST.CONFIGURATION,notificationSettingsHandler.getConfigurations(Long.valueOf(Long.parseLong(request.getString(NotificationConstants.REQUEST.KEY)))));
        }
        catch (BaseStatusCode bsc) {
            // A BaseStatusCode from the handler is kept as the reply status instead of being
            // replaced with the generic code.
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE,"BaseStatusCode Exception :",bsc);
        }
        catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535,exp.getMessage()));
            LOGGER.log(Level.SEVERE,"Exception at NotificationServlet :",exp);
        }

        // The content type is set after the work, just before writing, so it is in place on both
        // success and error paths.
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        // Returns null on every path, because the reply has already been written to resp.
        return null;
    }

    /**
     * Passes the literal GROUP_ID value to getUsers and makes the handler's result the whole
     * response body.
     */
    public String getElements(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            NotificationSettingsHandler notificationSettingsHandler = new NotificationSettingsHandler();
            JSONObject request = new JSONObject(req.getParameter(NotificationConstants.REQUEST.REQUEST));
            responseBuilder.setResponse(notificationSettingsHandler.getUsers(request.getString("GROUP_ID")));
        }
        catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE,"BaseStatusCode Exception :",bsc);
        }
        catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535,exp.getMessage()));
            LOGGER.log(Level.SEVERE,"Exception at NotificationServlet :",exp);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Passes the literal SEARCH_VALUE text to getContactSuggestion; the result becomes the whole
     * response body.
     */
    public String getSuggestion(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            NotificationSettingsHandler notificationSettingsHandler = new NotificationSettingsHandler();
            JSONObject request = new JSONObject(req.getParameter(NotificationConstants.REQUEST.REQUEST));
            responseBuilder.setResponse(notificationSettingsHandler.getContactSuggestion(request.getString("SEARCH_VALUE")));
        }
        catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE,"BaseStatusCode Exception :",bsc);
        }
        catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535,exp.getMessage()));
            LOGGER.log(Level.SEVERE,"Exception at NotificationServlet :",exp);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Updates one column: COLUMN_NAME and VALUE are read as strings, and KEY with getLong, which
     * accepts a number or numeric text; the handler's JSON becomes the response.
     */
    public String update(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            NotificationSettingsHandler notificationSettingsHandler = new NotificationSettingsHandler();
            JSONObject request = new JSONObject(req.getParameter(NotificationConstants.REQUEST.REQUEST));
            JSONObject response = notificationSettingsHandler.updateNotificationDetails(request.getString(NotificationConstants.REQUEST.COLUMN_NAME),request.getString(NotificationConstants.REQUEST.VALUE),request.getLong(NotificationConstants.REQUEST.KEY));
            responseBuilder.setResponse(response);
        }
        catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE,"BaseStatusCode Exception :",bsc);
        }
        catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535,exp.getMessage()));
            LOGGER.log(Level.SEVERE,"Exception at NotificationServlet :",exp);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Unlike the update servlet's SAVE_CONFIGURATION, this reads CONFIGURATION with getJSONObject,
     * so it must be a nested JSON object rather than a string of JSON; no body is set, so the
     * reply carries only the status.
     */
    public String saveConfiguration(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            NotificationSettingsHandler notificationSettingsHandler = new NotificationSettingsHandler();
            JSONObject request = new JSONObject(req.getParameter(NotificationConstants.REQUEST.REQUEST));
            notificationSettingsHandler.saveConfigurations(Long.parseLong(request.getString(NotificationConstants.REQUEST.KEY)),request.getJSONObject(NotificationConstants.REQUEST.CONFIGURATION));
        }
        catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE,"BaseStatusCode Exception :",bsc);
        }
        catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535,exp.getMessage()));
            LOGGER.log(Level.SEVERE,"Exception at NotificationServlet :",exp);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
