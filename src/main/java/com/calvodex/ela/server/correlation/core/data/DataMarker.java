package com.calvodex.ela.server.correlation.core.data;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Remembers up to where the data of a container has been analysed. A log that arrives older than
 * that point sets a delayed commit point, so the next analysis starts early enough to include it.
 */
public class DataMarker {
    private final AtomicLong lastCommitPoint = new AtomicLong(0L);
    private final AtomicBoolean delayedCommit = new AtomicBoolean(false);
    private final AtomicLong delayedCommitPoint = new AtomicLong(0L);
    private final Lock lock = new ReentrantLock();

    public long getLastCommitPoint() {
        return lastCommitPoint.get();
    }

    public void setLastCommitPoint(long point) {
        this.lastCommitPoint.set(point);
    }

    public long fetchDelayedCommitPoint() {
        return delayedCommitPoint.get();
    }

    /**
     * Clears the delayed commit and the last commit point, and returns the delayed commit point.
     */
    public long fetchDelayedCommitPointAndReset() {
        this.delayedCommit.set(false);
        this.lastCommitPoint.set(0L);
        return delayedCommitPoint.getAndSet(0L);
    }

    public boolean isDelayedCommit() {
        return delayedCommit.get();
    }

    public void setDelayedCommit(long point) {
        this.delayedCommitPoint.set(point);
        this.delayedCommit.set(true);
    }

    public Lock getLock() {
        return this.lock;
    }
}
