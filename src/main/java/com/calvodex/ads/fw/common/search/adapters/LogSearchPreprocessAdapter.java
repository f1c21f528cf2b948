package com.calvodex.ads.fw.common.search.adapters;

import com.calvodex.ads.fw.common.search.SearchRequest;

/**
 * Turns a search request into the product's query parameters (its additional param).
 */
public interface LogSearchPreprocessAdapter {

    void preProcessRequest(SearchRequest searchRequest) throws Exception;
}
