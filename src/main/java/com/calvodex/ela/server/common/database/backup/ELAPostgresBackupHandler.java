/*
 * Extends the Postgres backup by adding the product key file to the finished archive. After the
 * parent backup reports success, conf/ela_key.key under the server.home property is appended to
 * the zip with the backup password, where the restore handler looks for it. Any exception is
 * logged and the parent's result is returned; if the parent itself threw, that result is null.
 */
package com.calvodex.ela.server.common.database.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.calvodex.ads.fw.db.backup.ADSBackupPasswordProvider;
import com.calvodex.ads.fw.db.backup.ADSPostgresBackupHandler;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ELAPostgresBackupHandler extends ADSPostgresBackupHandler {
    Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public BackupResult doBackup(BackupDBParams backupdbparams) throws BackupRestoreException {
        BackupResult backupResult = null;
        try {
            backupResult = super.doBackup(backupdbparams);
            // Only a successfully completed backup gets the key appended; any other status is
            // returned as it came.
            if (backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED) { 
                String zipFile = Paths.get(backupdbparams.backupFolder.getAbsolutePath(), backupdbparams.zipFileName).toString();
                String home = System.getProperty("server.home");
                String keyFile = Paths.get(home, "conf", "ela_key.key").toString();
                List<String> fileList = new ArrayList<String>();
                fileList.add(keyFile);
                SevenZipUtils.appendInZip(zipFile, fileList, ADSBackupPasswordProvider.getPassword(), null);
            }
        } catch (Exception ioe) {
            // If only the append fails, the result still reports success even though the archive
            // lacks the key file.
            logger.log(Level.INFO, " ", ioe);
        }  
        return backupResult;
    }
}
