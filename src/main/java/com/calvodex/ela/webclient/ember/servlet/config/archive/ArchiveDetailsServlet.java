/*
 * Answers a POST whose JSON request names an OPERATION; only CENTRALIZED_ARCHIVE_STATUS is
 * handled, returning whether centralized archiving is enabled as the response. A missing parameter
 * or malformed JSON gives status 7427, any other exception 7429, and the result is written back
 * with its status message resolved for the request locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.archive;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveDetailsServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                String operation = reqJsonObject.optString("OPERATION", null);

                // An OPERATION not listed leaves the builder untouched, so the client gets its
                // default response; a missing OPERATION makes the switch throw
                // NullPointerException, reported as 7429.
                switch (operation) {
                    case "CENTRALIZED_ARCHIVE_STATUS":
                        responseBuilder.setResponse(ArchiveConfigurationManager.isCentralizedArchivingEnabled());
                        break;
                }
            } catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
