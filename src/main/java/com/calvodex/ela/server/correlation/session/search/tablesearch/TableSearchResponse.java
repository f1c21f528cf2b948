/*
 * Cached result of one table search: the scroll ID for continuing it, the history IDs fetched so
 * far, the total hit count, optional histogram counts and whether it came from fetch-all.
 * ActivityTableSearchHandler creates it after a fresh search, appends scroll pages with
 * updateHistoryList and slices pages out with getHistoryList.
 */
package com.calvodex.ela.server.correlation.session.search.tablesearch;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.joda.time.DateTime;

public class TableSearchResponse {

    private Long totalCount;
    private String scrollID;
    private List<String> historyList;
    private Map<Long, Long> histogramData;
    private Boolean isCompositeResult;

    /**
     * Requires the history list to be set; the handler sets it when creating the response.
     */
    public Integer getLoadedCount() {
        return historyList.size();
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public TableSearchResponse setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
        return this;
    }

    public String getScrollID() {
        return scrollID;
    }

    public TableSearchResponse setScrollID(String scrollID) {
        this.scrollID = scrollID;
        return this;
    }

    public List<String> getHistoryList() {
        return this.historyList;
    }

    public TableSearchResponse setHistoryList(List<String> historyList) {
        this.historyList = historyList;
        return this;
    }

    public void updateHistoryList(List<String> newResult) {
        this.historyList.addAll(newResult);
    }

    public Map<Long, Long> getHistogramData() {
        return histogramData;
    }

    public Boolean isCompositeResult() {
        return this.isCompositeResult;
    }

    public TableSearchResponse setCompositeResult(Boolean compositeResult) {
        this.isCompositeResult = compositeResult;
        return this;
    }

    /**
     * Rebuilds the map from the buckets, keyed by bucket start in epoch milliseconds; empty
     * buckets are dropped and the TreeMap keeps keys in ascending time order.
     */
    public TableSearchResponse setHistogramData(Histogram data) {

        if (histogramData == null) {
            histogramData = new TreeMap<>();
        } else {
            histogramData.clear();
        }

        for (Histogram.Bucket bucket : data.getBuckets()) {
            DateTime key = (DateTime) bucket.getKey();
            Long timeVal = key.getMillis();
            Long count = bucket.getDocCount();
            if (count > 0L) {
                histogramData.put(timeVal, count);
            }
        }

        return this;
    }

    /**
     * The second argument is a count, not an offset: start 20 with count 10 over 25 loaded entries
     * returns indexes 20 to 24, and a negative count runs to the end. The result is a view of the
     * stored list; out-of-range bounds become status code 7427.
     */
    public List<String> getHistoryList(Integer start, Integer offset) throws BaseStatusCode {
        try {
            int limit = getLoadedCount();
            if (offset >= 0) {
                limit = Math.min(start + offset, getLoadedCount());
            }
            return historyList.subList(Math.max(0, start), limit);
        } catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Returns the tail from start, treating a negative start as 0; a start past the end becomes
     * status code 7427.
     */
    public List<String> getHistoryList(Integer start) throws BaseStatusCode {
        try {
            return historyList.subList(Math.max(0, start), historyList.size());
        } catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
