/*
 * Receives the disable request that the admin server's disableDataSources posts to a collector,
 * and runs the same method locally. The "request" parameter holds a JSON object with
 * dataSourceCount and a type array. After the user and view pass the access filter, the remaining
 * count is written back as a dataSourceCount field under the response. Denied access is reported
 * as status 7426, other BaseStatusCode errors with their own localized message, and any other
 * exception as 7427.
 */
package com.calvodex.ela.server.logsource.datasource.config;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSourceLicenseServlet extends HttpServlet {


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler elaReqHandler = new ClientRequestHandler(request, response);
        elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder builder = new ResponseBuilder();
        String requestString = elaReqHandler.getRequestParameter("request");
        JSONObject requestDetails = new JSONObject(requestString);
        try {
            UserAccessResource accessControl = UserAccessResource.getUserAccessResource(elaReqHandler.getUserID(), elaReqHandler.getViewID());
            boolean access = ImplProvider.getFilterImpl().isAccessible(accessControl);
            if (!access) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            // The count is read through toString, so it may arrive as either a JSON number or a
            // string.
            long dataSourceCount = Long.parseLong(requestDetails.get("dataSourceCount").toString());
            String[] type = JSONUtil.toStringArray((JSONArray) requestDetails.get("type"));
            // Returns the number not disabled here, which the admin server passes on to the next
            // collector.
            dataSourceCount = CloudSourceLicenseHandler.disableDataSources(dataSourceCount, type);
            builder.setResponse(new JSONObject().put("dataSourceCount", dataSourceCount));
            elaReqHandler.writeResponse(builder.getResponse());
        } catch (BaseStatusCode e) {
            builder.setStatus(e);
            elaReqHandler.writeResponse(builder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
        } catch (Exception e) {
            builder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            elaReqHandler.writeResponse(builder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
        }
    }
}
