package com.calvodex.itsf.common.executors.queue;

/**
 * The producer side of a queue.
 */
public interface CommonQueue<E> {

    /**
     * Adds without waiting; a full bounded queue refuses the item.
     */
    public void add(E data) throws Exception;

    /**
     * Adds, waiting for room in a full bounded queue.
     */
    public void put(E data) throws Exception;
}
