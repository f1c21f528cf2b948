/*
 * Returns the schedule details of one correlation export for the calling user, in the user's
 * locale and time zone, when the JSON "request" parameter has TYPE GET_SCHEDULE_INFO. Every other
 * case, including a missing parameter, ends in status 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.correlation;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetCorrelationScheduleInfo extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject requestInfo = new JSONObject(request);
                // An absent TYPE gives null, which makes the switch throw and lands in the catch.
                String type = requestInfo.optString("TYPE", null);
                switch (type) {
                    case "GET_SCHEDULE_INFO":
                        // EXPORT_ID must be present and numeric; otherwise getLong throws and the
                        // catch sets 7427.
                        responseBuilder.addKeyPair("SCHEDULE_DETAILS", CorrelationUtil.getScheduleInfo(elarequestHandler.getUserID(), requestInfo.getLong("EXPORT_ID"), elarequestHandler.getLocale(), elarequestHandler.getTimeZone()));
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (Exception ex) {
                // This single catch replaces every failure with 7427, so a status code thrown by
                // the helper is not passed on.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
