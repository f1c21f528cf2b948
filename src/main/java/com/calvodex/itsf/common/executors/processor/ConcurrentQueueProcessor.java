package com.calvodex.itsf.common.executors.processor;

import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

/**
 * Queue processor run by a {@link ProcessorPoolExecutor} or by several started threads at once;
 * the threads share this instance, so subclasses keep per-item state in locals.
 */
public abstract class ConcurrentQueueProcessor<T> extends CommonQueueProcessor<T> {

    public ConcurrentQueueProcessor(ConcurrentQueue<T> queue) throws IllegalArgumentException {
        super(queue);
    }

    public ConcurrentQueueProcessor(ConcurrentQueue<T> queue, String name) throws IllegalArgumentException {
        super(queue, name);
    }
}
