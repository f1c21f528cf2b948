/*
 * Records and tracks action executions across database tables: one group row per action group, one
 * manager row per action and audit rows that carry the execution status and its timestamps. On the
 * queued path, the caller first adds a group row to a DataObject with
 * addExecutableActionGroupEntry. It then calls addActionExecutionInQueue, which persists the
 * manager and audit rows, stores the serialized batch under a generated reference name and
 * enqueues that name. The same reference name links the manager rows, the stored data and the
 * queue entry, and the batch status update, the stop check and stopAction all look actions up by
 * it. isActionStopped goes from that name to the group or event group and reads a serialized
 * callback, whose ref id is then checked for a stop signal.
 */
package com.calvodex.wsmfw.apf.acf.action.execution;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.action.retry.APFActionRetryManager;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationUtils;

/**
 * <code>APFActionEngineUtil</code> contains the util methods required for execution of action
 */
public class APFActionEngineUtil {

    private static final Logger LOGGER = Logger.getLogger(APFActionEngineUtil.class.getName());

    /**
     * Prefix of the reference names built in addActionExecutionInQueue, giving names of the form
     * "ACTION_DATA-" followed by a random UUID.
     */
    public static final String ACTION_DATA = "ACTION_DATA";

    public static final String ACTION_INDEX = "_ACTION_INDEX_";

    public static final String UNIQUE_IDENTIFIER = "UNIQUE_IDENTIFIER";

    public static final String BULK = "BULK";

    public static final String ACTION_EXECUTION_SCHEDULER_NAME  = "Action Execution Scheduler";

    public static final String ACTION_CALLBACK_LOCK_KEY = "ACTION_CALLBACK_LOCK_KEY";

    /**
     * Contains the action modes
     */
    public static class ACTION_TYPE {

        /**
         * Stored in the ACTION_TYPE column of each manager row; the path without a queue always
         * writes SINGLE, while the queued path writes whatever mode its caller passes.
         */
        public static final int SINGLE = 0;

        public static final int BULK = 1;

    }

    /**
     * Contains the action status
     */
    public static class ACTION_STATUS {

        /**
         * Stored in the ACTION_STATUS column; both creation paths write NORMAL, and only
         * updateActionStatus changes it afterwards.
         */
        public static final int NORMAL = 0;

        public static final int RETRY = 1;

    }

    /**
     * Action audit types
     */
    public static class AUDIT_TYPE {
        /**
         * Audit rows created in this class are all written with NORMAL as their AUDIT_TYPE.
         */
        public static final int NORMAL = 0;

        public static final int RETRY = 1;
    }

    /**
     * Action execution status
     */

    public static class EXECUTED_STATUS {
        /**
         * Codes stored in the EXECUTED_STATUS column; the methods that write them each set start
         * or end timestamps for a different set of these codes.
         */
        public static final int QUEUED = 0;
        public static final int INITIATED = 1;
        public static final int RUNNING = 2;
        public static final int SUCCESS = 3;
        public static final int FAILURE = 4;
        public static final int SKIPPED = 5;
        public static final int STOPPED = 6;
        public static final int POST_OP_ON_SUCCESS = 7;
        public static final int POST_OP_ON_FAILURE = 8;
        public static final int POST_OP_ON_STOPPED = 9;
    }

    /**
     * Inserts a single action entry into the Executable Action Group
     *
     * @param action          actionBean
     * @param actionInput     APFActionInput
     * @param executableActionsDO         DataObject
     * @return the inserted and returned Row
     * @throws DataAccessException
     */
    public static Row addExecutableActionGroupEntry(APFActionBean action, APFActionInput actionInput, DataObject executableActionsDO) throws DataAccessException {
        // The row is only added to the given DataObject, not persisted; it reaches the database
        // when the same DataObject and row are passed to addActionExecutionInQueue, whose first
        // loop pass adds everything in it.
        Row executableActionGroupRow = new Row("APFExecutableActionGroup");
        executableActionGroupRow.set("EXECUTABLE_EVENT_GROUP_ID", action.getExecutableEventGroupId());
        executableActionGroupRow.set("APP_ENTITY_ACTION_ID", actionInput.getAppEntityActionId());
        executableActionGroupRow.set("APP_CONFIG_ID", actionInput.getAppConfigId());
        // The callback is serialized onto the group row only when the action has no event group;
        // otherwise the column stays null and isActionStopped reads the callback from the event
        // group row instead.
        executableActionGroupRow.set("CALLBACK_INSTANCE", action.getExecutableEventGroupId() == null ? SerializationUtils.serialize(action.getActionCallback()) : null);
        executableActionsDO.addRow(executableActionGroupRow);
        return executableActionGroupRow;
    }

    /**
     * To get the row of APFExecutableActionGroup
     * @param refName
     * @return Row of APFExecutableActionGroup
     * @throws DataAccessException
     */
    public static Row getExecutableGroupRow(String refName) throws DataAccessException {

        // Resolves the group through a manager row carrying the reference name. The queued path
        // gives every action of one batch the same name and group id, so taking the first group
        // row returns that batch's group.
        Persistence persistence = CommonUtil.getPersistence();

        // fetch the group id from the action manager with the reference name
        Criteria executableActionManagerCriteria = new Criteria(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"), refName, 0);
        SelectQuery executableActionsQuery = DBUtil.getJoinQuery("APFExecutableActionManager", "APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID", "EXECUTABLE_ACTION_GROUP_ID", 2, executableActionManagerCriteria);
        executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableActionGroup", "*"));

        // get the dataobject of the group
        DataObject executableActionDO = persistence.get(executableActionsQuery);
        Row executableActionGroupRow = executableActionDO.getFirstRow("APFExecutableActionGroup");

        return executableActionGroupRow;
    }

    /**
     * To add action execution entry
     * @param executableActionGroupRow
     * @param actionGroup
     * @param executableActionsDO
     * @param queue
     * @param actionType
     * @throws Exception
     * @return List of action execution ids
     */
    public static ArrayList<Long> addActionExecutionInQueue(Row executableActionGroupRow, ArrayList<APFActionBean> actionGroup, DataObject executableActionsDO, APFActionQueueBean queue, int actionType) throws Exception {
        // Needs a group row that is already in executableActionsDO, as
        // addExecutableActionGroupEntry leaves it; the returned ids follow the order of
        // actionGroup.
        Persistence persistence = CommonUtil.getPersistence();

        // generate refName with prefix
        String refName = ACTION_DATA + "-" +UUID.randomUUID();
        ArrayList<Long> executableActionIds = new ArrayList<>();

        Row executableActionManagerRow;

        // With an empty actionGroup no rows are persisted, not even the group row, yet an empty
        // list is still stored and the name is still queued.
        for(APFActionBean action : actionGroup) {

            executableActionManagerRow = new Row("APFExecutableActionManager");
            executableActionManagerRow.set("EXECUTABLE_ACTION_GROUP_ID", executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID"));
            executableActionManagerRow.set("ACTION_TYPE", actionType);
            executableActionManagerRow.set("ACTION_DATA_REFERENCE", refName);
            executableActionManagerRow.set("ACTION_STATUS", APFActionEngineUtil.ACTION_STATUS.NORMAL);
            executableActionsDO.addRow(executableActionManagerRow);

            // The audit row takes the manager row's id value before the add, so both rows are
            // written together by the one add call that follows.
            executableActionsDO.addRow(createActionExecutionAuditRow(executableActionManagerRow.get("EXECUTABLE_ACTION_ID"), APFActionEngineUtil.AUDIT_TYPE.NORMAL, APFActionEngineUtil.EXECUTED_STATUS.QUEUED));
            // On the first pass this add also persists the group row and anything else the caller
            // placed in executableActionsDO.
            persistence.add(executableActionsDO);

            Long executableActionGroupId = (Long) executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID");
            // Ids and the reference name are set on each bean before storeAction runs, so the
            // serialized copies carry them.
            action.setDFSRefName(refName);
            action.setExecutableActionGroupId(executableActionGroupId);
            action.setExecutableActionId((Long) executableActionManagerRow.get("EXECUTABLE_ACTION_ID"));

            APFActionInput actionInput = action.getActionInput();
            actionInput.setExecutableEventGroupId(action.getExecutableEventGroupId());
            actionInput.setExecutableActionGroupId(executableActionGroupId);
            executableActionIds.add((Long) executableActionManagerRow.get("EXECUTABLE_ACTION_ID"));

            // A fresh DataObject keeps rows that are already persisted from being added a second
            // time on the next pass.
            executableActionsDO = persistence.constructDataObject();
        }

        // Storing happens only after every action has its ids, and enqueuing comes last so that
        // the data is in place before the queue entry refers to it.
        storeAction(refName, actionGroup);
        queue.addToQueue(refName);
        return executableActionIds;
    }

    /**
     * Add action execution entry without creating queue
     * @param action
     * @throws Exception
     */
    public static void addActionExecutionEntryWithoutQueue(APFActionBean action) throws Exception {

        // Builds the same group, manager and audit rows as the queued path for a single action,
        // but sets no ACTION_DATA_REFERENCE, stores no data and enqueues nothing, so lookups by
        // reference name never find this action.
        APFActionInput actionInput = action.getActionInput();

        Persistence persistence = CommonUtil.getPersistence();
        DataObject executableActionsDO = persistence.constructDataObject();

        //Create entry in executable action group table
        Row executableActionGroupRow = new Row("APFExecutableActionGroup");
        executableActionGroupRow.set("EXECUTABLE_EVENT_GROUP_ID", action.getExecutableEventGroupId());
        executableActionGroupRow.set("APP_ENTITY_ACTION_ID", actionInput.getAppEntityActionId());
        executableActionGroupRow.set("APP_CONFIG_ID", actionInput.getAppConfigId());
        // The callback is placed on this group row only when there is no event group, following
        // the same rule as addExecutableActionGroupEntry.
        executableActionGroupRow.set("CALLBACK_INSTANCE", action.getExecutableEventGroupId() == null ? SerializationUtils.serialize(action.getActionCallback()) : null);
        executableActionsDO.addRow(executableActionGroupRow);

        Row executableActionManagerRow = new Row("APFExecutableActionManager");
        executableActionManagerRow.set("EXECUTABLE_ACTION_GROUP_ID", executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID"));
        executableActionManagerRow.set("ACTION_TYPE", APFActionEngineUtil.ACTION_TYPE.SINGLE);
        executableActionManagerRow.set("ACTION_STATUS", APFActionEngineUtil.ACTION_STATUS.NORMAL);

        executableActionsDO.addRow(executableActionManagerRow);

        //Create entry in APFActionExecutionAudit table
        executableActionsDO.addRow(APFActionEngineUtil.createActionExecutionAuditRow(executableActionManagerRow.get("EXECUTABLE_ACTION_ID"), APFActionEngineUtil.AUDIT_TYPE.NORMAL, APFActionEngineUtil.EXECUTED_STATUS.RUNNING));
        // Group, manager and audit rows are persisted together in one add, and the generated ids
        // are read back from the rows after it.
        persistence.add(executableActionsDO);

        Long executableActionGroupId = (Long) executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID");
        action.setExecutableActionGroupId(executableActionGroupId);
        action.setExecutableActionId((Long) executableActionManagerRow.get("EXECUTABLE_ACTION_ID"));

        actionInput.setExecutableEventGroupId(action.getExecutableEventGroupId());
        actionInput.setExecutableActionGroupId(executableActionGroupId);
    }

    /**
     * Stores the action data to Dynamic File Storage
     * @param refName
     * @param actionBatch
     * @throws Exception
     */
    public static void storeAction(String refName, ArrayList<APFActionBean> actionBatch) throws Exception {

        // The whole list is written as one serialized ArrayList under refName, so a reader gets
        // back the full batch; stopAction removes the data by the same name.
        OutputStream outputStream = APFDataStorageUtil.getOutputStream(refName);
        outputStream.write(SerializationUtils.serialize(actionBatch));
        // Closing the stream ends the write of the stored data.
        DBUtil.safeClose(outputStream);
    }

    /**
     * Helper method to update action reference name
     * @param executableActionId
     * @param refName
     * @throws Exception
     */
    public static void updateActionRefName(Long executableActionId, String refName) throws Exception {

        // Changing the reference moves the action into a different batch for getActionBatch,
        // stopAction and the status update by reference name.
        UpdateQuery actionManagerUpdateQuery = new UpdateQueryImpl("APFExecutableActionManager");
        actionManagerUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"), executableActionId, 0));
        actionManagerUpdateQuery.setUpdateColumn("ACTION_DATA_REFERENCE", refName);
        CommonUtil.getPersistence().update(actionManagerUpdateQuery);
    }

    /**
     * Helper method to update action status
     * @param executableActionId
     * @param status
     * @throws Exception
     */
    public static void updateActionStatus(Long executableActionId, int status) throws Exception {
        // Writes one of the ACTION_STATUS codes to the single manager row with this id.
        UpdateQuery actionManagerUpdateQuery = new UpdateQueryImpl("APFExecutableActionManager");
        actionManagerUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"), executableActionId, 0));
        actionManagerUpdateQuery.setUpdateColumn("ACTION_STATUS", status);
        CommonUtil.getPersistence().update(actionManagerUpdateQuery);
    }

    /**
     * Utility method to create audit row
     * @param executableActionId
     * @param auditType
     * @param executionStatus
     * @return
     */
    public static Row createActionExecutionAuditRow(Object executableActionId, int auditType, int executionStatus) {

        // The executableActionId is taken as Object so that callers can pass the id value straight
        // from a manager row that has not been persisted yet.
        Row actionExecutionAuditRow = new Row("APFActionExecutionAudit");
        actionExecutionAuditRow.set("EXECUTABLE_ACTION_ID", executableActionId);
        actionExecutionAuditRow.set("AUDIT_TYPE", auditType);

        // Only QUEUED and RUNNING stamp a start time and only STOPPED stamps an end time; for
        // example, SUCCESS (3) leaves both timestamp columns empty.
        switch (executionStatus) {
            case APFActionEngineUtil.EXECUTED_STATUS.QUEUED:
            case APFActionEngineUtil.EXECUTED_STATUS.RUNNING:
                actionExecutionAuditRow.set("EXECUTION_START_TIME", System.currentTimeMillis());
                break;
            case APFActionEngineUtil.EXECUTED_STATUS.STOPPED:
                actionExecutionAuditRow.set("EXECUTION_END_TIME", System.currentTimeMillis());
                break;
            default:
                break;
        }

        actionExecutionAuditRow.set("EXECUTED_STATUS", executionStatus);
        return actionExecutionAuditRow;
    }

    /**
     * Returns the batch size of the action
     * @param actionInput
     * @return executionSize
     * @throws DataAccessException
     */
    public static long getActionBatchSize(APFActionInput actionInput) throws DataAccessException {

        // Reads the ACTION_BATCH_SIZE of the entity action that the input names.
        Criteria appEntityCriteria = new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"), actionInput.getAppEntityActionId(), 0);

        Row entityActionRow = DBUtil.getRowFromTable("APFEntityActions", appEntityCriteria);
        // The value is cast to Long and then unboxed to the long return type.
        return (Long) entityActionRow.get("ACTION_BATCH_SIZE");
    }

    /**
     *
     * @param refName
     * @return action batch
     * @throws Exception
     */
    public static Iterator<Row> getActionBatch(String refName) throws Exception {

        // Loads the manager rows whose ACTION_DATA_REFERENCE matches refName, using the comparator
        // code passed to DBUtil.
        DataObject actionManagerDO = DBUtil.getDataObject("APFExecutableActionManager", "ACTION_DATA_REFERENCE", refName, 10);
        return actionManagerDO.getRows("APFExecutableActionManager");
    }

    /**
     * Updates execution status for all actions in batch
     * @param refName
     * @param executionStatus
     * @throws Exception
     */
    public static void updateActionExecutionStatus(String refName, int executionStatus) throws Exception {

        // Updates every audit row whose action's manager row carries refName, through a join to
        // the manager table, which lets one call change a whole batch.
        UpdateQuery actionAuditUpdateQuery = new UpdateQueryImpl("APFActionExecutionAudit");
        Join actionAuditJoin = new Join("APFActionExecutionAudit", "APFExecutableActionManager", new String[]{"EXECUTABLE_ACTION_ID"}, new String[]{"EXECUTABLE_ACTION_ID"}, 2);
        Criteria actionAuditCriteria = new Criteria(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"), refName, 0);

        actionAuditUpdateQuery.addJoin(actionAuditJoin);
        actionAuditUpdateQuery.setCriteria(actionAuditCriteria);
        actionAuditUpdateQuery.setUpdateColumn("EXECUTED_STATUS", executionStatus);

        // For a batch, QUEUED and RUNNING stamp the start time and SUCCESS and FAILURE stamp the
        // end time; INITIATED, SKIPPED, STOPPED and the POST_OP codes change only the status.
        switch (executionStatus) {
            case EXECUTED_STATUS.QUEUED:
            case EXECUTED_STATUS.RUNNING:
                actionAuditUpdateQuery.setUpdateColumn("EXECUTION_START_TIME", System.currentTimeMillis());
                break;
            case EXECUTED_STATUS.SUCCESS:
            case EXECUTED_STATUS.FAILURE:
                actionAuditUpdateQuery.setUpdateColumn("EXECUTION_END_TIME", System.currentTimeMillis());
                break;
            default:
                break;
        }

        CommonUtil.getPersistence().update(actionAuditUpdateQuery);
    }

    /**
     * Updated the execution status in audit table
     * @param executableActionId
     * @param executionStatus
     * @throws Exception
     */
    public static void updateActionExecutionStatus(Long executableActionId, int executionStatus) throws Exception {

        // The criteria match on the action id alone, so every audit row of that action is updated
        // whatever its AUDIT_TYPE.
        UpdateQuery actionExecutionAuditQuery = new UpdateQueryImpl("APFActionExecutionAudit");
        actionExecutionAuditQuery.setCriteria(new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTABLE_ACTION_ID"), executableActionId, 0));
        actionExecutionAuditQuery.setUpdateColumn("EXECUTED_STATUS", executionStatus);

        // Unlike the update by reference name, this one also stamps a start time for INITIATED and
        // an end time for SKIPPED and STOPPED; the POST_OP codes change only the status.
        switch (executionStatus) {
            case EXECUTED_STATUS.QUEUED:
            case EXECUTED_STATUS.INITIATED:
            case EXECUTED_STATUS.RUNNING:
                actionExecutionAuditQuery.setUpdateColumn("EXECUTION_START_TIME", System.currentTimeMillis());
                break;
            case EXECUTED_STATUS.SUCCESS:
            case EXECUTED_STATUS.FAILURE:
            case EXECUTED_STATUS.SKIPPED:
            case EXECUTED_STATUS.STOPPED:
                actionExecutionAuditQuery.setUpdateColumn("EXECUTION_END_TIME", System.currentTimeMillis());
                break;
            default:
                break;
        }

        CommonUtil.getPersistence().update(actionExecutionAuditQuery);
    }

    /**
     * Gets the action execution count based on criteria and actionId
     * @param executableActionId
     * @param criteria
     * @return Row count
     */
    public static int getActionExecutionCount(Long executableActionId, Criteria criteria) {

        // Counts the audit rows of one action by selecting only their ids and passing the query to
        // DBUtil to count.
        Criteria actionExecutionAuditCriteria = new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTABLE_ACTION_ID"), executableActionId, 0);

        SelectQuery actionExecutionAuditQuery = new SelectQueryImpl(Table.getTable("APFActionExecutionAudit"));
        actionExecutionAuditQuery.addSelectColumn(Column.getColumn("APFActionExecutionAudit", "ACTION_EXECUTION_AUDIT_ID"));
        // A null criteria counts every audit row of the action; otherwise the extra criteria are
        // combined with the id match using AND.
        actionExecutionAuditQuery.setCriteria(criteria == null ? actionExecutionAuditCriteria : actionExecutionAuditCriteria.and(criteria));
        return DBUtil.getUnmodifiedQueryCount(actionExecutionAuditQuery);
    }

    /**
     * Checks if the Action Group has been executed or not
     * @param executableActionGroupId
     * @throws Exception
     */
    public static boolean isActionCompleted(Long executableActionGroupId) throws Exception {

        // fetch the action manager entries with executable action group id
        Criteria executableActionManagerCriteria = new Criteria(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_GROUP_ID"), executableActionGroupId, 0);

        // keep only the actions which have not reached a final status
        executableActionManagerCriteria = executableActionManagerCriteria.and(new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTED_STATUS"), new int[]{EXECUTED_STATUS.SUCCESS, EXECUTED_STATUS.FAILURE, EXECUTED_STATUS.SKIPPED, EXECUTED_STATUS.STOPPED}, 9));
        // Joins each manager row of the group to its audit rows and filters them with the status
        // criteria built above.
        SelectQuery executableActionsQuery = DBUtil.getJoinQuery("APFExecutableActionManager", "APFActionExecutionAudit", "EXECUTABLE_ACTION_ID", "EXECUTABLE_ACTION_ID", 2, executableActionManagerCriteria);
        executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"));

        DataObject executableActionsDO = CommonUtil.getPersistence().get(executableActionsQuery);
        // Returns true when the query finds no manager row at all, so a group id that has no
        // manager rows also counts as completed.
        return !executableActionsDO.containsTable("APFExecutableActionManager");
    }

    /**
     * To check if the action flow is stopped
     * @param queueRefName
     * @param zaaid
     * @return
     * @throws Exception
     */
    public static boolean isActionStopped(String queueRefName, String zaaid) throws Exception {
        // The zaaid is set before the lookup so that the queries run in that space.
        ADSSaSThreadLocal.setCurrentZaaid(zaaid);
        boolean actionStopped = isActionStopped(queueRefName);
        // The space is reset to the common space only when the action is not stopped; when it is
        // stopped, the thread keeps the zaaid for the caller.
        if (!actionStopped) ADSSaSThreadLocal.setCurrentZaaid(APFAMCommonUtil.getCommonSpaceName());
        return actionStopped;
    }

    /**
     * checks if the action has to be stopped
     * @param queueRefName
     * @return true/false
     * @throws Exception
     */
    public static boolean isActionStopped(String queueRefName) throws Exception {

        // Goes from the reference name to the action group; if the group belongs to an event
        // group, the callback is read from the event group row instead.
        Criteria actionManagerCriteria = new Criteria(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"), queueRefName, 0);
        SelectQuery executableActionsQuery = DBUtil.getJoinQuery("APFExecutableActionManager", "APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID", "EXECUTABLE_ACTION_GROUP_ID", 2, actionManagerCriteria);
        executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableActionGroup", "*"));

        Persistence persistence = CommonUtil.getPersistence();
        DataObject executableActionDO = persistence.get(executableActionsQuery);
        Row executableGroupRow = executableActionDO.getFirstRow("APFExecutableActionGroup");

        // A group with an event group id has no CALLBACK_INSTANCE of its own, since both creation
        // paths leave it null in that case, so the row is swapped for the event group row.
        if (executableGroupRow.get("EXECUTABLE_EVENT_GROUP_ID") != null) {

             executableActionsQuery = new SelectQueryImpl(Table.getTable("APFExecutableEventGroup"));
            executableActionsQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableEventGroup", "EXECUTABLE_EVENT_GROUP_ID"), (Long) executableGroupRow.get("EXECUTABLE_EVENT_GROUP_ID"), 0));
            executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableEventGroup", "*"));
            executableGroupRow = persistence.get(executableActionsQuery).getFirstRow("APFExecutableEventGroup");
        }
        String refID = null;
        // The stored column is read as an InputStream and deserialized back into the callback,
        // whose ref id is used as the key for the stop signal.
        if(executableGroupRow.get("CALLBACK_INSTANCE") != null) {
            APFEventActionCallbackInterface eventCallback = (APFEventActionCallbackInterface) SerializationUtils.deserialize((InputStream) executableGroupRow.get("CALLBACK_INSTANCE"));
            refID = eventCallback.getRefId().toString();
        }else LOGGER.log(Level.SEVERE, "No RefID found while looking for action stop status  ");

        // When no callback is found, only a log entry is written and false is returned, so a
        // missing callback never counts as a stop.
        return refID != null && APFAMCommonUtil.hasStopSignal(refID);
    }


    /**
     * To stop action execution
     * @param refName
     * @param queueID
     * @param isRetryAction
     * @throws Exception
     */
    public static void stopAction(String refName, long queueID, boolean isRetryAction) throws Exception {

        // Each action matching refName under the comparator code given has its audit status set to
        // STOPPED and its stored data removed, and then the queue entry itself is updated.
        SelectQuery actionManagerQuery = new SelectQueryImpl(Table.getTable("APFExecutableActionManager"));
        Criteria actionManagerCriteria = new Criteria(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"), refName, 10);

        actionManagerQuery.setCriteria(actionManagerCriteria);
        actionManagerQuery.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"));

        DataObject actionManagerDO = CommonUtil.getPersistence().get(actionManagerQuery);

        Iterator<Row> executableActionRows = actionManagerDO.getRows("APFExecutableActionManager");

        while (executableActionRows.hasNext()) {

            Row executableActionRow = executableActionRows.next();
            long executableActionId = (Long) executableActionRow.get("EXECUTABLE_ACTION_ID");
            String actionRefName = (String) executableActionRow.get("ACTION_DATA_REFERENCE");
            LOGGER.log(Level.INFO, "Received Stop signal for the action :: " + executableActionId + ", retry action :: " + isRetryAction +  "with refName :: "+ actionRefName);

            // The update by id also stamps the end time for STOPPED.
            updateActionExecutionStatus(Long.valueOf(executableActionId), EXECUTED_STATUS.STOPPED);
            APFDataStorageUtil.removeData(actionRefName);

            LOGGER.log(Level.INFO, "Action is stopped for :: " + executableActionId+" and File of the action has been removed");

        }

        //updating queue status to stop
        if (isRetryAction) {
            // The flag decides which queue table is updated, the retry manager's or the normal
            // queue's, and both receive the same status value 4.
            APFActionRetryManager.updateActionQueueStatus(queueID, 4);
        } else {
            APFActionQueueUtil.updateActionQueueStatus(queueID, 4);
        }

    }
}
