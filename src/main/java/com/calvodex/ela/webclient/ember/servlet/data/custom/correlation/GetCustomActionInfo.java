/*
 * Returns the fields for building custom correlation criteria, selected by the TYPE field of the
 * JSON "request" parameter. For one custom action it also returns that action's saved details
 * alongside those fields.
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

public class GetCustomActionInfo extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp, true);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        if (request != null) {
            try {
                JSONObject requestInfo = new JSONObject(request);
                // A missing TYPE makes this null; the switch then throws and the catch reports
                // 7427.
                String type = requestInfo.optString("TYPE", null);
                switch (type) {
                    case "GET_CUSTOM_CRITERIA_FIELDS":
                        // getAllFields receives the builder as well as the whole request, with
                        // false as its third argument.
                        responseBuilder.addKeyPair("CRITERIA_FIELDS", CorrelationUtil.getAllFields(requestInfo, responseBuilder, false));
                        break;
                    case "GET_CUSTOM_ACTTION_INFO":
                        // ACTION_DETAILS is added before CRITERIA_FIELDS. A missing or non-numeric
                        // ACTION_ID throws here, so neither key is added and the status becomes
                        // 7427.
                        responseBuilder.addKeyPair("ACTION_DETAILS", CorrelationUtil.getCustomActionInfo(requestInfo.getLong("ACTION_ID")));
                        responseBuilder.addKeyPair("CRITERIA_FIELDS", CorrelationUtil.getAllFields(requestInfo, responseBuilder, false));
                        break;
                }
            } catch (Exception ex) {
                // Any failure, whether in parsing or in the helpers, is reported as 7427, and the
                // response is still written below.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
