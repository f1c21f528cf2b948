/*
 * Returns an archive configuration by handing the whole JSON payload and the response builder to
 * getConfigForID, which fills the builder; no OPERATION field is read.
 */
package com.calvodex.ela.webclient.ember.servlet.config.archive;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.archive.client.ArchiveOperationHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetArchiveSettings extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler elarequestHandler=new ClientRequestHandler(req,resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");

        ResponseBuilder responseBuilder = new ResponseBuilder();

        // Without the request parameter nothing is looked up and status 7427 is returned.
        if(request!=null) {

            try {

                JSONObject reqJsonObject = new JSONObject(request);
                ArchiveOperationHandler.getConfigForID(reqJsonObject, responseBuilder);

            } catch (BaseStatusCode statusCode) {
                // Status codes thrown by the handler pass through unchanged; malformed JSON gives
                // 7427 and any other exception 7429, with nothing logged.
                responseBuilder.setStatus(statusCode);

            }catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        }
        else{
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        // The builder is written once at the end, with its status message resolved for the request
        // locale.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
