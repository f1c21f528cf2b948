/*
 * Servlet-side handler that answers a request for the report category of a log format. It reads a
 * JSON "request" parameter, takes FORMAT_NAME, resolves it through ITSFReportsUtil and writes a
 * JSON body with CATEGORY_ID and a status. The response goes straight to the servlet response, and
 * the method returns null.
 */
package com.calvodex.itsf.common.reports.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.reports.ITSFReportsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ITSFReportsAPI {

    private static final Logger LOGGER = Logger.getLogger(ITSFReportsAPI.class.getName());

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ITSFReportsAPI instance = null;

    public static ITSFReportsAPI getInstance() {
        if (instance == null) {
            synchronized (ITSFReportsAPI.class) {
                if (instance == null) {
                    instance = new ITSFReportsAPI();
                }
            }
        }
        return instance;
    }

    public String getCategoryIdForLogType(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String request = requestHandler.getRequestParameter("request");
        // Parsing happens before the try, so a missing or malformed request parameter throws out
        // of the method and no status response is written.
        JSONObject reqJSONObject = new JSONObject(request);
        try {
            String formatName = reqJSONObject.getString("FORMAT_NAME");
            JSONObject responseObject = new JSONObject();
            long categoryId = ITSFReportsUtil.getCategoryIdForLogType(formatName);
            // A category id of 0 means no category was found for the log type
            responseObject.put("CATEGORY_ID", categoryId == 0 ? null : Long.valueOf(categoryId));
            responseBuilder.setResponse(responseObject);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            // Any other failure is logged and reported with status code 7427.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        // The status message is resolved for the request's locale before the body is written.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
