/*
 * Keeps one process-wide executor of ten fixed threads together with a synchronized set of session
 * ids that have work queued. The session records are kept apart from the tasks: adding, removing
 * or checking a session neither starts nor stops any task.
 */
package com.adventnet.sym.adsm.common.server.reports;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that runs agent jobs on many computers at once, with the sessions (web sessions or
 * schedules) that have jobs in it.
 */
public class ServerThreadPool {

    private static final int POOL_SIZE = 10;
    private static final ServerThreadPool INSTANCE = new ServerThreadPool();

    private final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);
    /**
     * Only the keys matter; every value is TRUE, so the map is used as a thread-safe set.
     */
    private final Map<String, Boolean> sessions = Collections.synchronizedMap(new HashMap<String, Boolean>());

    public static ServerThreadPool getInstance() {
        return INSTANCE;
    }

    public void addSessionId(String sessionId) {
        sessions.put(sessionId, Boolean.TRUE);
    }

    public void removeSessionId(String sessionId) {
        sessions.remove(sessionId);
    }

    public boolean hasSessions() {
        return !sessions.isEmpty();
    }

    public boolean isRunning(String sessionId) {
        // A null id returns false without a lookup.
        return sessionId != null && sessions.containsKey(sessionId);
    }

    public void runTask(String sessionId, Runnable task) {
        executor.execute(task);
    }
}
