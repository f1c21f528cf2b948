package com.calvodex.ads.fw.common.executors.processor;

/**
 * A pool of threads that all run the same {@link ConcurrentQueueProcessor}.
 */
public interface ProcessorPoolExecutor {

    /**
     * Starts one more processor thread.
     *
     * @throws IllegalAccessException when the pool already runs its maximum number of threads
     */
    void addProcessor() throws IllegalAccessException;
}
