package com.calvodex.ads.fw.util.queue;

/**
 * A queue of records handed from the threads that receive them to those that process them.
 */
public interface Messenger<T> {

    /**
     * Adds the record; false when the queue is full.
     */
    boolean storeMessage(T message);

    /**
     * The next record, waiting a short while for one; null when none came.
     */
    T getMessage();

    int size();

    /**
     * Keeps the records still queued for the next start.
     */
    void shutdown();
}
