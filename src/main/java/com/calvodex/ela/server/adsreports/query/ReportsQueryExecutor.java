/*
 * Runs report searches against Elasticsearch. The full executeQuery overload restores archived
 * indices for the requested span and picks the index set. It then builds a highlighted, sorted,
 * paged request with optional aggregations and scroll, and hands the future to getSearchResponse.
 * The shorter overloads only fill in defaults for scroll, unarchive waiting, sort and index type.
 * getSearchResponse registers each running query with ESQueryController under its session so it
 * can be cancelled, blocks for the result and deregisters it. Scrolled searches continue through
 * the scroll-ID overload of executeQueryWithScroll and are released with clearScroll.
 */
package com.calvodex.ela.server.adsreports.query;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.commons.controller.ESQueryController;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchResponseSections;
import org.elasticsearch.action.search.SearchScrollRequestBuilder;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class ReportsQueryExecutor {

    private static final Logger LOGGER = Logger.getLogger(ReportsQueryExecutor.class.getName());
    /**
     * Scroll keep-alive in milliseconds, read once at class load from the ES_SCROLLTIME system
     * property; the default 600000 is ten minutes. A non-numeric value makes Long.parseLong throw
     * during class initialisation.
     */
    private static final long ES_SCROLLTIME = Long.parseLong(System.getProperty("ES_SCROLLTIME", "600000"));

    /**
     * Delegates with no aggregations to the nine-argument overload below. The search therefore
     * does not scroll, waits for unarchiving, sorts by TIME descending and uses the log indices.
     */
    public static SearchResponse executeQuery(String formedQuery, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName){
        return executeQuery(formedQuery, null, startTime, endTime, from, hits, sessionID, isCancellable, reportName);
    }

    /**
     * startTime and endTime are epoch milliseconds and are divided by 1000 before every archive
     * and range call. For example, 1700000005999 becomes 1700000005 seconds, so sub-second
     * precision is dropped.
     */
    public static SearchResponse executeQuery(String formedQuery, List<AbstractAggregationBuilder> aggregationBuilders, Long startTime, Long endTime, int from, int hits, Boolean isScroll, String sessionID, boolean isCancellable, String reportName, boolean waitForUnarchive, String sortField, SortOrder sortOrder, String indexType){
        HashSet<String> indices = new HashSet<>();
        // Indices are only searched when the archived ones in range could be restored
        boolean darkwebUnArchiveCheck = ArchiveManager.unArchiveIndices(Node.getClient(), startTime / 1000, endTime / 1000, waitForUnarchive, "darkweb_") != DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE;
        // A non-null indexType other than LOGINDEX selects that type's indices; otherwise the log
        // indices are used once their logs_ archives are restored. If a restore reports no space,
        // indices stays empty before the range filter. The darkweb_ restore runs on every call.
        // The logs_ restore also runs when the first branch is skipped because the darkweb_
        // restore failed, since it is evaluated before darkwebUnArchiveCheck.
        if (indexType != null && !indexType.equals("LOGINDEX") && darkwebUnArchiveCheck) {
            indices = LogIndexer.getIndicesSet(indexType);
        } else if (ArchiveManager.unArchiveIndices(Node.getClient(), startTime / 1000, endTime / 1000, waitForUnarchive, "logs_") != DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE && darkwebUnArchiveCheck) {
            indices = LogIndexer.getLogIndicesSet();
        }
        // Narrows the chosen set to the indices that cover the requested span, given in seconds.
        indices = LogSearchUtils.getIndicesInRange(indices, startTime / 1000, endTime / 1000);
        String[] toPerformIndices = indices.toArray(new String[indices.size()]);
        SearchRequestBuilder searchRequest = Node.getClient().prepareSearch(toPerformIndices);
        QueryBuilder query = new WrapperQueryBuilder(formedQuery);
        // fromOptions(true, true, false, false) ignores unavailable indices and allows an empty
        // match instead of failing. It does not expand wildcards to open or closed indices.
        searchRequest = searchRequest.setQuery(query).setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));
        // Highlights matches in every field with the UI's em class. A fragment size and count of 0
        // make Elasticsearch return each matching field whole and highlighted, rather than cut
        // into fragments.
        HighlightBuilder highlightBuilder = new HighlightBuilder()
                .field("*")
                .preTags("<em class='searchNewHighLight'>")
                .postTags("</em>")
                .fragmentSize(0)
                .numOfFragments(0);

        searchRequest = searchRequest.highlighter(highlightBuilder);
        // With a sort field, unmappedType keyword lets indices that lack the field be sorted
        // without error. Without one, newest TIME first is the default order.
        if(!(Strings.isNullOrEmpty(sortField))) {
            SortBuilder sort = SortBuilders.fieldSort(sortField);
            ((FieldSortBuilder) sort.order(sortOrder)).unmappedType("keyword");
            searchRequest.addSort(sort);
        } else {
            searchRequest.addSort("TIME", SortOrder.DESC);
        }
        // from and hits are the page offset and size; for example, from 50 and hits 25 return
        // results 51 to 75.
        searchRequest.setFrom(from);
        searchRequest.setSize(hits);
        // A scroll keeps the search context alive for ES_SCROLLTIME, so later pages can come from
        // executeQueryWithScroll(scrollID, ...).
        if(isScroll) {
            searchRequest.setScroll(new TimeValue(ES_SCROLLTIME));
        }
        if (aggregationBuilders != null && !aggregationBuilders.isEmpty()) {
            for (int i = 0; i < aggregationBuilders.size(); i++)
                searchRequest.addAggregation(aggregationBuilders.get(i));
        }
        // execute() is asynchronous; getSearchResponse registers the future for cancellation
        // before blocking on it.
        ListenableActionFuture<SearchResponse> future = searchRequest.execute();
        return getSearchResponse(future, sessionID, isCancellable, reportName);
    }

    public static SearchResponse executeQuery(String formedQuery, List<AbstractAggregationBuilder> aggregationBuilders, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName, boolean waitForUnarchive) {
        return executeQuery(formedQuery, aggregationBuilders,startTime,endTime,from,hits, false, sessionID, isCancellable, reportName, waitForUnarchive, null, null, null);
    }

    public static SearchResponse executeQuery(String formedQuery, List<AbstractAggregationBuilder> aggregationBuilders, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName, boolean waitForUnarchive, String sortField, SortOrder sortOrder) {
        return executeQuery(formedQuery, aggregationBuilders, startTime, endTime, from, hits, false, sessionID, isCancellable, reportName, waitForUnarchive, sortField, sortOrder, null);
    }

    public static SearchResponse executeQuery(String formedQuery, List<AbstractAggregationBuilder> aggregationBuilders, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName) {
        return executeQuery(formedQuery, aggregationBuilders, startTime, endTime, from, hits, false, sessionID, isCancellable, reportName, true, null, null, null);
    }

    public static SearchResponse executeQuery(String formedQuery, List<AbstractAggregationBuilder> aggregationBuilders, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName, boolean waitForUnarchive, String sortField, SortOrder sortOrder, String indexType) {
        return executeQuery(formedQuery, aggregationBuilders, startTime, endTime, from, hits, false, sessionID, isCancellable, reportName, waitForUnarchive, sortField, sortOrder, indexType);
    }

    /**
     * Fetches the single document with the given ID from one named index and blocks until the
     * response arrives. It bypasses ESQueryController, so it is not registered for cancellation.
     */
    public static SearchResponse resolveLogs(String indexName, String id) {
        SearchResponse response = Node.getClient()
                .prepareSearch()
                .setQuery(QueryBuilders.idsQuery().addIds(id))
                .setSize(1)
                .setIndices(indexName)
                .execute()
                .actionGet();
        return response;
    }
    /**
     * This overload and the next two start a scrolled search with waitForUnarchive true. They
     * differ only in whether they pass a sort field and order or an index type.
     */
    public static SearchResponse executeQueryWithScroll(String formedQuery, List<AbstractAggregationBuilder> aggregationBuilders, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName){
        return executeQuery(formedQuery,aggregationBuilders,startTime,endTime,from,hits,true, sessionID, isCancellable, reportName, true, null, null, null);
    }

    public static SearchResponse executeQueryWithScroll(String formedQuery, List<AbstractAggregationBuilder> aggregationBuilders, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName, String sortField, SortOrder sortOrder) {
        return executeQuery(formedQuery,aggregationBuilders,startTime,endTime,from,hits,true, sessionID, isCancellable, reportName, true, sortField, sortOrder, null);
    }

    public static SearchResponse executeQueryWithScroll(String formedQuery, List<AbstractAggregationBuilder> aggregationBuilders, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName, String indexType) {
        return executeQuery(formedQuery, aggregationBuilders, startTime, endTime, from, hits, true, sessionID, isCancellable, reportName, true, null, null, indexType);
    }

    /**
     * Fetches the next page of an open scroll and renews its keep-alive to ES_SCROLLTIME, using
     * the same cancellable path as the first page.
     */
    public static SearchResponse executeQueryWithScroll(String scrollID, String sessionID, Boolean isCancellable, String reportName){
        SearchScrollRequestBuilder searchRequest = Node.getClient().prepareSearchScroll(scrollID);
        searchRequest.setScroll(new TimeValue(ES_SCROLLTIME));
        return getSearchResponse(searchRequest.execute(), sessionID, isCancellable, reportName);
    }

    /**
     * Releases the scroll's server-side context. The returned future is not waited on, so the call
     * does not block.
     */
    public static void clearScroll(String scrollID) {
        ClearScrollRequest request = Node.getClient().prepareClearScroll().request();
        request.addScrollId(scrollID);
        Node.getClient().clearScroll(request);
    }

    /**
     * Returns the finished response, or null when the search phase fails. A cancelled query gets a
     * synthetic response with zero hits, no aggregations and the cancellation as its one shard
     * failure. Callers must therefore handle null and a null getAggregations().
     */
    public static SearchResponse getSearchResponse(ListenableActionFuture<SearchResponse> future, String sessionID, boolean isCancellable, String reportName) {
        SearchResponse searchRes = null;
        // Registering under sessionID lets ESQueryController cancel this future while actionGet
        // waits; a cancel surfaces below as CancellationException.
        Long queryID = ESQueryController.getInstance().addQuery(sessionID, future, reportName, isCancellable);
        try {
            searchRes = future.actionGet();
        } catch (SearchPhaseExecutionException spee) {
            LOGGER.log(Level.INFO, spee.getMessage());
            spee.printStackTrace();
        } catch (CancellationException ce) {
            LOGGER.log(Level.INFO, "Cancellation exception occured while clearing query", ce);
            // A cancelled query yields an empty response carrying the failure
            ShardSearchFailure shardFailure = new ShardSearchFailure(ce);
            SearchHits emptyHits = new SearchHits(SearchHits.EMPTY, 0, 0);
            SearchResponseSections searchResponseSections = new SearchResponseSections(emptyHits, null, null, false, null, null, 1);
            searchRes = new SearchResponse(searchResponseSections, null, 1, 1, 0, 0, new ShardSearchFailure[]{shardFailure});
        }
        // Reached after success, after a logged search failure and after cancellation; it drops
        // the query from the controller's list.
        ESQueryController.getInstance().removeQuery(sessionID, queryID);
        return searchRes;
    }

}
