/*
 * Answers JSON POST requests about what the signed-in user may open. The body's request parameter
 * is parsed, and its REQUESTED_INFO value picks one RoleInfoUtil lookup keyed by the handler's
 * user ID. Every path, including a missing parameter, ends in the same single writeResponse call,
 * with the status message resolved in the client's locale.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.delegation;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DelegationDetailsServlet extends HttpServlet {

    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                String info = reqJsonObject.optString("REQUESTED_INFO", null);
                Long userID = elarequestHandler.getUserID();
                // A missing REQUESTED_INFO leaves info null, so the switch throws
                // NullPointerException; the generic catch turns that into status 7427, the same
                // code an unknown value gets.
                switch (info) {
                    case "GET_ALLOWED_TABS":
                        responseBuilder.setResponse(RoleInfoUtil.getAllowedTabs(userID));
                        break;
                    case "GET_ALLOWED_EMBER_ROUTES":
                        responseBuilder.setResponse(RoleInfoUtil.getAllowedEmberPaths(userID));
                        break;
                    case "GET_FIRST_TAB_URL":
                        // Only the first allowed tab is used. An empty array makes
                        // getJSONObject(0) throw, so the request ends with status 7427. A first
                        // tab without a URL yields a null response.
                        JSONArray tabs = RoleInfoUtil.getAllowedTabs(userID);
                        responseBuilder.setResponse(tabs.getJSONObject(0).optString("URL", null));
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (BaseStatusCode e) {
                // Status codes thrown on purpose, such as the one from the default case, are kept
                // as they are rather than replaced by the generic code below.
                responseBuilder.setStatus(e);
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
