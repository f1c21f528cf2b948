/*
 * Feeds an export one batch of search rows per getNextList call until the data runs out or the
 * product's cap is hit. The first call copies the export details into a search request JSON. Later
 * calls keep reusing that JSON and move its FROM past the rows already returned. Each batch is
 * preprocessed and fetched through the configured adapters. isFilled is set once the data is
 * exhausted, and after that every call returns null.
 */
package com.calvodex.ads.fw.common.search.export;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.LogSearchDataRetrievalAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogSearchPreprocessAdapter;
import com.calvodex.ads.fw.common.search.adapters.SearchCustomizationAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Export of a log search: the export details are the search request. The rows are read batch by
 * batch through the product's search preprocess (SEARCH_PREPROCESS_IMPL) and data retrieval
 * (SEARCH_DATA_RETRIEVAL_IMPL), up to the number of entries the product exports
 * (SEARCH_PRODUCT_CUSTOMIZATION_IMPL).
 */
public class SearchExportData extends ExportData implements ExportDataList {

    /**
     * Starts as an empty object so that getExportParams never returns null before setExportParams
     * is called.
     */
    private JSONObject exportParams = new JSONObject();
    private JSONObject searchRequestJSON = null;
    /**
     * Set when no rows come back or the cap is reached; once set, getNextList stops querying.
     */
    private boolean isFilled = false;
    private long totalCount = 0;
    /**
     * Rows handed out so far. It is compared with the cap to cut the last batch.
     */
    private long exportedCount = 0;

    @Override
    public JSONArray getNextList() throws Exception {
        if (isDataFillCompleted()) {
            return null;
        }
        // Built only once per export. Later batches reuse it so that the FROM offset carries over
        // between calls.
        if (searchRequestJSON == null) {
            // A copy made through toString, so changing FROM and adding ids never alters the
            // export details themselves.
            searchRequestJSON = new JSONObject(getExportDetails().toString());
            searchRequestJSON.put("FROM", searchRequestJSON.optLong("FROM", 1L));
            searchRequestJSON.put("EXPORT_ID", getExportId());
            searchRequestJSON.put("EXPORT_NAME", getExportName());
        }
        // A new SearchRequest is made and preprocessed for every batch, because the additional
        // param is held on the request and not in the JSON.
        SearchRequest searchRequest = new SearchRequest(searchRequestJSON, null, searchRequestJSON.optInt("REQUEST_TYPE", 1));
        LogSearchPreprocessAdapter preprocessAdapter = (LogSearchPreprocessAdapter) ObjectFactory.getInstance().getImpl("SEARCH_PREPROCESS_IMPL");
        if (preprocessAdapter != null) {
            preprocessAdapter.preProcessRequest(searchRequest);
        }
        LogSearchDataRetrievalAdapter retrievalAdapter = (LogSearchDataRetrievalAdapter) ObjectFactory.getInstance().getImpl("SEARCH_DATA_RETRIEVAL_IMPL");
        JSONObject data = retrievalAdapter.getExportData(searchRequest);
        JSONArray rows = data == null ? null : data.optJSONArray("ROWS");
        if (data != null && data.has("TOTAL_COUNT")) {
            totalCount = data.optLong("TOTAL_COUNT");
        }
        long maxEntries = getMaxEntries();
        // The cap is checked only after the query. When the previous batch reached the cap
        // exactly, this call still runs one query and then ends the export.
        if (rows == null || rows.length() == 0 || exportedCount >= maxEntries) {
            setDataFillCompleted();
            return null;
        }
        // Cuts the batch to what is left of the cap. For example, with a cap of 1000, 900 rows
        // already exported and a 250-row batch, only the first 100 rows are kept.
        if (exportedCount + rows.length() > maxEntries) {
            JSONArray limited = new JSONArray();
            for (int index = 0; index < maxEntries - exportedCount; index++) {
                limited.put(rows.get(index));
            }
            rows = limited;
        }
        exportedCount += rows.length();
        // Moves the next query past the returned rows. With FROM 1 and 250 rows, the next batch
        // starts at 251.
        searchRequestJSON.put("FROM", searchRequestJSON.optLong("FROM") + rows.length());
        return rows;
    }

    private static long getMaxEntries() {
        try {
            SearchCustomizationAdapter customization = (SearchCustomizationAdapter) ObjectFactory.getInstance().getImpl("SEARCH_PRODUCT_CUSTOMIZATION_IMPL");
            // With no customization impl, or when reading the cap fails, the export has no row
            // limit.
            return customization == null ? Long.MAX_VALUE : customization.getNumOFEntriesToBeExported();
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public JSONObject getExportParams() {
        return exportParams;
    }

    @Override
    public void setExportParams(JSONObject exportParams) {
        this.exportParams = exportParams;
    }

    @Override
    public boolean isDataFillCompleted() {
        return isFilled;
    }

    @Override
    public void setDataFillCompleted() {
        isFilled = true;
    }

    @Override
    public long getTotalCount() {
        return totalCount;
    }

    @Override
    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
