/*
 * Daily scheduled task that walks every entry of AuditOperation.AUDIT_TABLES and asks the
 * AuditOperation instance for that table's name to check and rotate it. Failures are logged at
 * SEVERE and never passed back to the task engine; stopTask does nothing and toString gives the
 * fixed task name.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.audit.AuditOperation;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DailyTask implements Task
{
	private static Logger logger = Logger.getLogger(DailyTask.class.getName());
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			reportLogger.log(Level.INFO, "Daily task scheduler Starting............");
			checkAndRotateAuditTable();
			reportLogger.log(Level.INFO, "Daily task scheduler Ending............");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in DailyTask.executeTask method ::" + e.getMessage(), e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {}

	public String toString()
	{
		return "DailyTask";
	}

	private void checkAndRotateAuditTable()
	{
		try
		{
			// The try wraps the whole loop, so an exception from one table ends the loop and the
			// tables after it are not checked in that run.
			for(AuditOperation.AUDIT_TABLES auditTable : AuditOperation.AUDIT_TABLES.values())
			{
				AuditOperation.getInstance(auditTable.getName()).checkAndRotateTable();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in checkAndRotateAuditTable method :: " + e.getMessage(), e);
		}
		
	}

}
