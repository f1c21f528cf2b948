package com.calvodex.ads.fw.common.executors.processor;

import com.calvodex.ads.fw.common.executors.queue.ConcurrentQueueImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker body run by every thread of a {@link ProcessorPoolExecutor}: it repeatedly takes an
 * element with {@link #getData()} and hands it to {@link #process(Object)}. One instance may be
 * run by several threads at once, so subclasses keep per-element state in locals.
 * A failure while processing one element is logged and the loop goes on with the next one; the
 * loop ends when its thread is interrupted.
 */
public abstract class ConcurrentQueueProcessor<T> implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ConcurrentQueueProcessor.class.getName());

    protected final ConcurrentQueueImpl<T> queue;

    public ConcurrentQueueProcessor(ConcurrentQueueImpl<T> queue) throws IllegalArgumentException {
        if (queue == null) {
            throw new IllegalArgumentException("Queue must not be null"); //No I18N
        }
        this.queue = queue;
    }

    /**
     * Handles one element taken from the queue.
     */
    public abstract void process(T data);

    /**
     * Returns the next element to process, waiting if needed. A null result is skipped.
     */
    protected abstract T getData() throws InterruptedException;

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            T data;
            try {
                data = getData();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (data == null) {
                continue;
            }
            try {
                process(data);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Exception while processing queue element " + data, t); //No I18N
            }
        }
    }
}
