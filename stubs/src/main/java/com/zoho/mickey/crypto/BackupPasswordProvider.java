/* Stand-in for the platform's backup archive password provider: by default no password is configured. */
package com.zoho.mickey.crypto;

import com.zoho.mickey.exception.PasswordException;

public class BackupPasswordProvider {

    /**
     * The password for the backup or restore described by context, or null when the archive is
     * not to be password protected.
     */
    public String getPassword(Object context) throws PasswordException {
        return null;
    }
}
