/*
 * Fills in a password before a Postgres backup restore when the caller gave none and the zip is
 * encrypted, then delegates to the framework handler. The stored custom password is used first,
 * else the archive's reversed base name.
 */
package com.calvodex.adssp.server.db.backup;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.db.adapter.postgres.PostgresRestoreHandler;
import com.zoho.framework.utils.archive.ZipUtils;

import org.apache.commons.io.FilenameUtils;

public class ADSSPPostgresRestoreHandler extends PostgresRestoreHandler {
	@Override
	public RestoreResult restoreBackup(String backupZipFileName, String password) throws BackupRestoreException {
		// A non-null password is passed on untouched, and an unencrypted archive keeps a null
		// password.
		if (password == null && ZipUtils.isZipFileEncrypted(backupZipFileName)) {
			password = ADSSPBackupPasswordProvider.getPassword();

			// No custom password configured: fall back to the reversed base name of the archive
			if (password == null) {
				// For example, a path ending in backup01.zip has base name backup01 and gives the
				// password 10pukcab.
				password = new StringBuilder(FilenameUtils.getBaseName(backupZipFileName)).reverse().toString();
			}
		}

		return super.restoreBackup(backupZipFileName, password);
	}
}
