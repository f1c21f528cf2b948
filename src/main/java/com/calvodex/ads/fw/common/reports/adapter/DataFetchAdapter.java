package com.calvodex.ads.fw.common.reports.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import org.json.JSONObject;

/**
 * Fetches a report's data: builds the report object for a request, turns it into a query, runs
 * the query and transforms the response for the client. The report type names the adapter
 * (FwReportsTypes.HANDLER_CLASS).
 */
public interface DataFetchAdapter {

    Object getReportsData(Long reportId, ClientRequestHandler requestHandler) throws Exception;

    Object getReportsData(Long reportId, Long viewTabId, ClientRequestHandler requestHandler) throws Exception;

    /**
     * The report for the top (or least) values of the field.
     */
    Object getReportsData(Long reportId, String field, ClientRequestHandler requestHandler, boolean isTop) throws Exception;

    Object getReportsData(Long reportId, JSONObject requestJSON) throws Exception;

    Object getReportsData(Long reportId, Long viewTabId, JSONObject requestJSON) throws Exception;

    Object constructQuery(Object reportsData) throws Exception;

    Object executeQuery(Object query, Object reportsData) throws Exception;

    JSONObject transform(Object queryResponse, Object reportsData) throws Exception;
}
