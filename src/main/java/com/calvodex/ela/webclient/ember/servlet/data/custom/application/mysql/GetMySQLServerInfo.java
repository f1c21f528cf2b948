/*
 * Handles JSON POST requests for MySQL server data, picking a lookup by the numeric OPERATION
 * field of the "request" parameter. Operation 2 reports discovery status, and 3 returns
 * discovered-server details for SERVER_ID. Operation 10 returns configured-server details, but
 * only after a delegation check on the host behind APP_ID. Every path, failures included, ends in
 * one locale-resolved JSON write, so the client always gets either data or a status code.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.application.mysql;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.application.mysqlserver.config.MySQLConfigHandler;
import com.calvodex.ela.server.application.mysqlserver.discovery.MySQLDiscoveryHandler;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class is used to get details of the MySQL Servers
 */
public class GetMySQLServerInfo extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        // A missing "request" parameter skips parsing and yields status 7427.
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject reqJSONObj = new JSONObject(request);
                // getInt throws when OPERATION is absent or not numeric, and the general catch
                // turns that into 7427.
                int operation = reqJSONObj.getInt("OPERATION");
                switch (operation) {
                    case 2: // discovery status
                        responseBuilder.setStatus(MySQLDiscoveryHandler.getInstatnce().getMySQLDiscoveryStatus());
                        break;
                    case 3:
                        responseBuilder.setResponse(MySQLConfigHandler.getDiscoveredServerInfo(reqJSONObj.getLong("SERVER_ID")));// fetch all discovered servers
                        break;
                    case 10:
                        // The APP_ID is wrapped in a one-element array to map it to its host id. A
                        // false delegation result throws 7426 instead of returning server data.
                        if (DelegationUtil.isDeviceDelegated(elarequestHandler, MySQLUtil.getHostIdFromAppIds(new Long[]{reqJSONObj.getLong("APP_ID")}))) {
                            responseBuilder.setResponse(MySQLConfigHandler.getConfiguredServersInfo(reqJSONObj.getLong("SERVER_ID")));// fetch all configured servers
                        } else {
                            throw BaseStatusCode.getBaseStatusCode(7426);
                        }
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (BaseStatusCode statusCode) {
                // A status thrown inside the switch, such as 7426 or the default's 7427, goes to
                // the client unchanged. This catch has to stay ahead of the general one.
                responseBuilder.setStatus(statusCode);
                statusCode.printStackTrace();
            } catch (Exception e) {
                // Anything else, such as malformed JSON or a missing SERVER_ID or APP_ID, becomes
                // 7427.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                e.printStackTrace();
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
