/*
 * Returns the list of correlation actions, the properties of one action, or the full set of
 * conditions, all in the caller's locale. Which one depends on the TYPE field of the JSON
 * "request" parameter. Each case adds a single key to the response, and the response is written
 * once at the end whether it holds data or a status.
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

public class GetRuleCreationInfo extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp, true);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject requestInfo = new JSONObject(request);
                // An absent TYPE leaves null, which makes the switch throw; the catch maps that to
                // 7427.
                String type = requestInfo.optString("TYPE", null);
                switch (type) {
                    case "COLLECTACTIONS":
                        responseBuilder.addKeyPair("ACTION_LIST", CorrelationUtil.getCorrelationActionList(elarequestHandler.getLocale()));
                        break;
                    case "GET_ACTION_DETAILS":
                        // ACTION_ID must be a number; otherwise getLong throws and ACTION_INFO is
                        // not added.
                        responseBuilder.addKeyPair("ACTION_INFO", CorrelationUtil.getActionProperties(requestInfo.getLong("ACTION_ID"), elarequestHandler.getLocale()));
                        break;
                    case "GET_TOTAL_CONDITION":
                        // This is called with the locale only, whereas GetCorrelationInfo also
                        // passes ScheduleCriteria.SUPPORTED_OPERATIONS for the same key.
                        responseBuilder.addKeyPair("TOTALCONDITION", CorrelationUtil.getTotalCondition(elarequestHandler.getLocale()));
                        break;
                }
            } catch (Exception ex) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            // A request without the "request" parameter is not parsed at all and gets 7427.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

}
