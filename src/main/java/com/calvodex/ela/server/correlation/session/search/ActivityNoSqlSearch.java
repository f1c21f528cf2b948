/*
 * Static helpers over the Elasticsearch client returned by Node.getClient(). doSearch turns a
 * NoSqlSearchRequest into one search, first unarchiving indices for the request's time range, and
 * returns null when the search fails. doScroll continues an existing scroll and renews its
 * keep-alive. resolveLogsByDocId fetches documents by id through LogSearchAPI and indexes their
 * sources by the ESID field.
 */
package com.calvodex.ela.server.correlation.session.search;

import com.adventnet.logsearch.search.LogSearchAPI;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;

public class ActivityNoSqlSearch {

    private static final Logger LOGGER = Logger.getLogger(ActivityNoSqlSearch.class.getName());

    public static SearchResponse doSearch(NoSqlSearchRequest request) {
        SearchRequestBuilder builder = Node.getClient().prepareSearch().setSize(request.getSize());

        // Unarchiving runs before the search executes, so indices in the requested time range are
        // restored before they are queried.
        unArchiveIndices(request.getStartTime(), request.getEndTime());

        if (request.getQuery() != null) {
            builder.setQuery(request.getQuery());
        }

        if(request.getIndices() != null){
            builder.setIndices(request.getIndices());
        } else {
            // With no indices given, the search covers every index matching logs*.
            builder.setIndices("logs*");
        }

        if(request.getSort() != null) {
            request.getSort().forEach(builder::addSort);
        }

        if(request.getScroll() != null) {
            builder.setScroll(request.getScroll());
        }

        if(request.getAggregation() != null){
            builder.addAggregation(request.getAggregation());
        }

        SearchResponse response;
        try {
            ActionFuture<SearchResponse> responseFuture = builder.execute();
            // Blocks until the search finishes; on interruption or execution failure the error is
            // logged and null is returned, so callers must check for null.
            response = responseFuture.get();
        } catch (InterruptedException | ExecutionException exp) {
            LOGGER.log(Level.WARNING, "Error occurred during elastic search {0}", exp);
            exp.printStackTrace();
            return null;
        }

        return response;
    }

    public static SearchResponse doScroll(String scrollID) throws Exception {
        Client client = Node.getClient();
        // Every scroll call resets the keep-alive to the default scroll time rather than keeping
        // the original one.
        SearchScrollRequestBuilder requestBuilder = client.prepareSearchScroll(scrollID).setScroll(getDefaultSearchScroll());

        ActionFuture<SearchResponse> responseFuture = requestBuilder.execute();
        // actionGet throws on failure instead of returning null as doSearch does.
        return responseFuture.actionGet();

    }

    public static Scroll getDefaultSearchScroll() {
        // 300000 milliseconds gives a five-minute keep-alive.
        return new Scroll(TimeValue.timeValueMillis(300000));
    }

    public static Map<String, Map<String, Object>> resolveLogsByDocId(List<String> docIDs, String[] indices) {
        MultiSearchResponse.Item[] responses = LogSearchAPI.getDocsByUUID(docIDs.toArray(new String[0]), indices);
        if (responses.length == 0) {
            // Returns null only when there are no response items; items that contain no hits give
            // an empty map.
            return null;
        }

        Map<String, Map<String, Object>> result = new HashMap<>();
        for (MultiSearchResponse.Item hits : responses) {
            for (SearchHit hit : hits.getResponse().getHits()) {
                Map<String, Object> stringObjectMap = hit.getSource();
                // Keyed by the ESID value in each document's source, so a later hit with the same
                // ESID replaces an earlier one.
                result.put((String) stringObjectMap.get("ESID"), stringObjectMap);
            }
        }

        return result;
    }

    public static void unArchiveIndices(Long startTime, Long endTime){
        // Divides millisecond times by 1000 to get seconds, so 5000 becomes 5; a null start or end
        // time throws NullPointerException on unboxing.
        ArchiveManager.unArchiveIndices(Node.getClient(), startTime/1000L, endTime/1000L, true, "logs_");
    }
}
