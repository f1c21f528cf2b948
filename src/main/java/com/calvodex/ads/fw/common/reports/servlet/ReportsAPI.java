/*
 * Serves report data to the web client through one shared instance. getReportData reads the report
 * id and an optional view id from the JSON "request" parameter and gets an adapter from
 * DataFetchUtil. It then calls getReportsData, constructQuery, executeQuery and transform in that
 * order, each step taking the result of the one before. The data, or else a status, is written
 * back through a ResponseBuilder using the request's locale.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.adapter.DataFetchAdapter;
import com.calvodex.ads.fw.common.reports.util.DataFetchUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The reports of the web client (/RestAPI/WC/ReportsAPI).
 */
public class ReportsAPI {

    private static final Logger LOGGER = Logger.getLogger(ReportsAPI.class.getName());

    /**
     * The class has no instance fields, so one eagerly built instance serves every request.
     */
    private static final ReportsAPI INSTANCE = new ReportsAPI();

    public static ReportsAPI getInstance() {
        return INSTANCE;
    }

    /**
     * The data of the report (REPORT_ID of the "request" parameter), or of one of its views
     * (VIEW_ID), for the time range and filters of the request, fetched through the product's
     * DataFetchAdapter (REPORTS_DATA_FETCH_ADAPTER); 7427 when the request cannot be read or run.
     */
    public void getReportData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject reportRequest = new JSONObject(requestHandler.getRequestParameter("request"));
            Long reportId = reportRequest.getLong("REPORT_ID");
            // VIEW_ID chooses both the adapter and the getReportsData overload; without it the
            // whole report is fetched.
            Long viewId = reportRequest.has("VIEW_ID") ? reportRequest.getLong("VIEW_ID") : null;
            DataFetchAdapter adapter = DataFetchUtil.getDataFetchAdapter(reportId, viewId);
            Object reportsData = viewId == null ? adapter.getReportsData(reportId, requestHandler) : adapter.getReportsData(reportId, viewId, requestHandler);
            Object query = adapter.constructQuery(reportsData);
            // reportsData goes to executeQuery and transform as well, so an adapter can carry
            // request state from the first step to the last.
            responseBuilder.setResponse(adapter.transform(adapter.executeQuery(query, reportsData), reportsData));
        } catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Report data could not be read", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Runs after success and after either caught failure, so the client always gets a response
        // written with its locale.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
