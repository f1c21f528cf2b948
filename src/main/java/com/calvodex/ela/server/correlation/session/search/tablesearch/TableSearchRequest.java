/*
 * Holds the parameters of one table search and, through build(), turns them into the Elasticsearch
 * bool query, TIME sort and date histogram that ActivityTableSearchHandler runs. Callers chain the
 * setters, call build() once every field is set, and only then read getQuery, getSort and
 * getHistogramAggregation, which are null before it. setProviderID must come before
 * enableAggregation because it resets that flag.
 */
package com.calvodex.ela.server.correlation.session.search.tablesearch;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class TableSearchRequest {

    /**
     * Keys are index field names; each value pairs the text to search with an optional action
     * config value, null to skip that condition.
     */
    private Map<String, Map.Entry<String, Long>> fieldCriteria;

    /**
     * 1-based position of the first row wanted.
     */
    private Integer offset;
    private Integer limit;
    private Integer searchType;

    private Long startTime;
    /**
     * enableAggregation starts null and is set by setProviderID or enableAggregation();
     * isAggregationEnabled unboxes it.
     */
    private Boolean enableAggregation, shouldFetchAll = false;
    private Boolean enableRegexSearch;
    private Long endTime;

    private String uniqueID;
    private String filterQueryString;

    private Long providerID;
    private Long aggInterval;

    private BoolQueryBuilder queryBuilder;
    private QueryBuilder customQuery;
    private SortBuilder sortBuilder;
    private DateHistogramAggregationBuilder histogramAggregation;

    /**
     * Package-private; requests are created and configured through the chained setters.
     */
    TableSearchRequest() {
    }

    /**
     * Field Criteria Map defines field on which search has to be performed and the corresponding
     * search content.
     *
     * @return Returns a Map which maps the field names to search content.
     */
    public Map<String, Map.Entry<String, Long>> getFieldCriteria() {
        return fieldCriteria;
    }

    /**
     * Sets Field Criteria Map which defines field on which search has to be performed and the
     * corresponding search content.
     *
     * @param fieldCriteria the argument should be a Map mapping field names to search content.
     *
     * @return Returns TableSearchRequest Object with specified field criteria.
     */
    public TableSearchRequest setFieldCriteria(Map<String, Map.Entry<String, Long>> fieldCriteria) {
        this.fieldCriteria = fieldCriteria;
        return this;
    }

    public Integer getOffset() {
        return offset;
    }

    public TableSearchRequest setOffset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public TableSearchRequest setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public Long getStartTime() {
        return startTime;
    }

    public TableSearchRequest setStartTime(Long startTime) {
        this.startTime = startTime;
        return this;
    }

    public Long getEndTime() {
        return endTime;
    }

    public TableSearchRequest setEndTime(Long endTime) {
        this.endTime = endTime;
        return this;
    }

    public Integer getSearchType() {
        return searchType;
    }

    public TableSearchRequest setSearchType(Integer searchType) {
        this.searchType = searchType;
        return this;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public TableSearchRequest setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
        return this;
    }

    public BoolQueryBuilder getQuery() {
        return queryBuilder;
    }

    public SortBuilder getSort() {
        return sortBuilder;
    }

    /**
     * Position of the last row the page needs, counting from 1: offset 21 and limit 10 give 30,
     * which is also the fresh-search page size.
     */
    public Integer getLastEntryNeeded() {
        return offset + limit - 1;
    }

    public Long getAggInterval() {
        return aggInterval;
    }

    public TableSearchRequest setAggInterval(Long aggInterval) {
        this.aggInterval = aggInterval;
        return this;
    }

    public DateHistogramAggregationBuilder getHistogramAggregation() {
        return histogramAggregation;
    }

    public Boolean isAggregationEnabled() {
        // True only when aggregation was enabled and build() created the histogram, which requires
        // a non-null aggregation interval.
        return (enableAggregation && (histogramAggregation != null));
    }

    public Boolean isRegexSearchEnabled() {
        return enableRegexSearch;
    }

    public TableSearchRequest enableRegexSearch() {
        this.enableRegexSearch = true;
        return this;
    }

    public TableSearchRequest enableAggregation() {
        this.enableAggregation = true;
        return this;
    }

    public Long getProviderID() {
        return providerID;
    }

    /**
     * Also switches aggregation off, so enableAggregation() has to be called after this setter.
     */
    public TableSearchRequest setProviderID(Long providerID) {
        this.providerID = providerID;
        enableAggregation = false;
        return this;
    }

    public TableSearchRequest setCustomQuery(QueryBuilder query) {
        this.customQuery = query;
        return this;
    }

    public TableSearchRequest setFetchAll(boolean fetchEverything) {
        this.shouldFetchAll = fetchEverything;
        return this;
    }

    public boolean shouldFetchAll() {
        return shouldFetchAll;
    }

    public String getFilterQueryString() {
        return filterQueryString;
    }

    public TableSearchRequest setFilterQueryString(String filterQueryString) {
        this.filterQueryString = filterQueryString;
        return this;
    }

    public boolean isSearchRequired() {
        // search type 3 is a raw query string search
        if (searchType == 3) {
            return (filterQueryString != null && !filterQueryString.isEmpty());
        }

        // An empty or null map means the handler skips the history ID search entirely.
        return (fieldCriteria != null && !fieldCriteria.isEmpty());
    }

    /**
     * ANDs the custom query, an inclusive TIME range, the search clauses and an exists check on
     * the provider's history ID field into a new bool query. Field criteria take precedence over
     * the filter string; with neither, status code 7427 is thrown. Calling it again rebuilds the
     * query from the current fields.
     */
    public TableSearchRequest build() throws BaseStatusCode {

        queryBuilder = QueryBuilders.boolQuery();

        if (customQuery != null) {
            queryBuilder.must(customQuery);
        }

        RangeQueryBuilder timeRange = QueryBuilders.rangeQuery("TIME").from(getStartTime()).to(getEndTime());
        queryBuilder.must(timeRange);

        if (getFieldCriteria() != null) {
            for (Map.Entry<String, Map.Entry<String, Long>> entry : fieldCriteria.entrySet()) {
                Map.Entry<String, Long> fieldData = entry.getValue();
                String fieldVal = fieldData.getKey();

                if (enableRegexSearch) {
                    // Wildcard search wraps the escaped text in asterisks, so abc matches any
                    // value containing abc; leading wildcards are allowed below for this.
                    fieldVal = String.format("*%s*", StringUtil.escapeString(fieldVal));
                }

                QueryStringQueryBuilder searchQuery = QueryBuilders.queryStringQuery(fieldVal).field(entry.getKey()).allowLeadingWildcard(true).analyzeWildcard(true);

                BoolQueryBuilder fieldCriteria = QueryBuilders.boolQuery().must(searchQuery);

                // A non-null action config value restricts this criterion to documents whose
                // action config field matches it.
                if (fieldData.getValue() != null) {
                    fieldCriteria.must(QueryBuilders.matchQuery(ActivityUtil.getActionConfigIndexFieldName(providerID), fieldData.getValue()));
                }

                queryBuilder.must(fieldCriteria);
            }
        } else if (getFilterQueryString() != null) {
            queryBuilder.must(QueryBuilders.queryStringQuery(filterQueryString));
        } else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        // Each hit must carry the history ID field, since the handler reads it from every hit's
        // source.
        queryBuilder.must(QueryBuilders.existsQuery(ActivityUtil.getProviderIndexFieldName(providerID)));

        // Newest entries first, so offsets count back from the end of the time range.
        sortBuilder = SortBuilders.fieldSort("TIME").order(SortOrder.DESC);
        // The interval is a fixed bucket width in milliseconds; without it no histogram is built
        // and isAggregationEnabled stays false.
        if (getAggInterval() != null) {
            histogramAggregation = AggregationBuilders.dateHistogram("HISTOGRAM").field("TIME").interval(getAggInterval());
        }

        return this;
    }

    /**
     * Maps the interval to a calendar unit: above a year MONTH, above 31 days WEEK, above a day
     * HOUR, above an hour MINUTE, otherwise SECOND; a two-day span gives HOUR.
     */
    private DateHistogramInterval getResolvedInterval() {
        long interval = getAggInterval();

        if (interval > 365 * 24 * 3600 * 1000l) {
            return DateHistogramInterval.MONTH;
        } else if (interval > 31 * 24 * 3600 * 1000l) {
            return DateHistogramInterval.WEEK;
        } else if (interval > 24 * 3600 * 1000l) {
            return DateHistogramInterval.HOUR;
        } else if (interval > 3600 * 1000l) {
            return DateHistogramInterval.MINUTE;
        } else {
            return DateHistogramInterval.SECOND;
        }
    }
}
