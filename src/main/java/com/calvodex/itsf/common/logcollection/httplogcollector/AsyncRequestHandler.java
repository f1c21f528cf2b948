/*
 * Base class for request work that runs off the servlet thread. A subclass supplies handleRequest.
 * setContext must be called before run. run then completes the async context whether handling
 * returns normally or throws.
 */
package com.calvodex.itsf.common.logcollection.httplogcollector;

import java.util.logging.Logger;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AsyncRequestHandler implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(AsyncRequestHandler.class.getName());
    protected final HttpServletRequest request;
    protected final HttpServletResponse response;
    protected AsyncContext context;

    protected AsyncRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setContext(AsyncContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            handleRequest();
        } catch (Exception exception) {
            LOGGER.severe(exception.getMessage());
        } finally {
            // Completing in finally ends the async request even after an exception. If setContext
            // was never called, context is null here.
            context.complete();
        }
    }

    abstract public void handleRequest();
}
