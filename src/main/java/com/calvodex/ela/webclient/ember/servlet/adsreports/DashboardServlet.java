/*
 * Serves dashboard data for POST requests whose "request" parameter holds JSON with an OPERATION;
 * only DEVICESUMMARY is handled, by a new DashboardManager that fills a JSONArray and returns the
 * status code to report.
 */
package com.calvodex.ela.webclient.ember.servlet.adsreports;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.adsreports.handler.DashboardManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request=elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder=new ResponseBuilder();
        if (request != null) {
            try {
                // Stays 0 for operations other than DEVICESUMMARY, so they answer success with an
                // empty array.
                int status=0 ;
                JSONObject reqJsonObject = new JSONObject(request);
                // With OPERATION absent this is null, and a switch on a null String throws
                // NullPointerException, which the general catch reports as 7429.
                String operation = reqJsonObject.optString("OPERATION", null);

                DashboardManager manager=new DashboardManager();
                JSONArray result=new JSONArray();

                switch (operation){

                    case "DEVICESUMMARY":
                        // The manager receives both the builder and the result array, and its
                        // return value becomes the status code set below.
                        status = manager.getDeviceSummaryTab(reqJsonObject,responseBuilder,result);
                        break;

                    default:
                        break;

                }
                // Set whatever the operation, so the response always carries an array, empty when
                // nothing was added.
                responseBuilder.setResponse(result);

                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));

            } catch (JSONException e) {
                e.printStackTrace();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }catch (Exception e) {
                e.printStackTrace();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());

    }
}
