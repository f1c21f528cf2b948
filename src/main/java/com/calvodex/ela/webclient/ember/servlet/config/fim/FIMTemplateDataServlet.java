/*
 * Answers a single read operation: for GETDATA it returns the template location groups of the
 * PLATFORM given in the JSON "request" parameter. Any other operation is rejected with status
 * 7427. A missing parameter also gives 7427, and unexpected failures give 7429.
 */
package com.calvodex.ela.webclient.ember.servlet.config.fim;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.fim.providers.FIMTemplateDataProvider;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FIMTemplateDataServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if(request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                String operation = reqJsonObject.optString("OPERATION",null);

                switch (operation) {
                    case "GETDATA" : {
                        String platform = reqJsonObject.optString("PLATFORM",null);
                        JSONObject details = FIMTemplateDataProvider.getTemplateLocationGroups(platform);
                        responseBuilder.setResponse(details);
                        // Status 0 is set inside the case because there is no shared success step
                        // after the switch; only GETDATA reaches it.
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        break;
                    }
                    default : {
                        // Any other operation, including a missing one, is reported through the
                        // JSON catch as status 7427.
                        throw new JSONException("Invalid Operation");
                    }
                }
            } catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        }else {
            // A missing "request" parameter is handled like malformed JSON, with status 7427.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
