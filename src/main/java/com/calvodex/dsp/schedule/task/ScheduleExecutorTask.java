/*
 * Runs a scheduled report export when the task engine fires. executeTask reads the schedule id and
 * the Schedule_Audit row from the task context, takes the value at index 1 of that row as the
 * audit id and hands both to ScheduleReportExporter. Any exception is logged with its stack trace
 * and not rethrown, so the engine sees the run finish normally.
 */
package com.calvodex.dsp.schedule.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.schedule.functions.export.ScheduleReportExporter;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleExecutorTask implements Task {
	private static Logger reportLogger = Logger.getLogger("ScheduleReportLogger");

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		Long scheduleId = taskContext.getScheduleID();
		DataObject auditObject = taskContext.getAuditInfo();
		try {
			Row auditRow = auditObject.getRow("Schedule_Audit");
			// The cast requires that value to be a Long; anything else lands in the catch below.
			Long auditId = (Long) auditRow.get(1);
			ScheduleReportExporter.getInstance().runSchedulerReports(scheduleId, auditId);
		} catch (Exception ex) {
			reportLogger.log(Level.INFO, "DBG:: Exception while Report Scheduler task..");
			reportLogger.info(CommonUtil.getStackTraceToString(ex));
			ex.printStackTrace();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
	}

}
