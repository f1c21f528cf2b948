/*
 * Turns a table search's JSON criteria into an Elasticsearch query that limits rows to matching
 * history IDs, and caches the ID results per caller-supplied unique ID. prepareSearchCriteria
 * builds a TableSearchRequest, calls loadHistoryListForQuery for the IDs, then ANDs status filters
 * onto the ID filter. loadHistoryListForQuery serves pages from the shared static cache, continues
 * an open scroll when more entries are needed, and runs a fresh search otherwise. The cached
 * TableSearchResponse then backs getGraphData and getTotalHitCount for the same unique ID.
 */
package com.calvodex.ela.server.correlation.session.search.tablesearch;

import com.adventnet.la.TimePack;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.session.constants.ActivityConstants;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;
import com.calvodex.ela.server.correlation.session.search.ActivityNoSqlSearch;
import com.calvodex.ela.server.correlation.session.search.NoSqlSearchRequest;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTableSearchHandler {

    /**
     * Shared by all callers and keyed by the request's unique ID; an entry expires 300000 ms (five
     * minutes) after its last read or write, after which the next request runs a fresh search.
     */
    private static final LoadingCache<String, TableSearchResponse> CACHE = CacheBuilder.newBuilder().expireAfterAccess(300000L, TimeUnit.MILLISECONDS).build(new CacheLoader<String, TableSearchResponse>() {
        @Override
        public TableSearchResponse load(String key) {
            return null;
        }
    });

    private static final Logger LOGGER = Logger.getLogger(ActivityTableSearchHandler.class.getName());

    /**
     * Returns the history IDs for the requested page, or every matching ID when fetch-all is set.
     * A cached response that already holds entries up to offset + limit - 1 is sliced directly,
     * one holding fewer is extended by one scroll page, and a missing entry or failed scroll leads
     * to a new search. Returns an empty list when the fresh search yields no response.
     */
    public static List<String> loadHistoryListForQuery(TableSearchRequest searchRequest) throws Exception {
        List<String> historyList = new ArrayList<>();
        boolean isCacheLoaded = false;

        // Source field that holds the history ID; build() adds an exists query on it, so each hit
        // carries it.
        String historyFieldName = ActivityUtil.getProviderIndexFieldName(searchRequest.getProviderID());

        if (CACHE.getIfPresent(searchRequest.getUniqueID()) != null) {
            isCacheLoaded = true;
            TableSearchResponse response = CACHE.get(searchRequest.getUniqueID());

            // Offsets are 1-based: offset 21 with limit 10 needs 30 loaded entries and slices
            // indexes 20 to 29 of the cached list.
            if (response.getLoadedCount() >= searchRequest.getLastEntryNeeded()) {
                historyList.addAll(response.getHistoryList(searchRequest.getOffset() - 1, searchRequest.getLimit()));
                LOGGER.log(Level.FINE, "Loading table data from stored cache.");
            } else {
                LOGGER.log(Level.FINE, "Need to fetch data from scroll.");
                try {
                    // The returned list holds only this new page, while the same hits are appended
                    // to the cached list so later pages can be served from memory.
                    SearchResponse elasticResponse = ActivityNoSqlSearch.doScroll(response.getScrollID());
                    for (SearchHit hit : elasticResponse.getHits()) {
                        Map<String, Object> source = hit.getSource();
                        historyList.add(source.get(historyFieldName).toString());
                    }
                    response.setScrollID(elasticResponse.getScrollId());
                    response.updateHistoryList(historyList);
                    // An empty page means the scroll is exhausted; if the cache still reaches the
                    // requested offset, the tail from offset - 1 is returned instead of nothing.
                    if (elasticResponse.getHits().getHits().length == 0 && response.getLoadedCount() >= searchRequest.getOffset()) {
                        historyList.addAll(response.getHistoryList(searchRequest.getOffset() - 1));
                    }

                } catch (Exception exp) {
                    LOGGER.log(Level.INFO, "Search scroll has been expired. Need to refetch data");
                    // Any scroll failure is handled like an expired scroll: control falls through
                    // to the fresh search below, which replaces the cache entry.
                    isCacheLoaded = false;
                }
            }

        }

        if (!isCacheLoaded) {
            Long startTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "No search cache exists. Starting fresh search.");
            // Page size is offset + limit - 1, so the first page already covers every entry up to
            // the requested one; a scroll is opened for later pages.
            NoSqlSearchRequest request = new NoSqlSearchRequest(searchRequest.getStartTime(), searchRequest.getEndTime()).setQuery(searchRequest.getQuery()).setSize(searchRequest.getLastEntryNeeded()).setScroll(ActivityNoSqlSearch.getDefaultSearchScroll()).addSort(searchRequest.getSort());

            if (searchRequest.isAggregationEnabled()) {
                request = request.setAggregation(searchRequest.getHistogramAggregation());
            }

            SearchResponse elasticResponse = ActivityNoSqlSearch.doSearch(request);

            if (elasticResponse != null) {
                for (SearchHit hit : elasticResponse.getHits()) {
                    Map<String, Object> source = hit.getSource();
                    historyList.add(source.get(historyFieldName).toString());
                }

                // Fetch-all keeps scrolling and appending until a page comes back empty or holds
                // at least the total hit count; failed scrolls are only logged.
                if (searchRequest.shouldFetchAll()) {
                    while (elasticResponse.getHits().getHits().length < elasticResponse.getHits().getTotalHits()) {
                        try {
                            elasticResponse = ActivityNoSqlSearch.doScroll(elasticResponse.getScrollId());
                            if (elasticResponse.getHits().getHits().length > 0) {
                                for (SearchHit hit : elasticResponse.getHits()) {
                                    Map<String, Object> source = hit.getSource();
                                    historyList.add(source.get(historyFieldName).toString());
                                }
                            } else {
                                break;
                            }
                        } catch (Exception exp) {
                            LOGGER.log(Level.INFO, "Error occurred during history list - ALL - {0}", exp);
                        }
                    }
                }

                // The cached response owns the full list; the total comes from the last response,
                // and the composite flag marks fetch-all results for getTotalHitCount.
                TableSearchResponse response = new TableSearchResponse().setScrollID(elasticResponse.getScrollId()).setTotalCount(elasticResponse.getHits().getTotalHits()).setHistoryList(historyList);
                if (searchRequest.shouldFetchAll()) {
                    response.setCompositeResult(true);
                } else {
                    response.setCompositeResult(false);
                }
                if (elasticResponse.getAggregations() != null) {
                    response = response.setHistogramData((Histogram) elasticResponse.getAggregations().get("HISTOGRAM"));
                }
                // Only the requested page is returned, as a view into the cached list, while the
                // cache keeps every fetched entry.
                if (historyList.size() > searchRequest.getLimit() && !searchRequest.shouldFetchAll()) {
                    historyList = response.getHistoryList(searchRequest.getOffset() - 1, searchRequest.getLimit());
                }
                CACHE.put(searchRequest.getUniqueID(), response);
                LOGGER.log(Level.FINE, "Search completed within {0} millis", System.currentTimeMillis() - startTime);
            } else {
                LOGGER.log(Level.WARNING, "Could not fetch elastic search result. Search failed");
            }
        }
        return historyList;
    }

    /**
     * Returns null when searchInfo lacks SEARCH_DATA, otherwise a bool query with all parts ANDed.
     * TYPE defaults to 1; type 3 takes a raw query string from the first entry's QUERY, other
     * types derive field criteria and status queries from the entries. Any failure, including
     * build() rejecting a request with neither criteria nor query string, is rethrown as status
     * code 7427.
     */
    public static QueryBuilder prepareSearchCriteria(Long providerID, int offset, int limit, String uniqueID, boolean isFiltering, JSONObject searchInfo, String tableName, TimePack timePack) throws BaseStatusCode {
        try {
            long interval = timePack.getEndTimeInLong() - timePack.getStartTimeInLong();
            QueryBuilder statusQuery = null, dbFieldQuery = null;
            BoolQueryBuilder primaryQuery = QueryBuilders.boolQuery();
            if (!searchInfo.has("SEARCH_DATA")) {
                return null;
            }
            JSONArray searchData = searchInfo.getJSONArray("SEARCH_DATA");
            int searchType = searchInfo.optInt("TYPE", 1);

            // setProviderID resets aggregation to off, so the enableAggregation() call further
            // down must stay after it.
            TableSearchRequest request = new TableSearchRequest().enableRegexSearch().setUniqueID(uniqueID).setOffset(offset).setLimit(limit).setStartTime(timePack.getStartTimeInLong()).setEndTime(timePack.getEndTimeInLong()).setSearchType(searchType).setProviderID(providerID).setAggInterval(interval);

            if (searchType == 3) {
                JSONObject data = (JSONObject) searchData.get(0);
                request.setFilterQueryString(data.optString("QUERY", null));
            } else {
                statusQuery = getStatusQuery(searchData);
                dbFieldQuery = getDBFieldQuery(searchData);
                Map<String, Map.Entry<String, Long>> criteriaMap = ActivityUtil.resolveRequestToMap(searchData);
                request.setFieldCriteria(criteriaMap);
                // When field criteria are combined with a status filter, every matching history ID
                // is collected, so the status clauses ANDed in below act on the complete ID set
                // rather than one page.
                if (!criteriaMap.isEmpty() && (statusQuery != null || dbFieldQuery != null)) {
                    limit = -1;
                }
            }

            // Fetch-all starts with a first page of offset + 9 entries and scrolls through the
            // rest.
            if (limit == -1) {
                request.setLimit(10);
                request.setFetchAll(true);
            }

            // Filtering requires ACT_FLAG to exist and turns on the histogram read later by
            // getGraphData.
            if (isFiltering) {
                request.setCustomQuery(QueryBuilders.existsQuery("ACT_FLAG"));
                request = request.enableAggregation();
            }

            request = request.build();

            if (request.isSearchRequired()) {
                List<String> histList = loadHistoryListForQuery(request);
                if (histList != null && !histList.isEmpty()) {
                    primaryQuery.must(QueryBuilders.termsQuery("HISTORY_ID", histList.toArray()));
                } else {
                    // An empty ID list still adds a HISTORY_ID condition (match on -1), so the
                    // table query is narrowed rather than left unfiltered.
                    primaryQuery.must(QueryBuilders.matchQuery("HISTORY_ID", -1));
                }
            }

            if (searchType != 3) {
                if (statusQuery != null) {
                    primaryQuery.must(statusQuery);
                }

                if (dbFieldQuery != null) {
                    primaryQuery.must(dbFieldQuery);
                }
            }

            return primaryQuery;
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Scans every entry whose ID is ActivityHistory_STATUS; the last one with a recognised VALUE
     * decides. Active means STATUS equals STATUS_INITIATED, completed means it does not; other
     * values add nothing, and null is returned when no entry applies.
     */
    private static QueryBuilder getStatusQuery(JSONArray searchData) throws JSONException {
        QueryBuilder statusQuery = null;
        for (int i = 0; i < searchData.length(); i++) {
            JSONObject critEntry = searchData.getJSONObject(i);
            String id = critEntry.optString("ID", null);
            if (id.trim().equals("ActivityHistory_STATUS")) {
                int status = critEntry.getInt("VALUE");
                if (status == ActivityConstants.SEARCH_STATUS_ACTIVE) {
                    statusQuery = QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("STATUS", ActivityConstants.STATUS_INITIATED));
                } else if (status == ActivityConstants.SEARCH_STATUS_COMPLETED) {
                    statusQuery = QueryBuilders.boolQuery().mustNot(QueryBuilders.matchQuery("STATUS", ActivityConstants.STATUS_INITIATED));
                }
            }
        }

        return statusQuery;
    }

    /**
     * Returns bucket start times mapped to non-zero counts, or null when the entry is missing,
     * expired, or was built without aggregation.
     */
    public static Map<Long, Long> getGraphData(String uniqueID) {
        TableSearchResponse response = CACHE.getIfPresent(uniqueID);

        if (response == null) {
            return null;
        }

        return response.getHistogramData();
    }

    /**
     * For fetch-all results shown on the first page (offset 1 or less) the caller's count replaces
     * the stored total and is returned; other requests get the stored total. Null means no cached
     * search exists for this ID.
     */
    public static Long getTotalHitCount(String uniqueID, Long defCount, Integer offset) throws NullPointerException {

        TableSearchResponse response = CACHE.getIfPresent(uniqueID);

        if (response == null) {
            return null;
        }

        if (response.isCompositeResult() && offset <= 1) {
            response.setTotalCount(defCount);
            return defCount;
        }

        return response.getTotalCount();
    }

    /**
     * Uses only entries whose VALUE is a JSON object with a nested non-negative VALUE; each adds a
     * STATUS condition ANDed with the rest. TERMINATED also accepts BROKEN and IMPROPER_BREAK, any
     * other status matches its numeric value exactly, and null is returned when no entry
     * qualifies.
     */
    private static QueryBuilder getDBFieldQuery(JSONArray searchData) throws JSONException, BaseStatusCode {
        BoolQueryBuilder dbFieldQuery = null;
        for (int i = 0; i < searchData.length(); i++) {
            JSONObject critEntry = searchData.getJSONObject(i);
            Object value = critEntry.get("VALUE");
            if (value instanceof JSONObject) {
                JSONObject data = (JSONObject) value;
                Long searchVal = data.getLong("VALUE");
                if (searchVal >= 0) {
                    ActivityStatus status = ActivityStatus.getStatus(searchVal);
                    if (status == ActivityStatus.TERMINATED) {
                        if (dbFieldQuery == null) {
                            dbFieldQuery = QueryBuilders.boolQuery();
                        }
                        dbFieldQuery.must(QueryBuilders.termsQuery("STATUS", new Object[]{ActivityStatus.TERMINATED.getValue(), ActivityStatus.BROKEN.getValue(), ActivityStatus.IMPROPER_BREAK.getValue()}));
                    } else {
                        if (dbFieldQuery == null) {
                            dbFieldQuery = QueryBuilders.boolQuery();
                        }
                        dbFieldQuery.must(QueryBuilders.matchQuery("STATUS", searchVal));
                    }
                }
            }
        }

        return dbFieldQuery;
    }
}
