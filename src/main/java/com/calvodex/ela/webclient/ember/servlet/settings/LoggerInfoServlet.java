/*
 * Servlet that returns or stores server logger settings, dispatching on the OPERATION field of the
 * JSON "request" parameter to LoggerSettingsManager. GET_LOGGER_DETAILS adds five key pairs to the
 * response, and STORE_LOGGER_DETAILS passes the nested "data" object to the manager and uses the
 * status it returns.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.settings.loglevelsettings.LoggerSettingsManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LoggerInfoServlet extends HttpServlet {

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String req = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (req != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(req);
                elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
                String operation = reqJsonObject.optString("OPERATION", null);

                // No other operation is handled, and any other value writes a response with
                // nothing added.
                if ("GET_LOGGER_DETAILS".equals(operation)) {
                    responseBuilder.addKeyPair("LOGGER_NAMES", LoggerSettingsManager.getLoggerNames());
                    responseBuilder.addKeyPair("LOGGER_LEVEL", (Object) LoggerSettingsManager.getLogLevel());
                    responseBuilder.addKeyPair("SELECTED_LOG_DATA_LEVEL", LoggerSettingsManager.getSelectedLogDataLevel());
                    responseBuilder.addKeyPair("LOGGER_STORED", LoggerSettingsManager.getStoredLogger());
                    responseBuilder.addKeyPair("SERVER_LOG_RETENTION", LoggerSettingsManager.getLogRetention());
                } else if ("STORE_LOGGER_DETAILS".equals(operation)) {
                    // getJSONObject throws if "data" is missing or is not an object, and that
                    // exception lands in the catch below.
                    responseBuilder.setStatus(LoggerSettingsManager.storeLoggerDetails(reqJsonObject.getJSONObject("data")));
                }
            } catch (Exception exp) {
                // The exception is only printed to standard error, and the response is still
                // written with whatever status and pairs were set before the failure.
                exp.printStackTrace();
            }
        } else {
            // Only a missing "request" parameter sets 7427 here.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

}
