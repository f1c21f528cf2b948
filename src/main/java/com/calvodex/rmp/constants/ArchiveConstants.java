package com.calvodex.rmp.constants;

/**
 * Values of the backup archive records (RMPBackupArchiveInfo) and of the full backups' STATUS.
 */
public class ArchiveConstants {

    /** MODULE_ID, by ordinal. */
    public enum ArchiveModule {
        ActiveDirectory,
        AzureAD
    }

    /**
     * STATUS of a full backup, a set of bits: 1 live (indices open), 2 archived (zips in the
     * archive repository), 4 read-only.
     */
    public enum FullbackupStatus {
        Live(1),
        Archived(2),
        Live_And_Archived(3),
        ReadOnly(4),
        Live_And_ReadOnly(5),
        Archived_And_ReadOnly(6),
        Live_And_Archived_And_ReadOnly(7);

        private final int id;

        FullbackupStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /** Outcome of an archive or archive restore, by ordinal. */
    public enum Status {
        Success,
        ESSnapshotFailed,
        ExceptionCaught,
        NoSharedRepo
    }

    /** State of the migration of archive data after an upgrade, by ordinal. */
    public enum DataMigrationStatus {
        NotStarted,
        Running,
        Completed
    }
}
