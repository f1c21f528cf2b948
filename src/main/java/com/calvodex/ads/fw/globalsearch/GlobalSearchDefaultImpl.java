package com.calvodex.ads.fw.globalsearch;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import org.json.JSONArray;

/**
 * The base of a product's global search: the product's class builds the tree of tabs, sub-tabs
 * and actions the search runs over, with {@link GlobalSearchUtil}. This base has no tabs.
 */
public class GlobalSearchDefaultImpl {

    /**
     * The tree of every tab the user may open.
     */
    public JSONArray getSearchTabsTreeList(ClientRequestHandler requestHandler) {
        return new JSONArray();
    }

    /**
     * The tree of the one tab.
     */
    public JSONArray getTabBasedTreeList(ClientRequestHandler requestHandler, String tabName) {
        return new JSONArray();
    }
}
