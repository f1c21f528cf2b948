/*
 * Handles MySQL server monitoring requests. It reads a JSON string from the "request" parameter,
 * decodes its encrypted default fields and dispatches on the integer OPERATION to discovery
 * control or to MySQLConfigHandler. An admin server refuses every request before any parsing.
 * Operations 5, 6, 8 and 9 first check that the caller is delegated the hosts behind the given
 * application or schedule ids. A failure status travels to the catch block as a thrown
 * BaseStatusCode. The response is written in the caller's locale on every path.
 */
package com.calvodex.ela.webclient.ember.servlet.config.application;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.application.mysqlserver.config.MySQLConfigHandler;
import com.calvodex.ela.server.application.mysqlserver.discovery.MySQLDiscoveryHandler;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MySQLConfigServlet extends HttpServlet
{
    public static final Logger LOGGER = Logger.getLogger(MySQLConfigServlet.class.getName());
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null)
        {
            try
            {
                // Checked before parsing, so an admin server answers 16385 even for malformed
                // JSON.
                if (ServerDetailsBean.getInstance().isAdminServer())
                {
                    throw BaseStatusCode.getBaseStatusCode(16385);
                }
                JSONObject reqJSONObj = new JSONObject(request);
                elarequestHandler.resolveDefaultEncytdFields(reqJSONObj, new String[0]);
                // getInt throws JSONException when OPERATION is missing or not numeric, and the
                // generic catch turns that into 7427.
                int operation = reqJSONObj.getInt("OPERATION");
                switch (operation)
                {
                case 0:
                    // When discovery reports 5137, that status is returned and discovery is not
                    // restarted. Otherwise discovery is restarted, and the reply carries the
                    // display text of 5138 as a custom message.
                    BaseStatusCode statusCode = MySQLDiscoveryHandler.getInstatnce().getMySQLDiscoveryStatus();
                    if (statusCode.getOrgStatusCode() == 5137L)
                    {
                        responseBuilder.setStatus(statusCode);
                        break;
                    }
                    MySQLDiscoveryHandler.getInstatnce().startMySQLDiscovery();
                    responseBuilder.setCustomStatusMsg(BaseStatusCode.getBaseStatusCode(Long.valueOf(5138L)).getDisplayTextKey());
                    LOGGER.log(Level.INFO, "MySQL discovery has been restarted");
                    break;
                case 1:
                    MySQLDiscoveryHandler.getInstatnce().cancelDiscovery();
                    responseBuilder.setCustomStatusMsg(BaseStatusCode.getBaseStatusCode(Long.valueOf(5129L)).getDisplayTextKey());
                    LOGGER.log(Level.INFO, "MySQL discovery has been cancelled");
                    break;
                case 4:
                    // Decodes the encrypted fields again before building the access resource from
                    // the caller's user and view ids.
                    elarequestHandler.resolveDefaultEncytdFields(reqJSONObj, new String[0]);
                    UserAccessResource accessControl = UserAccessResource.getUserAccessResource(elarequestHandler.getUserID(), elarequestHandler.getViewID());
                    // No delegation check runs in this case; the access resource goes to the
                    // handler instead.
                    MySQLConfigHandler.configureMySQLServer(reqJSONObj, responseBuilder, accessControl);
                    break;
                case 5:
                    // Application ids are mapped to host ids. The request is refused with 7426
                    // unless the caller is delegated those hosts. Cases 6 and 9 repeat the same
                    // check.
                    boolean isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler, MySQLUtil.getHostIdFromAppIds(JSONUtil.toLongArray(reqJSONObj.getJSONArray("APP_ID"))));
                    if (!isDeviceDelegated)
                    {
                        throw BaseStatusCode.getBaseStatusCode(7426);
                    }
                    MySQLConfigHandler.updateMySQLServer(reqJSONObj, responseBuilder);
                    break;
                case 6:
                    isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler, MySQLUtil.getHostIdFromAppIds(JSONUtil.toLongArray(reqJSONObj.getJSONArray("APP_ID"))));
                    if (!isDeviceDelegated)
                    {
                        throw BaseStatusCode.getBaseStatusCode(7426);
                    }
                    MySQLConfigHandler.deleteServer(JSONUtil.toLongArray(reqJSONObj.getJSONArray("SERVER_ID")), responseBuilder);
                    break;
                case 9:
                    isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler, MySQLUtil.getHostIdFromAppIds(JSONUtil.toLongArray(reqJSONObj.getJSONArray("APP_ID"))));
                    if (!isDeviceDelegated)
                    {
                        throw BaseStatusCode.getBaseStatusCode(7426);
                    }
                    MySQLConfigHandler.enableDisableServer(JSONUtil.toLongArray(reqJSONObj.getJSONArray("SERVER_ID")), reqJSONObj.getInt("STATUS"), responseBuilder);
                    break;
                case 8:
                    // optLong returns 0 for a missing SCHEDULE_ID, so the check still runs.
                    // getLong below then throws JSONException, which becomes 7427.
                    isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler, MySQLUtil.getHostIdFromScheduleId(reqJSONObj.optLong("SCHEDULE_ID")));
                    if (!isDeviceDelegated)
                    {
                        throw BaseStatusCode.getBaseStatusCode(7426);
                    }
                    MySQLConfigHandler.setMonitoringInterval(reqJSONObj.getLong("SCHEDULE_ID"), reqJSONObj.getInt("MONITORING_INTERVAL"), responseBuilder);
                    break;
                // Operation codes with no case, such as 2, 3 or 7, end here.
                default:
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
            }
            catch (BaseStatusCode statusCode)
            {
                // Receives the statuses thrown above, and any BaseStatusCode thrown from the
                // called handlers, and passes them to the reply unchanged.
                responseBuilder.setStatus(statusCode);
                statusCode.printStackTrace();
            }
            catch (Exception e)
            {
                // Every other failure, JSON errors included, gets 7427 here. The other two
                // servlets use 7429 for non-JSON exceptions.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                e.printStackTrace();
            }
        }
        else
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // In the successful cases the handlers have already set status and body on
        // responseBuilder; this line only localizes the message and writes the reply.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
