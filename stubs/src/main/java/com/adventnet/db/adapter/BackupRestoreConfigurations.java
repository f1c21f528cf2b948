/* Stand-in for the platform's backup and restore settings and status codes. */
package com.adventnet.db.adapter;

public final class BackupRestoreConfigurations {

    /** Progress of a backup, in the order a run goes through it. */
    public enum BACKUP_STATUS {
        BACKUP_PROCESS_STARTED(1), BACKUP_PROCESS_IN_PROGRESS(2), APPENDING_WALFILES_IN_FULLBACKUPZIP_COMPLETED(3),
        BACKUP_SUCCESSFULLY_COMPLETED(4), RESTORED_BACKUP(5), BACKUP_PROCESS_FAILED(6), BACKUP_PROCESS_TERMINATED(7);

        private final int value;

        BACKUP_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum RESTORE_STATUS {
        RESTORE_PROCESS_STARTED(1), RESTORE_SUCCESSFULLY_COMPLETED(2), RESTORE_PROCESS_FAILED(3);

        private final int value;

        RESTORE_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BACKUP_TYPE {
        FULL_BACKUP, INCREMENTAL_BACKUP
    }

    public enum BACKUP_MODE {
        ONLINE_BACKUP, OFFLINE_BACKUP
    }

    public enum BACKUP_CONTENT_TYPE {
        DUMP, BINARY
    }

    private BackupRestoreConfigurations() {
    }
}
