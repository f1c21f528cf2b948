/*
 * A single, lazily created pool of daemon threads whose waiting tasks sit in a
 * PriorityBlockingQueue built without a comparator, so queued tasks are ordered by their own
 * natural ordering. execute lets prioritised tasks through as they are and wraps every other
 * Runnable at MEDIUM. Tasks passed to submit reach execute wrapped in a FutureTask, so they also
 * wait as MEDIUM.
 */
package com.calvodex.itsf.common.executors.processor.extended;

import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueFieldRunnable;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared fixed pool for short background tasks. Waiting tasks run in the order of their
 * {@link Priority}; a plain Runnable waits as MEDIUM.
 */
public final class CommonFixedThreadExecutor extends ThreadPoolExecutor {

    /**
     * One core gives 2 threads and eight cores give 8; core and maximum sizes are equal, so the
     * pool never grows and the zero keep-alive never applies.
     */
    private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    private static CommonFixedThreadExecutor instance = null;

    private CommonFixedThreadExecutor() {
        super(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "CommonFixedThreadExecutor-" + count.incrementAndGet()); //No I18N
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Synchronized so concurrent first calls create only one pool.
     */
    public static synchronized CommonFixedThreadExecutor getInstance() {
        if (instance == null) {
            instance = new CommonFixedThreadExecutor();
        }
        return instance;
    }

    @Override
    public void execute(final Runnable command) {
        // Null goes to the superclass so it throws as usual; tasks that already carry a priority
        // are not wrapped a second time.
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
