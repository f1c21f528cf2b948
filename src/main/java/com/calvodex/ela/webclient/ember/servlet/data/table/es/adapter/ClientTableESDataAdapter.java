/*
 * Runs Elasticsearch searches for one table and turns the results into a JSONArray of rows.
 * Callers build a bool query through addCriteria, setTimeRange and setRangeForField, and can add
 * aggregations, script fields and target indices. They then call page, which reuses a cached
 * SearchResponse or asks ESDataSource for a new one, records the hit count, caches the response
 * and converts its hits through getResultFromSearchResponse and ClientESDataFormatter. The
 * response cache is static, so every adapter instance shares it, keyed by the id passed to
 * setCacheEnabled. Subclasses replace hit conversion, normalization and the cache check.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.constants.ClientDataAdapterConstants;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.datasource.ClientESDataFormatter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.datasource.ESDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONException;

/*
 * Code for querying elastic search and updating results to json data entities.
 */
public class ClientTableESDataAdapter extends ClientTableIndexDataAdapter {

    private static final Logger LOGGER = Logger.getLogger(ClientTableESDataAdapter.class.getName());
    /**
     * Shared by all instances and built once, by the first setCacheEnabled call, with its size
     * limit and write expiry taken from ClientDataAdapterConstants.
     */
    private static LoadingCache<String, SearchResponse> tempCache;
    /**
     * Every criteria, range and time call adds clauses to this one bool query, so conditions pile
     * up until setCriteria replaces it.
     */
    protected BoolQueryBuilder queryBuilder;
    protected List<AbstractAggregationBuilder> aggregations;
    private boolean isCacheEnabled;
    private String uniqueID;
    protected String[] indices;
    protected Map<String, Script> scriptFields = new HashMap<>();

    public ClientTableESDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat) throws BaseStatusCode {
        super(tableIdentifier, locale, timeZone, dateFormat);

        // The query is named after the concrete class, so subclasses get their own name in
        // matched-query output.
        queryBuilder = QueryBuilders.boolQuery().queryName(this.getClass().getName());
        // Null rather than the base default of 0 makes the first getTotalCount call run a count
        // query.
        hitCount = null;
        sortOrder = true;

        // Columns start as the formatter's list for this table; setFields and addField append to
        // it.
        selectFields = ClientESDataFormatter.getInstance().getColumnList(tableIdentifier);

    }

    /**
     * start and pageLength are not used here but are part of the signature that
     * FieldBasedESAdapter overrides. A transform failure is logged and yields null.
     */
    protected JSONArray normalizeData(SearchResponse response, int start, int pageLength) {

        LinkedList<HashMap<FieldInfo<String>, Object>> resultData = getResultFromSearchResponse(response);

        try {
            return getTransformedData(resultData);
        } catch (Exception e) {

            LOGGER.warning("Unable to transform data : " + e);
            return null;
        }
    }

    /**
     * Turns caching on only for this instance under the given key; the static cache behind it is
     * created only if it does not yet exist.
     */
    public void setCacheEnabled(String uniqueKey) {

        isCacheEnabled = true;
        uniqueID = uniqueKey;

        if (tempCache == null) {

            tempCache = CacheBuilder.newBuilder().maximumSize(ClientDataAdapterConstants.INDEX_ADAPTER_CACHE_COUNT)
                    .expireAfterWrite(ClientDataAdapterConstants.INDEX_ADAPTER_RETENTION_PERIOD, TimeUnit.MILLISECONDS).build(new CacheLoader<String, SearchResponse>() {
                        @Override
                        public SearchResponse load(String key) {
                            return null;
                        }
                    });
        }
    }

    /**
     * page passes start + pageLength as maxNeeded. Returns null when caching is off or no entry is
     * stored for the key.
     */
    public SearchResponse getCacheEntry(int maxNeeded) {

        if (isCacheEnabled) {

            SearchResponse response = tempCache.getIfPresent(uniqueID);
            return checkAndGetResponse(response, maxNeeded);
        }
        return null;
    }

    /**
     * Accepts any stored response and ignores maxNeeded; FieldBasedESAdapter overrides this to
     * demand enough buckets.
     */
    protected SearchResponse checkAndGetResponse(SearchResponse response, int maxNeeded) {

        if (response != null) {
            return response;
        }
        return null;
    }

    /**
     * Null entries are dropped, and the list is created on first use, so getAggregation returns
     * null until something is added.
     */
    public void addAggregation(AbstractAggregationBuilder aggregationEntry) {

        if (aggregationEntry != null) {

            if (aggregations == null) {

                aggregations = new ArrayList<>();
            }
            aggregations.add(aggregationEntry);
        }
    }

    public List<AbstractAggregationBuilder> getAggregation() {
        return aggregations;
    }

    public void setTimeRange(Long startTime, Long endTime) {

        // Elasticsearch range bounds are inclusive by default, and each call adds another must
        // clause, so repeated ranges intersect.
        RangeQueryBuilder timeRange = QueryBuilders.rangeQuery("TIME").from(startTime).to(endTime);

        queryBuilder = queryBuilder.must(timeRange);
    }

    public void setRangeForField(String fieldName, Object start, Object end) {

        RangeQueryBuilder timeRange = QueryBuilders.rangeQuery(fieldName).from(start).to(end);
        queryBuilder = queryBuilder.must(timeRange);
    }

    /**
     * A match query is built only for a non-null value. EQUAL maps to must, NOTEQUAL to must_not,
     * CONTAINS to should, and the other three conditions build their own query.
     */
    @Override
    public void addCriteria(String field, Object value, SearchCondition condn) {

        QueryBuilder query = null;

        if (value != null) {
            query = QueryBuilders.matchQuery(field, value);
        }

        switch (condn) {

            case EQUAL:
                queryBuilder.must(query);
                break;

            case NOTEQUAL:
                queryBuilder.mustNot(query);
                break;

            case CONTAINS:
                // Under Elasticsearch bool rules a should clause must match only when the query
                // has no must or filter clause; otherwise it only affects scoring.
                queryBuilder.should(query);
                break;

            case EQUALS_REGEX:
                // The escaped value is wrapped in wildcards, so "abc" becomes "*abc*"; leading
                // wildcards then need to be allowed explicitly.
                String fieldVal = String.format("*%s*", StringUtil.escapeESCriteria(String.valueOf(value)));
                query = QueryBuilders.queryStringQuery(fieldVal).
                        field(field).
                        allowLeadingWildcard(true).
                        analyzeWildcard(true);
                queryBuilder.must(query);
                break;
            case EXISTS: {
                query = QueryBuilders.existsQuery(field);
                queryBuilder.must(query);
                break;
            }
            case IN: {
                // value must be a List here, or the cast throws ClassCastException.
                queryBuilder.must(QueryBuilders.termsQuery(field, (List) value));
                break;
            }

        }

    }

    public BoolQueryBuilder getCriteria() {
        return queryBuilder;
    }

    /**
     * Replaces the whole query, including the query name and any earlier clauses.
     */
    public void setCriteria(BoolQueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    // Returns constructed json array based on pageLength
    @Override
    public JSONArray page(int start, int pageLength) {

        // Asks the cache for a response large enough to cover rows up to start + pageLength.
        SearchResponse response = getCacheEntry(start + pageLength);

        if (response == null) {

            // On a miss the search runs with the current query, time window, paging, sort,
            // columns, indices and script fields.
            response = ESDataSource.getResult(aggregations, queryBuilder, getStartTime(), getEndTime(),
                    start, pageLength, sortField, sortOrder, selectFields, indices, scriptFields);
        }

        // Overwrites any earlier count with this response's total hits, so the getTotalCount call
        // below returns it without another query.
        setHitCount(response);
        if (getTotalCount() > 0) {

            // Only responses with at least one hit are cached.
            updateCacheEntry(response);

            return normalizeData(response, start, pageLength);
        } else {
            return null;
        }

    }

    @Override
    //获取hitCount
    public long getTotalCount() {

        if (hitCount == null) {

            hitCount = ESDataSource.getTotalCount(aggregations, queryBuilder, getStartTime(), getEndTime(), indices);
        }
        return hitCount;
    }

    public void setHitCount(SearchResponse response) {

        if (response != null) {

            // Total matching hits for the query, not the number of hits returned on this page.
            hitCount = response.getHits().getTotalHits();
        } else {

            hitCount = 0L;
        }
    }

    protected void updateCacheEntry(SearchResponse response) {

        if (isCacheEnabled) {
            // Overwrites any earlier response stored under the same key.
            tempCache.put(uniqueID, response);
        }
    }

    protected JSONArray getTransformedData(LinkedList<HashMap<FieldInfo<String>, Object>> result) throws JSONException {

        // With dummy columns set, the formatter's variant that also receives the dummy list is
        // used.
        if (dummyColumn == null) {

            return ClientESDataFormatter.getInstance().getTransformedData(result, locale, timeZone,
                    dateFormat, tableIdentifier.getUniqueId(), tableIdentifier.getRequest());
        } else {

            return ClientESDataFormatter.getInstance().getTransformedDataWithDummyValue(result, dummyColumn, locale, timeZone,
                    dateFormat, tableIdentifier.getUniqueId(), tableIdentifier.getRequest());
        }

    }

    //设置表中的数据
    public LinkedList<HashMap<FieldInfo<String>, Object>> getResultFromSearchResponse(SearchResponse response) {

        LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = new LinkedList<>();
        if (response != null) {

            Iterator<SearchHit> hitIteratoritsIterator = response.getHits().iterator();
            while (hitIteratoritsIterator.hasNext()) {
                SearchHit searchHit = hitIteratoritsIterator.next();
                Map<String, Object> doc = searchHit.getSource();
                // The source map gains a "UUID" entry of index + "###" + id, e.g. "logs###42",
                // which reaches the row only if a selected field has the key "UUID".
                doc.put("UUID", searchHit.getIndex() + "###" + searchHit.getId());

                HashMap<FieldInfo<String>, Object> resultDoc = new HashMap<>();

                // Selected fields that are missing or null in the source are left out of the row
                // map.
                selectFields.stream().filter(field -> doc.get(field.getFieldKey()) != null)
                        .forEach(field -> resultDoc.put(field, doc.get(field.getFieldKey())));
                resultFromIndex.add(resultDoc);
            }
        }
        return resultFromIndex;
    }

    public String[] getIndices() {
        return indices;
    }

    public void setIndices(String[] indices) {
        this.indices = indices;
    }

    public void addScriptField(String fieldName, Script script) {
        // A second script with the same field name replaces the first.
        scriptFields.put(fieldName, script);
    }
}
