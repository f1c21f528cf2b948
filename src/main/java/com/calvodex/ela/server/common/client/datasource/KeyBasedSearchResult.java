package com.calvodex.ela.server.common.client.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows found by a search on a key column; the framework's result under the name the data
 * sources of this product use.
 */
public class KeyBasedSearchResult extends com.calvodex.ads.fw.common.db.datasource.KeyBasedSearchResult {

    public KeyBasedSearchResult(List<String> searchedList, long totalCount) {
        super(searchedList, totalCount);
    }

    public static KeyBasedSearchResult getEmptyResultSet() {
        return new KeyBasedSearchResult(new ArrayList<String>(), 0L);
    }
}
