/*
 * Hands an async request handler to a shared cached thread pool, or completes the request at once
 * when there is no handler.
 */
package com.calvodex.ela.server.logcollection.httplogcollector;

import com.calvodex.itsf.common.logcollection.httplogcollector.AsyncRequestHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.AsyncContext;

public class HttpLogCollectorRequestHandler {

    private static final ExecutorService LOG_PROCESSING_THREAD_POOL = Executors.newCachedThreadPool();

    public static void processRequest(AsyncRequestHandler asyncRequestHandler, AsyncContext asyncContext) {
        // A null handler leaves nothing to run, so the async context is completed here to end the
        // request.
        if (asyncRequestHandler != null) {
            asyncRequestHandler.setContext(asyncContext);
            LOG_PROCESSING_THREAD_POOL.execute(asyncRequestHandler);
        } else {
            asyncContext.complete();
        }
    }
}
