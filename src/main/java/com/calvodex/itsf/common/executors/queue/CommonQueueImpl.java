/*
 * Wraps a BlockingQueue, 1000 slots by default, with a stop flag and a lock-guarded condition so
 * readers can wait for data. add and put reject null values and refuse new data while lock() has
 * set the flag, then signal one thread waiting in get(boolean); releaseAll wakes every such
 * thread. The other get variants, size, contains, remove and the iterator go straight to the
 * backing queue, whose own locking covers them.
 */
package com.calvodex.itsf.common.executors.queue;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CommonQueueImpl<E> implements ConcurrentQueue<E> {

    /**
     * Queue that stores the values into
     */
    protected BlockingQueue<E> queue=null;
    /**
     * Queue flag
     */
    private boolean stopQueue=false;
    /**
     * Constant for deciding max default queue size
     */
    private final int default_maxsize=1000;//No I18N
    
    /*
    * Locks object
    */
    protected final ReentrantLock lock = new ReentrantLock();
    
    /*
    * Common Queue signaling condition
    */
    protected final Condition notEmpty = lock.newCondition();

    public CommonQueueImpl(){
            queue = new ArrayBlockingQueue<E>(default_maxsize);
    }

    /**
     * 
     * @param maxSize - maximum storage capacity
     */
    public CommonQueueImpl(int maxSize){
        // ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
        this(new ArrayBlockingQueue<E>(maxSize));
    }
    
    /**
     * 
     * @param queue - backing queue used for storage
     */
    public CommonQueueImpl(BlockingQueue<E> queue){
            this.queue = queue;
    }

    @Override
    public boolean remove(E data) throws IllegalArgumentException {
    	boolean status=true;
    	if(data==null){
            throw new IllegalArgumentException("Invalid value requested");//NO I18N
    	}
    	// A value not in the queue skips the removal and leaves status at its initial true.
    	if(this.contains(data)){
    		status=queue.remove(data);
    	}
    	return status;
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public E get(long nanosec) throws InterruptedException {
        // Returns null if nothing arrives within nanosec nanoseconds.
        return queue.poll(nanosec, TimeUnit.NANOSECONDS);
    }
    
    @Override
    public E get(boolean waitFlag) throws InterruptedException {
         lock.lock();
         E data = null;
         try{
            // With waitFlag false an empty queue yields null at once; with it true the thread
            // sleeps on notEmpty until add, put or releaseAll signals, and poll can still return
            // null when releaseAll wakes it with the queue empty.
            if (queue.size()==0 && waitFlag){
                notEmpty.await();
            }
            data = queue.poll();
         } finally{
            lock.unlock();
         }
        return data;
    }
    
    @Override
    public E get() throws InterruptedException {
        return queue.take();
    }

    @Override
    public void add(E data)  throws Exception {
		if(data==null){
			throw new IllegalArgumentException("Null value not allowed");//NOI18N
		}
		if(stopQueue){
			throw new IllegalStateException("The Queue has been locked, please unlock before add data");//NOI18N 
		}
    	// On a full ArrayBlockingQueue this throws IllegalStateException rather than waiting; put
    	// is the blocking form.
    	queue.add(data);
        signal();
    }
    
    /**
     * Taking the lock is required because Condition.signal may only be called by the thread
     * holding it.
     */
    private void signal(){
        lock.lock();
        try {
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }
    
    private void signalAll(){
        lock.lock();
        try{
            notEmpty.signalAll();
        }finally {
            lock.unlock();
        }
    }
    
    @Override
    public void put(E data) throws Exception {
        if(data == null){
            throw new IllegalArgumentException("Null value not allowed");//NOI18N
        }
        if(stopQueue){
            throw new IllegalStateException("The Queue has been locked, please unlock before add data");//NOI18N 
        }
        
        queue.put(data);
        signal();
    }

    /**
     * Sets only the stop flag read by add and put; the ReentrantLock is not touched, and retrieval
     * and removal keep working.
     */
    @Override
    public void lock() {
    	stopQueue=true;	
    }

    @Override
    public void unlock() {
    	stopQueue=false;
    }

    @Override
    public int getDefaultMaxSize() {
        return default_maxsize;
    }

    @Override
    public void releaseAll() {
        signalAll();
    }

    @Override
    public boolean contains(E data) {
        return queue.contains(data);
    }

    @Override
    public Iterator<E> getIterator() {
        return queue.iterator();
    }
}
