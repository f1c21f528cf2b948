/*
 * Returns one configured correlation rule as JSON. The TYPE field of the "request" parameter picks
 * the operation, and for CONFIGUREDACTIONS the rule for RULE_ID is fetched for the caller's locale
 * and user and returned under RULE.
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

public class GetCorrRuleInfo extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp, true);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject requestInfo = new JSONObject(request);
                // optString with a null default leaves type null when TYPE is absent. Switching on
                // null throws NullPointerException, which the catch turns into status 7427.
                String type = requestInfo.optString("TYPE", null);
                switch (type) {
                    case "CONFIGUREDACTIONS":
                        // getLong throws when RULE_ID is missing or not numeric, which also ends
                        // in 7427.
                        responseBuilder.addKeyPair("RULE", CorrelationUtil.getConfiguredCorrelationRule(requestInfo.getLong("RULE_ID"), elarequestHandler.getLocale(), elarequestHandler.getUserID()));
                        break;

                }
            } catch (Exception ex) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // The response is written on every path, whether it carries RULE or a status.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

}
