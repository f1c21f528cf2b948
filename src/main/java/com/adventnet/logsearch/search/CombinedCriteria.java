package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.util.LuceneConstants;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.sort.SortOrder;

/**
 * What a paged search over the log indices asks for: a query in Lucene syntax, the time range,
 * the page and its direction, the sort and the shape of the result.
 */
public class CombinedCriteria {

    private final String query;
    private final String[] indices;
    private final String hostField;
    private final int previousStartIndex;
    private final int previousEndIndex;
    private final long[] timeRange;
    private final List<String> viewFields;
    private final LuceneConstants.ResultFormat resultFormat;
    private final int pageLength;
    private final boolean forwardSearch;
    private final boolean countNeeded;

    private boolean docIdAscending = false;
    private String timeZoneID = null;
    private Map<String, Collection<?>> accessMap = null;
    private String timeFormat = null;
    private String sortField = "TIME";
    private SortOrder sortOrder = SortOrder.DESC;
    private boolean emberSearch = false;
    private Map<String, List<String>> logTypeVsViewFieldsMap = null;
    private boolean cacheEnabled = false;
    private Long cacheId = null;

    /**
     * @param query          criteria in Lucene query syntax
     * @param indices        indices to search; none means the indices of the time range
     * @param hostField      field that names the device of a record
     * @param previousStartIndex position of the first record of the page shown, -1 for none
     * @param previousEndIndex position of the last record of the page shown, -1 for none
     * @param timeRange      start and end in milliseconds, -1 for open
     * @param viewFields     fields of the result, all when empty
     * @param resultFormat   shape of each record in the result
     * @param pageLength     records in a page
     * @param forwardSearch  the page after the one shown, else the one before
     * @param countNeeded    whether the total of matching records is wanted
     */
    public CombinedCriteria(String query, String[] indices, String hostField, int previousStartIndex, int previousEndIndex, long[] timeRange,
            List<String> viewFields, LuceneConstants.ResultFormat resultFormat, int pageLength, boolean forwardSearch, boolean countNeeded) {
        this.query = query;
        this.indices = indices;
        this.hostField = hostField;
        this.previousStartIndex = previousStartIndex;
        this.previousEndIndex = previousEndIndex;
        this.timeRange = timeRange;
        this.viewFields = viewFields;
        this.resultFormat = resultFormat;
        this.pageLength = pageLength;
        this.forwardSearch = forwardSearch;
        this.countNeeded = countNeeded;
    }

    /**
     * Asks for the last page: the records are read from the other end of the sort.
     */
    public void searchOnDocIdASC(boolean docIdAscending) {
        this.docIdAscending = docIdAscending;
    }

    public void setTimeZoneID(String timeZoneID) {
        this.timeZoneID = timeZoneID;
    }

    public void setAccessMap(Map<String, Collection<?>> accessMap) {
        this.accessMap = accessMap;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setEmberSearch(boolean emberSearch) {
        this.emberSearch = emberSearch;
    }

    public void setLogTypeVsViewFieldsMap(Map<String, List<String>> logTypeVsViewFieldsMap) {
        this.logTypeVsViewFieldsMap = logTypeVsViewFieldsMap;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setCacheId(Long cacheId) {
        this.cacheId = cacheId;
    }

    String getQuery() {
        return query;
    }

    String[] getIndices() {
        return indices;
    }


    int getPreviousStartIndex() {
        return previousStartIndex;
    }

    int getPreviousEndIndex() {
        return previousEndIndex;
    }

    long[] getTimeRange() {
        return timeRange;
    }

    List<String> getViewFields() {
        return viewFields;
    }

    LuceneConstants.ResultFormat getResultFormat() {
        return resultFormat;
    }

    int getPageLength() {
        return pageLength;
    }

    boolean isForwardSearch() {
        return forwardSearch;
    }


    boolean isDocIdAscending() {
        return docIdAscending;
    }


    Map<String, Collection<?>> getAccessMap() {
        return accessMap;
    }


    String getSortField() {
        return sortField;
    }

    SortOrder getSortOrder() {
        return sortOrder;
    }


    Map<String, List<String>> getLogTypeVsViewFieldsMap() {
        return logTypeVsViewFieldsMap;
    }


}
