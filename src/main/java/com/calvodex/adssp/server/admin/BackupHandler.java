package com.calvodex.adssp.server.admin;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Starts a manual database backup using the inputs of the automatic backup schedule.
 */
public class BackupHandler {
	
	private static Logger logger = Logger.getLogger(BackupHandler.class.getName());
	
	public static final String BACKUP_SCHEDULER_NAME = "AutomaticDBBackupSchedule";
	
	public static Boolean isBuiltInDB() {
        return BackupDBUtil.isDBSupported();
	}
	
	/**
	 * Always returns BACKUP_PROCESS_STARTED, even when the backup is refused, skipped or fails.
	 * Those cases are only logged.
	 */
	public static int executeDBBackupOperation() {
		try {
			if( !isBuiltInDB() ) {
				throw new Exception("The auto back-up facility is available only for the product-default database");
			}
			if (BackupDBUtil.isDBBackupTaskIsRunning(CommonUtil.getProductId())) {
				// The message is a resource key.
				throw new Exception("ads.admin.autobackup.status.already_backup_running");
			}
			Long dbBackupScheduleID = SchedulerHandler.getSchedulerID(BACKUP_SCHEDULER_NAME);
			// With no backup schedule configured, no backup is run.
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
	
}
