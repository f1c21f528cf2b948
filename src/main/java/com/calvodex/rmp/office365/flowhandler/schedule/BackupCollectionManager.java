package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365ThreadPool;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The backups of the schedules, by backup id.
 */
public class BackupCollectionManager {

    private static final BackupCollectionManager INSTANCE = new BackupCollectionManager();

    private final Map<Long, Backup> backups = new ConcurrentHashMap<Long, Backup>();

    public static BackupCollectionManager getCollectionManager() {
        return INSTANCE;
    }

    /**
     * Keeps an existing backup object.
     */
    public void registerBackup(Long backupId) {
        this.backups.putIfAbsent(backupId, new Backup(backupId));
    }

    /**
     * Null when the backup was not registered.
     */
    public Backup getBackupObject(Long backupId) {
        return this.backups.get(backupId);
    }

    /**
     * Stops a running or queued run of the backup and forgets it.
     */
    public void deleteBackupObject(Long backupId) {
        Backup backup = this.backups.remove(backupId);
        if (backup != null) {
            backup.stop();
        }
        Iterator<Runnable> queued = ((ThreadPoolExecutor) O365ThreadPool.getInstance().getExecutorService()).getQueue().iterator();
        while (queued.hasNext()) {
            Runnable task = queued.next();
            if (task instanceof BackupCollector && ((BackupCollector) task).backupId == backupId) {
                queued.remove();
            }
        }
    }

    /**
     * Stops the running runs of the account's backups.
     */
    public void stopBackupsOfAccount(long accountId) {
        for (Backup backup : this.backups.values()) {
            BackupCollector collector = backup.getRunningCollector();
            if (collector != null && collector.accountID == accountId) {
                LogWriter.office365.info("Stopping backup " + backup.getBackupId() + " of account " + accountId);
                collector.stop();
            }
        }
    }
}
