package com.calvodex.ela.server.correlation.session.search.historysearch;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * A page of the logs of one session. A forward search reads from the session start onwards, a
 * backward search from the session end backwards. When the last loaded log is given, the page
 * continues after it (a scroll search) and starts at the time of that log.
 */
public class HistorySearchRequest {

    private final Long startTime;
    private final Long endTime;
    private final TimeZone timeZone;
    private final int resultSize;
    private final boolean forwardSearch;
    private final Map<Object, Object> fieldCriteria;
    private String lastLoadedDoc;
    private long lastResultTime = -1L;
    private QueryBuilder ruleSpecificCriteria;
    private BoolQueryBuilder customQuery;
    private BoolQueryBuilder filterCriteria;
    private BoolQueryBuilder finalCriteria;
    private List<SortBuilder<?>> sort;

    public HistorySearchRequest(Long startTime, Long endTime, TimeZone timeZone, Integer resultSize, boolean forwardSearch, Map<Object, Object> fieldCriteria) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZone = timeZone;
        this.resultSize = resultSize == null ? 0 : resultSize;
        this.forwardSearch = forwardSearch;
        this.fieldCriteria = fieldCriteria == null ? Collections.emptyMap() : fieldCriteria;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public int getResultSize() {
        return resultSize;
    }

    public boolean getIsForwardSearch() {
        return forwardSearch;
    }

    public String getLastLoadedDoc() {
        return lastLoadedDoc;
    }

    public void setLastLoadedDoc(String lastLoadedDoc) {
        this.lastLoadedDoc = lastLoadedDoc;
    }

    public Long getLastResultTime() {
        return lastResultTime;
    }

    public void setLastResultTime(long lastResultTime) {
        this.lastResultTime = lastResultTime;
    }

    public void setRuleSpecificCriteria(QueryBuilder ruleSpecificCriteria) {
        this.ruleSpecificCriteria = ruleSpecificCriteria;
    }

    public void setCustomQuery(BoolQueryBuilder customQuery) {
        this.customQuery = customQuery;
    }

    public void setFilterCriteria(BoolQueryBuilder filterCriteria) {
        this.filterCriteria = filterCriteria;
    }

    /**
     * True when the page continues after a log already loaded.
     */
    public boolean isScrollSearch() {
        return lastLoadedDoc != null && lastResultTime >= 0;
    }

    /**
     * The query built by build().
     */
    public BoolQueryBuilder getFinalCriteria() {
        return finalCriteria;
    }

    public List<SortBuilder<?>> getSort() {
        return sort;
    }

    /**
     * Builds the query and sort: the time range (narrowed to the last loaded time for a scroll
     * search), the rule criteria, one clause per field (a list of values matches any of them),
     * and the custom and filter queries.
     */
    public HistorySearchRequest build() {
        Long from = startTime;
        Long to = endTime;
        if (isScrollSearch()) {
            if (forwardSearch) {
                from = lastResultTime;
            } else {
                to = lastResultTime;
            }
        }
        RangeQueryBuilder timeRange = QueryBuilders.rangeQuery("TIME").gte(from).lte(to);
        BoolQueryBuilder query = QueryBuilders.boolQuery().must(timeRange);
        if (ruleSpecificCriteria != null) {
            query.must(ruleSpecificCriteria);
        }
        for (Map.Entry<Object, Object> entry : fieldCriteria.entrySet()) {
            String field = entry.getKey().toString();
            Object value = entry.getValue();
            if (value instanceof List) {
                BoolQueryBuilder anyValue = QueryBuilders.boolQuery().minimumShouldMatch(1);
                for (Object item : (List<?>) value) {
                    anyValue.should(QueryBuilders.matchQuery(field, item));
                }
                query.must(anyValue);
            } else if (value != null) {
                query.must(QueryBuilders.matchQuery(field, value));
            } else {
                query.mustNot(QueryBuilders.existsQuery(field));
            }
        }
        if (customQuery != null) {
            query.must(customQuery);
        }
        if (filterCriteria != null) {
            query.must(filterCriteria);
        }
        finalCriteria = query;
        sort = Collections.<SortBuilder<?>>singletonList(SortBuilders.fieldSort("TIME").order(forwardSearch ? SortOrder.ASC : SortOrder.DESC));
        return this;
    }
}
