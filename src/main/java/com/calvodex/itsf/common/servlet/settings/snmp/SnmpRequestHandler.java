/*
 * Template for SNMP servlet actions. The constructor wraps the request and response, sets a JSON
 * content type and parses the request parameter into reqJSONObject. A subclass's execute then
 * fills responseBuilder, and getConfigResult runs it, maps failures to status codes and writes the
 * response. The fields are package-private so anonymous subclasses in this package can read the
 * request JSON and write to the builder.
 */
package com.calvodex.itsf.common.servlet.settings.snmp;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.util.OrgHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SnmpRequestHandler {
    private static final Logger LOGGER = Logger.getLogger(SnmpRequestHandler.class.getName());
    ClientRequestHandler requestHandler;
    ResponseBuilder responseBuilder;
    String action;
    JSONObject reqJSONObject;

    SnmpRequestHandler(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        responseBuilder = new ResponseBuilder();
        String requestStr = requestHandler.getRequestParameter("request");
        // With no request parameter, reqJSONObject stays null, which getConfigResult treats as an
        // error without calling execute; malformed JSON instead throws JSONException out of the
        // constructor.
        if (requestStr != null) {
            reqJSONObject = new JSONObject(requestStr);
            action = request.getParameter("ACTION");
            if (OrgHandler.getDeploymentType().equals(OrgHandler.DeploymentType.OnPremise)) {
                // Only on-premise deployments resolve these three credential fields before execute
                // sees them.
                requestHandler.resolveDefaultEncytdFields(reqJSONObject, new String[]{"USERNAME_OR_COMMUNITY","AUTH_PHRASE", "PRIV_PHRASE"});
            }
        }
    }

    abstract void execute() throws BaseStatusCode, JSONException;

    public String getConfigResult() throws IOException, JSONException {
        if (reqJSONObject != null) {
            try {
                this.execute();
            }
            catch (BaseStatusCode statusCode) {
                responseBuilder.setStatus(statusCode);
                // For these two codes the status is written as is and the locale-based message
                // resolution below is skipped; any other BaseStatusCode falls through to it.
                if (statusCode.getOrgStatusCode() == 2000L || statusCode.getOrgStatusCode() == 15000L) {
                    requestHandler.writeResponse(responseBuilder.getResponse());
                    return null;
                }
            }
            catch (Exception ex) {
                SnmpRequestHandler.LOGGER.log(Level.INFO, " Exception :: ", ex);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        }
        else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
