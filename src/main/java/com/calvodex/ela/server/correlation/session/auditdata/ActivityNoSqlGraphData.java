/*
 * Builds activity chart data for the UI in two ways. getActivityTrendGraphData sends an
 * Elasticsearch query with no hits requested, only a terms aggregation named PRIMARY. It counts
 * matching documents per value of a chosen field, and normalizeResponse flattens the aggregation
 * buckets into parallel key and count arrays. getFilterBasedGraphData does not query the index. It
 * takes per-time counts already held by ActivityTableSearchHandler for a search ID, buckets them
 * by the given interval through ActivityCustomDataHandler.fillTrendData, and returns time-ordered
 * [time, count] pairs with a total and the interval.
 */
package com.calvodex.ela.server.correlation.session.auditdata;

import com.adventnet.la.TimePack;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.session.search.ActivityNoSqlSearch;
import com.calvodex.ela.server.correlation.session.search.NoSqlSearchRequest;
import com.calvodex.ela.server.correlation.session.search.tablesearch.ActivityTableSearchHandler;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNoSqlGraphData {
    /**
     * Aggregation name used both when the terms aggregation is built and when its buckets are read
     * back in normalizeResponse, so the two must stay the same.
     */
    public static final String PRIMARY = "PRIMARY";

    public static JSONObject getActivityTrendGraphData(Long providerID, String aggFieldName, TimePack time) throws JSONException, BaseStatusCode {

        Long startTime = time.getStartTimeInLong();
        Long endTime = time.getEndTimeInLong();
        // Every clause below is added with must, so a document counts only if it has the
        // provider's index field, has ACT_FLAG matching "IN", lies in the time range and, when the
        // filter applies, has an allowed session ID.
        ExistsQueryBuilder providerQuery = QueryBuilders.existsQuery(ActivityUtil.getProviderIndexFieldName(providerID));
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().must(providerQuery);

        MatchQueryBuilder fieldQuery = QueryBuilders.matchQuery("ACT_FLAG", "IN");
        queryBuilder = queryBuilder.must(fieldQuery);

        // Only for providers of type 1 when the filter is on. The ACTDATA_<providerID> field must
        // then match one of the IDs returned for this provider and window.
        if (ActivityUtil.filterSessionViaPMP() && ActivityUtil.getProviderType(providerID) == 1) {
            List<String> historyIDs = ActivityUtil.getPMPSessionExcludedSessions(providerID, time);
            queryBuilder.must(QueryBuilders.termsQuery("ACTDATA_" + providerID, historyIDs));
        }
        RangeQueryBuilder timeRange = QueryBuilders.rangeQuery("TIME").from(time.getStartTimeInLong()).to(time.getEndTimeInLong());
        queryBuilder.must(timeRange);

        // Keeps only the 10 buckets that the terms aggregation ranks first, so values beyond those
        // ten are absent from the chart.
        TermsAggregationBuilder aggregation = AggregationBuilders.terms(PRIMARY).field(aggFieldName).size(10);
        // Size 0 returns no document hits, only the aggregation.
        NoSqlSearchRequest request = new NoSqlSearchRequest(startTime, endTime).setQuery(queryBuilder).setAggregation(aggregation).setSize(0);
        return normalizeResponse(ActivityNoSqlSearch.doSearch(request));

    }

    public static JSONObject getFilterBasedGraphData(String uniqueID, Long interval) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray entries = new JSONArray();
        // A null map leaves DATA empty and TOTAL_LENGTH at 0.
        Map<Long, Long> graphData = ActivityTableSearchHandler.getGraphData(uniqueID);
        // TreeMap keeps the bucket times in ascending order, so DATA comes out sorted by time.
        TreeMap<Long, Long> timeData = new TreeMap<>();
        long count = 0;
        if (graphData != null) {
            // TOTAL_LENGTH is whatever fillTrendData returns, not the number of entries in DATA.
            count = ActivityCustomDataHandler.fillTrendData(graphData, interval, timeData);
            for (Map.Entry<Long, Long> entry : timeData.entrySet()) {
                entries.put(new JSONArray().put(entry.getKey()).put(entry.getValue()));
            }
        }
        result.put("DATA", entries);
        result.put("TOTAL_LENGTH", count);
        result.put("INTERVAL", interval);
        return result;
    }

    /**
     * A null response gives an empty object with none of the three keys, so callers must allow for
     * missing lists. Otherwise the lists are index-aligned. Buckets alice:5 and bob:3 give
     * primaryKeyList and xList ["alice","bob"] and yList [5,3].
     */
    private static JSONObject normalizeResponse(SearchResponse response) throws JSONException {
        JSONObject res = new JSONObject();
        if (response == null) {
            return res;
        }
        JSONArray primaryKeyList = new JSONArray();
        JSONArray xList = new JSONArray();
        JSONArray yList = new JSONArray();
        Terms uNames = (Terms) response.getAggregations().get(PRIMARY);
        for (Terms.Bucket bucket : uNames.getBuckets()) {
            primaryKeyList.put(bucket.getKey());
            xList.put(bucket.getKey());
            yList.put(bucket.getDocCount());
        }
        res.put("primaryKeyList", primaryKeyList);
        res.put("xList", xList);
        res.put("yList", yList);
        return res;
    }
}
