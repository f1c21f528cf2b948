package com.calvodex.ads.fw.db.backup;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.crypto.BackupPasswordProvider;

/**
 * The password of the database backup archives: the persistence configuration
 * ADSBackupArchivePassword, kept encrypted. Without one the archives are not protected.
 */
public class ADSBackupPasswordProvider extends BackupPasswordProvider {

    private static final String PASSWORD_CONFIGURATION = "ADSBackupArchivePassword";

    /**
     * The configured password, null when none is set.
     */
    public static String getPassword() {
        String cipherText = PersistenceInitializer.getConfigurationValue(PASSWORD_CONFIGURATION);
        return cipherText == null || cipherText.isEmpty() ? null : CryptoUtil.decrypt(cipherText);
    }

    @Override
    public String getPassword(Object context) {
        return getPassword();
    }
}
