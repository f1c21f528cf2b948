/*
 * Builds and renders a report of the most or least frequent values of one field. getReportsData
 * creates a single-field ELAReports whose sort type is COUNT_TOP or COUNT_LEAST, then applies
 * filters from the client's "request" parameter together with its time zone and user id. transform
 * turns the response's "AGGREGATION" aggregation into summary rows and keeps the first
 * EC_showRowsTopN rows (default 10). It also adds localized column labels and a report name.
 */
package com.calvodex.ela.server.adsreports.transformer;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.ReportsFieldConverter;
import com.calvodex.ela.server.adsreports.adapter.ELAReportsDataFetchAdapter;
import com.calvodex.ela.server.adsreports.query.ESResponseConverter;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.search.SearchResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopLeastView extends ELAReportsDataFetchAdapter {

    @Override
    public Object getReportsData(Long reportId, String field, ClientRequestHandler requestHandler, boolean isTop) throws Exception {
        // The configured field-info class is instantiated reflectively and must be a
        // ReportsFieldConverter, or the cast fails.
        ReportsFieldConverter fieldInfo = (ReportsFieldConverter) FieldsUtil.getReportsFieldInfoClass().newInstance();
        fieldInfo.setFieldKey(field);
        fieldInfo.setSortType(isTop ? "COUNT_TOP" : "COUNT_LEAST");

        List<ReportsFieldConverter> rowFields = new ArrayList<>();
        rowFields.add(fieldInfo);

        ELAReports reports = new ELAReports(reportId, "TOPLEAST");
        reports.setRowFields(rowFields);

        // The "request" parameter is parsed as a JSON object; the time zone and user id are added
        // to it before applyFilters reads it.
        JSONObject reqJSON = new JSONObject(requestHandler.getRequestParameter("request"));
        reqJSON.put("TIME_ZONE", requestHandler.getTimeZone());
        reqJSON.put("USER_ID", requestHandler.getUserID());
        applyFilters(reqJSON, reports);

        return reports;
    }

    @Override
    public JSONObject transform(Object queryResponse, Object reportsData) throws Exception {
        ELAReports reports = (ELAReports) reportsData;
        ADSResourceBundle rb = reports.getI18n();
        SearchResponse response = (SearchResponse) queryResponse;
        JSONObject data = new JSONObject();
        JSONArray rows = new JSONArray();
        JSONArray resultRows = new JSONArray();

        // Row limit from the EC_showRowsTopN system property; a non-numeric value makes parseInt
        // throw.
        int size = Integer.parseInt(System.getProperty("EC_showRowsTopN", "10"));

        long hits = response.getHits().totalHits;
        if (hits > 0) {
            List<? extends ReportsFieldInfo> headers = reports.getRowFields();
            rows = new ESResponseConverter().toSummaryStyle(response.getAggregations().get("AGGREGATION"), headers, 0, hits, reports);

            // The limit is applied only below 10000, so a setting of 10000 or more keeps every
            // row. For example, a size of 10 with 25 rows keeps the first 10.
            if (size < 10000) {
                for (int i = 0; i < size && i < rows.length(); i++)
                    resultRows.put(rows.get(i));

                rows = resultRows;
            }

            // Column labels are added only when there are hits, so an empty result has no COLUMN
            // key.
            JSONArray columns = new JSONArray();
            ReportsFieldInfo fieldInfo = headers.get(0);
            columns.put(rb.getString(fieldInfo.getFieldKey().toUpperCase()));
            columns.put(rb.getString("ads.topleast.text.count"));
            columns.put(rb.getString("ads.topleast.text.percentage"));
            data.put("COLUMN", columns);
        }

        List<ReportsFieldConverter> rowFields = reports.getRowFields();
        String sortType = null;
        // The sort type comes from the first row field; with no row fields, NAME is left out.
        if(rowFields.size() != 0) {
            sortType = rowFields.get(0).getSortType();
        }
        if (sortType != null) {
            if (sortType.equalsIgnoreCase("COUNT_TOP")) {
                // %COUNT% is replaced with the raw property string, e.g. "10", not with the number
                // of rows actually returned.
                data.put("NAME", rb.getString("ads.top.values.with.count").replace("%COUNT%", System.getProperty("EC_showRowsTopN", "10")));
            } else {
                data.put("NAME", rb.getString("ads.least.values.with.count").replace("%COUNT%", System.getProperty("EC_showRowsTopN", "10")));
            }
        }

        data.put("ROWS", rows);
        return data;
    }
}
