/* Stand-in for the platform's backup and restore failure. */
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public BackupRestoreException(String message) {
        super(message);
    }

    public BackupRestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
