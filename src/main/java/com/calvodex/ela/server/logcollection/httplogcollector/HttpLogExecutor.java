/*
 * Queue worker body: each HttpLogProcessor taken from the shared queue is run by calling its
 * process method on the worker thread.
 */
package com.calvodex.ela.server.logcollection.httplogcollector;

import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

public class HttpLogExecutor extends CommonQueueProcessor<HttpLogProcessor> {
    public HttpLogExecutor(ConcurrentQueue<HttpLogProcessor> queue) throws IllegalArgumentException {
        super(queue);
    }

    @Override
    public void process(HttpLogProcessor processor) throws Exception {
        processor.process();
    }
}
