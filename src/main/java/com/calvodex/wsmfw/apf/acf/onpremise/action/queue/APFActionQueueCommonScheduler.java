/*
 * Worker task that drains the pending action queue table until a stop signal is raised. Each pass
 * loads every row with QUEUE_STATUS 0 in ascending queue id order and reports that count to the
 * shared APFQueueProcessor. Then, row by row, it marks the row 1 in the database, hands it to
 * APFActionQueueUtil for asynchronous execution and lowers the processor's count.
 * APFActionQueueImpl starts this worker when a submission finds the processor's queue empty.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.queue;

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
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFActionQueueCommonScheduler implements Task {

    private static final Logger LOGGER = Logger.getLogger(APFActionQueueCommonScheduler.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "Starting action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis());
        try {
            APFQueueProcessor queueProcessor = APFQueueProcessor.getInstance();
            // After a batch the table is queried again, so rows added during the batch are picked
            // up. The loop exits only when stopQueue(false) is true; without that signal it keeps
            // re-querying.
            while (!APFAMCommonUtil.stopQueue(false)) {
                Persistence persistence = CommonUtil.getPersistence();
                SelectQuery query = new SelectQueryImpl(Table.getTable("APFExecutableActionQueue"));
                query.setCriteria(new Criteria(Column.getColumn("APFExecutableActionQueue", "QUEUE_STATUS"), 0, 0));
                query.addSelectColumn(Column.getColumn("APFExecutableActionQueue", "*"));
                query.addSortColumn(new SortColumn("APFExecutableActionQueue", "EXECUTABLE_ACTION_QUEUE_ID", true));
                DataObject queueDO = persistence.get(query);
                Iterator<Row> queueItr = queueDO.getRows("APFExecutableActionQueue");
                // Hands the processor the number of pending rows found, before any of them is
                // dispatched and counted down.
                queueProcessor.reInitiateMissedQueueProcessor(queueDO.size("APFExecutableActionQueue"));
                // Stop is checked per row as well, so undispatched rows stay at status 0 for a
                // later worker.
                while (queueItr.hasNext() && !APFAMCommonUtil.stopQueue(false)) {
                    Row queueRow = queueItr.next();
                    // The row is marked 1 and saved before it is scheduled, so the next pass's
                    // status-0 query does not pick it up again.
                    queueRow.set("QUEUE_STATUS", 1);
                    queueDO.updateRow(queueRow);
                    persistence.update(queueDO);
                    String refName = (String) queueRow.get("QUEUE_REF_NAME");
                    APFActionQueueUtil.scheduleAction(queueRow, refName, "Action Execution Scheduler", "ACTION_EXECUTION");
                    queueProcessor.decreseQueue();
                    APFActionEngineUtil.updateActionExecutionStatus(refName, 1);
                }
            }
            // The processor state is reset only when the loop ended on the stop signal. An
            // exception skips this and is caught as Throwable, so the task engine never sees it.
            if (APFAMCommonUtil.stopQueue(false)) {
                stopTask();
            }
            LOGGER.log(Level.SEVERE, "Ending action queue worker thread [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis());
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Exception occurred on action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis() + " :: " + e.getMessage(), e);
        }
        LOGGER.log(Level.INFO, "Ending action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis());
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        APFQueueProcessor.getInstance().setToDefault(false);
        LOGGER.log(Level.INFO, "Stopping action queue worker thread for schedule at " + System.currentTimeMillis());
    }
}
