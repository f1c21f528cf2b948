/*
 * Gathers every document matching a query across one or more indices by opening a scroll of
 * 1000-hit pages and following scroll ids until no hits remain. The query and the source filtering
 * are set on the instance first, and then executeAndRetrieveHits runs the search. getTotalHits and
 * isFailed report on the last run, so call them after it. Once a scroll id has been received, the
 * scroll context is released at the end of the run, even on failure.
 */
package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Collections;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Reads every document of the indices that matches a query, page by page through a scroll.
 */
public class ESRetriever {

    /**
     * Hits per page. A scroll of 2500 matches takes three requests: 1000, 1000 and then 500, after
     * which the collected count reaches the total.
     */
    private static final int PAGE_SIZE = 1000;
    /**
     * Each scroll request renews this keep-alive, so each page must be fetched within two minutes
     * of the previous one.
     */
    private static final TimeValue KEEP_ALIVE = TimeValue.timeValueMinutes(2);

    private final String indices;
    /**
     * By default every document of the indices is read.
     */
    private QueryBuilder query = QueryBuilders.matchAllQuery();
    private String[] includes = null;
    private String[] excludes = null;
    /**
     * Taken from the first page of the last run and used to stop scrolling. It keeps the previous
     * run's value if the initial search throws.
     */
    private long totalHits = 0;
    private boolean failed = false;

    /**
     * @param indices an index name or pattern, or several separated by commas
     */
    public ESRetriever(String indices) {
        this.indices = indices;
    }

    public void setQuery(QueryBuilder query) {
        this.query = query;
    }

    /**
     * Limits the source fields returned; an empty include list returns all fields but the
     * excluded ones.
     */
    public void setIncludeAndExcludeFields(String[] includes, String[] excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }

    /**
     * All matching documents; on a failure the documents read so far, with isFailed true.
     */
    public ArrayList<SearchHit> executeAndRetrieveHits() {
        ArrayList<SearchHit> hits = new ArrayList<SearchHit>();
        // Reset so that a failure in an earlier run does not carry over into this one.
        this.failed = false;
        // Shared client from ESUtil's cache (300 s timeout, http). It is not closed here because
        // the cache hands the same instance to other callers.
        RestHighLevelClient client = ESUtil.getRestHighLevelClientUsingTimeout(300, false);
        String scrollId = null;
        try {
            SearchSourceBuilder source = new SearchSourceBuilder().query(this.query).size(PAGE_SIZE);
            // Source filtering is added only when at least one list is given; otherwise the full
            // source comes back.
            if (this.includes != null || this.excludes != null) {
                source.fetchSource(this.includes, this.excludes);
            }
            // The comma list is split into separate index names. lenientExpandOpen skips missing
            // or closed indices instead of failing, so a pattern that matches nothing yields zero
            // hits.
            SearchRequest request = new SearchRequest(this.indices.split(",")).source(source).scroll(KEEP_ALIVE)
                    .indicesOptions(IndicesOptions.lenientExpandOpen());
            SearchResponse response = client.search(request);
            this.totalHits = response.getHits().getTotalHits();
            // The loop also ends on an empty page, which is what a scroll returns once it is
            // exhausted.
            while (response.getHits().getHits().length > 0) {
                Collections.addAll(hits, response.getHits().getHits());
                scrollId = response.getScrollId();
                // Stops as soon as the collected hits reach the reported total, which saves the
                // final empty round trip. The id kept here is the one cleared in the finally
                // block.
                if (scrollId == null || hits.size() >= this.totalHits) {
                    break;
                }
                response = client.searchScroll(new SearchScrollRequest(scrollId).scroll(KEEP_ALIVE));
            }
        } catch (Exception e) {
            this.failed = true;
            LogWriter.elasticsearch.severe("ESRetriever on " + this.indices + " failed: " + LogWriter.getStackTrace(e));
        } finally {
            // Clearing frees the server-side context before its keep-alive runs out. A failure at
            // this point is only logged, so the hits already read are still returned.
            if (scrollId != null) {
                try {
                    ClearScrollRequest clear = new ClearScrollRequest();
                    clear.addScrollId(scrollId);
                    client.clearScroll(clear);
                } catch (Exception e) {
                    LogWriter.elasticsearch.info("Scroll of " + this.indices + " not cleared: " + e);
                }
            }
        }
        return hits;
    }

    public long getTotalHits() {
        return this.totalHits;
    }

    public boolean isFailed() {
        return this.failed;
    }
}
