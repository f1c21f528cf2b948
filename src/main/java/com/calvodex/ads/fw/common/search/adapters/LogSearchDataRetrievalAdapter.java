package com.calvodex.ads.fw.common.search.adapters;

import com.calvodex.ads.fw.common.search.SearchRequest;

import org.json.JSONObject;

/**
 * Runs a preprocessed search: the rows for the client, or the rows of an export batch (their
 * "ROWS").
 */
public interface LogSearchDataRetrievalAdapter {

    JSONObject getClientData(SearchRequest searchRequest) throws Exception;

    JSONObject getExportData(SearchRequest searchRequest) throws Exception;
}
