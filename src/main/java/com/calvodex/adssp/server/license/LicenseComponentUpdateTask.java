/*
 * Scheduled task that looks up the Default_Task_Input row matching its input's INSTANCE_ID. If
 * that row's value is DATA_IMPORT_TASK, it imports data from the AAA login tables; otherwise it
 * refreshes user active status, but only on license version 6.0 or later. It then deletes the
 * LICENSE_TASK_TO_BE_EXECUTED input row for the context's ID. Failures are logged and rethrown as
 * TaskExecutionException.
 */
package com.calvodex.adssp.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseComponentUpdateTask implements Task {

	private static Logger logger = Logger.getLogger(LicenseComponentUpdateTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO, "Executing the LicenseComponentUpdateTask Scheduler Task.....");

		try {
			Long scheduleId = taskContext.getScheduleID();
			Long instanceId = taskContext.getID();
			// Only the first Task_Input row is consulted; its INSTANCE_ID selects the matching
			// Default_Task_Input rows.
			Row defTaskInputIter = taskContext.getTaskInputDO().getFirstRow("Task_Input");
			Criteria criteria = new Criteria(Column.getColumn("Default_Task_Input","INSTANCE_ID"), defTaskInputIter.get("INSTANCE_ID"), QueryConstants.EQUAL);
			DataObject dataObject = DBUtil.getPersistence().get("Default_Task_Input",criteria);
			Boolean isDataImportTask = false;
			// With no matching row the flag stays false and the version check decides; only the
			// first row's VARIABLE_VALUE is compared, case-sensitively.
			if(!dataObject.isEmpty()) {
				Row defTaskInputRow = dataObject.getFirstRow("Default_Task_Input");
				isDataImportTask = defTaskInputRow.get("VARIABLE_VALUE").toString().equals("DATA_IMPORT_TASK");
			}
			// Below 6.0 and without an import request nothing but the cleanup runs, e.g. a version
			// of 5.9 leads straight to removeDefInputTask.
			Double newVersionNumber = LicenseManager.getInstance().getLicenseProductVersion(null);
			if (isDataImportTask) {
				LicenseUtil.checkAndImportDataFromAAALogin();
			} else if (newVersionNumber >= 6.0) {
				LicenseUtil.updateUserActiveStatus();
			}
			// Cleanup runs only when the work above did not throw, so after a failure the input
			// row remains for the context's ID.
			removeDefInputTask(instanceId);
			logger.log(Level.INFO, "Executing the LicenseComponentUpdateTask Scheduler Task..... id -" + scheduleId);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while executing LicenseComponentUpdateTask", e);
			// The cause is logged here but not attached to the thrown exception.
			throw new TaskExecutionException();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}

	/**
	 * Deletes only rows matching both the instance ID and the variable name; a DataAccessException
	 * is printed and swallowed, so the completion log is still written.
	 */
	public void removeDefInputTask(Long instanceId) {
		Criteria delCrit = new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
		delCrit = delCrit.and(new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "LICENSE_TASK_TO_BE_EXECUTED", QueryConstants.EQUAL));
		try {
			DBUtil.getPersistence().delete(delCrit);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Finished CleanUp of Databases.....");
	}

}
