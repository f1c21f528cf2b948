/*
 * Runs one scheduled batch of actions taken from a normal or retry action queue entry. onExecute
 * reads the queue id, reference name and module name from defaultInputs, marks the queue entry
 * RUNNING, deserializes the stored list of APFActionBean kept under the reference name, and runs
 * each bean in turn. After every action, postOperation writes the final execution status and marks
 * the queue entry COMPLETED. It then either leaves the stored data for a retry, or runs child
 * event actions, removes stored data and sends a callback once the whole group is done. A stopped
 * reference runs nothing and is only handed to the stop path.
 */
package com.calvodex.wsmfw.apf.acf.action.execution;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil.QUEUE_STATUS;
import com.calvodex.wsmfw.apf.acf.action.retry.APFActionRetryManager;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.event.execution.APFEventEngine;
import com.calvodex.wsmfw.apf.acf.event.execution.APFEventEngineUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.common.iamapps.server.interfaces.APFSchedulerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationUtils;

public class APFActionExecutionScheduler implements APFSchedulerInterface
{
    private static final Logger LOGGER = Logger.getLogger(APFActionExecutionScheduler.class.getName());
    /**
     * Only used in the log messages here; it is null when the no-argument constructor is used.
     */
    protected Long scheduleConfigId;
    /**
     * Inputs read by onExecute: QUEUE_ID (optional decimal text), QUEUE_REF_NAME and MODULE_NAME;
     * onExecute needs this map and its MODULE_NAME entry to be non-null.
     */
    protected HashMap<String, String> defaultInputs;

    public APFActionExecutionScheduler() {
        scheduleConfigId = null;
        defaultInputs = null;
    }

    public APFActionExecutionScheduler(Long scheduleConfigId) {
        this.scheduleConfigId = scheduleConfigId;
        defaultInputs = null;
    }

    public APFActionExecutionScheduler(Long scheduleConfigId, HashMap<String, String> defaultInputs) {
        this.scheduleConfigId = scheduleConfigId;
        this.defaultInputs = defaultInputs;
    }

    /**
     * Final so subclasses can override the three hooks but not their order; an exception from
     * onInit or onExecute propagates and skips the later hooks.
     */
    @Override
    public final void executeSchedule() throws Exception
    {
        onInit();
        onExecute();
        onComplete();
    }

    @Override
    public void onInit() throws Exception
    {
        LOGGER.log(Level.INFO, "Starting action execution for schedule :: {0} at {1}", new Object[] { scheduleConfigId, System.currentTimeMillis() }); //No I18N
    }

    @Override
    public void onExecute() throws Exception
    {
        String queueIdStr = defaultInputs.get("QUEUE_ID");
        // A missing QUEUE_ID gives a null queue id, while a non-numeric value throws
        // NumberFormatException.
        Long queueId = queueIdStr == null ? null : Long.parseLong(queueIdStr);
        String refName = defaultInputs.get("QUEUE_REF_NAME");
        // The module name picks which queue table is updated throughout: RETRY_ACTION_EXECUTION
        // selects the retry manager, and any other value selects the normal action queue.
        boolean isRetryActionExecution = defaultInputs.get("MODULE_NAME").equals("RETRY_ACTION_EXECUTION");
        // A stopped reference skips execution entirely, and its queue entry is never moved to
        // RUNNING.
        if (!APFActionEngineUtil.isActionStopped(refName)) {
            if (isRetryActionExecution) {
                APFActionRetryManager.updateActionQueueStatus(queueId, QUEUE_STATUS.RUNNING);
            }
            else {
                APFActionQueueUtil.updateActionQueueStatus(queueId, QUEUE_STATUS.RUNNING);
            }
            ArrayList<APFActionBean> actionBatch = null;
            // Declared outside the try so the catch and the loop both see it; it stays null until
            // the first bean is read, so the deserialization failure path logs and updates with a
            // null id.
            Long executableActionId = null;
            try {
                // Deserialize the action batch stored under the reference name.
                actionBatch = SerializationUtils.deserialize(APFDataStorageUtil.getData(refName));
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occured during action execution as Action is NULL for :: " + executableActionId + ", retry action :: " + isRetryActionExecution + " & with reference :: " + refName, e); //No I18N
                APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 5);
                // When the stored batch cannot be read, the group ids come from the executable
                // group row for the reference, and postOperation gets status 5, no bean and no
                // retry.
                Row executableActionGroupRow = APFActionEngineUtil.getExecutableGroupRow(refName);
                postOperation(null, queueId, (Long) executableActionGroupRow.get("EXECUTABLE_EVENT_GROUP_ID"), (Long) executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID"), executableActionId, refName, 5, false, isRetryActionExecution, false);
            }

            // actionBatch stays null after a failed read, so the loop is skipped.
            if (actionBatch != null) {
                // Actions run in list order on this thread, and each has its own try so one
                // failing action does not stop the rest of the batch.
                for (APFActionBean action : actionBatch) {
                    try {
                        executableActionId = action.getExecutableActionId();
                        LOGGER.log(Level.INFO, "Action execution is running for :: " + executableActionId + " & retry action :: " + isRetryActionExecution); //No I18N
                        // The result object is fetched before executeProcess and read after it.
                        APFActionResult actionResult = action.getActionResult();
                        // Status 2 is written before the action runs, and 7 or 8 after it,
                        // depending on the result status; the separate value 3 or 4 is the one
                        // postOperation writes last.
                        APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 2);
                        action.executeProcess();

                        int actionStatus;
                        if (actionResult.getResultStatus()) {
                            actionStatus = 3;
                            APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 7);
                        }
                        else {
                            actionStatus = 4;
                            APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 8);
                        }
                        // Because && short-circuits, the retry manager is only called when the
                        // result asks for a retry, and its boolean reply decides whether
                        // postOperation takes the retry branch; the second argument here is the
                        // negation of isRetryActionExecution.
                        postOperation(action, queueId, action.getExecutableEventGroupId(), action.getExecutableActionGroupId(), executableActionId, refName, actionStatus, actionResult.isRetryNeeded() && APFActionRetryManager.sentActionForRetry(action, !isRetryActionExecution), isRetryActionExecution, false);
                    }
                    catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred during the action execution of :: " + executableActionId + ", retry action :: " + isRetryActionExecution + " & with reference :: " + refName, e); //No I18N
                        // Any exception from the bean or the status updates lands here: status 5
                        // is written and also passed as the final status, and the retry offer
                        // always passes true as the second argument, whatever the queue type.
                        APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 5);
                        APFActionResult actionResult = action.getActionResult();
                        postOperation(action, queueId, action.getExecutableEventGroupId(), action.getExecutableActionGroupId(), executableActionId, refName, 5, actionResult.isRetryNeeded() && APFActionRetryManager.sentActionForRetry(action, true), isRetryActionExecution, false);
                    }
                }
            }
        }
        else {
            // Stopped reference: only the stop path of postOperation runs, with status 6 and no
            // ids.
            postOperation(null, queueId, null, null, null, refName, 6, false, isRetryActionExecution, true);
        }
        LOGGER.log(Level.INFO, "Ending action execution for schedule :: {0} at {1}", new Object[] { scheduleConfigId, System.currentTimeMillis() }); //No I18N
    }

    /**
     * Finishes one action in one of three ways. When stopped, it only calls stopAction. When sent
     * for retry, it writes the final status and completes the queue entry, keeping the stored data
     * under refName. Otherwise it writes the status and completes the entry, and once the whole
     * group is finished it removes stored data and sends a callback; a present event group id
     * makes child event actions run first.
     */
    private static void postOperation(APFActionBean action, Long queueId, Long executableEventGroupId, Long executableActionGroupId, Long executableActionId, String refName, int parentActionStatus, boolean isActionReadyForRetry, boolean isRetryActionExecution, boolean isActionStopped) throws Exception
    {
        LOGGER.log(Level.INFO, "Going to do post operation for :: " + executableActionId + ", retry action :: " + isRetryActionExecution + " & with reference :: " + refName); //No I18N
        if (isActionStopped) {
            APFActionEngineUtil.stopAction(refName, queueId, isRetryActionExecution);
        }
        else if (!isActionReadyForRetry) {
            // No event group id means completion is judged per action group, and the callback goes
            // to APFActionEngine rather than APFEventEngine.
            if (executableEventGroupId == null) {
                LOGGER.log(Level.INFO, "Action execution is completed for :: [" + executableActionId + " ," + executableActionGroupId + " ," + executableEventGroupId + "], retry action :: " + isRetryActionExecution + " & with reference :: " + refName); //No I18N
                APFActionEngineUtil.updateActionExecutionStatus(executableActionId, parentActionStatus);
                if (isRetryActionExecution) {
                    APFActionRetryManager.updateActionQueueStatus(queueId, QUEUE_STATUS.COMPLETED);
                }
                else {
                    APFActionQueueUtil.updateActionQueueStatus(queueId, QUEUE_STATUS.COMPLETED);
                }
                // The stored batch is removed only once isActionCompleted reports the whole action
                // group done, so it is not deleted while the group is still unfinished.
                if (APFActionEngineUtil.isActionCompleted(executableActionGroupId)) {
                    APFDataStorageUtil.removeData(refName);
                    LOGGER.log(Level.INFO, "File of the action has been removed"); //No I18N
                    APFActionEngine.sendCallback(executableActionGroupId, executableActionId);
                }
            }
            else {
                LOGGER.log(Level.INFO, "Child actions execution is started for :: [" + executableActionId + " ," + executableActionGroupId + " ," + executableEventGroupId + "], retry action :: " + isRetryActionExecution + " & with reference :: " + refName); //No I18N
                // Child action failures are logged and swallowed, so the parent status and queue
                // entry below are still finished.
                try {
                    APFEventEngine.executeChildEventActions(action, null, true);
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to execute child actions for :: [" + executableActionId + " ," + executableActionGroupId + " ," + executableEventGroupId + "], retry action :: " + isRetryActionExecution + " & with reference :: " + refName + " due to " + e.getMessage(), e); //No I18N
                }
                LOGGER.log(Level.INFO, "Child actions execution is completed for :: [" + executableActionId + " ," + executableActionGroupId + " ," + executableEventGroupId + "], retry action :: " + isRetryActionExecution + " & with reference :: " + refName); //No I18N

                // The parent status is written only after the child actions have been run.
                APFActionEngineUtil.updateActionExecutionStatus(executableActionId, parentActionStatus);
                if (isRetryActionExecution) {
                    APFActionRetryManager.updateActionQueueStatus(queueId, QUEUE_STATUS.COMPLETED);
                }
                else {
                    APFActionQueueUtil.updateActionQueueStatus(queueId, QUEUE_STATUS.COMPLETED);
                }
                // Event-level cleanup and the event callback happen only when the whole event
                // group is reported complete.
                if (APFEventEngineUtil.isEventCompleted(executableEventGroupId)) {
                    // For executable action id 42 the per-action input key is 42_INPUT; it is
                    // removed only if present, and a failure there is logged so the batch removal
                    // and callback still follow.
                    String key = executableActionId.toString() + "_INPUT";
                    try {
                        if (APFDataStorageUtil.getData(key) != null) {
                            APFDataStorageUtil.removeData(key);
                        }
                    }
                    catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Unable to remove key " + key + " during action execution for :: " + executableActionId + ", retry action :: " + isRetryActionExecution + " & with reference :: " + refName + " due to " + e.getMessage(), e); //No I18N
                    }
                    APFDataStorageUtil.removeData(refName);
                    LOGGER.log(Level.INFO, "File of the action has been removed"); //No I18N
                    APFEventEngine.sendCallback(executableEventGroupId, executableActionGroupId, executableActionId);
                }
            }
        }
        else {
            // Retry path: the stored data under refName is kept, and no callback is sent here.
            LOGGER.log(Level.INFO, "Action execution is completed for :: " + executableActionId + ", retry action :: " + isRetryActionExecution + " & with reference :: " + refName); //No I18N
            APFActionEngineUtil.updateActionExecutionStatus(executableActionId, parentActionStatus);
            if (isRetryActionExecution) {
                APFActionRetryManager.updateActionQueueStatus(queueId, QUEUE_STATUS.COMPLETED);
            }
            else {
                APFActionQueueUtil.updateActionQueueStatus(queueId, QUEUE_STATUS.COMPLETED);
            }
        }
    }

    /**
     * Unlike the other hooks it declares no checked exception, and through executeSchedule it runs
     * only when onExecute returned normally.
     */
    @Override
    public void onComplete()
    {
        LOGGER.log(Level.INFO, "Ending action execution for schedule :: {0} at {1}", new Object[] { scheduleConfigId, System.currentTimeMillis() }); //No I18N
    }
}
