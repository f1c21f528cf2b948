package com.calvodex.ads.fw.common.executors.processor.queue.priority;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A task that carries a {@link Priority}. Tasks compare by priority first and then by creation
 * order, so tasks of the same priority run first come, first served.
 */
public abstract class PriorityQueueFieldRunnable implements Runnable, Comparable<PriorityQueueFieldRunnable> {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final Priority priority;
    private final long sequence = SEQUENCE.incrementAndGet();

    public PriorityQueueFieldRunnable(Priority priority) {
        this.priority = priority == null ? Priority.MEDIUM : priority;
    }

    public Priority getPriority() {
        return priority;
    }

    @Override
    public int compareTo(PriorityQueueFieldRunnable other) {
        int cmp = priority.compareTo(other.priority);
        return cmp != 0 ? cmp : Long.compare(sequence, other.sequence);
    }
}
