/*
 * Serves client table data for GET and POST alike. It reads the JSON in the "request" parameter
 * and builds a table identifier from it, the locale and the user's access resources. It adds the
 * table structure when asked, then hands the request to the cached model for that table. Any
 * failure becomes status 7427, and the response is written in every case.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.client.structure.ClientTableStructure;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EmberTableServlet extends HttpServlet {
    private static final long serialVersionUID = 8230065458328380903L;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST is served exactly like GET.
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        // Either flush parameter, with any value, sets the session attribute alertCache to "true".
        if ((elarequestHandler.getRequestParameter("flushAll") != null) || (elarequestHandler.getRequestParameter("flushCache") != null)) {
            elarequestHandler.setSessionAttribute("alertCache", "true");
        }
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // A missing "request" parameter or text that is not a JSON object throws here, leading
            // to status 7427.
            JSONObject request = new JSONObject(elarequestHandler.getRequestParameter("request"));
            TableUniqueIdentifier tableIdentifier = new TableUniqueIdentifier(request, elarequestHandler.getLocale(), elarequestHandler.getUserAccessResource());
            // The structure is added only when INCLUDE_STRUCTURE is true, and it is added before
            // the model runs.
            if (request.optBoolean("INCLUDE_STRUCTURE", false)) {
                responseBuilder.addKeyPair("TABLE_STRUCTURE", ClientTableStructure.getTableStructure(tableIdentifier));
            }
            EmberTableModel model = EmberTableModelContainer.getInstance().getModel(tableIdentifier);
            // The model writes its results and status into the same builder.
            model.execute(elarequestHandler, request, responseBuilder);
        } catch (Exception exp) {
            exp.printStackTrace();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

}
