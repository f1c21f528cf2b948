/*
 * Tracks commit positions for one data stream: a last commit point, plus a delayed commit point
 * with a flag marking it as pending. Each value is an atomic, so single reads and writes are
 * thread-safe, while the exposed lock lets callers group several calls together.
 */
package com.calvodex.itsf.common.correlation.core.data;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataMarker {
    private final AtomicLong lastCommitPoint = new AtomicLong(0l);
    private final AtomicBoolean delayedCommit = new AtomicBoolean(false);
    private final AtomicLong delayedCommitPoint = new AtomicLong(0l);
    
    private final Lock lock = new ReentrantLock();
    
    /**
     * Package-private, so instances are created only within this package.
     */
    DataMarker(){
        
    }
    
    public long getLastCommitPoint() {
        return lastCommitPoint.get();
    }

    public void setLastCommitPoint(long point) {
        this.lastCommitPoint.set(point);
    }

    public long fetchDelayedCommitPoint() {
        return delayedCommitPoint.get();
    }
    
    public long fetchDelayedCommitPointAndReset() {
        //Clear the delayed commit flag and the last commit point, then
        //hand back the delayed commit point while resetting it.
        this.delayedCommit.set(false);
        this.lastCommitPoint.set(0l);
        return delayedCommitPoint.getAndSet(0l);
    }
    
    public boolean isDelayedCommit() {
        return delayedCommit.get();
    }

    /**
     * Stores the point before raising the flag, so a reader that sees the flag set also sees the
     * new point.
     */
    public void setDelayedCommit(long point)  {
        this.delayedCommitPoint.set(point);
        this.delayedCommit.set(true);
    }
    
    public Lock getLock()  {
        return this.lock;
    }
}
