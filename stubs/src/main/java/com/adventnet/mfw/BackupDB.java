/* Stand-in for the platform's backup command: backs up the configured database through its adapter's backup handler. */
package com.adventnet.mfw;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupDB {

    private static final Logger LOGGER = Logger.getLogger(BackupDB.class.getName());

    /**
     * Options as the command line gives them: -d the backup folder, -f the zip name without
     * ".zip" (a name from the time when absent), -p the archive password. A full backup is the
     * only kind made, whatever -t says.
     */
    public static void backup(Properties options) throws Exception {
        BackupDBParams params = new BackupDBParams();
        params.backupFolder = new File(options.getProperty("-d", System.getProperty("server.home", ".") + File.separator + "Backup"));
        String name = options.getProperty("-f");
        params.zipFileName = name == null ? null : name + ".zip";
        params.archivePassword = options.getProperty("-p");
        params.backupStartTime = System.currentTimeMillis();
        BackupHandler handler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
        BackupResult result = handler.doBackup(params);
        handler.doCleanup(result.getFilesToBeCleaned());
        LOGGER.log(Level.INFO, "Database backed up to {0}", params.backupFolder);
    }
}
