/*
 * Keeps one shared queue of instance ids waiting for report generation, plus a processor thread
 * that drains it. getInstance creates the handler on first use, and its constructor builds the
 * queue and starts a SQLServerReportsQueue on it. add then enqueues ids, skipping an id that is
 * already waiting and refusing new ids once 1000 are queued.
 */
package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.reports;

import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLServerReportsHandler {

    private static final java.util.logging.Logger LOGGER = Logger.getLogger(SQLServerReportsHandler.class.getName());

    private static ConcurrentQueue<Long> queue = null;

    private static SQLServerReportsHandler instance = null;

    private static final int MAX_QUEUE_SIZE = 1000;

    public SQLServerReportsHandler() {
        queue = new CommonQueueImpl<Long>(new LinkedBlockingDeque<Long>());
        SQLServerReportsQueue processor = new SQLServerReportsQueue(queue);

        processor.start();
    }

    public static SQLServerReportsHandler getInstance() {
        if (instance == null) {
            instance = new SQLServerReportsHandler();
        }

        return instance;
    }

    /**
     * When the queue is full the id is dropped with a SEVERE log instead of waiting for space.
     */
    public void add(Long serverid) {
        try {
            if (queue.size() < MAX_QUEUE_SIZE) {
                if (!queue.contains(serverid)) {
                    queue.add(serverid);
                }
            } else {
                LOGGER.log(Level.SEVERE, "SQLReports -> Reports cannot be generated for serverid {0} as queue is full ", serverid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
