/*
 * On-premise action queue backend. Action entries become APFExecutableActionQueue rows with status
 * 0 and are saved in one batch to the common database. Retry entries go to
 * APFExecutableRetryActionQueue with a next execution time. After each insert the shared
 * APFQueueProcessor count is raised and, if it was empty, a worker task is started through the
 * task-engine scheduler. Workers call scheduleAction for each row, which submits the configured
 * event-action task asynchronously. Status changes are written by queue id.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueue;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.onpremise.action.retry.APFRetryActionQueueCommonScheduler;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.LinkedList;
import java.util.Properties;

public class APFActionQueueImpl implements APFActionQueue {

    @Override
    public Object createActionQueue(Object refName) {
        Row commonQueueRow = new Row("APFExecutableActionQueue");
        commonQueueRow.set("QUEUE_REF_NAME", refName);
        // Status 0 marks the row as pending; the worker's query selects only such rows.
        commonQueueRow.set("QUEUE_STATUS", 0);
        return commonQueueRow;
    }

    @Override
    public void submitActionQueue(LinkedList<Object> queue) throws Exception {
        Persistence commonPersistence = APFAMCommonUtil.getCommonDBPersistence();
        DataObject commonQueueDO = commonPersistence.constructDataObject();
        for (Object o : queue) {
            commonQueueDO.addRow((Row) o);
        }
        commonPersistence.add(commonQueueDO);
        APFQueueProcessor queueProcessor = APFQueueProcessor.getInstance();
        // Emptiness is checked before the increment, so only the submission that finds the queue
        // empty starts a worker; later ones just raise the count for that worker. The count rises
        // by one per call, not per row in the list.
        if (queueProcessor.isQueueEmpty()) {
            queueProcessor.increaseQueue();
            APFActionQueueUtil.initiateQueueWorker("ACTION_QUEUE");
        } else {
            queueProcessor.increaseQueue();
        }
    }

    @Override
    public void updateActionQueueStatus(Long actionQueueId, int status) throws Exception {
        UpdateQuery actionQueueUpdateQuery = new UpdateQueryImpl("APFExecutableActionQueue");
        actionQueueUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableActionQueue", "EXECUTABLE_ACTION_QUEUE_ID"), actionQueueId, 0));
        actionQueueUpdateQuery.setUpdateColumn("QUEUE_STATUS", status);
        CommonUtil.getPersistence().update(actionQueueUpdateQuery);
    }

    @Override
    public void createRetryActionQueueRow(String refName, Long time) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject executableRetryActionDO = persistence.constructDataObject();
        Row commonQueueRow = new Row("APFExecutableRetryActionQueue");
        commonQueueRow.set("QUEUE_REF_NAME", refName);
        commonQueueRow.set("NEXT_EXECUTION_TIME", time);
        commonQueueRow.set("QUEUE_STATUS", 0);
        executableRetryActionDO.addRow(commonQueueRow);
        persistence.add(executableRetryActionDO);
        APFQueueProcessor queueProcessor = APFQueueProcessor.getInstance();
        // Same start-once rule as the action queue, applied to the separate retry counter and
        // retry worker.
        if (queueProcessor.isRetryQueueEmpty()) {
            queueProcessor.increaseRetryQueue();
            APFActionQueueUtil.initiateQueueWorker("RETRY_ACTION_QUEUE");
        } else {
            queueProcessor.increaseRetryQueue();
        }
    }

    @Override
    public void updateRetryActionQueueStatus(Long retryActionQueueId, int status) throws Exception {
        UpdateQuery queueUpdateQuery = new UpdateQueryImpl("APFExecutableRetryActionQueue");
        queueUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "EXECUTABLE_RETRY_ACTION_QUEUE_ID"), retryActionQueueId, 0));
        queueUpdateQuery.setUpdateColumn("QUEUE_STATUS", status);
        CommonUtil.getPersistence().update(queueUpdateQuery);
    }

    @Override
    public void scheduleAction(Object queue, String refName, String scheduleName, String moduleName) throws Throwable {
        Row queueRow = (Row) queue;
        // The module name picks the id column. RETRY_ACTION_EXECUTION reads
        // EXECUTABLE_RETRY_ACTION_QUEUE_ID, and any other name reads EXECUTABLE_ACTION_QUEUE_ID.
        // For example, the common worker passes ACTION_EXECUTION, so its row's action queue id
        // becomes QUEUE_ID.
        boolean isRetryAction = moduleName.equals("RETRY_ACTION_EXECUTION");
        String taskClassName = ObjectFactory.getImplClass("APF_EVENT_ACTION_SCHEDULER");
        Properties taskParams = new Properties();
        taskParams.put("SCHEDULE_NAME", moduleName);
        taskParams.put("SCHEDULE_CLASS", taskClassName);
        taskParams.put("QUEUE_ID", queueRow.get((isRetryAction) ? "EXECUTABLE_RETRY_ACTION_QUEUE_ID" : "EXECUTABLE_ACTION_QUEUE_ID").toString());
        taskParams.put("QUEUE_REF_NAME", refName);
        taskParams.put("MODULE_NAME", moduleName);
        Scheduler scheduler = SchedulerUtil.getScheduler();
        // SCHEDULE_NAME and MODULE_NAME both carry moduleName, and the scheduleName argument is
        // not used.
        scheduler.executeAsynchronously(taskClassName, 10L, taskParams, null, 0);
    }

    @Override
    public void initiateQueueWorker(String moduleName) throws Exception {
        boolean isRetryAction = moduleName.equals("RETRY_ACTION_QUEUE");
        // RETRY_ACTION_QUEUE starts the retry worker; any other module name starts the common
        // action queue worker.
        String taskClassName = isRetryAction ? APFRetryActionQueueCommonScheduler.class.getCanonicalName() : APFActionQueueCommonScheduler.class.getCanonicalName();
        Properties taskParams = new Properties();
        taskParams.put("SCHEDULE_NAME", moduleName);
        taskParams.put("SCHEDULE_CLASS", taskClassName);
        taskParams.put("MODULE_NAME", moduleName);
        Scheduler scheduler = SchedulerUtil.getScheduler();
        scheduler.executeAsynchronously(taskClassName, 10L, taskParams, null, 0);
    }


}
