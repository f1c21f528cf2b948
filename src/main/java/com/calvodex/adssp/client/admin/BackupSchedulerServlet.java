/*
 * Serves the admin requests for database backup: reading the backup schedule, saving a new
 * schedule, and running a backup at once. Each public method builds a JSONObject and writes it
 * with CommonUtil.setResponseJSON; success goes under sSTATUS and errors under eSTATUS. The class
 * is a lazily built singleton. Its only shared state is a default backup directory, resolved once
 * from the server.home system property.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.BackupHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BackupSchedulerServlet  {
	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger(BackupSchedulerServlet.class.getName());
	/**
	 * Resolved once at class load and used only when a saved schedule names no backup location.
	 */
	private static String defBackupDir = new File(System.getProperty("server.home")).getAbsolutePath();
	/**
	 * Volatile so the double-checked locking in getInstance never exposes a half-built instance to
	 * another thread.
	 */
	private static volatile BackupSchedulerServlet instance = null;

	public static BackupSchedulerServlet getInstance(){
		if(instance == null){
			synchronized (BackupSchedulerServlet.class){
				if(instance == null){
					instance = new BackupSchedulerServlet();
				}
			}
		}
		return instance;
	}

	private BackupSchedulerServlet(){}

	/*
	 * To get db backup properties(Enable, time, date and schedule type)
	 *
	 */
	public void getBackUpSettings(HttpServletRequest request, HttpServletResponse response){
		try{
			// The stored schedule is sent back with the selectable schedule periods added; if
			// either step throws, the trace is printed and no response is written.
			JSONObject props = BackupHandler.getScheduledProps();
			props.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods());
			CommonUtil.setResponseJSON(response, props.toString());
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * Update DB Backup scheduler Properties
	 *
	 */
	public void updateBackUpSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// Only this success text is localized; the eSTATUS values set below are raw resource keys.
		String sSTATUS = rb.getString("adssp.common.text.success_update");
		JSONObject statusJson = new JSONObject();
		try{

			String dbName = PersistenceInitializer.getConfigurationValue("DBName");
			// The DB name is compared only for a built-in database, so an external one always gets
			// the supports_only_inbuilt_db key.
			if(!BackupHandler.isBuiltInDB()){
				statusJson.put("eSTATUS", "adssp.admin.customization.dbbackup_scheduler.supports_only_inbuilt_db");
			}else if(dbName.equalsIgnoreCase("mysql") || dbName.equalsIgnoreCase("postgres") ){
				JSONObject scheduleProps = new JSONObject(request.getParameter("SCHEDULE_PROPS"));
				String schType = scheduleProps.optString("SCHEDULE_TYPE",null);
				// A day is parsed only for the matching type, and every other type stores -1. For
				// example Weekly with "3" stores 3, while Daily stores -1. A missing or
				// non-numeric value throws, and the catch below reports unexpected_error.
				scheduleProps.put("DAY_OF_WEEK","Weekly".equalsIgnoreCase(schType)? Integer.parseInt(scheduleProps.optString("DAY_OF_WEEK",null)) : -1);
				scheduleProps.put("DATE_OF_MONTH","Monthly".equalsIgnoreCase(schType)? Integer.parseInt(scheduleProps.optString("DATE_OF_MONTH",null)) : -1);
				scheduleProps.put("ADMIN_STATUS", new Integer(3));
				Long timeOfDay = null,minOfHour = null;
				// Hourly schedules read their own fields but store them under TIME_OF_DAY and
				// MINS_OF_HOUR, so the scheduler always reads the same keys; a missing field makes
				// getLong throw.
				if ("Hourly".equalsIgnoreCase(schType)){
					timeOfDay = scheduleProps.getLong("TIME_PERIOD");
					minOfHour = scheduleProps.getLong("HOURLY_MINS_OF_HOUR");
				}else{
					timeOfDay = scheduleProps.getLong("TIME_OF_DAY");
					minOfHour = scheduleProps.getLong("MINS_OF_HOUR");
				}

				scheduleProps.put("TIME_OF_DAY",timeOfDay);
				scheduleProps.put("MINS_OF_HOUR",minOfHour);
				String bkLoc = scheduleProps.optString("BACKUP_LOCATION",null);
				if(bkLoc == null){
					// The regex matches a backslash, "bin", a backslash and any two characters, so
					// "C:\App\bin\.." becomes "C:\App\Backup"; a path without that pattern is kept
					// as is.
					bkLoc = defBackupDir.replaceFirst("\\\\bin\\\\..", "\\\\Backup");
				}else{
					bkLoc = FileUtil.unmaskInstallationDir(bkLoc);
				}
				JSONObject defTaskProps = new JSONObject();
				// The location is keyed by the scheduler's resource key and passed to the
				// scheduler inside DEFAULT_TASK_PROPS.
				defTaskProps.put("adssp.admin.customization.dbbackup_scheduler", bkLoc);
				scheduleProps.put("DEFAULT_TASK_PROPS",defTaskProps);
				SchedulerHandler.getInstance().updateReportScheduler(request, scheduleProps, false);
				statusJson.put("sSTATUS",sSTATUS);
			}else{
				statusJson.put("eSTATUS", "adssp.admin.customization.dbbackup_scheduler.not_support_"+dbName);
			}
		}catch(Exception e){
			statusJson.put("eSTATUS", "adssp.common.text.unexpected_error");
			e.printStackTrace();
		}
		// Written on every path, so the caller always gets either sSTATUS or eSTATUS.
		CommonUtil.setResponseJSON(response, statusJson.toString());
	}

	/*
	 * Do DB Backup Operation
	 *
	 */
	public void doDBBackup(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject backUpResultProps = new JSONObject();
		try{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String sSTATUS = "";
			if(BackupHandler.isBuiltInDB()){
				String backupDir = request.getParameter("bkLocation");
				// escape '%' and '+' so they survive decoding as literal characters
				backupDir = URLDecoder.decode(backupDir.replaceAll("%", "%25").replaceAll("\\+", "%2B"),"UTF-8");
				int backUpStatus = BackupHandler.executeDBBackupOperation(backupDir);

				// A completed backup and a restored backup both count as success.
				if(backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue()
						|| backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.RESTORED_BACKUP.getValue()){
					sSTATUS = rb.getString("adssp.admin.customize.db_backup_schedule.backup_success");
				}else if(backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS.getValue() 
						||(backUpStatus >= BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_STARTED.getValue() 
												&& backUpStatus > BackupRestoreConfigurations.BACKUP_STATUS.APPENDING_WALFILES_IN_FULLBACKUPZIP_COMPLETED.getValue())){
					sSTATUS = rb.getString("adssp.admin.customize.db_backup_schedule.already_bkup_process_running");
				}else if(backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue() 
						|| backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_TERMINATED.getValue()){
					throw new Exception(rb.getString("adssp.admin.customize.db_backup_schedule.err_while_db_backup"));
				}else if(backUpStatus == 0){
					throw new Exception(rb.getString("adssp.reset_unlock.accounts.username.statusmsg_no_domain"));
				}
				// Reached only when no branch threw, so failures are not logged here.
				out.log(java.util.logging.Level.INFO, "Database Backup Status {0}", (Object) backUpStatus);
				backUpResultProps.put("sSTATUS", sSTATUS);
			}else{
				throw new Exception(rb.getString("adssp.admin.customization.dbbackup_scheduler.supports_only_inbuilt_db"));
			}
		}catch(Exception e){
			// Every throw above carries localized text, so here eSTATUS holds readable text rather
			// than a key; a missing bkLocation parameter gives an exception with no message.
			backUpResultProps.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, backUpResultProps.toString());
	}
}
