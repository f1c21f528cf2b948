package com.calvodex.ads.fw.common.table.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.model.ADSUITableModel;
import com.calvodex.ads.fw.common.table.model.ADSUITableModelContainer;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The rows of a UI table for the web client (/RestAPI/WC/GetTableData).
 */
public class GetTableData {

    private static final Logger LOGGER = Logger.getLogger(GetTableData.class.getName());

    private static final GetTableData INSTANCE = new GetTableData();

    public static GetTableData getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the model of the table named by TABLE_NAME of the "request" parameter and answers what
     * it puts into the response builder (response rows, TOTAL_COUNT, status); 7427 when the table
     * or its model is not known or the request cannot be read.
     */
    public void getTableData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject tableRequest = new JSONObject(requestHandler.getRequestParameter("request"));
            ADSUITableModel model = ADSUITableModelContainer.getModel(new TableUniqueIdentifier(tableRequest, requestHandler.getLocale()));
            model.execute(requestHandler, tableRequest, responseBuilder);
        } catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Table data could not be read", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
