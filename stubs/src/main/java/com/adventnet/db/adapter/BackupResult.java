/* Stand-in for the platform's backup outcome. */
package com.adventnet.db.adapter;

import java.util.ArrayList;
import java.util.List;

public class BackupResult {

    private final BackupRestoreConfigurations.BACKUP_STATUS backupStatus;
    private final String backupFile;
    private final List<String> filesToBeCleaned = new ArrayList<String>();

    public BackupResult(BackupRestoreConfigurations.BACKUP_STATUS backupStatus, String backupFile) {
        this.backupStatus = backupStatus;
        this.backupFile = backupFile;
    }

    public BackupRestoreConfigurations.BACKUP_STATUS getBackupStatus() {
        return backupStatus;
    }

    public String getBackupFile() {
        return backupFile;
    }

    /** Temporary files the backup left, for BackupHandler.doCleanup. */
    public List<String> getFilesToBeCleaned() {
        return filesToBeCleaned;
    }
}
