/*
 * Consumes DataObjects from a ConcurrentQueue and passes each one to a DOBatchProcessor created in
 * the constructor, shutting that processor down in postInvoke before the parent's own cleanup.
 * Failures during insert are logged at FINER and swallowed, so one bad object does not stop
 * processing of the queue.
 */
package com.calvodex.ela.server.correlation.core.dispatcher;

import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.correlation.core.batchprocess.DOBatchProcessor;
import com.calvodex.ela.server.correlation.core.executors.CorrelationActionExecutor;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

class ResultDispatcher extends ConcurrentQueueProcessor<DataObject> {
private DOBatchProcessor batchprocessor;
/**
 * Records are written under CorrelationActionExecutor's logger name, not this class's.
 */
private static final Logger LOGGER = Logger.getLogger(CorrelationActionExecutor.class.getName());
    public ResultDispatcher(ConcurrentQueue<DataObject> queue) throws IllegalArgumentException{
        super(queue);
        try {
            // If creation throws, the stack trace is printed and batchprocessor stays null.
            batchprocessor = DOBatchProcessor.create();
        }catch(Exception exp){
            exp.printStackTrace();
        }
    }

    @Override
    public void postInvoke() {
        // The batch processor is shut down before the parent's postInvoke runs.
        batchprocessor.shutdown();
        super.postInvoke();
    }

    @Override
    public void process(DataObject data) throws Exception {
        try {
            batchprocessor.insert(data);
        }catch(Exception exp){
        LOGGER.log(Level.FINER, "Exception during result process {0}", exp.getMessage());
        }
    }
}
