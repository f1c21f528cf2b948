/* Stand-in for the platform's restore outcome. */
package com.adventnet.db.adapter;

public class RestoreResult {

    private final BackupRestoreConfigurations.RESTORE_STATUS restoreStatus;

    public RestoreResult(BackupRestoreConfigurations.RESTORE_STATUS restoreStatus) {
        this.restoreStatus = restoreStatus;
    }

    public BackupRestoreConfigurations.RESTORE_STATUS getRestoreStatus() {
        return restoreStatus;
    }
}
