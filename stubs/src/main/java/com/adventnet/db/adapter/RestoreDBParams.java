/* Stand-in for the platform's restore request. */
package com.adventnet.db.adapter;

public class RestoreDBParams {

    private final String backupZipFileName;
    private final String archivePassword;

    public RestoreDBParams(String backupZipFileName, String archivePassword) {
        this.backupZipFileName = backupZipFileName;
        this.archivePassword = archivePassword;
    }

    public String getBackupZipFileName() {
        return backupZipFileName;
    }

    public String getArchivePassword() {
        return archivePassword;
    }
}
