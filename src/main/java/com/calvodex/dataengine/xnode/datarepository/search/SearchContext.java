package com.calvodex.dataengine.xnode.datarepository.search;

import java.util.Map;

/**
 * The search an aggregator collects for: its request id and the request's parameters.
 */
public class SearchContext {

    private final long requestId;
    private final Map<String, Object> params;

    public SearchContext(long requestId, Map<String, Object> params) {
        this.requestId = requestId;
        this.params = params;
    }

    public long requestId() {
        return requestId;
    }

    public Map<String, Object> params() {
        return params;
    }
}
