/*
 * Worker that receives instance ids from the shared report queue and runs report generation for
 * each one. Every id gets a new SQLServerReportsGenerator, so no report state carries over from
 * one instance run to the next.
 */
package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.reports;

import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLServerReportsQueue extends CommonQueueProcessor<Long> {

    private static final Logger LOGGER = Logger.getLogger(SQLServerReportsQueue.class.getName());

    public SQLServerReportsQueue(ConcurrentQueue<Long> queue) {
        super(queue);
    }

    @Override
    public void process(Long serverid) throws Exception {
        LOGGER.log(Level.INFO, "SERVERID -> {0} is removed from queue", serverid);
        SQLServerReportsGenerator repGen = new SQLServerReportsGenerator(serverid);
        repGen.generateReports();
        LOGGER.log(Level.INFO, "Reports generated for SERVERID = {0}", serverid);
    }
}
