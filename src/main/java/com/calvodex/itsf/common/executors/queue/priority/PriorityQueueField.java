package com.calvodex.itsf.common.executors.queue.priority;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Queue entry that carries a value with a {@link Priority}. Entries order by priority and then by
 * creation, so a priority queue hands out equal priorities first come, first served. Two entries
 * are equal when their values are equal, whatever their priorities, so a queue can refuse a value
 * that is already waiting.
 */
public class PriorityQueueField<T> implements Comparable<PriorityQueueField<T>> {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final T data;
    private final Priority priority;
    private final long sequence = SEQUENCE.incrementAndGet();

    public PriorityQueueField(T data) {
        this(data, Priority.MEDIUM);
    }

    public PriorityQueueField(T data, Priority priority) {
        this.data = data;
        this.priority = priority == null ? Priority.MEDIUM : priority;
    }

    public T getData() {
        return data;
    }

    @Override
    public int compareTo(PriorityQueueField<T> other) {
        int result = priority.compareTo(other.priority);
        return result != 0 ? result : Long.compare(sequence, other.sequence);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PriorityQueueField)) {
            return false;
        }
        Object other = ((PriorityQueueField<?>) obj).data;
        return data == null ? other == null : data.equals(other);
    }

    @Override
    public int hashCode() {
        return data == null ? 0 : data.hashCode();
    }

    @Override
    public String toString() {
        return data + "[" + priority + "]";
    }
}
