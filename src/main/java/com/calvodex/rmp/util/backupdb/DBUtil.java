/*
 * Runs a full online database backup into the configured repository and reports facts about the
 * active database server. The backup routine reads a GDPR flag and, when it is set, an encrypted
 * archive password from the SystemParams table, builds a timestamped archive name, registers it
 * with DBBackupManager, then hands a parameter set to the database adapter's backup handler and
 * cleans up after it. The info methods pick a server-specific SQL query for postgres or mssql, run
 * it on a fresh connection and close it in a finally block. getDatabaseInfo returns whatever
 * fields it managed to fill rather than throwing.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations.BACKUP_CONTENT_TYPE;
import com.adventnet.db.adapter.BackupRestoreConfigurations.BACKUP_MODE;
import com.adventnet.db.adapter.BackupRestoreConfigurations.BACKUP_TYPE;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbmanager.dbchange.ChangeDBServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONObject;

public class DBUtil {

    /**
     * This is the PARAM_NAME under which the encrypted archive password is stored in SystemParams,
     * not the password itself.
     */
    private static final String DB_PASSWORD = "DB_BACKUP_PASSWORD";

    public static void executeDBBackupOperation() {
        LogWriter.general.info("ESBackupUtil.executeDBBackupOperation started...");
        // Fetched outside the try, so a failure here propagates to the caller instead of being
        // recorded through updateErrorMsg.
        Hashtable repositoryDetails = DBBackupManager.getRepositoryDetails();
        try {
            String backupFilePassword = "";
            boolean toEncrypt = false;
            boolean isgdprEnabled = false;

            Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_GDPR_ENABLED", QueryConstants.EQUAL);
            DataObject dObject = CommonUtil.getPersistenceLite().get("SystemParams", crit);
            if (!dObject.isEmpty()) {
                Row row = dObject.getFirstRow("SystemParams");
                // Boolean.valueOf yields true only for the text true in any letter case; a missing
                // row or any other value leaves GDPR off and the archive unencrypted.
                isgdprEnabled = Boolean.valueOf(row.get("PARAM_VALUE").toString());
            }
            if (isgdprEnabled) {
                Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), DB_PASSWORD, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams", criteria);
                // With GDPR on but no stored password, the archive is still written as a plain zip
                // with an empty password.
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("SystemParams");
                    backupFilePassword = AuthUtil.decryptString(row.get("PARAM_VALUE").toString());
                    toEncrypt = true;
                    BackupPasswordProvider.setPassword(backupFilePassword);
                }
            }

            /* File storage path */
            String backupDir = repositoryDetails.get("REPOSITORY_PATH") + File.separator + "Backup" + File.separator + "DBBackupTask" + File.separator;
            LogWriter.virtual.info("DB Backup Directory :" + backupDir);
            // The path ends with a separator; if REPOSITORY_PATH is absent, Hashtable.get returns
            // null and the path starts with the text null.
            File file = new File(backupDir);
            // The empty branch leaves an existing path as it is; otherwise mkdirs creates the
            // whole folder chain.
            if (file.exists() || file.isDirectory()) {
            } else {
                file.mkdirs();
            }

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
            // Names have minute resolution, in the form RMP_yyyyMMdd-HHmm plus an extension, so
            // two runs in the same minute get the same file name.
            String backupFile = "RMP_" + sdf.format(calendar.getTime());
            // The .ezip extension marks an encrypted archive and .zip a plain one, matching
            // whether a password was found.
            if (toEncrypt) {
                backupFile = backupFile + ".ezip";
            } else {
                backupFile = backupFile + ".zip";
            }
            // Registered with DBBackupManager before the backup runs, so the name is already set
            // when doBackup runs or throws.
            DBBackupManager.setDBBackupFileName(backupFile);
            DBBackupManager.updateBackupFileName();

            /* Backup configuration parameters */
            BackupDBParams params = new BackupDBParams();
            /* Whether incremental backup is enabled or not */
            params.incrementalBackupEnabled = false;
            /* Task start Time */
            params.backupStartTime = System.currentTimeMillis();
            /* Content of Backup */
            params.backupContentType = BACKUP_CONTENT_TYPE.DUMP;
            /* Backup type */
            params.backupType = BACKUP_TYPE.FULL_BACKUP;
            /* Folder where Backup files would be stored */
            params.backupFolder = new File(backupDir);
            /* Backup label wait duration */
            params.backupLabelWaitDuration = 20;
            /* Backup mode */
            params.backupMode = BACKUP_MODE.ONLINE_BACKUP;
            /* Name of the ZIP-file */
            params.zipFileName = backupFile;
            /* Archive password */
            params.archivePassword = backupFilePassword;
            // For mssql the DUMP content type set above is replaced by BINARY; every other server
            // keeps DUMP.
            if (DBBackupManager.getdbServerName().equalsIgnoreCase("mssql")) {
                params.backupContentType = BACKUP_CONTENT_TYPE.BINARY;
            }
            // The handler comes from the active database adapter, so the same parameters serve
            // both server types; files named in the result are handed back for cleanup only after
            // doBackup returns.
            BackupHandler backupHandler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
            BackupResult backupResult = backupHandler.doBackup(params);
            backupHandler.doCleanup(backupResult.getFilesToBeCleaned());

            // Retention runs only on postgres and only after a backup that did not throw.
            if (DBBackupManager.getdbServerName().equalsIgnoreCase("postgres")) {
                DBBackupManager.doRetention(5);
            }
        } catch (Exception ex) {
            // Any failure after the repository lookup is logged and its message passed to
            // updateErrorMsg, and getMessage can be null. The completion line below is logged in
            // both cases.
            LogWriter.virtual.severe(LogWriter.getStackTrace(ex));
            DBBackupManager.updateErrorMsg(ex.getMessage());
        }
        LogWriter.general.info("ESBackupUtil.executeDBBackupOperation completed...");
    }

    /**
     * Returns the version of running DatabaseServer
     *
     * @return DB Version Information
     */
    public static String getDBVersion() {
        DataSet dataSet = null;
        Connection connection = null;
        String versionQuery = null;
        String dbVersion = "";
        try {
            String dbType = ChangeDBServer.getActiveDB();
            // Only postgres and mssql get a query, and for any other name versionQuery stays null.
            // A null name makes the switch throw NullPointerException, which the catch turns into
            // an empty result.
            switch (dbType) {
                case "postgres":
                    versionQuery = "SELECT VERSION()";
                    break;
                case "mssql":
                    versionQuery = "SELECT SUBSTRING(@@VERSION, 0 ,CHARINDEX('Copyright',@@VERSION))";
                    break;
            }
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(versionQuery, connection);
            // Only the first row's first column is read; with no row the empty string is returned.
            if (dataSet.next()) {
                dbVersion = dataSet.getAsString(1);
            }
        } catch (Exception ex) {
            LogWriter.virtual.severe(LogWriter.getStackTrace(ex));
            // Returning from the catch still runs the finally block, so the data set and
            // connection are closed on every path.
            return dbVersion;
        } finally {
            com.calvodex.rmp.db.dbutil.DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return dbVersion;
    }

    /**
     * Returns Database Size in bytes
     *
     * @return DB Size in Bytes
     */
    private static long getDatabaseSize() throws Exception {
        // getActiveDB is called outside the try, so its exceptions reach the caller;
        // getDatabaseInfo catches them.
        String dbType = ChangeDBServer.getActiveDB();
        String sizeQuery = "";
        long dbSize = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            switch (dbType) {
                case "postgres":
                    // Measures the database named rmpdb, in bytes, whichever database the
                    // connection itself points at.
                    sizeQuery = "SELECT PG_DATABASE_SIZE('rmpdb')";
                    break;
                case "mssql":
                    // SIZE counts 8 KB pages and TYPE 0 selects data files. The cast to BIGINT
                    // before multiplying keeps large values from overflowing int; for example 1280
                    // pages give 1280 * 8 * 1024 = 10485760 bytes.
                    sizeQuery = "SELECT CAST(SIZE AS BIGINT) * 8 * 1024 FROM sys.database_files WHERE TYPE = 0";
                    break;
            }
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(sizeQuery, connection);
            // Each row overwrites dbSize, so with several data-file rows the last one read is
            // returned, and with no rows the size stays 0.
            while (dataSet.next()) {
                dbSize = dataSet.getAsLong(1);
            }
        } catch (Exception e) {
            LogWriter.virtual.severe(LogWriter.getStackTrace(e));
            // Failures inside the try return 0 instead of propagating, and the finally block still
            // closes the data set and connection.
            return dbSize;
        } finally {
            com.calvodex.rmp.db.dbutil.DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return dbSize;
    }

    /**
     * Returns Database Info
     *
     * @return DatabaseInfo
     */
    public static JSONObject getDatabaseInfo() {
        JSONObject databaseInfo = new JSONObject();
        try {
            // Keys are added in order; if a step throws, the keys already put remain and the rest
            // are missing, so callers may get a partial object but never null.
            databaseInfo.put("DATABASE", ChangeDBServer.getActiveDB());
            databaseInfo.put("DB_VERSION", getDBVersion());
            databaseInfo.put("ROOT_DIRECTORY", RmpPaths.RMP_ROOT_DIR);
            // getDatabaseSize returns 0 when its query fails, so a failed lookup is passed to
            // formatSize as 0 rather than omitted.
            databaseInfo.put("DATABASE_SIZE", GeneralUtil.formatSize(getDatabaseSize()));
        } catch (Exception e) {
            LogWriter.virtual.severe(LogWriter.getStackTrace(e));
        }
        return databaseInfo;
    }
}
