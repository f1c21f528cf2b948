package com.calvodex.itsf.common.executors.processor;

/**
 * A bounded set of threads that all run one queue processor.
 */
public interface ProcessorPoolExecutor {

    /**
     * Starts one more thread.
     *
     * @throws IllegalAccessException when the pool already runs its maximum number of threads
     */
    void addProcessor() throws IllegalAccessException;

    int getMaxProcessors();

    /**
     * Number of the pool's threads still running.
     */
    int getCurrentProcessors();

    /**
     * Waits until the queue is empty and no thread is busy with an item.
     */
    void waitForCompletion() throws InterruptedException;

    /**
     * Threads end after their current item; queued items stay in the queue.
     */
    void shutdown();

    /**
     * Queued items are handed on with processing switched off, then the call waits for every
     * thread to end.
     */
    void forceShutdown() throws InterruptedException;
}
