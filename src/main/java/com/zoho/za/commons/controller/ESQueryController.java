/*
 * Keeps, per session ID, the futures of the searches that session started, each under an ID from
 * one counter shared by every session. addQuery records a search and returns its ID, removeQuery
 * drops it, and clearQueryMap cancels and drops the cancellable searches that began before a
 * cut-off time. One instance, taken from getInstance, holds all of this state, and its maps are
 * concurrent so that request threads can call it at the same time.
 */
package com.zoho.za.commons.controller;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The searches each browser session has running, so that a session can cancel the ones it no
 * longer waits for.
 */
public class ESQueryController {

    private static final Logger LOGGER = Logger.getLogger(ESQueryController.class.getName());

    private static final ESQueryController INSTANCE = new ESQueryController();

    /**
     * Session ID to (query ID to running search).
     */
    private final Map<String, Map<Long, RunningQuery>> queries = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();

    private static class RunningQuery {
        private final Future<?> future;
        private final String name;
        private final boolean cancellable;
        private final long startTime = System.currentTimeMillis();

        RunningQuery(Future<?> future, String name, boolean cancellable) {
            this.future = future;
            this.name = name;
            this.cancellable = cancellable;
        }
    }

    private ESQueryController() {
    }

    public static ESQueryController getInstance() {
        return INSTANCE;
    }

    public Long addQuery(String sessionID, Future<?> future, String name, boolean cancellable) {
        // IDs start at 1 and never repeat within a run, even across sessions.
        Long id = nextId.incrementAndGet();
        // computeIfAbsent creates the session's map atomically, so two first searches of one
        // session end up in the same map.
        queries.computeIfAbsent(sessionID, s -> new ConcurrentHashMap<>()).put(id, new RunningQuery(future, name, cancellable));
        return id;
    }

    public void removeQuery(String sessionID, Long queryID) {
        Map<Long, RunningQuery> sessionQueries = queries.get(sessionID);
        if (sessionQueries != null) {
            sessionQueries.remove(queryID);
            // A session with no searches left loses its entry, so ended sessions do not pile up.
            if (sessionQueries.isEmpty()) {
                queries.remove(sessionID);
            }
        }
    }

    /**
     * Cancels the cancellable searches of the session that started before the given time.
     */
    public void clearQueryMap(String sessionID, long time) {
        Map<Long, RunningQuery> sessionQueries = queries.get(sessionID);
        if (sessionQueries == null) {
            return;
        }
        for (Iterator<RunningQuery> it = sessionQueries.values().iterator(); it.hasNext(); ) {
            RunningQuery query = it.next();
            // The comparison is strict: a search that started at exactly the cut-off time is kept,
            // and searches not marked cancellable are never touched.
            if (query.cancellable && query.startTime < time) {
                // The true argument interrupts the thread running the search if it has already
                // begun.
                query.future.cancel(true);
                // Removing through the values iterator is supported by ConcurrentHashMap and does
                // not disturb other threads adding to the map.
                it.remove();
                LOGGER.log(Level.INFO, "Search {0} of session cancelled", query.name);
            }
        }
    }
}
