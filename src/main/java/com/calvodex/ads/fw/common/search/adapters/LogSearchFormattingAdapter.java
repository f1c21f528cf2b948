package com.calvodex.ads.fw.common.search.adapters;

import com.calvodex.ads.fw.common.search.SearchRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Formats the values of the logs a search gives.
 */
public interface LogSearchFormattingAdapter {

    void modifyLogField(JSONObject fieldValue, SearchRequest searchRequest, Map logtypeServerVsClientValueMap, JSONObject log, Boolean isExportData) throws Exception;

    /**
     * Adjusts the summary values of a search, e.g. to the request's limit.
     */
    void postProcessResponseResult(SearchRequest searchRequest, List<Object> valuesList);
}
