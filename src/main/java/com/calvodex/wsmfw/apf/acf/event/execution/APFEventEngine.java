/*
 * Records an incoming event as an executable event group and turns its action tree into action
 * executions, either queued in batches or run at once in the calling thread. doPreProcess runs
 * first for an event: it stores the serialized callback and sets the group id that the execute
 * methods copy onto every action they build. The queued path filters each payload with the tree's
 * postfix criteria, groups passing payloads into batches and submits them through one
 * APFActionQueueBean. The instant path runs the action directly, records status codes, then walks
 * success or failure child nodes recursively, reading action input stored under
 * "<executableActionId>_INPUT". sendCallback, under a per-group lock, writes the group's action
 * group ids to storage under the callback's reference id and calls onComplete.
 */
package com.calvodex.wsmfw.apf.acf.event.execution;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.action.retry.APFActionRetryManager;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.acf.event.APFEventsUtil;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and a logger; state shared between calls lives in the database tables,
 * data storage and cache these methods read and write.
 */
public class APFEventEngine {

    private static final Logger LOGGER = Logger.getLogger(APFEventEngine.class.getName());

    /**
     * Inserts one APFExecutableEventGroup row holding the event id, app config id and serialized
     * callback, then copies the generated group id onto the event; executeEventActions,
     * executeInstantEventActions and sendCallback all key their work on that id.
     */
    public static void doPreProcess(APFEventBean event) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject executableEventDO = persistence.constructDataObject();
        Row executableEventGroupRow = new Row("APFExecutableEventGroup");
        executableEventGroupRow.set("EVENT_ID", event.getEventId());
        executableEventGroupRow.set("APP_CONFIG_ID", event.getAppConfigId());
        // SerializationUtils.serialize needs a Serializable callback and throws
        // SerializationException otherwise, so a callback that cannot be serialized aborts the
        // insert.
        executableEventGroupRow.set("CALLBACK_INSTANCE", SerializationUtils.serialize(event.getEventCallback()));
        executableEventDO.addRow(executableEventGroupRow);
        persistence.update(executableEventDO);
        // The cast reads the key the persistence layer set on the row during update, so this line
        // must follow persistence.update.
        event.setExecutableEventGroupId((Long) executableEventGroupRow.get("EXECUTABLE_EVENT_GROUP_ID"));
        // Only when a callback exists and its ref id has a limited-sync key is the group's key
        // mapped to the callback's key in cache; sendCallback removes the group key again once the
        // callback is sent.
        if(event.getEventCallback() != null && APFAMCommonUtil.hasLimitedDataSyncKey(event.getEventCallback().getRefId().toString())) {
            CacheHandler.put(APFAMCommonUtil.getLimitedDataSyncKey(event.getExecutableEventGroupId().toString()), APFAMCommonUtil.getLimitedDataSyncKey(event.getEventCallback().getRefId().toString()));
        }
    }

    /**
     * Returns a map of unique identifiers: SCHEDULED_UNIQUE_IDS is always present when the tree is
     * non-null, SKIPPED_UNIQUE_IDS only on the property path, and the map is empty when the tree
     * is null.
     */
    public static HashMap<String, ArrayList<Object>> executeEventActions(APFActionsTree actionTree, APFEventBean event) throws Exception {
        HashMap<String, ArrayList<Object>> resultMap = new HashMap<>();
        ArrayList<Object> skippedIDs = new ArrayList<>();
        ArrayList<Object> scheduledIDs = new ArrayList<>();
        if (actionTree != null) {
            HashMap<Object, Object> eventProperties = event.getProperties();
            // Setters below act on the object returned by clone(), not on the bean held by the
            // tree.
            APFActionBean eventAction = actionTree.getActionBean().clone();
            APFActionInput actionInput = eventAction.getActionInput();
            APFActionResult actionResult = eventAction.getActionResult();
            actionInput.setAppConfigId(event.getAppConfigId());
            eventAction.setExecutableEventGroupId(event.getExecutableEventGroupId());
            // Without properties the action runs through execute() with no criteria check and no
            // queue, and the result carries an empty scheduled list and no skipped list.
            if (eventProperties == null) {
                eventAction.execute();
                resultMap.put("SCHEDULED_UNIQUE_IDS", scheduledIDs);
            } else {
                APFActionQueueBean queue = new APFActionQueueBean();
                Persistence persistence = CommonUtil.getPersistence();
                DataObject executableActionsDO = persistence.constructDataObject();
                // One executable action group row is created for the whole event; every batch
                // queued below references this same row.
                Row executableActionGroupRow = APFActionEngineUtil.addExecutableActionGroupEntry(eventAction, actionInput, executableActionsDO);
                DataObject inputParamsDO = DBUtil.getDataObject("APFEventsVsActionInputParams", "MAPPING_ID", eventAction.getEventVsActionId());
                // The criteria expression is converted to postfix once here and reused for every
                // payload evaluated below.
                List<String> postfix = APFEventActionInputValidator.infixToPostfix(actionTree.getParamsCriteria());
                if (eventProperties.containsKey("BULK")) {
                    // One-based position of the current payload among all payloads, counting
                    // skipped ones too, so it equals the list size exactly on the last payload.
                    Long propertiesArrayIndex = 1L;
                    Long batchSize = APFActionEngineUtil.getActionBatchSize(actionInput);
                    ArrayList<HashMap<Object, Object>> propertiesArray = (ArrayList<HashMap<Object, Object>>) eventProperties.get("BULK");
                    ArrayList<APFActionBean> subActionGroup = new ArrayList<>();
                    ArrayList<HashMap<Object, Object>> propertyGroup = new ArrayList<>();
                    for (HashMap<Object, Object> propertiesObject : propertiesArray) {
                        if (APFEventActionInputValidator.evaluatePostfix(inputParamsDO, propertiesObject, null, postfix)) {
                            APFActionInput subActionInput = actionInput.clone();
                            if (propertiesObject.containsKey("UNIQUE_IDENTIFIER")) {
                                subActionInput.setRequestId(propertiesObject.get("UNIQUE_IDENTIFIER"));
                            }
                            APFActionBean subAction = new APFActionBean(eventAction.getEventVsActionId(), eventAction.getActionExecutionId(), subActionInput, actionResult.clone()).build();
                            APFEventEngineUtil.constructEventActionInput(inputParamsDO, subActionInput, propertiesObject, null);
                            subAction.setExecutableEventGroupId(eventAction.getExecutableEventGroupId());
                            // The index is the position inside the current batch and restarts at 0
                            // after a batch is queued, because the lists are cleared then.
                            subAction.setGroupIndex((long) subActionGroup.size());
                            subActionGroup.add(subAction);
                            propertyGroup.add(propertiesObject);
                            // queue the current batch once it is full or the last payload has been reached
                            if (
                                    (((batchSize == propertiesArray.size()) && (batchSize == subActionGroup.size())))
                                            || ((batchSize > propertiesArray.size()) && (propertiesArrayIndex == propertiesArray.size()))
                                            || ((batchSize < propertiesArray.size()) && ((batchSize == subActionGroup.size()) || (propertiesArrayIndex == propertiesArray.size())))
                            ) {
                                // Worked example: with batchSize 3 and 7 passing payloads, batches
                                // are queued when the group reaches 3 (positions 3 and 6) and at
                                // position 7 as the last payload, giving 3, 3 and 1. With
                                // batchSize 10 and 4 payloads only the last-position test fires,
                                // giving one batch of 4. With batchSize 5 and 5 payloads the batch
                                // is queued when it holds 5.
                                APFEventEngineUtil.addEventActionExecutionInQueue(queue, executableActionsDO, executableActionGroupRow, propertyGroup, subActionGroup);
                                // A new DataObject is started for the next batch, since the
                                // previous one was passed to the queue together with that batch.
                                executableActionsDO = persistence.constructDataObject();
                                // The same lists are reused for collecting the next batch.
                                subActionGroup.clear();
                                propertyGroup.clear();
                            }
                            // A payload without UNIQUE_IDENTIFIER adds null here, since
                            // HashMap.get returns null for a missing key, while a skipped payload
                            // without it is not recorded at all.
                            scheduledIDs.add(propertiesObject.get("UNIQUE_IDENTIFIER"));
                        } else if (propertiesObject.containsKey("UNIQUE_IDENTIFIER")) {
                            skippedIDs.add(propertiesObject.get("UNIQUE_IDENTIFIER"));
                        }
                        propertiesArrayIndex++;
                    }
                    // Catches a partial batch left over when the last payload failed the criteria,
                    // because the last-position test above only runs for passing payloads.
                    if (!subActionGroup.isEmpty()) {
                        APFEventEngineUtil.addEventActionExecutionInQueue(queue, executableActionsDO, executableActionGroupRow, propertyGroup, subActionGroup);
                    }
                    // An empty queue means no payload passed the criteria, or the BULK list was
                    // empty.
                    if (queue.isEmpty()) {
                        LOGGER.log(Level.SEVERE, "Event is skipped for [" + event.getExecutableEventGroupId() + ", " + eventAction.getEventVsActionId() + ", " + event.getEventId() + ", " + event.getAppId() + "] due to empty payload");
                    }
                } else {
                    // Single payload path: the event properties themselves are checked and, if
                    // they pass, queued as a batch of one using the original action.
                    if (APFEventActionInputValidator.evaluatePostfix(inputParamsDO, eventProperties, null, postfix)) {
                        APFEventEngineUtil.constructEventActionInput(inputParamsDO, actionInput, eventProperties, null);
                        APFEventEngineUtil.addEventActionExecutionInQueue(queue, executableActionsDO, executableActionGroupRow, new ArrayList<>(Collections.singletonList(eventProperties)), new ArrayList<>(Collections.singletonList(eventAction)));
                        scheduledIDs.add(eventProperties.get("UNIQUE_IDENTIFIER"));
                    } else {
                        LOGGER.log(Level.SEVERE, "Event is skipped for [" + event.getExecutableEventGroupId() + ", " + eventAction.getEventVsActionId() + ", " + event.getEventId() + ", " + event.getAppId() + "] due to param missing");
                        skippedIDs.add(eventProperties.get("UNIQUE_IDENTIFIER"));
                    }
                }
                // The queue is submitted only if at least one batch was added, so nothing is
                // submitted when every payload was skipped.
                if (!queue.isEmpty()) {
                    queue.submitQueue();
                }
                resultMap.put("SCHEDULED_UNIQUE_IDS", scheduledIDs);
                resultMap.put("SKIPPED_UNIQUE_IDS", skippedIDs);
            }
        } else {
            LOGGER.log(Level.SEVERE, "Action tree [{0}] is null for {1} of {2}", new Object[]{event.getExecutableEventGroupId(), event.getEventId(), event.getAppId()});
        }

        return resultMap;
    }

    /**
     * Runs the action in the calling thread and returns true once it and its children have been
     * processed; returns false for a null tree, any BULK payload, or a payload that fails the
     * criteria, the last without a log entry.
     */
    public static boolean executeInstantEventActions(APFActionsTree actionTree, APFEventBean event) throws Exception {
        if (actionTree != null) {
            HashMap<Object, Object> eventProperties = event.getProperties();
            APFActionBean eventAction = actionTree.getActionBean().clone();
            APFActionInput actionInput = eventAction.getActionInput();
            // Retry is turned off on the action input before the action runs.
            actionInput.isRetryEnabled = Boolean.FALSE;
            actionInput.setAppConfigId(event.getAppConfigId());
            eventAction.setExecutableEventGroupId(event.getExecutableEventGroupId());
            if (eventProperties == null) {
                HashMap<Object, Object> properties = actionInput.getProperties();
                // With no event properties, the action input's own properties are checked for
                // BULK, since bulk payloads are refused on the instant path.
                if (properties != null && properties.containsKey("BULK")) {
                    LOGGER.log(Level.INFO, "Bulk action cannot be executed as instant action");
                    return false;
                }
                APFActionEngineUtil.addActionExecutionEntryWithoutQueue(eventAction);
                // Status 1 is written only on this path; executeInstantActions then writes 2 and
                // afterwards 3 or 4.
                APFActionEngineUtil.updateActionExecutionStatus(eventAction.getExecutableActionId(), 1);
                executeInstantActions(event, eventAction, null);
                LOGGER.log(Level.INFO, "Instant Event Action execution is completed for event action with event group and action group id :: " + actionInput.getExecutableEventGroupId() + ", " + actionInput.getExecutableActionGroupId());
                return true;

            } else {
                DataObject inputParamsDO = DBUtil.getDataObject("APFEventsVsActionInputParams", "MAPPING_ID", eventAction.getEventVsActionId());
                List<String> postfix = APFEventActionInputValidator.infixToPostfix(actionTree.getParamsCriteria());
                if (eventProperties.containsKey("BULK")) {
                    LOGGER.log(Level.INFO, "Bulk action cannot be executed as instant action");
                    return false;
                } else {
                    if (APFEventActionInputValidator.evaluatePostfix(inputParamsDO, eventProperties, null, postfix)) {
                        APFEventEngineUtil.constructEventActionInput(inputParamsDO, actionInput, eventProperties, null);
                        APFActionEngineUtil.addActionExecutionEntryWithoutQueue(eventAction);
                        // The payload is stored under "<executableActionId>_INPUT" so
                        // executeChildEventActions can reload it when no properties are passed,
                        // and executeInstantActions removes it once the event completes.
                        OutputStream outputStream = APFDataStorageUtil.getOutputStream(eventAction.getExecutableActionId() + "_INPUT");
                        outputStream.write(SerializationUtils.serialize(eventProperties));
                        DBUtil.safeClose(outputStream);

                        executeInstantActions(event, eventAction, eventProperties);
                        LOGGER.log(Level.INFO, "Instant Event Action execution is completed for event action with event group and action group id :: " + actionInput.getExecutableEventGroupId() + ", " + actionInput.getExecutableActionGroupId());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes status 2 before running the action and 3 or 4 after it, depending on the result
     * status, then either hands the action to retry or runs its child actions.
     */
    public static void executeInstantActions(APFEventBean event, APFActionBean action, HashMap<Object, Object> propertiesObject) throws Exception {
        boolean hasCallback = event.getEventCallback() != null;
        Long executableActionId = action.getExecutableActionId();
        Long executableEventGroupId = action.getExecutableEventGroupId();
        Long executableActionGroupId = action.getExecutableActionGroupId();
        APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 2);
        action.executeProcess();
        APFActionResult actionResult = action.getActionResult();
        APFActionEngineUtil.updateActionExecutionStatus(executableActionId, actionResult.getResultStatus() ? 3 : 4);

        // Retry happens only when the result asks for it, a callback exists and the retry manager
        // accepts the action; the instant flag is then cleared and children are not run here.
        if (actionResult.isRetryNeeded() && hasCallback && APFActionRetryManager.sentActionForRetry(action, true)) {
            LOGGER.log(Level.INFO, "Instant Event Action with executable Action Id :: " + executableActionId + "is sent for retry with actiongroup and eventgroup IDs [" + executableActionGroupId + "," + executableEventGroupId + "]");
            event.setInstantEventExecution(false);
        } else {
            LOGGER.log(Level.INFO, "Child actions execution is started for :: " +
                    "instantEventAction [" + executableActionId + " ," + executableActionGroupId + " ," + executableEventGroupId + "], retry action ::  false ");
            try {
                // A false return means at least one child action was sent for retry, so the event
                // is no longer treated as instant.
                if (!executeChildEventActions(action, propertiesObject, hasCallback)) {
                    event.setInstantEventExecution(false);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to execute child actions for the instantEventExecution :: [" + executableActionId + "," + executableActionGroupId + "," + executableEventGroupId + "], retry action :: false due to :: " + e.getMessage(), e);
            }
            LOGGER.log(Level.INFO, "Child actions execution is completed for instantEventAction :: [" + executableActionId + " ," + executableActionGroupId + " ," + executableEventGroupId + "], retry action :: false");

            // The stored input is removed only after isEventCompleted reports true for the group;
            // otherwise it stays for later readers.
            if (APFEventEngineUtil.isEventCompleted(executableEventGroupId)) {
                String key = executableActionId.toString() + "_INPUT";
                try {
                    if(APFDataStorageUtil.getData(key) != null) {
                        APFDataStorageUtil.removeData(key);
                    }
                }catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to remove key " + key + " during action execution for :: " + executableActionId + " due to " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Finds the event id through the action's mapping row, takes the cached trees for that app and
     * event, locates this action's node in each tree and runs its children; returns false if any
     * child was sent for retry.
     */
    public static boolean executeChildEventActions(APFActionBean action, HashMap<Object, Object> properties, boolean allowRetry) throws Exception {
        boolean isActionProcessedWithoutRetry = true;
        APFActionInput actionInput = action.getActionInput();
        APFActionResult actionResult = action.getActionResult();
        Row eventVsActionRow = (Row) DBUtil.getRowFromTable("APFEventsVsActions", "MAPPING_ID", action.getEventVsActionId());
        ArrayList<APFActionsTree> actionsTrees = APFEventsUtil.getActionsTreesFromCache(actionInput.getAppId(), (Long) eventVsActionRow.get("EVENT_ID"));
        // When no properties are passed they are reloaded from storage; they stay null if nothing
        // was stored under the key.
        if (properties == null) {
            byte[] propsBytes = (byte[]) APFDataStorageUtil.getData(action.getExecutableActionId().toString() + "_INPUT");
            properties = propsBytes != null ? (HashMap<Object, Object>) SerializationUtils.deserialize(propsBytes) : null;
        }
        for (APFActionsTree actionTree : actionsTrees) {
            APFActionsTree subActionTree = APFEventEngineUtil.getActionTree(actionTree, action);
            // Every tree is processed even after one reports a retry; the flag only records that
            // some child was sent for retry.
            if (!executeChildActions(subActionTree, actionInput.getAppConfigId(), action.getEventVsActionId(), action.getExecutableEventGroupId(), properties, actionResult, allowRetry)) {
                isActionProcessedWithoutRetry = false;
            }
        }

        return isActionProcessedWithoutRetry;
    }

    /**
     * Recursive step: picks the success or failure children of the node from the previous result,
     * runs each child whose criteria pass, then recurses into that child with its own result;
     * returns false only if a child at this level was sent for retry.
     */
    private static boolean executeChildActions(APFActionsTree actionTree, Long appConfigId, Long eventVsActionId, Long executableEventGroupId, HashMap<Object, Object> properties, APFActionResult previousActionResult, boolean allowRetry) throws Exception {
        boolean isActionProcessedWithoutRetry = true;
        if (actionTree != null) {
            // A previous result holding an Exception stops the branch with true, so no children
            // run below an action that threw.
            if(previousActionResult.getResult() instanceof Exception) {
                return true;
            }
            ArrayList<APFActionsTree> subActionTrees = previousActionResult.getResultStatus() ? actionTree.getSuccessActionNodes() : actionTree.getFailureActionNodes();
            if (subActionTrees != null) {
                // Previous results are usable as criteria and input values only when they are
                // JSONObjects; any other result gives a null map.
                HashMap<Object, Object> previousActionResultMap = previousActionResult.getResult() instanceof JSONObject ? APFCommonUtil.convertJSONToHashMap((JSONObject) previousActionResult.getResult()) : null;
                for (APFActionsTree subActionTree : subActionTrees) {
                    DataObject inputParamsDO = DBUtil.getDataObject("APFEventsVsActionInputParams", "MAPPING_ID", subActionTree.getActionBean().getEventVsActionId());
                    // A child with no input parameter rows always runs; otherwise its criteria are
                    // validated against the payload and the previous result map.
                    if (inputParamsDO.isEmpty() || APFEventActionInputValidator.validate(inputParamsDO, properties, previousActionResultMap, subActionTree.getParamsCriteria())) {
                        if (subActionTree.getDelayDuration() != null) {
                            // Thread.sleep blocks the calling thread for the delay, in
                            // milliseconds, before the child runs.
                            Thread.sleep(subActionTree.getDelayDuration());
                        }
                        APFActionBean action = subActionTree.getActionBean().clone();
                        APFActionInput actionInput = action.getActionInput();
                        APFActionResult actionResult = action.getActionResult();
                        actionInput.setAppConfigId(appConfigId);
                        // Without a payload, no request id, URL values or input parameters are set
                        // on the child.
                        if (properties != null) {
                            if (properties.containsKey("UNIQUE_IDENTIFIER")) {
                                actionInput.setRequestId(properties.get("UNIQUE_IDENTIFIER"));
                            }
                            actionInput.setURLValues(properties);
                            APFEventEngineUtil.constructEventActionInput(inputParamsDO, actionInput, properties, previousActionResultMap);
                        }
                        actionResult.setAppConfigId(appConfigId);
                        action.setExecutableEventGroupId(executableEventGroupId);

                        // Creating the execution entry supplies the executable action id used by
                        // every status update below.
                        APFActionEngineUtil.addActionExecutionEntryWithoutQueue(action);

                        int finalStatus;

                        try {
                            action.executeProcess();

                            if (actionResult.getResultStatus()) {
                                // Status 7 or 8 is written right after the action runs, while the
                                // final status 3 or 4 is held back until its children finish.
                                APFActionEngineUtil.updateActionExecutionStatus(action.getExecutableActionId(), 7);
                                finalStatus = 3;
                            } else {
                                APFActionEngineUtil.updateActionExecutionStatus(action.getExecutableActionId(), 8);
                                finalStatus = 4;
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred during the child action execution of :: [" + action.getExecutableActionId() + " ," + action.getExecutableActionGroupId() + " ," + executableEventGroupId + "]", e);
                            // Storing the exception as the result makes the recursive call below
                            // return at its first check, so an action that threw gets status 9,
                            // then final status 6, and runs no children.
                            actionResult.setResultStatus(false);
                            actionResult.setResult(e);
                            APFActionEngineUtil.updateActionExecutionStatus(action.getExecutableActionId(), 9);
                            finalStatus = 6;
                        }
                        // Retry needs allowRetry, and the recursive call passes false, so only
                        // children at the first level can be sent for retry.
                        if (action.getActionResult().isRetryNeeded() && allowRetry && APFActionRetryManager.sentActionForRetry(action, true)) {
                            isActionProcessedWithoutRetry = false;
                        } else {
                            // Falls back to the parent's mapping id when the child has none.
                            executeChildActions(subActionTree, appConfigId, action.getEventVsActionId() != null ? action.getEventVsActionId() : eventVsActionId, executableEventGroupId, properties, actionResult, false);
                        }
                        // The final status is written after all descendants have been processed.
                        APFActionEngineUtil.updateActionExecutionStatus(action.getExecutableActionId(), finalStatus);
                    }
                }
            }
        }
        return isActionProcessedWithoutRetry;
    }

    /**
     * Returns the event group's action group ids as strings; on a lookup failure the error is
     * logged and whatever was collected so far is returned, possibly an empty array.
     */
    public static JSONArray getActionGroupIds(Long executableEventGroupId){
        JSONArray executableActionGroupIds = new JSONArray();
        try{
            DataObject executableActionGroupDO = DBUtil.getDataObject("APFExecutableActionGroup", "EXECUTABLE_EVENT_GROUP_ID", executableEventGroupId);
            Iterator<Row> executableActionGroupRows =  executableActionGroupDO.getRows("APFExecutableActionGroup");
            while (executableActionGroupRows.hasNext()){
                String actionGroupId = executableActionGroupRows.next().get("EXECUTABLE_ACTION_GROUP_ID").toString();
                executableActionGroupIds.put(actionGroupId);
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO,"Exception occurred on fetching action group ids for event with event group id :: [" + executableEventGroupId + "]", e);
        }
        return executableActionGroupIds;
    }

    /**
     * Runs only if the per-group lock is acquired; otherwise it returns without sending anything.
     * The lock is released in the finally block even when a step throws.
     */
    public static void sendCallback(Long executableEventGroupId, Long executableActionGroupId, Long executableActionId) throws Exception {
        if (APFLockUtil.lock("EVENT_CALLBACK_LOCK_KEY" + executableEventGroupId)) {
            try {
                Row executableEventGroupRow = (Row) DBUtil.getRowFromTable("APFExecutableEventGroup", "EXECUTABLE_EVENT_GROUP_ID", executableEventGroupId);
                // Deserializes the callback that doPreProcess stored in the group row.
                APFEventActionCallbackInterface eventCallback = (APFEventActionCallbackInterface) SerializationUtils.deserialize((InputStream) executableEventGroupRow.get("CALLBACK_INSTANCE"));
                try {
                    // The action group id array is stored as its serialized string form under the
                    // callback's ref id; a storage failure is logged, and the cache cleanup and
                    // onComplete still run.
                    OutputStream outputStream = APFDataStorageUtil.getOutputStream(eventCallback.getRefId().toString());
                    outputStream.write(SerializationUtils.serialize(getActionGroupIds(executableEventGroupId).toString()));
                    DBUtil.safeClose(outputStream);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to send action callback sent for :: [" + executableActionId + " ," + executableActionGroupId + " ," + executableEventGroupId + "] due to " + e.getMessage(), e);
                }
                // Removes the limited-sync cache entry that doPreProcess may have added for this
                // group.
                String limitedSyncKey = APFAMCommonUtil.getLimitedDataSyncKey(executableEventGroupId.toString());
                if(CacheHandler.containsKey(limitedSyncKey)) {
                    CacheHandler.removeCache(limitedSyncKey);
                }
                LOGGER.log(Level.INFO, "Event callback sent for :: [" + executableActionId + " ," + executableActionGroupId + " ," + executableEventGroupId + "]");
                try {
                    // Exceptions from onComplete are logged at INFO and swallowed, so the lock is
                    // still released normally.
                    eventCallback.onComplete();
                } catch (Exception e) {
                    LOGGER.log(Level.INFO,"Exception occurred on callback handling for :: [" + executableActionId + " ," + executableActionGroupId + " ," + executableEventGroupId +"]" , e);
                }
            } finally {
                APFLockUtil.unlock("EVENT_CALLBACK_LOCK_KEY" + executableEventGroupId);
            }
        }
    }
}
