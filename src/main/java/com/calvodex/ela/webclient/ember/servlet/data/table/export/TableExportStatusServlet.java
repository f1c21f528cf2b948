/*
 * Answers POSTed status queries for table exports. GET_STATUS returns the user's current export
 * processes, up to LIMIT. GET_SCHEDULE_INFO returns one scheduled export's details in the user's
 * time zone. The operation comes from the JSON in the "request" parameter, and errors become a
 * status on the same JSON response, which is always written.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.export;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.export.utils.TableExportUtil;
import com.calvodex.ela.server.common.export.utils.TableScheduleUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class is used for getting the status of export and scheduled export
 */

public class TableExportStatusServlet extends HttpServlet {

    private static final long serialVersionUID = 2417066103733961947L;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        // Supplies user ID, administrator flag, time zone and locale for the calls below.
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                // A missing OPERATION yields null, and switching on it throws
                // NullPointerException; the generic catch maps that to status 7427.
                switch (reqJsonObject.optString("OPERATION", null)) {
                    case "GET_STATUS": {
                        // LIMIT is required: getInt throws JSONException when it is absent, which
                        // ends in status 7427.
                        responseBuilder.addKeyPair("REPORT_STATUS",
                                TableExportUtil.getCurrentExportProcesses(elarequestHandler.getUserID(),
                                        reqJsonObject.getInt("LIMIT"), elarequestHandler.isAdministrator()));
                        break;
                    }
                    case "GET_SCHEDULE_INFO": {
                        // EXPORT_ID must be present as a number; the user's time zone is passed
                        // along with it.
                        responseBuilder.addKeyPair("SCHEDULE_DETAILS",
                                TableScheduleUtil.getScheduleInfo(reqJsonObject.getLong("EXPORT_ID"),
                                        elarequestHandler.getTimeZone()));
                        break;
                    }
                    default: {
                        throw BaseStatusCode.getBaseStatusCode(7427);
                    }
                }
            } catch (BaseStatusCode be) {
                // Status codes thrown inside the switch, including the default case's, are kept as
                // they are.
                responseBuilder.setStatus(be);
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Written on every path; a successful call carries only the added key pair.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
