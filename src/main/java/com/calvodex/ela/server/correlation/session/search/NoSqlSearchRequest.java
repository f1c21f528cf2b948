/*
 * A fluent request object: the time range is fixed at construction, while query, sort, size,
 * scroll and aggregation are set later through setters that return the same instance for chaining.
 * Values are stored as given, with no validation, and unset ones stay null. getIndices turns the
 * time range into the log indices the search should target.
 */
package com.calvodex.ela.server.correlation.session.search;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.utils.ElasticUtils;
import com.zoho.za.dae.elastic.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.sort.SortBuilder;

/**
 * A search of the indexed logs in a time range, built fluently.
 */
public class NoSqlSearchRequest {

    private final Long startTime;
    private final Long endTime;
    private QueryBuilder query;
    private List<SortBuilder<?>> sort;
    /**
     * Number of hits per request unless setSize changes it.
     */
    private int size = 10;
    private Scroll scroll;
    private AggregationBuilder aggregation;

    public NoSqlSearchRequest(Long startTime, Long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public QueryBuilder getQuery() {
        return query;
    }

    public NoSqlSearchRequest setQuery(QueryBuilder query) {
        this.query = query;
        return this;
    }

    public List<SortBuilder<?>> getSort() {
        return sort;
    }

    public NoSqlSearchRequest setSort(List<? extends SortBuilder<?>> sort) {
        // The list is copied, so later changes to the caller's list do not affect this request;
        // null clears every sort.
        this.sort = sort == null ? null : new ArrayList<>(sort);
        return this;
    }

    /**
     * A null builder is ignored; the list is created on first use and each new sort is appended,
     * so sorts apply in the order they were added.
     */
    public NoSqlSearchRequest addSort(SortBuilder<?> sortBuilder) {
        if (sortBuilder != null) {
            if (sort == null) {
                sort = new ArrayList<>();
            }
            sort.add(sortBuilder);
        }
        return this;
    }

    public int getSize() {
        return size;
    }

    public NoSqlSearchRequest setSize(int size) {
        this.size = size;
        return this;
    }

    public Scroll getScroll() {
        return scroll;
    }

    public NoSqlSearchRequest setScroll(Scroll scroll) {
        this.scroll = scroll;
        return this;
    }

    public AggregationBuilder getAggregation() {
        return aggregation;
    }

    public NoSqlSearchRequest setAggregation(AggregationBuilder aggregation) {
        this.aggregation = aggregation;
        return this;
    }

    /**
     * The log indices whose period meets the time range; null when the range is open or no index
     * meets it, so that every log index is searched.
     */
    public String[] getIndices() {
        // An open range on either side skips the index lookup.
        if (startTime == null || endTime == null) {
            return null;
        }
        // Each call asks the cluster for the index names that match logs_, then keeps those whose
        // period falls within the start and end time.
        Set<String> indices = LogSearchUtils.getIndicesInRange(ElasticUtils.getIndicesSet(Node.getClient(), "logs_"), startTime, endTime);
        return indices.isEmpty() ? null : indices.toArray(new String[indices.size()]);
    }
}
