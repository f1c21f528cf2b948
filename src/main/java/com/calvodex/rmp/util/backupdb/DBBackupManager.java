/*
 * Tracks the scheduled database backup through SystemParams. getRepositoryDetails resolves the
 * target folder and falls back to the server's root directory, and doRetention prunes the
 * DBBackupTask folder beneath it. setDBBackupFileName holds the file name in memory, and only
 * updateBackupFileName persists it, so the setter must run first. Both updateBackupFileName and
 * updateErrorMsg go through setParam, which inserts the named row or updates it.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbmanager.dbchange.ChangeDBServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * The scheduled backup of the database: where it goes (the repository of SystemParams
 * DB_BACKUP_REPOSITORY_ID, else the server folder), the name of the last file, its error and the
 * number of backup files kept.
 */
public class DBBackupManager {

    /**
     * The field is volatile so that a name set on one thread is seen by the thread that later
     * persists it.
     */
    private static volatile String dbBackupFileName;

    /**
     * The repository's columns, REPOSITORY_PATH among them.
     */
    public static Hashtable getRepositoryDetails() {
        String repositoryId = GeneralUtil.getSystemParamsValue("DB_BACKUP_REPOSITORY_ID");
        // A stored id whose repository is unknown gives an empty table, so it also falls back to
        // the root directory.
        Hashtable details = repositoryId == null ? new Hashtable() : RevertUtil.getRepositoryDetails(Long.valueOf(repositoryId));
        if (!details.containsKey("REPOSITORY_PATH")) {
            details.put("REPOSITORY_PATH", RmpPaths.RMP_ROOT_DIR);
        }
        return details;
    }

    public static void setDBBackupFileName(String fileName) {
        dbBackupFileName = fileName;
    }

    /**
     * Records the name of the backup being written (SystemParams DB_BACKUP_FILE_NAME).
     */
    public static void updateBackupFileName() {
        // Before setDBBackupFileName has run, this stores null.
        setParam("DB_BACKUP_FILE_NAME", dbBackupFileName);
    }

    public static void updateErrorMsg(String message) {
        setParam("DB_BACKUP_ERROR_MSG", message);
    }

    public static String getdbServerName() {
        return ChangeDBServer.getActiveDB();
    }

    /**
     * Keeps the newest backup files and deletes the older ones.
     */
    public static void doRetention(int filesToKeep) {
        // The folder is REPOSITORY_PATH/Backup/DBBackupTask.
        File folder = new File(getRepositoryDetails().get("REPOSITORY_PATH") + File.separator + "Backup" + File.separator + "DBBackupTask");
        // Only files named RMP_*.zip or RMP_*.ezip count, and listFiles returns null when the
        // folder is missing or unreadable.
        File[] files = folder.listFiles((dir, name) -> name.startsWith("RMP_") && (name.endsWith(".zip") || name.endsWith(".ezip")));
        // Nothing is deleted when the count is within the limit; a filesToKeep of 0 removes every
        // match.
        if (files == null || files.length <= filesToKeep) {
            return;
        }
        // Files are sorted newest first by modification time, so with 5 files and filesToKeep 3
        // the two oldest, at indexes 3 and 4, are deleted.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = filesToKeep; i < files.length; i++) {
            // A failed delete is logged and the loop goes on with the next file.
            if (!files[i].delete()) {
                LogWriter.general.info("Old database backup " + files[i] + " not deleted");
            }
        }
    }

    /**
     * Errors are logged and swallowed, so callers cannot tell whether the value was stored.
     */
    private static void setParam(String name, String value) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), name, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
            if (dataObject.isEmpty()) {
                DataObject newObject = new WritableDataObject();
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME", name);
                row.set("PARAM_VALUE", value);
                newObject.addRow(row);
                CommonUtil.getPersistence().add(newObject);
            } else {
                Row row = dataObject.getFirstRow("SystemParams");
                row.set("PARAM_VALUE", value);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            LogWriter.general.severe("SystemParams " + name + " not stored: " + LogWriter.getStackTrace(e));
        }
    }
}
