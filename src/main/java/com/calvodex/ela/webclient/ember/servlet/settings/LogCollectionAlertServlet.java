/*
 * Servlet that reads, stores and toggles log-collection alert settings, dispatching on the
 * OPERATION field of the JSON "request" parameter to LogCollectionAlertManager. A thrown
 * BaseStatusCode becomes the response status and other exceptions become 7427, then the response
 * is written.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.settings.client.LogCollectionAlertManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LogCollectionAlertServlet extends HttpServlet {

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

                // In demo mode only GET_ALERTS_DETAILS passes, and every other operation, unknown
                // ones included, is rejected with 7426 before any manager call.
                if ((CommonUtil.isDemo()) && !"GET_ALERTS_DETAILS".equals(operation)) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                } else if ("GET_ALERTS_DETAILS".equals(operation)) {
                    LogCollectionAlertManager.getAlertDetails(responseBuilder);
                } else if ("STORE_ALERTS_DETAILS".equals(operation)) {
                    // Both write operations pass the whole request object on, so the fields the
                    // manager reads come straight from the client JSON.
                    LogCollectionAlertManager.storeAlertDetails(reqJsonObject);
                } else if ("ENABLE_DISABLE_ALERT".equals(operation)) {
                    LogCollectionAlertManager.enableDisableAlert(reqJsonObject);
                }
                // Reached after any branch, including an OPERATION that matched none, so an
                // unrecognised operation still reports status 0, while a throw from a manager
                // skips this line.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } catch (BaseStatusCode statusCode) {
                responseBuilder.setStatus(statusCode);
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // The status message is resolved for the request's locale before the response body is
        // written.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());


    }

}
