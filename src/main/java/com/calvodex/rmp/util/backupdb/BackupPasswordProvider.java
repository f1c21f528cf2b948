package com.calvodex.rmp.util.backupdb;

/**
 * Gives the database backup the archive password chosen for the current backup.
 */
public class BackupPasswordProvider extends com.zoho.mickey.crypto.BackupPasswordProvider {

    private static volatile String password = null;

    public static void setPassword(String backupPassword) {
        password = backupPassword;
    }

    @Override
    public String getPassword(Object context) {
        return password;
    }
}
