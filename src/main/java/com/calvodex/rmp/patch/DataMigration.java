package com.calvodex.rmp.patch;

import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.util.GeneralUtil;

/**
 * State of the migration of archived backup data after an upgrade (an ordinal of
 * ArchiveConstants.DataMigrationStatus), read from SystemParams ARCHIVE_MIGRATION_STATUS.
 */
public class DataMigration {

    public static volatile int archiveMigrationStatus = readStatus();

    private static int readStatus() {
        String status = GeneralUtil.getSystemParamsValue("ARCHIVE_MIGRATION_STATUS");
        for (ArchiveConstants.DataMigrationStatus value : ArchiveConstants.DataMigrationStatus.values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value.ordinal();
            }
        }
        return ArchiveConstants.DataMigrationStatus.Completed.ordinal();
    }
}
