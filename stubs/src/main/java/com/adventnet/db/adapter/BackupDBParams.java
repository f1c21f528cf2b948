/* Stand-in for the platform's backup request. */
package com.adventnet.db.adapter;

import java.io.File;

public class BackupDBParams {

    public File backupFolder;
    public String zipFileName;
    public String archivePassword;
    public long backupStartTime;
    public int backupLabelWaitDuration;
    public boolean incrementalBackupEnabled;
    public BackupRestoreConfigurations.BACKUP_TYPE backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
    public BackupRestoreConfigurations.BACKUP_MODE backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
    public BackupRestoreConfigurations.BACKUP_CONTENT_TYPE backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;
}
