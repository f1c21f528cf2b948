package com.calvodex.dataengine.controller.actions;

import org.json.JSONObject;

/**
 * Query console requests: a JSON request with an "action" (admin:/health, dr:/dr_search,
 * dr:/dr_blocks_meta_fetch, dr:/dr_data_add, dr:/dr_data_delete), answered as a table of
 * headerArray and dataArray.
 */
public abstract class QueryConsoleViewActions {

    public abstract JSONObject executeQuery(String query) throws Exception;
}
