/*
 * Keeps an optional custom archive password for database backup and restore, stored encrypted in
 * the persistence configuration under one key, and hands it to the framework through its
 * password-provider hook. setPassword encrypts the value, writes it and reloads the configurations
 * so the static getPassword sees it at once. clearCustomPassword writes an empty value, which
 * getPassword reports as null. The instance getPassword prefers a password already set on the
 * backup or restore params, then the stored one, and defers to the superclass when nothing is
 * stored or the context is neither params type.
 */
package com.calvodex.adssp.server.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.crypto.BackupPasswordProvider;
import com.zoho.mickey.exception.PasswordException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSSPBackupPasswordProvider extends BackupPasswordProvider {
	private static final Logger LOGGER = Logger.getLogger(ADSSPBackupPasswordProvider.class.getName());
	
	private static final String BACKUP_RESTORE_PASSWORD_PARAM = "ADSBackupArchivePassword";
	/**
	 * These length bounds are public for callers; setPassword itself accepts any length.
	 */
	public static final int BACKUP_RESTORE_PASSWORD_MIN_LENGTH = 8;
	public static final int BACKUP_RESTORE_PASSWORD_MAX_LENGTH = 16;
	
	public static String getPassword() {
		String cipherText = PersistenceInitializer.getConfigurationValue(BACKUP_RESTORE_PASSWORD_PARAM);
		// A null or empty stored value both mean no custom password, so null is returned; empty is
		// what clearCustomPassword writes.
		if(cipherText != null && !cipherText.isEmpty()) {
			return CryptoUtil.decrypt(cipherText);
		}
		
		return null;
	}
	
	public static boolean setPassword(String plainText) throws Exception {
		boolean isSuccess = true;
		// Encryption runs outside the try, so an exception here reaches the caller, while failures
		// writing or reloading the configuration are only logged and reported as false.
		String cipherText= CryptoUtil.encrypt(plainText);
		try {
			HashMap<String, String> confNameVsValue = new HashMap<>();
			confNameVsValue.put(BACKUP_RESTORE_PASSWORD_PARAM, cipherText);
			ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
			// Without this reload, getConfigurationValue would keep returning the old cipher text.
			PersistenceInitializer.loadPersistenceConfigurations();
		} catch ( Exception  ex) {
			isSuccess = false;
			LOGGER.log(Level.SEVERE,"Exception while set DB Backup password ",ex);
		}
		
		return isSuccess;
	}
	
	public static void clearCustomPassword() {		
		try {
			HashMap<String, String> confNameVsValue = new HashMap<>();
			// The key is blanked rather than removed; failures are only logged and the caller is
			// not told.
			confNameVsValue.put(BACKUP_RESTORE_PASSWORD_PARAM, "");
			ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
			PersistenceInitializer.loadPersistenceConfigurations();
		} catch( Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception while clearCustomPassword ",ex);
		}
	}
	
	@Override
	public String getPassword(Object context) throws PasswordException {
		String password = getPassword();
		
		// With no stored password, a password on the params is not checked here; the superclass
		// decides.
		if(password == null || password.isEmpty()) {
			return super.getPassword(context);
		}
		
		if (context instanceof BackupDBParams) {
			BackupDBParams backupDBParams = (BackupDBParams)context;
			// An explicit archive password on the params always wins over the stored one.
			return backupDBParams.archivePassword != null ? backupDBParams.archivePassword : password;
		}
		
		if ( context instanceof RestoreDBParams) {
			RestoreDBParams restoreDBParams = (RestoreDBParams)context;
			return restoreDBParams.getArchivePassword() != null ? restoreDBParams.getArchivePassword() : password;
		}
		
		return super.getPassword(context);
	}
}
