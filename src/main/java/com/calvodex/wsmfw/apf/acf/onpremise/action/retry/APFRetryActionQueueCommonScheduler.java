/*
 * Polls the retry action queue table in a loop and dispatches every due entry. Each pass reads the
 * rows that are not started and whose next execution time has been reached, and reports how many
 * were found to the shared APFQueueProcessor. It then marks each row in progress, schedules it and
 * counts it off the processor. The loop runs until APFAMCommonUtil.stopQueue(true) reports a stop,
 * after which stopTask resets the processor. Any Throwable ends the task once it is logged, and
 * stopTask is not called in that case.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.retry;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.onpremise.action.queue.APFQueueProcessor;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFRetryActionQueueCommonScheduler implements Task {
	
	private static final Logger LOGGER = Logger.getLogger(APFRetryActionQueueCommonScheduler.class.getName());
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		LOGGER.log(Level.INFO, "Starting retry action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis() );
		try {
			APFQueueProcessor queueProcessor = APFQueueProcessor.getInstance();
			// There is no pause between passes, so when nothing is due the query is issued again
			// at once.
			while(!APFAMCommonUtil.stopQueue(true)) {
				Persistence persistence = CommonUtil.getPersistence();
				// queue status 0 (not started), comparator 0 (equal)
				Criteria retryQueueCriteria = new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "QUEUE_STATUS"), 0, 0); 
				// comparator 6: next execution time has been reached
				retryQueueCriteria = retryQueueCriteria.and(new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "NEXT_EXECUTION_TIME"), System.currentTimeMillis(), 6));
				SelectQuery retryQueueQuery = new SelectQueryImpl(Table.getTable("APFExecutableRetryActionQueue"));
				retryQueueQuery.addSortColumn(new SortColumn(Column.getColumn("APFExecutableRetryActionQueue", "NEXT_EXECUTION_TIME"), false));
				retryQueueQuery.addSelectColumn(Column.getColumn("APFExecutableRetryActionQueue", "*"));
				retryQueueQuery.setCriteria(retryQueueCriteria);
				
				DataObject retryQueueDO = persistence.get(retryQueueQuery);
				Iterator<Row> retryQueueItr = retryQueueDO.getRows("APFExecutableRetryActionQueue");
				// The count is reported before any row is dispatched, and each dispatched row is
				// then matched by one decreaseRetryQueue call below.
				queueProcessor.reInitiateMissedRetryQueueProcessor(retryQueueDO.size("APFExecutableRetryActionQueue"));
				// The stop check is repeated for each row, so a stop in the middle of a batch
				// leaves the remaining rows at status 0 for a later run.
				while(retryQueueItr.hasNext() && !APFAMCommonUtil.stopQueue(true)) {
					Row retryQueueRow = retryQueueItr.next();
					// mark the queue entry as in progress
					retryQueueRow.set("QUEUE_STATUS", 1);
					retryQueueDO.updateRow(retryQueueRow);
					persistence.update(retryQueueDO);
					
					String refName = (String) retryQueueRow.get("QUEUE_REF_NAME");
					// The row and its reference name are handed over with a fixed scheduler label
					// and action type.
					APFActionQueueUtil.scheduleAction(retryQueueRow, refName, "Retry Action Execution Scheduler", "RETRY_ACTION_EXECUTION");
					queueProcessor.decreaseRetryQueue();
					APFActionEngineUtil.updateActionExecutionStatus(refName, 1);
				}
			}
			// Reached only when the loop ended on a stop, so this check is true unless the stop
			// state changed in between.
			if(APFAMCommonUtil.stopQueue(true)) {
				stopTask();
			}
			LOGGER.log(Level.SEVERE, "Ending retry action queue worker thread [" + taskContext.getTaskID() + "] at "+ System.currentTimeMillis());
		}
		catch(Throwable e){
			LOGGER.log(Level.SEVERE, "Exception occurred on retry action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis() + " :: " + e.getMessage(), e);
		}
		LOGGER.log(Level.INFO, "Ending retry action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis());
	}
	
	@Override
	public void stopTask() throws TaskExecutionException {
		APFQueueProcessor.getInstance().setToDefault(true);
		LOGGER.log(Level.INFO, "Stoping retry action queue worker task thread for schedule at " +  System.currentTimeMillis());
	}
}
