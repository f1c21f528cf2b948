/*
 * Runs Elasticsearch searches over the log indices whose time span overlaps a requested window,
 * for reports. The main executeQuery overload first asks ArchiveManager to unarchive the "logs_"
 * indices for the window, narrows the known index set to that range, wraps the caller's raw query
 * string and adds highlighting, sorting, paging, optional scrolling and aggregations. Every
 * search, first page or scroll continuation, ends in getSearchResponse, which registers the
 * pending future with ESQueryController under the session and report name while it waits. Scroll
 * contexts opened here stay alive until clearScroll is called or ES_SCROLLTIME lapses.
 */
package com.calvodex.ela.server.reports.query;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.commons.controller.ESQueryController;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequestBuilder;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ReportsQueryExecutor {
	private static final Logger LOGGER = Logger.getLogger(ReportsQueryExecutor.class.getName());
	/**
	 * Scroll keep-alive in milliseconds, read once at class load from the ES_SCROLLTIME system
	 * property; the default 600000 is ten minutes, and a non-numeric value fails class
	 * initialisation.
	 */
	private static final long ES_SCROLLTIME = Long.parseLong(System.getProperty("ES_SCROLLTIME", "600000"));

    /**
     * Delegates with no aggregations, which reaches the 12-argument form with scrolling off and
     * the default TIME sort.
     */
    public static SearchResponse executeQuery(String formedQuery, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName) {
        return executeQuery(formedQuery, null, startTime, endTime, from, hits, sessionID, isCancellable, reportName);
    }

    /**
     * Both time bounds are divided by 1000 before use, so 5000 becomes 5; a null bound, or a null
     * isScroll, throws on unboxing.
     */
    public static SearchResponse executeQuery(String formedQuery, List<AbstractAggregationBuilder> list, Long startTime, Long endTime, int from, int hits, Boolean isScroll, String sessionID, boolean isCancellable, String reportName, String sortField, SortOrder sortOrder)
    {
        SearchResponse res = null;
    	
        HashSet<String> allIndicesSet = new HashSet<String>();
        // If unarchiving reports no space, allIndicesSet stays empty, so no index can be selected
        // below.
        if(ArchiveManager.unArchiveIndices(Node.getClient(), (startTime/1000), (endTime/1000),true, "logs_") != DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE){
            allIndicesSet = LogIndexer.getLogIndicesSet();
        }

    	HashSet<?> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndicesSet, (startTime / 1000), (endTime / 1000));
    	String[] indices = (String[]) selIndicesSet.toArray(new String[selIndicesSet.size()]);

    	SearchRequestBuilder searchRequestBuilder = Node.getClient().prepareSearch(indices);
        QueryBuilder query = new WrapperQueryBuilder(formedQuery);
        // With ignoreUnavailable and allowNoIndices set and wildcard expansion off, indices named
        // in the list that no longer exist are skipped instead of failing the search.
        searchRequestBuilder = searchRequestBuilder.setQuery(query).setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        // Fragment size and fragment count of zero make Elasticsearch return each matching field
        // whole, with matches wrapped in the em tags, across all fields.
        HighlightBuilder highlightBuilder = new HighlightBuilder().field("*").preTags("<em class='searchNewHighLight'>").postTags("</em>").fragmentSize(0).numOfFragments(0);
        searchRequestBuilder = searchRequestBuilder.highlighter(highlightBuilder);

        // An explicit sort field wins; otherwise newest TIME values come first.
        if(!Strings.isNullOrEmpty(sortField)){
            searchRequestBuilder.addSort(sortField, sortOrder);
	    } else {
	        searchRequestBuilder.addSort("TIME", SortOrder.DESC);
	    }

	    searchRequestBuilder.setFrom(from);
	    searchRequestBuilder.setSize(hits);
        if(isScroll) {
            searchRequestBuilder.setScroll(new TimeValue(ES_SCROLLTIME));
        }

	    // Aggregations are added in list order; a null or empty list adds none.
	    if(list!=null&&!list.isEmpty()){
            for(int i=0; i<list.size(); i++){
                searchRequestBuilder.addAggregation(list.get(i));
            }
        }

        // execute returns at once; the blocking wait happens inside getSearchResponse.
        ListenableActionFuture<SearchResponse> actionFuture=searchRequestBuilder.execute();

        res = getSearchResponse(actionFuture, sessionID, isCancellable, reportName);
        return res;
    }

    public static SearchResponse executeQuery(String formedQuery, List<AbstractAggregationBuilder> list, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName){
    	return executeQuery(formedQuery, list, startTime, endTime, from, hits, false, sessionID, isCancellable, reportName, null, null);
    }
    
    /**
     * Looks up one document by its ID in the given index and blocks until Elasticsearch answers.
     */
    public static SearchResponse resolveLogs(String index,String logId) {
    	SearchResponse response = Node.getClient().prepareSearch()
                .setQuery(QueryBuilders.idsQuery().addIds(logId))
                .setSize(1)
                .setIndices(index).execute().actionGet();
    	return response;
    }

    public static SearchResponse executeQueryWithScroll(String formedQuery, List<AbstractAggregationBuilder> list, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName) {
        return executeQuery(formedQuery, list, startTime, endTime, from, hits, true, sessionID, isCancellable, reportName, null, null);
    }

    public static SearchResponse executeQueryWithScroll(String formedQuery, List<AbstractAggregationBuilder> list, Long startTime, Long endTime, int from, int hits, String sessionID, boolean isCancellable, String reportName, String sortField, SortOrder sortOrder) {
        return executeQuery(formedQuery, list, startTime, endTime, from, hits, true, sessionID, isCancellable, reportName, sortField, sortOrder);
    }

    /**
     * Fetches the next page for an existing scroll and extends its keep-alive by another
     * ES_SCROLLTIME.
     */
    public static SearchResponse executeQueryWithScroll(String scrollId, String sessionID, Boolean isCancellable, String reportName) {
        SearchScrollRequestBuilder searchRequestBuilder = Node.getClient().prepareSearchScroll(scrollId);
        searchRequestBuilder.setScroll(new TimeValue(ES_SCROLLTIME));
        ListenableActionFuture<SearchResponse> actionFuture=searchRequestBuilder.execute();
        return getSearchResponse(actionFuture, sessionID, isCancellable, reportName);
    }

    /**
     * Releases a scroll context on the cluster; the returned future is not waited on.
     */
    public static void clearScroll(String scrollID) {
        ClearScrollRequest request = (ClearScrollRequest)Node.getClient().prepareClearScroll().request();
        request.addScrollId(scrollID);
        Node.getClient().clearScroll(request);
    }
    
    /**
     * Blocks on the future and returns its response, or null when the search fails with a
     * SearchPhaseExecutionException, which is logged and swallowed.
     */
    public static SearchResponse getSearchResponse(ListenableActionFuture<SearchResponse> actionFuture, String sessionID, boolean isCancellable, String reportName) {
        SearchResponse searchRes = null;

        // The query is registered before blocking, with its cancellable flag, so the controller
        // holds the future for the whole wait.
        Long queryID = ESQueryController.getInstance().addQuery(sessionID, actionFuture, reportName, isCancellable);
        try{
            searchRes = (SearchResponse) actionFuture.actionGet();
        } catch(SearchPhaseExecutionException spee){
            LOGGER.log(Level.INFO, spee.getMessage());
            spee.printStackTrace();
        }
        // Deregisters with the ID handed out at registration; other exception types propagate from
        // actionGet before this step.
        ESQueryController.getInstance().removeQuery(sessionID, queryID);
        return searchRes;
    }
}
