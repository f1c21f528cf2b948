package com.calvodex.ads.fw.db.backup;

/**
 * Base of the products' reactions to the outcome of a database backup.
 */
public class DefaultBackupProcessorImpl {

    /**
     * Called when the backup could not be written to its remote location.
     */
    public void backupRemoteLocationFail() {
    }
}
