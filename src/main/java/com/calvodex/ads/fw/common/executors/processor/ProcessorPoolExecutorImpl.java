/*
 * Runs one shared processor on a growing set of daemon threads; addProcessor adds them one at a
 * time, up to maxThreads.
 */
package com.calvodex.ads.fw.common.executors.processor;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts up to {@code maxThreads} daemon threads, each running the given processor.
 */
public class ProcessorPoolExecutorImpl implements ProcessorPoolExecutor {

    private final ConcurrentQueueProcessor<?> processor;
    private final int maxThreads;
    private final List<Thread> threads = new ArrayList<Thread>();

    public ProcessorPoolExecutorImpl(ConcurrentQueueProcessor<?> processor, int maxThreads) {
        if (processor == null || maxThreads < 1) {
            throw new IllegalArgumentException("A processor and at least one thread are required"); //No I18N
        }
        this.processor = processor;
        this.maxThreads = maxThreads;
    }

    @Override
    public synchronized void addProcessor() throws IllegalAccessException {
        if (threads.size() >= maxThreads) {
            throw new IllegalAccessException("Maximum processor count " + maxThreads + " reached"); //No I18N
        }
        // Names count from 1: the third thread is the processor's class name followed by -3.
        Thread thread = new Thread(processor, processor.getClass().getSimpleName() + "-" + (threads.size() + 1));
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }
}
