/*
 * Runs searches over the indices whose names fall in a time range, restricted by a TIME range
 * filter, sorted newest first and returned in scroll pages of 1000 hits. executeRequest and
 * executeScroll serve callers that page through the results themselves with a scroll id.
 * submitAsyncRequest instead hands the same scroll to a single background thread, which drains the
 * pages into PAGES while the request's AsyncRequestStatus in STATUS moves from QUEUED to RUNNING
 * to COMPLETED or FAILED. Both maps are keyed by a random UUID and shared by all callers. Entries
 * stay until deleteAsyncRequest or deleteAllAsyncRequests removes them, and removing a status also
 * stops a running drain.
 */
package com.zoho.za.dae.rest.search;

import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.rest.exceptions.ESInvalidCursorException;
import com.zoho.za.dae.rest.exceptions.ESNoHitsFoundException;
import com.zoho.za.dae.rest.exceptions.ESQueueFullException;
import com.zoho.za.dae.rest.exceptions.ESRequestIdNotFoundException;
import com.zoho.za.dae.rest.exceptions.ESSearchRequestFailedException;
import com.zoho.za.dae.rest.search.async.AsyncRequestStatus;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONObject;

/**
 * Searches of the REST API: a search that returns its first page and a cursor for the next ones,
 * and searches run in the background whose pages are kept until deleted.
 */
public class ESSearchServiceAPI {

    private static final Logger LOGGER = Logger.getLogger(ESSearchServiceAPI.class.getName());

    /**
     * Both the number of hits per scroll page and the divisor used when totalPages is derived.
     */
    private static final int PAGE_SIZE = 1000;
    /**
     * Every scroll call renews this keep-alive, so a cursor stays usable for five minutes after
     * its last use.
     */
    private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(5);
    private static final int QUEUE_SIZE = 10;

    /**
     * One worker and a queue of ten: one search runs and up to ten wait. The next submission is
     * rejected by the default abort policy, which submitAsyncRequest turns into
     * ESQueueFullException. The threads are daemons and do not keep the JVM alive.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(QUEUE_SIZE), r -> {
                Thread t = new Thread(r, "AsyncSearch");
                t.setDaemon(true);
                return t;
            });

    /**
     * Membership here makes a request id valid, and it also lets a running drain continue.
     */
    private static final Map<String, AsyncRequestStatus> STATUS = new ConcurrentHashMap<>();
    /**
     * Pages of each request, present from the moment its run starts; a request that is still
     * queued has a status here but no pages.
     */
    private static final Map<String, List<SearchHits>> PAGES = new ConcurrentHashMap<>();

    /**
     * First page of the records that match the query in the range (milliseconds), in the indices
     * of the given kinds (logs when none), and the cursor of the next page.
     */
    public static Pair<String, SearchHits> executeRequest(QueryBuilder query, long startTime, long endTime, DAEUtils.IndexType... indexTypes)
            throws ESSearchRequestFailedException {
        try {
            SearchResponse response = startScroll(query, startTime, endTime, indexTypes);
            return Pair.of(response.getScrollId(), response.getHits());
        } catch (Exception e) {
            throw new ESSearchRequestFailedException("Search failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the next page for a cursor from executeRequest or from an earlier call, together
     * with the cursor for the page after it; a page with no hits marks the end.
     */
    public static Pair<String, SearchHits> executeScroll(String scrollID) throws ESInvalidCursorException, ESSearchRequestFailedException {
        if (scrollID == null || scrollID.trim().isEmpty()) {
            throw new ESInvalidCursorException("No cursor given");
        }
        try {
            SearchResponse response = Node.getClient().prepareSearchScroll(scrollID).setScroll(SCROLL_KEEP_ALIVE).get();
            return Pair.of(response.getScrollId(), response.getHits());
        } catch (IllegalArgumentException e) {
            throw new ESInvalidCursorException("Cursor not valid: " + scrollID, e);
        } catch (Exception e) {
            // String.valueOf turns a null message into "null" instead of throwing.
            if (String.valueOf(e.getMessage()).contains("No search context found")) {
                throw new ESInvalidCursorException("Cursor expired: " + scrollID, e);
            }
            throw new ESSearchRequestFailedException("Scroll failed: " + e.getMessage(), e);
        }
    }

    private static SearchResponse startScroll(QueryBuilder query, long startTime, long endTime, DAEUtils.IndexType... indexTypes) {
        Client client = Node.getClient();
        HashSet<String> indices = new HashSet<>();
        // When no kinds are given, only the log indices are searched.
        DAEUtils.IndexType[] types = indexTypes.length == 0 ? new DAEUtils.IndexType[]{DAEUtils.IndexType.LOGINDEX} : indexTypes;
        for (DAEUtils.IndexType type : types) {
            // Only indices whose names fall in the range are searched; the set drops an index that
            // is listed under two kinds.
            for (String index : ElasticUtils.getIndicesSet(client, type.defaultPrefix())) {
                if (DAEUtils.isIndexInRange(index, startTime, endTime)) {
                    indices.add(index);
                }
            }
        }
        // The query must match and TIME must lie in [startTime, endTime], both ends inclusive; the
        // range sits in a filter clause, so it does not affect scoring.
        QueryBuilder ranged = QueryBuilders.boolQuery().must(query).filter(QueryBuilders.rangeQuery("TIME").gte(startTime).lte(endTime));
        // lenientExpandOpen lets the search go on when a listed index is missing or closed.
        return client.prepareSearch(indices.toArray(new String[indices.size()])).setIndicesOptions(IndicesOptions.lenientExpandOpen())
                .setQuery(ranged).addSort("TIME", SortOrder.DESC).setSize(PAGE_SIZE).setScroll(SCROLL_KEEP_ALIVE).get();
    }

    /**
     * Queues the search; its pages are kept under the returned id.
     */
    public static String submitAsyncRequest(QueryBuilder query, long startTime, long endTime, DAEUtils.IndexType... indexTypes)
            throws ESQueueFullException, ESSearchRequestFailedException {
        if (query == null) {
            throw new ESSearchRequestFailedException("No query given");
        }
        // The status is stored before execute, so the id is already visible as QUEUED. On
        // rejection it is removed again, so the caller is never given an id that has no run.
        String requestID = UUID.randomUUID().toString();
        AsyncRequestStatus status = new AsyncRequestStatus(requestID);
        STATUS.put(requestID, status);
        try {
            EXECUTOR.execute(() -> runAsync(requestID, status, query, startTime, endTime, indexTypes));
        } catch (RejectedExecutionException e) {
            STATUS.remove(requestID);
            throw new ESQueueFullException("Search queue is full", e);
        }
        return requestID;
    }

    private static void runAsync(String requestID, AsyncRequestStatus status, QueryBuilder query, long startTime, long endTime, DAEUtils.IndexType... indexTypes) {
        status.setState(AsyncRequestStatus.State.RUNNING);
        List<SearchHits> pages = new ArrayList<>();
        PAGES.put(requestID, pages);
        try {
            SearchResponse response = startScroll(query, startTime, endTime, indexTypes);
            long total = response.getHits().getTotalHits();
            // The page count rounds up: 2500 hits give (2500 + 999) / 1000 = 3 pages, and 0 hits
            // give 0.
            status.setTotals(total, (total + PAGE_SIZE - 1) / PAGE_SIZE);
            // Stops at the first empty page, or once the request has been deleted; each page is
            // stored before the next scroll call.
            while (response.getHits().getHits().length > 0 && STATUS.containsKey(requestID)) {
                pages.add(response.getHits());
                response = Node.getClient().prepareSearchScroll(response.getScrollId()).setScroll(SCROLL_KEEP_ALIVE).get();
            }
            // Frees the scroll context at once instead of leaving it to the keep-alive; this line
            // is not reached when an exception is thrown.
            Node.getClient().prepareClearScroll().addScrollId(response.getScrollId()).get();
            status.setState(AsyncRequestStatus.State.COMPLETED);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Background search " + requestID + " failed", e);
            status.setMessage(e.getMessage());
            status.setState(AsyncRequestStatus.State.FAILED);
        }
    }

    /**
     * Page pageNo (from 1) of a background search.
     */
    public static SearchHits getHitsForAsync(String requestID, long pageNo) throws ESNoHitsFoundException, ESRequestIdNotFoundException {
        // Called only for its exception: an unknown id fails before the pages are looked up.
        getAsyncRequestStatus(requestID);
        List<SearchHits> pages = PAGES.get(requestID);
        // No pages yet (still queued), a page number of 0 or less, or a number past the pages
        // gathered so far all give ESNoHitsFoundException.
        if (pages == null || pageNo < 1 || pageNo > pages.size()) {
            throw new ESNoHitsFoundException("No hits in page " + pageNo + " of request " + requestID);
        }
        // Pages are numbered from 1, so pageNo 1 reads index 0; the cast stays within int because
        // pageNo is at most the list size.
        return pages.get((int) pageNo - 1);
    }

    public static AsyncRequestStatus getAsyncRequestStatus(String requestID) throws ESRequestIdNotFoundException {
        // The null check comes first because ConcurrentHashMap.get rejects a null key.
        AsyncRequestStatus status = requestID == null ? null : STATUS.get(requestID);
        if (status == null) {
            throw new ESRequestIdNotFoundException("No request " + requestID);
        }
        return status;
    }

    public static JSONObject getAllAsyncRequestStatus() {
        JSONObject all = new JSONObject();
        // The map's iterator is weakly consistent: requests added or removed during the loop may
        // or may not appear in the result.
        for (Map.Entry<String, AsyncRequestStatus> entry : STATUS.entrySet()) {
            all.put(entry.getKey(), entry.getValue().asJSON());
        }
        return all;
    }

    public static boolean isValidAsyncRequestID(String requestID) {
        return requestID != null && STATUS.containsKey(requestID);
    }

    /**
     * Removing the status ends a running drain before its next page; the stored pages are dropped
     * at once.
     */
    public static void deleteAsyncRequest(String requestID) {
        STATUS.remove(requestID);
        PAGES.remove(requestID);
    }

    public static void deleteAllAsyncRequests() {
        STATUS.clear();
        PAGES.clear();
    }
}
