/*
 * Runs a fixed sequence of housekeeping jobs each time the task engine fires this task: table
 * backup and automatic unloading, alert deletion, cleanup of alerts for deleted profiles, removal
 * of scheduled reports, license file and module license updates, deletion of archived product
 * logs, and a size-history update in the database. All the work happens in executeTask as static
 * calls into other utilities, run strictly one after another; stopTask does nothing.
 */
package com.calvodex.fap.auditing.server.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.fileaudit.utils.AlertSchedulerUtil;
import com.calvodex.dsp.fileaudit.utils.AuditDataTableUtil;
import com.calvodex.dsp.framework.component.admin.DiskSpaceAnalysisManager;
import com.calvodex.dsp.framework.component.archive.DeleteProductArchiveLogs;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.utils.BackupTableUtil;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.schedule.functions.StorageHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ClearAlertsTask implements Task 
{
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	public void executeTask(TaskContext taskContext) throws TaskExecutionException 
	{
		reportLogger.log(Level.INFO,"Scheduling the Alert Deleting Task.....");
		// A failure in any step inside this block skips every step after it; the exception is
		// logged and printed, not rethrown, so the task engine sees a normal return.
		try
		{
			taskContext.getScheduleID();
			
			/** For backup Tables	*/
			reportLogger.log(Level.INFO,"Backing up Tables");
			BackupTableUtil.backupData();
			reportLogger.log(Level.INFO,"Automatically unloading after given specific number of days");
			BackupTableUtil.autoBackup();
			reportLogger.log(Level.INFO,"Clearing Alerts");
			AlertSchedulerUtil.deleteAlerts();
			// This step has its own handler, so a failure removing deleted-profile alert data is
			// logged at SEVERE and the report, license, archive-log and size-history steps still
			// run.
			try
			{
				reportLogger.log(Level.INFO,"Clearing delted profile alerts");
				AuditDataTableUtil.removeDeletedProfileAlertData();
			}
			catch (Exception e){ 
				reportLogger.log(Level.SEVERE,"Error while clearing deleted alerts",e);
			}
			reportLogger.log(Level.INFO,"Clearing scheduled Reports");
			// The returned status string is only used in the log line that follows.
			String stat = StorageHandler.delReports(" From Scheduler");
			reportLogger.log(Level.INFO,"Clearing scheduled Reports "+ stat);
			LicenseUtil.updateLicenseFiles();
			ModuleInitializer.getInstance().updateLicense();
			reportLogger.log(Level.INFO,"Updating License for File Servers");
			reportLogger.log(Level.INFO,"Delete Archive Product Logs");
			DeleteProductArchiveLogs.deleteLogs();
			reportLogger.log(Level.INFO,"Updating size history in DB");
			DiskSpaceAnalysisManager.updateSizeHistoryInDB();
		}catch(Exception ex){
			reportLogger.log(Level.INFO,"DBG:: Exception while Alert Deleting task..");
			ex.printStackTrace();
		}

	}

	public void stopTask() throws TaskExecutionException 
	{


	}
	/**
	 * Returns a fixed label that does not depend on the task's state.
	 */
	public String toString()
	{
		return "EventUpdateTask";
	}




}
