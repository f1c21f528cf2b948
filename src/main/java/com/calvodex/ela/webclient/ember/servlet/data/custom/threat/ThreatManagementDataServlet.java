/*
 * Handles threat management requests as JSON: POST calls pollFeedNow for one server and feed, and
 * GET returns the server list, one server's schedule details, or a server list for a dropdown.
 * Both methods parse the request parameter, switch on OPERATION to call
 * ThreatManagementDataHandler, and write one JSON response whose status is 7427 for a missing
 * parameter, bad JSON or unknown operation. Only JSONException and BaseStatusCode are caught, so
 * any other exception leaves the method before a response is written.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.threat;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.threat.data.ThreatManagementDataHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreatManagementDataServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, resp);
        elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = elaRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        if (requestString != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(requestString);
                // optString maps a missing OPERATION to the empty string, which matches no case
                // and falls to the default status 7427 rather than throwing.
                String operation = reqJsonObject.optString("OPERATION", "");
                switch (operation) {
                    // SERVER_ID and FEED_ID must both be present and numeric, or getLong throws
                    // and the JSONException branch sets 7427; on success no response data is set.
                    case "POLL_FEED_NOW": ThreatManagementDataHandler.pollFeedNow(reqJsonObject.getLong("SERVER_ID"), reqJsonObject.getLong("FEED_ID")); break;
                    default: throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (JSONException e) {
                // Only JSON errors are logged here; a BaseStatusCode from the switch is passed to
                // the client without a log entry.
                ThreatManagementDataHandler.LOGGER.log(Level.SEVERE, "Exception: ", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (BaseStatusCode baseStatusCode) {
                responseBuilder.setStatus(baseStatusCode);
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, resp);
        elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = elaRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        if (requestString != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(requestString);
                String operation = reqJsonObject.optString("OPERATION", "");
                switch (operation) {
                    case "GET_SERVERS_LIST": responseBuilder.setResponse(ThreatManagementDataHandler.getServersList()); break;
                    // Needs a numeric SERVER_ID; without it getLong throws and the request ends
                    // with status 7427 like the other parse failures.
                    case "GET_SCHEDULE_DETAILS": responseBuilder.setResponse(ThreatManagementDataHandler.getScheduleDetails(reqJsonObject.getLong("SERVER_ID"))); break;
                    case "GET_SERVER_LIST_FOR_DROPDOWN": {
                        JSONObject jsonObject = ThreatManagementDataHandler.getServersListForDropdown();
                        responseBuilder.setResponse(jsonObject);
                        break;
                    }
                    default: throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (JSONException e) {
                ThreatManagementDataHandler.LOGGER.log(Level.SEVERE, "Exception: ", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (BaseStatusCode baseStatusCode) {
                responseBuilder.setStatus(baseStatusCode);
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
    }
}
