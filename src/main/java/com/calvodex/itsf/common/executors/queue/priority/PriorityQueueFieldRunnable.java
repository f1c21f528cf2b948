/*
 * Lets a sorted queue order runnables whose run() comes from a subclass: compareTo ranks by
 * priority and breaks ties by a creation number shared by every subclass.
 */
package com.calvodex.itsf.common.executors.queue.priority;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A task with a {@link Priority}; waiting tasks order by priority and then by creation.
 */
public abstract class PriorityQueueFieldRunnable implements Runnable, Comparable<PriorityQueueFieldRunnable> {

    /**
     * A single static counter serves all subclasses, and incrementAndGet is atomic, so two tasks
     * never share a number, even when built on different threads.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final Priority priority;
    private final long sequence = SEQUENCE.incrementAndGet();

    public PriorityQueueFieldRunnable(Priority priority) {
        this.priority = priority == null ? Priority.MEDIUM : priority;
    }

    @Override
    public int compareTo(PriorityQueueFieldRunnable other) {
        int result = priority.compareTo(other.priority);
        // Enum compareTo follows declaration order, so HIGH sorts before LOW; Long.compare avoids
        // the overflow a subtraction could give.
        return result != 0 ? result : Long.compare(sequence, other.sequence);
    }
}
