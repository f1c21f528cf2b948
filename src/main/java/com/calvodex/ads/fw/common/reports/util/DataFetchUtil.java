package com.calvodex.ads.fw.common.reports.util;

import com.calvodex.ads.fw.common.reports.adapter.DataFetchAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONObject;

/**
 * Fetches report data through the product's DataFetchAdapter (REPORTS_DATA_FETCH_ADAPTER): the
 * report object of the request, its query, the query's response, transformed for the client.
 */
public class DataFetchUtil {

    /**
     * The class configured for the key in the ObjectFactory; ClassNotFoundException when none is.
     */
    public static Class<?> getHandlerClass(String key) throws Exception {
        Class<?> handlerClass = ObjectFactory.getClassImpl(key);
        if (handlerClass == null) {
            throw new ClassNotFoundException("No class configured for " + key);
        }
        return handlerClass;
    }

    /**
     * A new adapter for the report (and view): the handler its view type names, else the one its
     * report type names (HANDLER_CLASS), else the product's (REPORTS_DATA_FETCH_ADAPTER).
     */
    public static DataFetchAdapter getDataFetchAdapter(Long reportId, Long viewTabId) throws Exception {
        Object handler = viewTabId != null ? ViewsUtil.getViewTypeDetails(viewTabId, "HANDLER_CLASS") : ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS");
        if (handler != null) {
            return (DataFetchAdapter) ReportsFactory.getInstance().getHandlerInstance(handler.toString());
        }
        return (DataFetchAdapter) getHandlerClass("REPORTS_DATA_FETCH_ADAPTER").newInstance();
    }

    /**
     * The data of the whole report for the request (time range, criteria...).
     */
    public static JSONObject getReportData(Long reportId, JSONObject request) throws Exception {
        DataFetchAdapter adapter = getDataFetchAdapter(reportId, null);
        return fetch(adapter, adapter.getReportsData(reportId, request));
    }

    /**
     * The data of one view of the report for the request.
     */
    public static JSONObject getViewTabData(Long reportId, Long viewTabId, JSONObject request) throws Exception {
        DataFetchAdapter adapter = getDataFetchAdapter(reportId, viewTabId);
        return fetch(adapter, adapter.getReportsData(reportId, viewTabId, request));
    }

    private static JSONObject fetch(DataFetchAdapter adapter, Object reportsData) throws Exception {
        Object query = adapter.constructQuery(reportsData);
        return adapter.transform(adapter.executeQuery(query, reportsData), reportsData);
    }
}
