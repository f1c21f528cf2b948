/*
 * Holds one bounded queue of DataObjects, built once during class initialisation together with a
 * single ResultDispatcher that drains it into batch inserts. Callers only use put; the first call
 * triggers the static setup, and from then on every request goes through this one queue.
 */
package com.calvodex.ela.server.correlation.core.dispatcher;

import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SequentialResultInflowManager {

    private static final ConcurrentQueue<DataObject> SEQUENTIAL_QUEUE;

    private static final Logger LOGGER = Logger.getLogger(SequentialResultInflowManager.class.getName());

    /**
     * Read once when the class loads, so later configuration changes do not resize the queue.
     */
    private static final int MAX_QUEUE_SIZE = CorrConfigInfo.getResult_dispatcher_max_queuesize();

    static {
        SEQUENTIAL_QUEUE = new CommonQueueImpl <>(MAX_QUEUE_SIZE);
        ResultDispatcher processor = new ResultDispatcher(SEQUENTIAL_QUEUE);
        // The dispatcher is bound to the same queue that put writes into, which is what connects
        // producers to the batch inserts.
        ProcessorPoolExecutor executor = new ProcessorPoolExecutorImpl(processor, "correlation[sequential-dispatcher]", 1);
        try {
            // An IllegalAccessException here is only printed, so class initialisation still
            // completes and put keeps working.
            executor.addProcessor();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static void put(DataObject request) {
        try {
            // Any exception from the queue is logged at FINER and the request is dropped without
            // notifying the caller.
            SEQUENTIAL_QUEUE.put(request);
        }catch(Exception exp){
            LOGGER.log(Level.FINER, "Error occurred during dataObject processing {0}", exp);
        }
    }
}
