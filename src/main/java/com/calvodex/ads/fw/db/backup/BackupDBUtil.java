package com.calvodex.ads.fw.db.backup;

import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.util.regex.Pattern;

/**
 * Checks before a database backup.
 */
public class BackupDBUtil {

    private static final Pattern UNC_PATH = Pattern.compile("^\\\\\\\\[^\\\\/:*?\"<>|]+\\\\[^\\\\/:*?\"<>|]+(\\\\.*)?$");

    /**
     * Whether the product's database can be backed up by the product.
     */
    public static boolean isDBSupported() {
        return ADSObjectBuilder.getInstance().getProductDataProviderImpl().isDBSupported().optBoolean("DB_SUPPORTED");
    }

    /**
     * Whether a backup of the product's database runs now.
     */
    public static boolean isDBBackupTaskIsRunning(Long productId) {
        return AutoBackupHandler.isRunning();
    }

    /**
     * Whether the path is a network share path, \\server\share[\folder...].
     */
    public static boolean isValidUNCPath(String path) {
        return path != null && UNC_PATH.matcher(path.trim()).matches();
    }
}
