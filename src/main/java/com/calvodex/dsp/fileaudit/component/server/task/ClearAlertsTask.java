/*
 * Runs as a scheduled task-engine job that performs a fixed sequence of maintenance steps: backing
 * up tables, automatic unloading after a number of days, deleting alerts, deleting scheduled
 * reports and refreshing license data. The steps run in the order written inside one try block, so
 * an exception in any step skips every later step. The exception is logged and printed but never
 * rethrown to the task engine.
 */
package com.calvodex.dsp.fileaudit.component.server.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.fileaudit.utils.AlertSchedulerUtil;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.utils.BackupTableUtil;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.schedule.functions.StorageHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ClearAlertsTask implements Task {

    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        reportLogger.log(Level.INFO, "Scheduling the Alert Deleting Task.....");
        try {
            taskContext.getScheduleID();
            reportLogger.log(Level.INFO, "Backing up Tables");
            BackupTableUtil.backupData();
            reportLogger.log(Level.INFO, "Automatically unloading after given specific number of days");
            BackupTableUtil.autoBackup();
            // Deleting Alerts
            reportLogger.log(Level.INFO, "Clearing Alerts");
            AlertSchedulerUtil.deleteAlerts();
            // Deleting Reports
            reportLogger.log(Level.INFO, "Clearing scheduled Reports");
            // delReports returns a status text, which is only appended to the following log line.
            String stat = StorageHandler.delReports(" From Scheduler");
            reportLogger.log(Level.INFO, "Clearing scheduled Reports " + stat);
            reportLogger.log(Level.INFO, "Updating License for File Servers");
            // License files are updated first, then the module initializer refreshes its license
            // state, so the second call sees the updated files.
            LicenseUtil.updateLicenseFiles();
            ModuleInitializer.getInstance().updateLicense();
        } catch (Exception ex) {
            reportLogger.log(Level.INFO, "DBG:: Exception while Alert Deleting task..");
            ex.printStackTrace();

        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    @Override
    public String toString() {
        return "EventUpdateTask";
    }
}
