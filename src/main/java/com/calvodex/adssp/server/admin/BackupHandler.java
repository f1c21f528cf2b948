/*
 * Runs database backups and reports the automatic backup schedule, which is looked up by the name
 * AutomaticDBBackupSchedule in SchedulerHandler. One run path takes its options from that
 * schedule's default task inputs, and the other takes a folder given by the caller. Both decline
 * to start while BackupDBUtil reports a backup already running for the product.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackupHandler {
	
	private static Logger logger = Logger.getLogger(BackupHandler.class.getName());
	
	public static final String BACKUP_SCHEDULER_NAME = "AutomaticDBBackupSchedule";

	/** The task input of the backup schedule that holds the backup folder. */
	private static final String BACKUP_LOCATION_INPUT = "adssp.admin.customization.dbbackup_scheduler";
	
	/**
	 * Gates the scheduled path, so that path runs backups only on the product-default database.
	 */
	public static Boolean isBuiltInDB() {
        return BackupDBUtil.isDBSupported();
	}
	
	/**
	 * Runs a backup with the schedule's task inputs plus the product tag set to true.
	 * BACKUP_PROCESS_STARTED is returned on every path, including a refused start, a missing
	 * schedule or a logged error, so the result does not show the outcome.
	 */
	public static int executeDBBackupOperation() {
		try {
			if( !isBuiltInDB() ) {
				throw new Exception("The auto back-up facility is available only for the product-default database");
			}
			if (BackupDBUtil.isDBBackupTaskIsRunning(CommonUtil.getProductId())) {
				throw new Exception("ads.admin.autobackup.status.already_backup_running");
			}
			Long dbBackupScheduleID = SchedulerHandler.getSchedulerID(BACKUP_SCHEDULER_NAME);
			if (dbBackupScheduleID != null){   
				JSONObject backupSchedulerValues = SchedulerHandler.getSchedulerDefaultTaskInputs(dbBackupScheduleID);
				backupSchedulerValues.put(CommonUtil.getProductTagName(), true);
				logger.log(Level.INFO, "DataBase backup operation started..");
				AutoBackupHandler.doBackup(backupSchedulerValues);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in executeDBBackupOperation ",e);
		}
		return BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_STARTED.getValue();
	}

	/**
	 * Backs the database up now into the given folder (masked or not) and gives the outcome:
	 * BACKUP_SUCCESSFULLY_COMPLETED, BACKUP_PROCESS_IN_PROGRESS while another backup runs, or
	 * BACKUP_PROCESS_FAILED.
	 */
	public static int executeDBBackupOperation(String backupDir) {
		try {
			if (BackupDBUtil.isDBBackupTaskIsRunning(CommonUtil.getProductId())) {
				return BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS.getValue();
			}
			logger.log(Level.INFO, "DataBase backup operation started..");
			// The folder arrives masked, in the form getScheduledProps sends it, and is unmasked
			// into a real path before the backup.
			AutoBackupHandler.doBackup(new JSONObject().put("BACKUP_LOCATION", FileUtil.unmaskInstallationDir(backupDir)));
			// Success is read from the latest history entry after doBackup returns; a missing
			// entry or any other status falls through to failed.
			JSONObject latestBackup = AutoBackupHandler.getBackupHistory().optJSONObject("LATEST_BACKUP");
			if (latestBackup != null && AutoBackupHandler.STATUS_SUCCESS.equals(latestBackup.optString("STATUS"))) {
				return BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in executeDBBackupOperation ", e);
		}
		return BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue();
	}

	/**
	 * The automatic backup schedule: SCHEDULE_TYPE, TIME_OF_DAY, MINS_OF_HOUR, DAY_OF_WEEK or
	 * DATE_OF_MONTH, ADMIN_STATUS, and the masked BACKUP_LOCATION, by default the Backup folder
	 * beside the server's bin folder. Without a schedule, only BACKUP_LOCATION.
	 */
	public static JSONObject getScheduledProps() {
		JSONObject props = new JSONObject();
		String backupLocation = null;
		Long dbBackupScheduleID = SchedulerHandler.getSchedulerID(BACKUP_SCHEDULER_NAME);
		if (dbBackupScheduleID != null) {
			SchedulerHandler.fillSchedulerDetails(dbBackupScheduleID, props);
			backupLocation = SchedulerHandler.getSchedulerDefaultTaskInputs(dbBackupScheduleID).optString(BACKUP_LOCATION_INPUT, null);
		}
		if (backupLocation == null) {
			// The default folder comes from replacing the first match of a backslash, bin, a
			// backslash and any two characters. For example, a server.home of C:\Server\bin\..
			// becomes C:\Server\Backup, and a path without that pattern is kept unchanged.
			backupLocation = new File(System.getProperty("server.home")).getAbsolutePath().replaceFirst("\\\\bin\\\\..", "\\\\Backup");
		}
		props.put("BACKUP_LOCATION", FileUtil.maskInstallationDirectory(backupLocation));
		return props;
	}
	
}
