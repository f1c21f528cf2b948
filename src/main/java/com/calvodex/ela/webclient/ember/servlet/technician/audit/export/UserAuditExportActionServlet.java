/*
 * Handles a POST that asks to export the user-audit table as CSV or PDF. The JSON in the "request"
 * parameter must carry OPERATION "EXPORT", a FORMAT and an EXPORT_REQUEST_PARAMS object. The
 * servlet adds the caller's user ID, a localized report label, an optional date format and a
 * not-scheduled flag to that object, then passes it to TableExportUtil. Every failure path ends in
 * status code 7427, and a JSON response is written in all cases.
 */
package com.calvodex.ela.webclient.ember.servlet.technician.audit.export;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.export.utils.TableExportUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class UserAuditExportActionServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // One handler supplies the parameters, user ID and locale and also writes the final body,
        // so the JSON content type is fixed before anything is read or written.
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                String action = reqJsonObject.optString("OPERATION", null);
                // A missing OPERATION gives null here, and a switch on a null String throws
                // NullPointerException; the generic catch turns that into status 7427.
                switch (action) {
                    case "EXPORT":
                        JSONObject requestParams = reqJsonObject.getJSONObject("EXPORT_REQUEST_PARAMS");
                        // The user ID and the localized report label are added on the server side,
                        // so any values for these keys in the client JSON are overwritten.
                        requestParams.put("JSREPORTUSERID", elarequestHandler.getUserID());
                        requestParams.put("REPORT_CONTENT_LIST", ProductBundle.getInstance().getString(elarequestHandler.getLocale(), "ela.tableexportparams.reportcontentslist.useraudit"));
                        // dateFormat is read from a separate request parameter, not from the JSON,
                        // and is copied only when present, so a value already inside
                        // EXPORT_REQUEST_PARAMS otherwise stays.
                        if (elarequestHandler.getRequestParameter("dateFormat") != null) {
                            requestParams.put("dateFormat", elarequestHandler.getRequestParameter("dateFormat"));
                        }
                        // The display name uses the same bundle key as REPORT_CONTENT_LIST, so the
                        // export title and content label match.
                        String displayName=ProductBundle.getInstance().getString(elarequestHandler.getLocale(), "ela.tableexportparams.reportcontentslist.useraudit");

                        requestParams.put("IS_SCHEDULED", false);
                        // As with OPERATION, a missing FORMAT ends on the NullPointerException
                        // path, and any value other than exactly "CSV" or "PDF" (case-sensitive)
                        // gives 7427.
                        switch (reqJsonObject.optString("FORMAT", null)) {
                            case "CSV":
                                TableExportUtil.exportToCSV(displayName, requestParams);
                                break;
                            case "PDF":
                                TableExportUtil.exportToPDF(displayName, requestParams);
                                break;
                            default:
                                throw BaseStatusCode.getBaseStatusCode(7427);
                        }
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (BaseStatusCode statusCode) {
                // A thrown BaseStatusCode keeps its own code; any other exception, including JSON
                // parse errors and failures inside the export calls, maps to 7427.
                responseBuilder.setStatus(statusCode);
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                e.printStackTrace();
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Reached on every path; the status message is resolved in the caller's locale before the
        // body is written.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
