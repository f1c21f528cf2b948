/*
 * Routes a log that matched a notification id to every CorrelationAction registered under that id.
 * The static NOTIFMAPPING maps each notification id to a map of action id to action.
 * registerCorrelationActions fills it and removeCorrelationActions prunes it. Dispatch and both of
 * those methods hold the same fair lock, so they never interleave with each other. process reads
 * the ESID and TIME fields of the log before dispatching.
 */
package com.calvodex.ela.server.correlation.core.listener;

import com.calvodex.ela.server.correlation.core.action.CorrelationAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationListener {

    /**
     * Only the outer map is concurrent; the inner maps are plain HashMaps, so changes to them rely
     * on LOCK.
     */
    private static final Map<Long, Map<Long, CorrelationAction>> NOTIFMAPPING = new ConcurrentHashMap<>();
    private static final Lock LOCK = new ReentrantLock(true);
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(NotificationListener.class.getName());

    public static boolean process(Long notifID, Map<?, ?> log) {
        boolean status = false;
        // String.valueOf turns a missing ESID into the text "null", so only a missing TIME makes
        // process return false without dispatching.
        String docID = String.valueOf(log.get("ESID"));
        // TIME must be a Long; any other type throws ClassCastException out of process.
        Long time = (Long) log.get("TIME");
        if (time != null && docID != null) {
            notifyCorrelationProcessor(time, notifID, log, docID);
            status = true;
        }
        return status;
    }

    public static void notifyCorrelationProcessor(Long time, Long notifID, Map<?, ?> log, String docID) {
        LOCK.lock();
        try {
            Map<Long, CorrelationAction> corrProcessors = NOTIFMAPPING.get(notifID);
            if (corrProcessors != null) {
                // The lambda always returns true, so allMatch reaches every action. The actions
                // run on a parallel stream while LOCK is held, and an exception in one is logged
                // without stopping the others.
                corrProcessors.values().parallelStream().allMatch(action -> {
                    try {
                        action.process(time, log, docID);
                    } catch (Exception exp) {
                        LOGGER.log(Level.FINER,"Exception while processing correlation action ", exp);
                    }
                    return true;
                });
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Merges into any existing inner map, so an action id already registered for a notification id
     * is replaced by the new action.
     */
    public static void registerCorrelationActions(Map<Long, Map<Long, CorrelationAction>> correlation) {
        LOCK.lock();
        try {
            correlation.forEach((nitifID, corrvalues) -> {
                Map<Long, CorrelationAction> intrestedActions = NOTIFMAPPING.get(nitifID);
                if (intrestedActions == null) {
                    intrestedActions = new HashMap<>();
                    NOTIFMAPPING.put(nitifID, intrestedActions);
                }
                intrestedActions.putAll(corrvalues);
            });
        } finally {
            LOCK.unlock();
        }
    }

    public static void removeCorrelationActions(Map<Long, List<Long>> correlation) {
        LOCK.lock();
        try {
            correlation.forEach((nitifID, corrvalues) -> {
                Map<Long, CorrelationAction> intrestedActions = NOTIFMAPPING.get(nitifID);
                if (intrestedActions != null) {
                    for (Long key : corrvalues) {
                        intrestedActions.remove(key);
                    }
                    // A notification id is dropped once its last action is removed, so dispatch
                    // then finds no entry for it.
                    if (intrestedActions.isEmpty()) {
                        NOTIFMAPPING.remove(nitifID);
                    }
                }
            });
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Returns the live map itself, so reads or writes through it do not take LOCK.
     */
    public static Map<Long, Map<Long, CorrelationAction>> getNOTIFMAPPING() {
        return NOTIFMAPPING;
    }
}
