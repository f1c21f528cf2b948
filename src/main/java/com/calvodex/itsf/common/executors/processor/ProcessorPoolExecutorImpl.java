/*
 * Runs one CommonQueueProcessor on up to maxProcessors threads, each started by addProcessor on
 * the same processor instance and renamed with a running counter. The current count is rebuilt
 * from the thread list by dropping ended threads, so a slot frees as soon as a thread ends.
 * Waiting and both shutdowns are passed straight to the processor, so they act on every thread of
 * that processor, including any started outside this pool.
 */
package com.calvodex.itsf.common.executors.processor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessorPoolExecutorImpl implements ProcessorPoolExecutor {

    private static final Logger LOGGER = Logger.getLogger(ProcessorPoolExecutorImpl.class.getName());

    private final CommonQueueProcessor<?> processor;
    private final String name;
    private final int maxProcessors;
    private final List<Thread> threads = new ArrayList<Thread>();
    private int started = 0;

    public ProcessorPoolExecutorImpl(CommonQueueProcessor<?> processor, int maxProcessors) {
        this(processor, null, maxProcessors);
    }

    public ProcessorPoolExecutorImpl(CommonQueueProcessor<?> processor, String name, int maxProcessors) {
        if (processor == null) {
            throw new IllegalArgumentException("Processor cannot be null"); //No I18N
        }
        this.processor = processor;
        this.name = name != null ? name : processor.getClass().getSimpleName();
        this.maxProcessors = maxProcessors;
    }

    @Override
    public synchronized void addProcessor() throws IllegalAccessException {
        if (getCurrentProcessors() >= maxProcessors) {
            throw new IllegalAccessException("Maximum processors " + maxProcessors + " already running in " + name); //No I18N
        }
        Thread thread = processor.start();
        // Numbers come from started and are never reused, e.g. name-0 and name-1, then name-2
        // after name-0 ends; the rename comes after start, so the thread briefly runs under the
        // processor's name.
        thread.setName(name + "-" + (started++));
        threads.add(thread);
        LOGGER.log(Level.FINE, "Processor {0} added", thread.getName()); //No I18N
    }

    @Override
    public int getMaxProcessors() {
        return maxProcessors;
    }

    @Override
    public synchronized int getCurrentProcessors() {
        // Pruning here is what lets addProcessor start a new thread once an old one has ended.
        for (Iterator<Thread> it = threads.iterator(); it.hasNext(); ) {
            if (!it.next().isAlive()) {
                it.remove();
            }
        }
        return threads.size();
    }

    @Override
    public void waitForCompletion() throws InterruptedException {
        // Returns once the queue is empty and no thread is inside process, or no thread is left;
        // the threads themselves keep running.
        processor.awaitIdle();
    }

    @Override
    public void shutdown() {
        processor.stop();
    }

    @Override
    public void forceShutdown() throws InterruptedException {
        processor.drainAndStop();
    }
}
