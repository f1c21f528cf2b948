/*
 * Lazily creates one process-wide pool with a fixed number of daemon threads and a priority queue.
 * It wraps each plain task handed to execute, so the queue holds only PriorityQueueFieldRunnable
 * instances.
 */
package com.calvodex.ads.fw.common.executors.processor.extended;

import com.calvodex.ads.fw.common.executors.processor.queue.priority.Priority;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.PriorityQueueFieldRunnable;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared fixed-size pool for short background tasks. Waiting tasks are ordered by
 * {@link PriorityQueueFieldRunnable} priority; a plain Runnable waits as MEDIUM.
 */
public final class CommonFixedThreadExecutor extends ThreadPoolExecutor {

    /**
     * At least two threads: one processor gives 2, eight processors give 8.
     */
    private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built pool.
     */
    private static volatile CommonFixedThreadExecutor instance;

    private CommonFixedThreadExecutor() {
        // Core and maximum size are equal, so the pool never grows past POOL_SIZE and the zero
        // keep-alive has no effect.
        super(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "CommonFixedThreadExecutor-" + count.incrementAndGet()); //No I18N
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static CommonFixedThreadExecutor getInstance() {
        if (instance == null) {
            synchronized (CommonFixedThreadExecutor.class) {
                if (instance == null) {
                    instance = new CommonFixedThreadExecutor();
                }
            }
        }
        return instance;
    }

    @Override
    public void execute(final Runnable command) {
        // Null goes to the superclass, which throws NullPointerException. Tasks given to submit
        // arrive here as futures rather than priority tasks, so they wait as MEDIUM.
        if (command == null || command instanceof PriorityQueueFieldRunnable) {
            super.execute(command);
            return;
        }
        super.execute(new PriorityQueueFieldRunnable(Priority.MEDIUM) {
            @Override
            public void run() {
                command.run();
            }
        });
    }
}
