package com.calvodex.itsf.common.executors.processor;

/**
 * A consumer of a queue whose threads can be told to finish the queue and be waited for.
 */
public interface QueueProcessor<T> {

    /**
     * The processor's threads end once the queue is empty.
     */
    void stopIfQueueIsEmpty();

    /**
     * Waits until every thread of the processor has ended.
     */
    void waitForCompletion() throws InterruptedException;
}
