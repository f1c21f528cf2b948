/* Stand-in for the platform's MySQL restore handler; MySQL restores are not available in this build. */
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreResult;

public class MysqlRestoreHandler {

    public RestoreResult restoreBackup(String backupZipFileName, String password) throws BackupRestoreException {
        throw new BackupRestoreException("MySQL restore is not available");
    }
}
