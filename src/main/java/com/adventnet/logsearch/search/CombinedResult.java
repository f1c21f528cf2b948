package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of found records and the number of all records that match.
 */
public class CombinedResult {

    private List<List<Object>> searchResultList = new ArrayList<>();
    private long totalCount = 0;

    /**
     * One entry per record: for LIST_OF_MAP a list holding the record's field map, for
     * LIST_OF_LIST the record's values in the order of the view fields.
     */
    public List<List<Object>> getSearchResultList() {
        return searchResultList;
    }

    void setSearchResultList(List<List<Object>> searchResultList) {
        this.searchResultList = searchResultList;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
