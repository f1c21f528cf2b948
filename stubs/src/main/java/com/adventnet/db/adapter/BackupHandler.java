/* Stand-in for the platform's database backup handler. */
package com.adventnet.db.adapter;

import java.util.List;

public interface BackupHandler {

    BackupResult doBackup(BackupDBParams params) throws BackupRestoreException;

    void doCleanup(List<String> files);
}
