/*
 * Receives the bulk processor's before and after events for each bulk. It logs a summary when some
 * records fail or when the whole bulk fails, then passes the event to every call-back registered
 * through registerCallBack. The call-back list is static, so it is shared by every instance of the
 * listener.
 */
package com.zoho.za.dae.elastic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;

/**
 * Listener of the indexer's bulk processor: logs failed records and hands every bulk on to the
 * registered call-backs.
 */
public class BulkProcessListener implements BulkProcessor.Listener {

    private static final Logger LOGGER = Logger.getLogger(BulkProcessListener.class.getName());

    /**
     * A copy-on-write list lets a call-back be registered while a bulk is being reported without
     * disturbing that iteration.
     */
    private static final List<BulkProcessor.Listener> CALLBACKS = new CopyOnWriteArrayList<>();

    public static void registerCallBack(BulkProcessor.Listener listener) {
        CALLBACKS.add(listener);
    }

    @Override
    public void beforeBulk(long executionId, BulkRequest request) {
        for (BulkProcessor.Listener callback : CALLBACKS) {
            callback.beforeBulk(executionId, request);
        }
    }

    @Override
    public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
        // Records are counted only when the response reports failures, so a clean bulk costs no
        // pass over its items.
        if (response.hasFailures()) {
            int failed = 0;
            String firstFailure = null;
            for (BulkItemResponse item : response.getItems()) {
                if (item.isFailed()) {
                    failed++;
                    if (firstFailure == null) {
                        // Only the first failure's index and message are kept, which keeps the log
                        // line short for large bulks.
                        firstFailure = item.getIndex() + ": " + item.getFailureMessage();
                    }
                }
            }
            // The summary shows the failed count against the bulk's total, e.g. 3 of 500 records
            // not indexed.
            LOGGER.log(Level.WARNING, "{0} of {1} records not indexed, first: {2}", new Object[]{failed, request.numberOfActions(), firstFailure});
        }
        // Call-backs run after the log line, in the order they were registered; an exception in
        // one stops the ones after it.
        for (BulkProcessor.Listener callback : CALLBACKS) {
            callback.afterBulk(executionId, request, response);
        }
    }

    @Override
    public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
        // Here the whole request failed and no item has a response, so only the request's record
        // count is logged.
        LOGGER.log(Level.SEVERE, "Bulk of " + request.numberOfActions() + " records failed", failure);
        for (BulkProcessor.Listener callback : CALLBACKS) {
            callback.afterBulk(executionId, request, failure);
        }
    }
}
