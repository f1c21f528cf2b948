package com.calvodex.ads.fw.common.search.adapters;

import org.json.JSONObject;

/**
 * The product's part of the search page's initial data.
 */
public interface LogSearchInitialDataAdapter {

    JSONObject getCustomComponentData(String renderTo) throws Exception;

    JSONObject getDefaultValues() throws Exception;

    void customiseInitialData(JSONObject initialData) throws Exception;
}
