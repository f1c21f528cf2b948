package com.calvodex.rmp.office365.flowhandler.schedule;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One backup schedule while the server runs: the lock held by its running run, and whether a run
 * is queued.
 */
public class Backup {

    /** Held while a run of the backup is in progress. */
    public final ReentrantLock lock = new ReentrantLock();

    private final long backupId;
    private volatile boolean queued = false;
    private volatile BackupCollector runningCollector;

    public Backup(long backupId) {
        this.backupId = backupId;
    }

    public long getBackupId() {
        return this.backupId;
    }

    public void lockCheck() {
        this.lock.lock();
    }

    public void lockRelease() {
        if (this.lock.isHeldByCurrentThread()) {
            this.lock.unlock();
        }
    }

    public boolean isQueued() {
        return this.queued;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    void setRunningCollector(BackupCollector collector) {
        this.runningCollector = collector;
    }

    public BackupCollector getRunningCollector() {
        return this.runningCollector;
    }

    /**
     * Asks the running run, if any, to stop.
     */
    public void stop() {
        BackupCollector collector = this.runningCollector;
        if (collector != null) {
            collector.stop();
        }
    }
}
