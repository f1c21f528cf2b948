package com.calvodex.ads.fw.common.db.datasource;

import com.adventnet.ds.query.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * The rows found by a search on a key column: the matching keys of the page, the number of all
 * matching keys, the rows of those keys, and the rows as the client gets them.
 */
public class KeyBasedSearchResult {

    private final List<String> searchedList;
    private final long totalCount;
    private LinkedList<HashMap<Column, Object>> resultList = new LinkedList<HashMap<Column, Object>>();
    private JSONArray resultArrayForClient = new JSONArray();

    public KeyBasedSearchResult(List<String> searchedList, long totalCount) {
        this.searchedList = searchedList;
        this.totalCount = totalCount;
    }

    public static KeyBasedSearchResult getEmptyResultSet() {
        return new KeyBasedSearchResult(new ArrayList<String>(), 0L);
    }

    public boolean isEmpty() {
        return this.searchedList.isEmpty();
    }

    public List<String> getSearchedList() {
        return this.searchedList;
    }

    public long getTotalCount() {
        return this.totalCount;
    }

    public LinkedList<HashMap<Column, Object>> getResultList() {
        return this.resultList;
    }

    public void setResultList(LinkedList<HashMap<Column, Object>> resultList) {
        this.resultList = resultList;
    }

    public JSONArray getResultArrayForClient() {
        return this.resultArrayForClient;
    }

    public void setResultArrayForClient(JSONArray resultArrayForClient) {
        this.resultArrayForClient = resultArrayForClient;
    }
}
