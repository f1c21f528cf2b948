/*
 * Base servlet for HTTP log intake: each POST is switched to async mode, and a subclass supplies
 * the handler for the request. HttpLogCollectorRequestHandler then runs it on a worker pool, so
 * the container thread returns at once.
 */
package com.calvodex.ela.server.logcollection.httplogcollector;

import com.calvodex.itsf.common.logcollection.httplogcollector.AsyncRequestHandler;

import java.util.logging.Logger;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AsyncHttpLogCollectorAPI extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(AsyncHttpLogCollectorAPI.class.getName());

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            AsyncContext asyncContext = request.startAsync();
            AsyncRequestHandler asyncRequestHandler = getLogRequestHandler(request, response);
            HttpLogCollectorRequestHandler.processRequest(asyncRequestHandler, asyncContext);
        } catch (Exception e) {
            // Only the message is logged; no error status is written to the response here.
            LOGGER.severe(e.getMessage());
        }
    }

    protected abstract AsyncRequestHandler getLogRequestHandler(HttpServletRequest request, HttpServletResponse response);

}
