/*
 * Takes priority entries from the shared request queue and runs each listener's process under a
 * time limit. getData pulls the next entry through queue.get. process runs the listener on a
 * separate single-thread executor and waits at most the listener's processTimeOut, in seconds. Any
 * failure, whether an exception from process or a timeout, is caught, logged and printed, so
 * nothing propagates out of process.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.worker;

import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueField;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Use this class to process LogCollector Requests.
 */
class LogCollectorRequestProcessor extends CommonQueueProcessor<PriorityQueueField<LogCollectorRequestListener>> {

    private static final Logger LOGGER = Logger.getLogger(LogCollectorRequestProcessor.class.getName());
    public LogCollectorRequestProcessor(ConcurrentQueue<PriorityQueueField<LogCollectorRequestListener>> queue) throws IllegalArgumentException {
        super(queue,LogCollectorRequestProcessor.class.getName());
    }

    @Override
    protected PriorityQueueField<LogCollectorRequestListener> getData() throws InterruptedException {
       return (PriorityQueueField<LogCollectorRequestListener>)(queue.get());
    }

    @Override
    public void process(final PriorityQueueField<LogCollectorRequestListener> field) {
        try {
            // Example: a processTimeOut of 30 makes get stop waiting after 30 seconds with a
            // TimeoutException, which lands in the catch below.
            Executors.newSingleThreadExecutor().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    field.getData().process();
                    return true;
                }
            }).get(field.getData().processTimeOut(), TimeUnit.SECONDS);
        } catch (Exception exp) {
            LOGGER.info("Exception occured while processing collector request");//No I18N
            exp.printStackTrace();
        }
    }
}
