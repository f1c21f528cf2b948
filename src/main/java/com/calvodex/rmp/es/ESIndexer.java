/*
 * Buffers index and partial-update requests into Elasticsearch bulk requests of up to 500 actions.
 * A batch is sent when it fills and the remainder on waitForCompletion or close, and a flag
 * records whether any bulk item or call failed. Static helpers send REST calls through the
 * low-level client to delete, refresh, configure and list indices and to delete matching
 * documents. Each helper runs inside withRetry, which tries up to three times with growing pauses
 * and stops at once on a 404.
 */
package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes documents to the backup indices in bulk, and the index operations (delete, refresh,
 * settings, delete by query) with a few retries.
 */
public class ESIndexer {

    /**
     * Seconds given to ESUtil for the client used by the bulk and REST calls.
     */
    private static final int TIMEOUT_SECONDS = 300;
    private static final int RETRIES = 3;
    /**
     * Actions per bulk request. For example, 1200 indexed documents go out as two batches of 500
     * while they are added and a last batch of 200 on waitForCompletion or close.
     */
    private static final int BULK_SIZE = 500;

    /**
     * One document: where it goes and its fields. The type "_doc", which later Elasticsearch
     * versions use for their single type, is kept as the single type of these indices.
     */
    public static class Document {
        public final String index;
        public final String type;
        public final String id;
        /**
         * Mutable and replaced by setSource, which keeps the given map itself rather than filling
         * the default one.
         */
        public Map<String, Object> source = new HashMap<String, Object>();

        public Document(String index, String type, String id) {
            this.index = index;
            // A null type, or any name starting with an underscore such as _doc, is written as
            // doc.
            this.type = type == null || type.startsWith("_") ? ESConstants.DOC_TYPE : type;
            this.id = id;
        }

        public Document setSource(Map<String, Object> source) {
            this.source = source;
            return this;
        }
    }

    private final String name;
    private BulkRequest pending = new BulkRequest();
    /**
     * Set by flush and never cleared here, so once true it stays true for this writer; volatile
     * lets the unsynchronized isFailed see it.
     */
    private volatile boolean failed = false;

    /**
     * @param name names the writer in the log
     */
    public ESIndexer(String name) {
        this.name = name;
    }

    public synchronized void indexDocument(Document document) {
        this.pending.add(new IndexRequest(document.index, document.type, document.id).source(document.source));
        flushIfFull();
    }

    /**
     * Sets the given fields of an existing document; a field given as null is cleared.
     */
    public synchronized void updateDocument(Document document) {
        // UpdateRequest.doc merges these fields into the stored document instead of replacing it,
        // and the update fails for a document that does not exist.
        this.pending.add(new UpdateRequest(document.index, document.type, document.id).doc(document.source));
        flushIfFull();
    }

    private void flushIfFull() {
        if (this.pending.numberOfActions() >= BULK_SIZE) {
            flush();
        }
    }

    private void flush() {
        // An empty buffer sends nothing, so close after waitForCompletion makes no extra request.
        if (this.pending.numberOfActions() == 0) {
            return;
        }
        BulkRequest request = this.pending;
        // The buffer is swapped before sending, so new additions start an empty batch and a batch
        // that fails is dropped rather than retried.
        this.pending = new BulkRequest();
        try {
            BulkResponse response = client().bulk(request);
            // Item failures do not throw; each failed item's index, id and message is logged
            // before the flag is set.
            if (response.hasFailures()) {
                for (BulkItemResponse item : response.getItems()) {
                    if (item.isFailed()) {
                        LogWriter.elasticsearch.severe("ESIndexer[" + this.name + "]: " + item.getIndex() + "/" + item.getId() + ": " + item.getFailureMessage());
                    }
                }
                this.failed = true;
            }
        } catch (Exception e) {
            this.failed = true;
            LogWriter.elasticsearch.severe("ESIndexer[" + this.name + "] bulk failed: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Sends what is still buffered and returns once Elasticsearch has answered.
     */
    public synchronized void waitForCompletion() {
        flush();
    }

    public synchronized void close() {
        flush();
    }

    public boolean isFailed() {
        return this.failed;
    }

    private static RestHighLevelClient client() {
        return ESUtil.getRestHighLevelClientUsingTimeout(TIMEOUT_SECONDS, false);
    }

    private static RestClient lowLevel() {
        return ESUtil.getLowLevelClient(client());
    }

    /**
     * A request to the node; parameters may follow the path after '?'.
     */
    public static Response perform(String method, String endpoint, String body) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        // Query parameters are split off the endpoint: "/_cat/indices/x?format=json&h=index"
        // becomes the path "/_cat/indices/x" with format=json and h=index.
        int query = endpoint.indexOf('?');
        if (query >= 0) {
            for (String pair : endpoint.substring(query + 1).split("&")) {
                int equals = pair.indexOf('=');
                // A pair without '=' is sent with an empty value, and a later duplicate name
                // overwrites an earlier one.
                params.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
            }
            endpoint = endpoint.substring(0, query);
        }
        HttpEntity entity = body == null ? null : new StringEntity(body, ContentType.APPLICATION_JSON);
        return lowLevel().performRequest(method, endpoint, params, entity);
    }

    public static JSONObject toJSON(Response response) throws IOException {
        String text = EntityUtils.toString(response.getEntity());
        // _cat endpoints with format=json answer with a bare array, which is wrapped as {"items":
        // [...]} so callers get an object.
        return text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject().put("items", new JSONArray(text));
    }

    private interface Operation {
        void run() throws IOException;
    }

    private static boolean withRetry(String what, Operation operation) {
        for (int attempt = 1; attempt <= RETRIES; attempt++) {
            try {
                operation.run();
                return true;
            } catch (ResponseException e) {
                // A 404 ends the retries at once, because a missing index will not appear by
                // trying again.
                if (e.getResponse().getStatusLine().getStatusCode() == 404) {
                    LogWriter.elasticsearch.info(what + ": no such index");
                    return false;
                }
                LogWriter.elasticsearch.severe(what + " failed (attempt " + attempt + "): " + e.getMessage());
            } catch (Exception e) {
                LogWriter.elasticsearch.severe(what + " failed (attempt " + attempt + "): " + LogWriter.getStackTrace(e));
            }
            try {
                // Pauses grow with the attempt, 1, 2 and then 3 seconds, so three failures take
                // about 6 seconds; the pause after the last attempt is also taken.
                Thread.sleep(1000L * attempt);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the retries stop.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public static boolean deleteIndex(final String index) {
        return withRetry("Delete index " + index, () -> perform("DELETE", "/" + index, null));
    }

    public static void deleteIndexAsync(final String index) {
        // Runs on a new named thread, so the caller neither waits nor learns the result.
        new Thread(() -> deleteIndex(index), "ESIndexer-delete-" + index).start();
    }

    public static boolean refreshIndexWithRetry(final String index) {
        return withRetry("Refresh index " + index, () -> perform("POST", "/" + index + "/_refresh", null));
    }

    /**
     * Sets dynamic index settings, e.g. {"index.refresh_interval": null} restores the default.
     */
    public static boolean updateSettingsWithRetry(final String index, final JSONObject settings) {
        return withRetry("Update settings of " + index, () -> perform("PUT", "/" + index + "/_settings", settings.toString()));
    }

    /**
     * The names of the open indices matching the pattern; empty when none match or the node is
     * unreachable.
     */
    public static List<String> getIndicesWithRetry(final String pattern) {
        final List<String> indices = new ArrayList<String>();
        withRetry("List indices " + pattern, () -> {
            // Cleared on each attempt, so items from a failed attempt are not counted twice.
            indices.clear();
            JSONObject response = toJSON(perform("GET", "/_cat/indices/" + pattern + "?format=json&h=index", null));
            JSONArray items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                indices.add(items.getJSONObject(i).getString("index"));
            }
        });
        return indices;
    }

    /**
     * Deletes every document of the indices that matches the query, by scrolling over the matches
     * and deleting them in bulk. Returns false when the search or a delete failed.
     */
    public static boolean deleteByQueryWithRetry(final QueryBuilder query, final String... indices) {
        return withRetry("Delete by query on " + String.join(",", indices), () -> {
            ESRetriever retriever = new ESRetriever(String.join(",", indices));
            retriever.setQuery(query);
            // No source fields are fetched, since only each hit's index, type and id are needed.
            retriever.setIncludeAndExcludeFields(new String[0], new String[] {"*"});
            ArrayList<SearchHit> hits = retriever.executeAndRetrieveHits();
            // A failed search becomes an IOException so that withRetry tries again.
            if (retriever.isFailed()) {
                throw new IOException("search failed");
            }
            BulkRequest request = new BulkRequest();
            for (SearchHit hit : hits) {
                request.add(new DeleteRequest(hit.getIndex(), hit.getType(), hit.getId()));
                if (request.numberOfActions() >= BULK_SIZE) {
                    sendDeletes(request);
                    request = new BulkRequest();
                }
            }
            sendDeletes(request);
            for (String index : indices) {
                // Refreshing makes the deletions visible to searches right after this returns.
                perform("POST", "/" + index + "/_refresh", null);
            }
        });
    }

    private static void sendDeletes(BulkRequest request) throws IOException {
        if (request.numberOfActions() > 0) {
            BulkResponse response = client().bulk(request);
            // Any failed item throws, so withRetry repeats the whole search and delete.
            if (response.hasFailures()) {
                throw new IOException(response.buildFailureMessage());
            }
        }
    }
}
