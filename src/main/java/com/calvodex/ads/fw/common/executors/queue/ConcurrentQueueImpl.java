package com.calvodex.ads.fw.common.executors.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Unbounded thread-safe queue shared by a producer and the processor threads that take from it.
 * {@link #get()} waits until an element is available.
 */
public class ConcurrentQueueImpl<E> {

    private final LinkedBlockingQueue<E> queue = new LinkedBlockingQueue<E>();

    /**
     * Adds an element for the processors. Null elements are refused.
     */
    public void add(E data) {
        if (data == null) {
            throw new IllegalArgumentException("Null value not allowed"); //No I18N
        }
        queue.add(data);
    }

    /**
     * Takes the oldest element, waiting while the queue is empty.
     */
    public E get() throws InterruptedException {
        return queue.take();
    }

    public int size() {
        return queue.size();
    }
}
