/*
 * Handles a log collector's registration POST. It parses the "request" parameter as JSON, works
 * out from DEVICE_INFO whether the collector is local, and registers it only if LogCollectorUtil
 * accepts the agent. Any failure while parsing or processing sets a fixed error status. Whatever
 * status the calls leave in the shared ResponseBuilder is resolved for the client's locale and
 * written back as JSON.
 */
package com.calvodex.ela.webclient.common.servlet.data.logcollector;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.server.logcollection.logcollector.request.LCRequestManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LCRegistrationServlet extends HttpServlet{

    private static final Logger LOGGER = Logger.getLogger(LCRegistrationServlet.class.getName());
    private static final long serialVersionUID = -3395219025335211143L;

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        ClientRequestHandler elaReqHandler = new ClientRequestHandler(req, res, false);
        elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);

        String request = elaReqHandler.getRequestParameter("request");
        ResponseBuilder resBuilder = new ResponseBuilder();
        String remoteHost = req.getRemoteHost();

        try {
            JSONObject reqJsonObject = new JSONObject(request);
            // isLocal is true only when IS_LOCAL_COLLECTOR equals 1. A missing DEVICE_INFO object
            // or key throws, and the catch below handles it.
            boolean isLocal= (reqJsonObject.getJSONObject("DEVICE_INFO").getInt("IS_LOCAL_COLLECTOR") == 1);
            LOGGER.log(Level.INFO, "LCRequest:"+remoteHost+"isLocal:"+isLocal);

            // The authentication check and the registration both write their status into the same
            // resBuilder, so the response reflects the last status either of them set.
            if (LogCollectorUtil.isAuthenticatedAgent(reqJsonObject, resBuilder, isLocal) ) {
                LCRequestManager.registerLC(reqJsonObject, resBuilder, isLocal);
            } else {
                // optString with an empty default keeps this log line from throwing when NAME is
                // absent.
                LOGGER.log(Level.INFO, "Not an authorized agent, rejected or in waiting for approval state : {0} ", new Object[]{reqJsonObject.getJSONObject("DEVICE_INFO").optString("NAME", "")});
            }
        }catch (Exception exp ){
            // A missing or malformed request parameter also lands here, because building the
            // JSONObject throws.
            LOGGER.log(Level.INFO,"Unable to process Remote Collector request for {0}",remoteHost);
            resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Runs after the try on both paths, so the client gets a JSON response even after an
        // exception.
        elaReqHandler.writeResponse(resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
    }
}
