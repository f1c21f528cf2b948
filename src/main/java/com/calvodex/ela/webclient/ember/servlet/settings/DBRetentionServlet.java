/*
 * Servlet that reads or stores the database retention period, dispatching on the OPERATION field
 * of the JSON "request" parameter to DBRetentionManager. A thrown BaseStatusCode becomes the
 * response status, and any other exception becomes 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.client.DBRetentionManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DBRetentionServlet extends HttpServlet {


    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String req = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (req != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(req);
                elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
                String operation = reqJsonObject.optString("OPERATION", null);

                // Because && binds tighter than ||, this rejects with 7426 any operation other
                // than GET_RETENTION_PERIOD in demo mode, and every operation on an admin server.
                // Example: demo on, admin off, STORE_RETENTION_PERIOD gives 7426; demo off, admin
                // on, GET_RETENTION_PERIOD also gives 7426.
                if ((CommonUtil.isDemo()) && !"GET_RETENTION_PERIOD".equals(operation) || ServerDetailsBean.getInstance().isAdminServer()) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                } else if ("GET_RETENTION_PERIOD".equals(operation)) {
                    // A read fills the response builder directly, while a store takes the parsed
                    // request object.
                    DBRetentionManager.getRetentionDetails(responseBuilder);
                } else if ("STORE_RETENTION_PERIOD".equals(operation)) {
                    DBRetentionManager.setRetentionDetails(reqJsonObject);

                }
            } catch (BaseStatusCode statusCode) {
                responseBuilder.setStatus(statusCode);
            } catch (Exception e) {
                // Any other exception, including malformed request JSON, becomes 7427.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());


    }

}
