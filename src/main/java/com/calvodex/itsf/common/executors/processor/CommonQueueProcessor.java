package com.calvodex.itsf.common.executors.processor;

import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes items from a queue and hands each to {@link #process(Object)}, in the order the queue
 * gives them. One instance may run on several threads at once ({@link #start()} once per thread),
 * all sharing the queue. A failure in one item is logged and the thread goes on with the next.
 * A thread ends after {@link #stop()}, or once the queue is empty after
 * {@link #stopIfQueueIsEmpty()}; it calls {@link #postInvoke()} as it ends.
 */
public abstract class CommonQueueProcessor<T> implements QueueProcessor<T>, Runnable {

    private static final Logger LOGGER = Logger.getLogger(CommonQueueProcessor.class.getName());

    /**
     * How long the default getData waits for an item before the stop flags are looked at again.
     */
    private static final long WAIT_NANOS = TimeUnit.MILLISECONDS.toNanos(500);

    protected final ConcurrentQueue<T> queue;

    protected final ReentrantLock lock = new ReentrantLock();

    /**
     * Signalled whenever a thread of this processor ends.
     */
    protected final Condition isExited = lock.newCondition();

    /**
     * Set by stopIfQueueIsEmpty: threads end instead of waiting on an empty queue.
     */
    protected final AtomicBoolean stopQueueIfempty = new AtomicBoolean(false);

    private final Condition isIdle = lock.newCondition();
    private final String name;
    private volatile boolean running = true;
    private volatile boolean processEnabled = true;
    private int liveThreads = 0;
    private int busyThreads = 0;
    private final List<Thread> threads = new ArrayList<Thread>();

    public CommonQueueProcessor(ConcurrentQueue<T> queue) throws IllegalArgumentException {
        this(queue, null);
    }

    public CommonQueueProcessor(ConcurrentQueue<T> queue, String name) throws IllegalArgumentException {
        if (queue == null) {
            throw new IllegalArgumentException("Queue cannot be null"); //No I18N
        }
        this.queue = queue;
        this.name = name != null ? name : getClass().getSimpleName();
    }

    /**
     * Handles one item taken from the queue.
     */
    public abstract void process(T data) throws Exception;

    /**
     * Returns the next item, or null when none came within a short wait.
     */
    protected T getData() throws InterruptedException {
        return queue.get(WAIT_NANOS);
    }

    /**
     * Starts one more thread on this processor and returns it.
     */
    public Thread start() {
        Thread thread = new Thread(this, name);
        thread.setDaemon(true);
        lock.lock();
        try {
            liveThreads++;
            threads.add(thread);
        } finally {
            lock.unlock();
        }
        thread.start();
        return thread;
    }

    @Override
    public void run() {
        try {
            while (running) {
                T data = getData();
                if (data == null) {
                    if (stopQueueIfempty.get() && queue.size() == 0) {
                        break;
                    }
                    continue;
                }
                setBusy(1);
                try {
                    process(data);
                } catch (Throwable exp) {
                    LOGGER.log(Level.SEVERE, "Exception while processing " + data + " in " + name, exp); //No I18N
                } finally {
                    setBusy(-1);
                }
            }
        } catch (InterruptedException exp) {
            LOGGER.log(Level.FINE, "{0} interrupted", name); //No I18N
        } finally {
            try {
                postInvoke();
            } finally {
                lock.lock();
                try {
                    liveThreads--;
                    isExited.signalAll();
                    isIdle.signalAll();
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    private void setBusy(int change) {
        lock.lock();
        try {
            busyThreads += change;
            if (busyThreads == 0 && queue.size() == 0) {
                isIdle.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called by each thread of the processor as it ends.
     */
    public void postInvoke() {
        LOGGER.log(Level.FINE, "{0} thread exited", name); //No I18N
    }

    /**
     * False once the processor has been shut down: items still handed to process should be
     * passed over without doing their work.
     */
    public boolean processStatus() {
        return processEnabled;
    }

    /**
     * Threads end after the item they are on; items left in the queue stay there.
     */
    public void stop() {
        running = false;
        processEnabled = false;
        wakeAll();
    }

    @Override
    public void stopIfQueueIsEmpty() {
        stopQueueIfempty.set(true);
        wakeAll();
    }

    @Override
    public void waitForCompletion() throws InterruptedException {
        lock.lock();
        try {
            while (liveThreads > 0) {
                isExited.await();
            }
            // Every thread is past its last step; joining lets none of them still count as alive.
            for (Thread thread : threads) {
                thread.join();
            }
            threads.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Items still queued are run through process with processStatus false, then the threads end.
     */
    void drainAndStop() throws InterruptedException {
        processEnabled = false;
        stopIfQueueIsEmpty();
        waitForCompletion();
    }

    /**
     * Waits until the queue is empty and no thread is inside process, or no thread is left. The
     * idle state must be seen twice in a row, so an item just taken from the queue but not yet
     * handed to process is not missed.
     */
    void awaitIdle() throws InterruptedException {
        lock.lock();
        try {
            boolean idleBefore = false;
            while (liveThreads > 0) {
                boolean idle = busyThreads == 0 && queue.size() == 0;
                if (idle && idleBefore) {
                    break;
                }
                idleBefore = idle;
                isIdle.await(WAIT_NANOS, TimeUnit.NANOSECONDS);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wakes threads waiting in the queue or on the processor's lock, so they see a stop.
     */
    private void wakeAll() {
        queue.releaseAll();
        lock.lock();
        try {
            isExited.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
