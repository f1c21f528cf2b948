/*
 * Serves the data a log forwarding setup needs, chosen by the operation URL parameter, while the
 * options come from the JSON in the request parameter. getUnixHost passes the syslogIps string to
 * AgentUtil and returns its result. getForwardingConfig adds the SSH user name and port for the
 * device at serverIP, but only when the user is delegated that device; it then adds the SYSLOG
 * ports and the server's address, name and address list. Any other operation returns an empty
 * object.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.device;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogForwarderServlet extends HttpServlet {
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                JSONObject resultJSON = new JSONObject();
                // The operation is read from the raw servlet parameter, not from the JSON body.
                String operation = req.getParameter("operation");
                if (operation.equals("getUnixHost")) {
                    String hostIDs = reqJsonObject.optString("syslogIps");
                    resultJSON = AgentUtil.getUnixHost(hostIDs);
                } else if (operation.equals("getForwardingConfig")) {
                    // isNull is checked first, so an explicit JSON null, as well as a missing key,
                    // leaves serverIP null and skips the credential lookup.
                    String serverIP = reqJsonObject.isNull("serverIP") ? null : reqJsonObject.optString("serverIP", null);
                    if (serverIP != null) {
                        Column column = Column.getColumn("Hosts", "HOST_IPADDRESS");
                        // The device is found by matching serverIP against the IP address column
                        // of the Hosts table.
                        Long deviceId = DeviceUtil.getDeviceId(serverIP,column);
                        // Credentials are added only after the delegation check. A denied or
                        // failed check leaves them out silently, and the server details below are
                        // still returned.
                        if (isDeviceAccessible(elarequestHandler, deviceId)) {
                            JSONObject credentials = AgentUtil.getLinuxDeviceCredentials(deviceId);
                            // Each field is copied only when present, and renamed: USERNAME
                            // becomes userName and PORT becomes sshPort.
                            if (credentials.has("USERNAME")) {
                                resultJSON.put("userName", credentials.get("USERNAME"));
                            }
                            if (credentials.has("PORT")) {
                                resultJSON.put("sshPort", credentials.get("PORT"));
                            }
                        }
                    }
                    // These server-wide values do not depend on serverIP, so they are sent even
                    // when no IP or no accessible device was given.
                    resultJSON.put("ports", AgentUtil.getAgentPorts(LCCommonDataProvider.getDefaultnativeCollectorID(), false, new String[]{"SYSLOG"}));
                    resultJSON.put("serverAddress", ServerDetailsBean.getInstance().getCustomisedServerIPAddress());
                    resultJSON.put("serverName", ServerDetailsBean.getInstance().getServerName());
                    resultJSON.put("serverAddresses", ServerDetailsBean.getInstance().getServerIPAddresses());
                }
                responseBuilder.setResponse(resultJSON);
            } catch (JSONException | DataAccessException e) {
                e.printStackTrace();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

    /**
     * Wraps the delegation check for a single device so that any exception it throws counts as no
     * access instead of failing the request.
     */
    private static boolean isDeviceAccessible(ClientRequestHandler handler, Long deviceId) {
        try {
            return DelegationUtil.isDeviceDelegated(handler, new Long[]{deviceId});
        } catch (Exception e) {
            return false;
        }
    }
}
