/*
 * Runs log searches for a table view and passes every response through
 * SearchUtil.normalizeResponse. Client requests page through results, switching to a scroll once
 * the offset exceeds ES_MAX_COUNT. Export requests fetch ES_MAX_COUNT rows per call and carry the
 * scroll id between calls in the request JSON, and getLog fetches a single log by a combined id.
 */
package com.calvodex.ela.server.search.datamodel;

import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ela.server.adsreports.query.ReportsQueryExecutor;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.search.util.SearchQueryBuilder;
import com.calvodex.ela.server.search.util.SearchUtil;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class TableDataModel implements com.calvodex.ads.fw.common.search.datamodel.SearchDataModel {

    private static final Logger LOGGER = Logger.getLogger(TableDataModel.class.getName());
    /**
     * Batch size for scrolling and export, and the offset above which client paging scrolls.
     */
    private static final int ES_MAX_COUNT = 5000;

    @Override
    public JSONObject getClientData(SearchRequest request) throws Exception {
        SearchQueryParams sqp = (SearchQueryParams) request.getAdditionalParam();
        String formedQuery = null;
        // A JSONException is logged and the search still runs with a null query.
        try {
            formedQuery = SearchQueryBuilder.getFormedQuery(sqp.getCriteria(), sqp);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception at get client data", e);
        }
        LOGGER.fine("FORMED_QUERY:::: " + formedQuery);

        int start = sqp.getStartLimit();

        String reportName = sqp.getTitle();
        if (sqp.getCriteria() != null && sqp.getCriteria().contains("HOSTTYPE")) {
            reportName = sqp.getCriteria() + " " + sqp.getTitle();
        }
        SearchResponse response;
        // Offsets up to 5000 use a plain paged query. Above that, the offset is split into whole
        // batches and a remainder: 12345 gives 2 scroll steps and a first query at 2345, so the
        // third 5000-row batch starts at 12345. In this branch each page holds ES_MAX_COUNT rows
        // whatever sqp's limit is.
        if (start > ES_MAX_COUNT) {
            int iterations = start / ES_MAX_COUNT;
            start = start % ES_MAX_COUNT;
            response = ReportsQueryExecutor.executeQuery(formedQuery, null, Long.valueOf(sqp.getStartTime()), Long.valueOf(sqp.getEndTime()), start, ES_MAX_COUNT, sqp.getSessionID(), sqp.getIsCancellable(), reportName, Boolean.TRUE);
            //get response for iterations using scroll api
            for (int i = 0; i < iterations; i++) {
                // Each step continues from the scroll id of the previous batch.
                String scrollID = response.getScrollId();
                response = ReportsQueryExecutor.executeQueryWithScroll(scrollID, sqp.getSessionID(), sqp.getIsCancellable(), reportName);
            }
            //remove scroll after response reached required value
            ReportsQueryExecutor.clearScroll(response.getScrollId());
        } else {
            response = ReportsQueryExecutor.executeQuery(formedQuery, null, Long.valueOf(sqp.getStartTime()), Long.valueOf(sqp.getEndTime()), sqp.getStartLimit(), sqp.getLimit(), sqp.getSessionID(), sqp.getIsCancellable(), reportName, Boolean.FALSE);
        }
        return SearchUtil.normalizeResponse(sqp, response, sqp.getTimeZone(), false);
    }

    @Override
    public JSONObject getExportData(SearchRequest request) throws Exception {
        JSONObject requestJSON = request.getRequestJSON();
        SearchQueryParams searchQueryParams = (SearchQueryParams) request.getAdditionalParam();
        String formedQuery = SearchQueryBuilder.getFormedQuery(searchQueryParams.getCriteria(), searchQueryParams);
        int startIndex = request.getStartIndex().intValue();
        SearchResponse response;
        // The first export call starts a scroll at startIndex; each later call continues from the
        // id stored by the previous one, and the new id is written back into the request JSON for
        // the next call.
        if (requestJSON.has("SCROLL_ID")) {
            String scrollId = requestJSON.getString("SCROLL_ID");
            // EXPORT_ID becomes the session id, "0" when absent.
            response = ReportsQueryExecutor.executeQueryWithScroll(scrollId, String.valueOf(requestJSON.optLong("EXPORT_ID")), Boolean.valueOf(true), requestJSON.getString("EXPORT_NAME"));
            request.getRequestJSON().put("SCROLL_ID", response.getScrollId());
        } else {
            response = ReportsQueryExecutor.executeQueryWithScroll(formedQuery, null, Long.valueOf(request.getStartDate()), Long.valueOf(request.getEndDate()), startIndex, ES_MAX_COUNT, String.valueOf(requestJSON.optLong("EXPORT_ID")), true, requestJSON.getString("EXPORT_NAME"));
            request.getRequestJSON().put("SCROLL_ID", response.getScrollId());
        }
        // Only the batch that starts at index 1 asks for a CSV header.
        JSONObject exportObject = new JSONObject()
                .put("EXPORT_TYPE", requestJSON.optString("EXPORT_TYPE"))
                .put("CSV_WITH_HEADER", request.getStartIndex() == 1L)
                .put("LOGTYPE", requestJSON.optJSONArray("LOGTYPE"))
                .put("INDEX", startIndex);
        // Export rows are normalized in the server's default time zone rather than the one in the
        // query params.
        return SearchUtil.normalizeResponse(searchQueryParams, response, TimeZone.getDefault(), false, exportObject);

    }

    public JSONObject getLog(String id, String time, TimeZone timeZone) throws Exception {
        // id has the form first|second, split on a literal pipe, and both parts go to resolveLogs;
        // an id without a pipe throws ArrayIndexOutOfBoundsException.
        String[] idIndex = id.split("\\|");
        SearchResponse response = ReportsQueryExecutor.resolveLogs(idIndex[0], idIndex[1]);
        return SearchUtil.normalizeResponse(null, response, timeZone, true, null);
    }

}
