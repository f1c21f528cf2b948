/*
 * Runs one database backup at a time through the database adapter's backup handler and keeps the
 * outcome of the latest run as a JSON product parameter, each run replacing the one before. A
 * static flag guards doBackup, so a call made while another runs fails at once. getBackupHistory
 * reads that parameter back, and setBackupAdminStatus turns the named schedule on or off.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The scheduled backup of the product's database (schedule AutomaticDBBackupSchedule). The
 * outcome of the latest backup is kept as the product parameter DB_BACKUP_HISTORY.
 */
public class AutoBackupHandler {

    private static final Logger LOGGER = Logger.getLogger(AutoBackupHandler.class.getName());

    public static final String SCHEDULE_NAME = "AutomaticDBBackupSchedule";
    private static final String HISTORY_PARAM = "DB_BACKUP_HISTORY";
    public static final String STATUS_SUCCESS = "ads.admin.autobackup.status.success";
    public static final String STATUS_FAILED = "ads.admin.autobackup.status.failed";

    /**
     * Shared by all callers in the JVM; it is set only by a successful compareAndSet in doBackup
     * and cleared in that method's finally block.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    static boolean isRunning() {
        return RUNNING.get();
    }

    /**
     * Backs the database up into the input BACKUP_LOCATION (by default ${server.home}/Backup) and
     * records the outcome.
     */
    public static void doBackup(JSONObject backupInputs) throws Exception {
        // The throw comes before the try block, so the running backup's flag is not cleared and no
        // history is written for the rejected call.
        if (!RUNNING.compareAndSet(false, true)) {
            throw new IllegalStateException("ads.admin.autobackup.status.already_backup_running");
        }
        JSONObject latest = new JSONObject();
        latest.put("BACKUP_TIME", String.valueOf(System.currentTimeMillis()));
        try {
            // The default is used only when the input is missing or JSON null; it becomes the
            // current directory when server.home is unset.
            File folder = new File(backupInputs.optString("BACKUP_LOCATION", System.getProperty("server.home", ".") + File.separator + "Backup"));
            folder.mkdirs();
            BackupDBParams params = new BackupDBParams();
            params.backupFolder = folder;
            // The name takes the time to the second, e.g. Backup_postgres_yyyyMMdd_HHmmss.zip with
            // the pattern filled in.
            params.zipFileName = "Backup_" + getDBName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
            // Null when no password is configured, which leaves the archive unprotected.
            params.archivePassword = ADSBackupPasswordProvider.getPassword();
            params.backupStartTime = System.currentTimeMillis();
            BackupHandler handler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
            BackupResult result = handler.doBackup(params);
            if (result != null) {
                // Cleans up the files the handler lists, even when the status is not a success.
                handler.doCleanup(result.getFilesToBeCleaned());
            }
            // A null result counts as a failure, as does any status other than
            // BACKUP_SUCCESSFULLY_COMPLETED.
            boolean success = result != null && result.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED;
            latest.put("STATUS", success ? STATUS_SUCCESS : STATUS_FAILED);
            // The full archive path is recorded, even for a failed status.
            latest.put("FILE_NAME", new File(folder, params.zipFileName).getPath());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Database backup failed", e);
            latest.put("STATUS", STATUS_FAILED);
            latest.put("ERROR", String.valueOf(e.getMessage()));
            // Rethrown after the failure is recorded, so the caller still sees it.
            throw e;
        } finally {
            // Cleared before the history write, so an error while storing the parameter cannot
            // block later backups.
            RUNNING.set(false);
            if (CommonUtil.getProductId() != null) {
                // Without a product id the outcome is not kept.
                CommonUtil.setProductParamValue(HISTORY_PARAM, new JSONObject().put("LATEST_BACKUP", latest).toString());
            }
        }
    }

    /**
     * {LATEST_BACKUP: {STATUS, BACKUP_TIME, FILE_NAME}}, empty when no backup ran.
     */
    public static JSONObject getBackupHistory() {
        String history = CommonUtil.getProductParamValue(HISTORY_PARAM);
        // A stored value that is not valid JSON makes the constructor throw.
        return history == null ? new JSONObject() : new JSONObject(history);
    }

    /**
     * Enables (3) or disables (4) the backup schedule.
     */
    public static void setBackupAdminStatus(int adminStatus) {
        try {
            DataObject schedule = DBHandler.getPersistenceObject().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), SCHEDULE_NAME, QueryConstants.EQUAL));
            if (!schedule.isEmpty()) {
                // Any status other than 3 disables the schedule. A name with no matching schedule
                // row leaves everything unchanged.
                CommonUtil.enableDisableScheduler((Long) schedule.getFirstRow("Schedule").get("SCHEDULE_ID"), adminStatus == 3);
            }
        } catch (Exception e) {
            // Logged only: callers (e.g. the cold start) go on without the schedule change.
            java.util.logging.Logger.getLogger(AutoBackupHandler.class.getName()).log(java.util.logging.Level.SEVERE, "Status of the automatic backup could not be set", e);
        }
    }

    /**
     * The kind of the product's database: postgres, mysql or mssql.
     */
    public static String getDBName() {
        return CommonUtil.getDBServerName();
    }
}
