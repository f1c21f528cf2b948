/*
 * Runs queued CorrelationExecutor requests on a pool of worker threads that is built once, when
 * the class is first loaded. The static block creates one shared queue, one processor instance
 * bound to it, a pool sized from configuration, and an inflow manager over the same queue. Callers
 * use the static add method, which goes through the inflow manager. Each taken request is marked
 * started, executed, and then marked completed whether or not it failed.
 */
package com.calvodex.ela.server.correlation.session.processor;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.ExecutorStatus;
import com.calvodex.ela.server.correlation.core.executors.CorrelationExecutor;
import com.calvodex.ela.server.correlation.core.executors.ProcessInflowManager;
import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Separate processor to execute the activity request
 * @see CorrelationExecutor
 */
public class ActivityRequestExecutor extends CommonQueueProcessor<CorrelationExecutor> {

    private static final Logger LOGGER = Logger.getLogger(ActivityRequestExecutor.class.getName());

    private static final ProcessorPoolExecutor EXECUTOR;

    private static final ProcessInflowManager<CorrelationExecutor> INFLOW_HANDLER;

    static {
        // The inflow manager and the processor share this one queue, so requests given to add
        // reach the workers that read it.
        ConcurrentQueue<CorrelationExecutor> queue = new CommonQueueImpl<>(new LinkedBlockingQueue<>());
        ActivityRequestExecutor processor = new ActivityRequestExecutor(queue);

        int maxThreads = CorrConfigInfo.getDefault_max_rule_processors();
        EXECUTOR = new ProcessorPoolExecutorImpl(processor, "correlation[activity][processor]", maxThreads);
        INFLOW_HANDLER = new ProcessInflowManager<>(queue, true);

        // Adds one processor per configured thread; with a configured value of 4, four processors
        // are added to the pool.
        for (int index = 0; index < maxThreads; index++) {
            try {
                EXECUTOR.addProcessor();
            } catch (IllegalAccessException e) {
                // A failed add is only printed and the loop goes on, so the pool can end up with
                // fewer processors than configured.
                e.printStackTrace();
            }
        }
    }

    /**
     * Private, so the static block holds the only instance and every worker shares its queue.
     */
    private ActivityRequestExecutor(ConcurrentQueue<CorrelationExecutor> request) throws IllegalArgumentException {
        super(request);
    }

    @Override
    protected CorrelationExecutor getData() throws InterruptedException {
        // Reads the next request from the queue passed to the constructor, the same queue the
        // inflow manager feeds.
        return queue.get();
    }

    public static void add(CorrelationExecutor request) throws Exception {
        INFLOW_HANDLER.add(request);
    }

    @Override
    public void process(CorrelationExecutor data) throws Exception {
        data.setStatus(ExecutorStatus.STARTED);
        try {
            LOGGER.log(Level.FINE, "Executing activity request {0}", data.getIdentity());
            data.execute();
        } catch (Exception exp){
            // Exceptions from execute are logged by message and not rethrown, so one failed
            // request does not end the worker's call.
            LOGGER.log(Level.INFO, "Unable to process activity rule {0}", exp.getMessage());
        } finally {
            // Runs after both success and failure, so a request never stays in the STARTED state
            // after execute returns or throws.
            data.setStatus(ExecutorStatus.COMPLETED);
        }
    }
}
