package com.calvodex.ads.fw.common.search.datamodel;

import com.calvodex.ads.fw.common.search.SearchRequest;

import org.json.JSONObject;

/**
 * The data of one kind of search result (rows, graph, top/least), for the client and for exports.
 */
public interface SearchDataModel {

    JSONObject getClientData(SearchRequest request) throws Exception;

    JSONObject getExportData(SearchRequest request) throws Exception;
}
