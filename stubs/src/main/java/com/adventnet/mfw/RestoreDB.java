/* Stand-in for the platform's restore command: restores a backup zip into the configured PostgreSQL database. */
package com.adventnet.mfw;

import com.adventnet.db.adapter.postgres.PostgresRestoreHandler;

public class RestoreDB {

    private RestoreDB() {
    }

    /** The BackupRestoreConfigurations.RESTORE_STATUS value of the outcome. */
    static int restore(String backupFile, String password) throws Exception {
        return new PostgresRestoreHandler().restoreBackup(backupFile, password).getRestoreStatus().getValue();
    }
}
