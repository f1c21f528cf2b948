/*
 * Task-engine job that runs scheduled reports by passing the run's schedule ID and audit ID to
 * ScheduleTaskHandler.runSchedulerReports. The audit ID is read from the Schedule_Audit row of the
 * context's audit info. Any failure is caught and its stack trace is written to the schedule
 * report log, so the task engine never sees an exception.
 */
package com.calvodex.dsp.fileaudit.component.server.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.fap.reports.scheduler.ScheduleTaskHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportSchedulerTask implements Task {

    private static Logger reportLogger = Logger.getLogger("ScheduleReportLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        reportLogger.log(Level.INFO, "Scheduling the Reports.....scheduleId " + taskContext.getScheduleID());
        try {
            Long scheduleId = taskContext.getScheduleID();
            DataObject auditObject = taskContext.getAuditInfo();
            Row auditRow = auditObject.getRow("Schedule_Audit");
            // The value at index 1 of the audit row is taken as the audit ID. The cast throws
            // ClassCastException if it is not a Long, and a missing row gives a
            // NullPointerException; the catch below handles both.
            Long auditId = (Long) auditRow.get(1);
            ScheduleTaskHandler.runSchedulerReports(scheduleId, auditId);
        } catch (Exception ex) {
            reportLogger.log(Level.INFO, "DBG:: Exception while Report Scheduler task..");
            reportLogger.info(CommonUtil.getStackTraceToString(ex));
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    @Override
    public String toString() {
        return "ReportSchedulerTask";
    }
}
