/*
 * Queue worker that takes user IDs off a shared concurrent queue and, for each one, has
 * ReportsPermissionHandler assign that user's initial report access.
 */
package com.calvodex.ela.server.common.config.technician.processor;

import com.calvodex.ela.server.adsreports.handler.ReportsPermissionHandler;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

public class ReportsPermissionProcessor extends ConcurrentQueueProcessor<Long> {

    public ReportsPermissionProcessor(ConcurrentQueue<Long> workQueue) throws IllegalArgumentException {
        super(workQueue);
    }

    public void process(Long userID) throws Exception {
        ReportsPermissionHandler.assignInitialAccess(userID);
    }
}
