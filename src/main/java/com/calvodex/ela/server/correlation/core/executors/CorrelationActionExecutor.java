/*
 * Runs correlation actions on a pool of worker threads that is built once, when the class loads.
 * Callers pass requests to add or put, which hand them through an inflow manager into one shared
 * queue sized from configuration. Workers pull from that queue through getData and run each item
 * in process. An item is marked STARTED before it runs and IDLE afterwards, even if it throws. The
 * queue, pool and inflow manager are static, so every caller shares them.
 */
package com.calvodex.ela.server.correlation.core.executors;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.ExecutorStatus;
import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *         This class will responsible for execute vaious action
 */

public class CorrelationActionExecutor extends CommonQueueProcessor<CorrelationExecutor> {

    private static final Logger LOGGER = Logger.getLogger(CorrelationActionExecutor.class.getName());

    /**
     * Capacity comes from the configured action processor queue size.
     */
    private static final ConcurrentQueue<CorrelationExecutor> QUEUE = new CommonQueueImpl<>(CorrConfigInfo.getDefault_action_processor_queuesize());

    private static final ProcessorPoolExecutor EXECUTOR;

    private static final ProcessInflowManager<CorrelationExecutor> INFLOW_HANDLER;

    static {
        // A single processor instance backs the whole pool, and addProcessor runs once per
        // configured thread. A zero setting starts no workers. If a call throws
        // IllegalAccessException, the loop prints it and keeps going, so the pool ends up with
        // fewer workers.
        final int maxThreads = CorrConfigInfo.getDefault_max_action_processors();
        final CorrelationActionExecutor ALERT_PROCESSOR = new CorrelationActionExecutor(QUEUE);
        EXECUTOR = new ProcessorPoolExecutorImpl(ALERT_PROCESSOR, "correlation[action][processor]", maxThreads);
        // Busy-state handling is off here, so a request whose isBusy is true when it is submitted
        // is not queued and is not retried.
        INFLOW_HANDLER = new ProcessInflowManager<>(QUEUE, false);
        for (int index = 0; index < maxThreads; index++) {
            try {
                EXECUTOR.addProcessor();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enhanced Correlation Processor
     *
     * @param queue
     * @throws IllegalArgumentException
     */
    public CorrelationActionExecutor(final ConcurrentQueue<CorrelationExecutor> queue)
            throws IllegalArgumentException {
        super(queue);
    }

    @Override
    protected CorrelationExecutor getData() throws InterruptedException {
        // This reads the static QUEUE, not the queue given to the constructor, so any instance
        // drains the same shared queue.
        return QUEUE.get();
    }

    @Override
    public void process(final CorrelationExecutor data) throws Exception {
        // Any exception from execute is logged at FINER and swallowed, so the worker thread goes
        // on to the next item. The finally block resets the status to IDLE in every case.
        data.setStatus(ExecutorStatus.STARTED);
        try {
            data.execute();
        } catch (Exception exp) {
            LOGGER.log(Level.FINER,"Unable to process action",exp);
        } finally {
            data.setStatus(ExecutorStatus.IDLE);
        }
    }

    /**
     * Add a correlation request to the inflow
     * of queue.
     *
     * @param request
     */
    public static void add(final CorrelationExecutor request) {
        // The manager sets the status to QUEUED before queueing; if the queue throws, it sets it
        // back to IDLE.
        INFLOW_HANDLER.add(request);
    }

    /**
     * Add a correlation request to the inflow
     * of queue.
     *
     * @param request
     */
    public static void put(final CorrelationExecutor request) {
        // This is the same as add except that the manager calls the queue's put instead of add.
        INFLOW_HANDLER.put(request);
    }

    public static ConcurrentQueue<CorrelationExecutor> getQueue() {
        return QUEUE;
    }
}
