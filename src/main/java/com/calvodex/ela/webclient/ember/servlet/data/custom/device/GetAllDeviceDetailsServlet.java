/*
 * Returns the details of all devices, localized to the client, when the JSON request names TYPE
 * GET_ALL_DEVICE. Any other TYPE, or a missing request parameter, gets status 7427. The response
 * is written once at the end, whichever branch ran.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.device;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAllDeviceDetailsServlet extends HttpServlet {

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject requestObj = new JSONObject(request);
                // TYPE is compared case-insensitively after toString, so a value such as
                // get_all_device also matches.
                if (requestObj.get("TYPE") != null && requestObj.get("TYPE").toString().equalsIgnoreCase("GET_ALL_DEVICE")) {
                    responseBuilder.setResponse(ELADeviceUtil.getAllDevicedetails(elarequestHandler.getLocale()));
                } else {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                }
            } catch (JSONException e) {
                // A parse failure here is only printed, and the response is then written without a
                // status being set in this block.
                e.printStackTrace();
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
