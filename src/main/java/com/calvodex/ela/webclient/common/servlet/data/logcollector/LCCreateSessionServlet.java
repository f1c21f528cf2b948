/*
 * Starts a collector's session: it reads the JSON "request" parameter, adds the caller's remote
 * host under DEVICE_NAME_REQ, and passes it to LCRequestManager.buildSessionKey with the current
 * HTTP session ID. That session ID is what CollectorRequestListener later uses to find the session
 * entry for sync, upload and download calls. Any failure, including a missing or malformed JSON
 * parameter, is logged and answered with status 7427. The response is always written as JSON in
 * the handler's locale.
 */
package com.calvodex.ela.webclient.common.servlet.data.logcollector;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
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

public class LCCreateSessionServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(LCCreateSessionServlet.class.getName());
    private static final long serialVersionUID = -3395219025335211143L;

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        ClientRequestHandler elaReqHandler = new ClientRequestHandler(req, res, false);
        elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elaReqHandler.getRequestParameter("request");
        ResponseBuilder resBuilder = new ResponseBuilder();

        // Read from the servlet request, not taken from the JSON body, so any DEVICE_NAME_REQ
        // value the client sends is overwritten by put.
        String remoteHost = req.getRemoteHost();

        try {
            JSONObject reqJsonObject = new JSONObject(request);
            reqJsonObject.put("DEVICE_NAME_REQ", remoteHost);
            // buildSessionKey fills resBuilder itself; this servlet adds nothing to a successful
            // response.
            LCRequestManager.buildSessionKey(reqJsonObject, resBuilder, req.getSession().getId());
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Unable to process Remote Collector request - {0}", exp.getMessage());
            resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        elaReqHandler.writeResponse(resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());

    }

}
