/*
 * Handles POSTed export housekeeping: clearing one export entry, cancelling a running export, or
 * clearing all entries. The JSON in the "request" parameter picks the operation, and the current
 * user's ID and administrator flag go with every call to TableExportUtil. Any failure is reported
 * as a status on the same JSON response, which is written on every path.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.export;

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

/*
 * Servlet to handle export clear and cancel requests.
 */
public class ExportActionServlet extends HttpServlet {

    private static final long serialVersionUID = -7323503265258666972L;


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Wraps the servlet request and response; it supplies the user ID, administrator flag and
        // locale used below.
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                // With OPERATION absent, optString gives null and switching on a null String
                // throws NullPointerException, which the generic catch turns into status 7427.
                switch (reqJsonObject.optString("OPERATION", null)) {
                    case "CLEAR_ENTRY": {
                        // getLong throws JSONException when REPORT_ID is missing or not numeric;
                        // that also ends in status 7427.
                        TableExportUtil.clearEntry(reqJsonObject.getLong("REPORT_ID"), elarequestHandler.getUserID(), elarequestHandler.isAdministrator());
                        break;
                    }
                    case "CANCEL_EXPORT": {
                        TableExportUtil.cancelExport(reqJsonObject.getLong("REPORT_ID"), elarequestHandler.getUserID(), elarequestHandler.isAdministrator());
                        break;
                    }
                    case "CLEAR_ALL": {
                        TableExportUtil.clearAllEntries(elarequestHandler.getUserID(), elarequestHandler.isAdministrator());
                        break;
                    }
                    default: {
                        // An unknown operation is thrown as a status code, so the first catch
                        // passes it through unchanged.
                        throw BaseStatusCode.getBaseStatusCode(7427);
                    }
                }
            } catch (BaseStatusCode be) {
                // This catch must stay above the Exception catch, or a thrown status code would be
                // replaced by the generic one.
                responseBuilder.setStatus(be);
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Written on success too; then no status has been set on the builder.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

}
