/*
 * Declares a queue with blocking, timed and conditional retrieval, a flag that lock and unlock
 * toggle to refuse new data, and releaseAll to wake waiting readers; CommonQueueImpl implements
 * it.
 */
package com.calvodex.itsf.common.executors.queue;

import java.util.Iterator;

public interface ConcurrentQueue<E> extends CommonQueue<E> {

    	/**
	 * Locks the Queue
	 */

    public void lock();
    
    public void unlock();
    
    public int size();

    public boolean remove(E data) throws IllegalArgumentException;

    public int getDefaultMaxSize();
    
    public void releaseAll();

    public E get(long nanosec) throws InterruptedException;
    
    public E get(boolean waitFlag) throws InterruptedException;
    
    public E get() throws InterruptedException;
    
    public boolean contains(E data);

    public Iterator<E> getIterator();
}
