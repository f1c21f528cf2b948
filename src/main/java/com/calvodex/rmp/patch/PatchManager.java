package com.calvodex.rmp.patch;

import com.calvodex.rmp.constants.ArchiveConstants;

public class PatchManager {

    /**
     * True while the data of an upgrade is being migrated; work on backups waits for it.
     */
    public static boolean getDataMigrationStatus() {
        return DataMigration.archiveMigrationStatus == ArchiveConstants.DataMigrationStatus.Running.ordinal();
    }
}
