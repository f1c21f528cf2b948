package com.calvodex.wsmfw.apf.acf.action.retry;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueue;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class APFActionRetryManager {
	
	/**
	 * Scheduler name of the Action retry execution service.
	 */
	public static final String RETRY_ACTION_EXECUTION_SCHEDULER_NAME = "Retry Action Execution Scheduler";
	
	/**
	 * Returns the retry rule row for the action.
	 * 
	 * @param appEntityActionId
	 * @return Row
	 * @throws Exception 
	 */
	public static Row getActionRetryRuleRow(Long appEntityActionId) throws Exception {
	    // The retry rule is reached through APFEntityActionRetryMapping, matched on the action's
	    // APP_ENTITY_ACTION_ID.
	    SelectQuery retryRuleQuery = DBUtil.getJoinQuery("APFEntityActionRetryMapping", "APFRetryRules", "RULE_ID", "RULE_ID", 1, new Criteria(Column.getColumn("APFEntityActionRetryMapping", "APP_ENTITY_ACTION_ID"), appEntityActionId, 0));
	    retryRuleQuery.addSelectColumn(Column.getColumn("APFRetryRules", "*"));
	    DataObject retryRuleDO = CommonUtil.getPersistence().get(retryRuleQuery);
	    // Only the first rule row is used, even if more than one rule is mapped to the action.
	    return retryRuleDO.getFirstRow("APFRetryRules");
	}
	
	/**
	 * To send the action to action queue for retry.
	 * 
	 * @param action
	 * @param storeAction
	 * @return true if the action was queued for retry, false if the attempts are exhausted
	 * @throws Exception
	 */
	public static boolean sentActionForRetry(APFActionBean action, boolean storeAction) throws Exception {
	    Row retryRuleRow = getActionRetryRuleRow(action.getActionInput().getAppEntityActionId());
	    // Counts earlier audit rows of type 1 for this action. Line 67 writes one such row on each
	    // call that queues, so every retry raises this count by one.
	    int attemptsCounts = APFActionEngineUtil.getActionExecutionCount(action.getExecutableActionId(), new Criteria(Column.getColumn("APFActionExecutionAudit", "AUDIT_TYPE"), Integer.valueOf(1), 0));
	    // A retry is queued only while fewer than TOTAL_ATTEMPTS have been audited. Otherwise the
	    // caller gets false and nothing is written.
	    if (attemptsCounts < (int) retryRuleRow.get("TOTAL_ATTEMPTS")) {
	        // ATTEMPTS_FREQUENCY holds delays in seconds, one per attempt. For example,
	        // "30,60,300" with one earlier attempt gives a 60 s delay, so the list needs at least
	        // TOTAL_ATTEMPTS entries.
	        String[] frequencyArray = retryRuleRow.get("ATTEMPTS_FREQUENCY").toString().split(",");
	        // The ref name must be set before line 65, which queues the action under
	        // getDFSRefName().
	        if (storeAction) {
                	    String refName = "ACTION_DATA-" + UUID.randomUUID();
                    action.setDFSRefName(refName);
                    action.setActionResult(new APFActionResult(action.getActionInput().getAppConfigId(), action.getActionInput().getAppEntityActionId()));
                    APFActionEngineUtil.storeAction(refName, new ArrayList<>(Collections.singletonList(action)));
                	    APFActionEngineUtil.updateActionRefName(action.getExecutableActionId(), refName);
                    APFActionEngineUtil.updateActionStatus(action.getExecutableActionId(), 1);
	        }
	        Persistence persistence = CommonUtil.getPersistence();
	        // The due time is the current time plus the delay, e.g. 60 s becomes now + 60000 ms.
	        addExecutableActionEntryInQueue(action.getDFSRefName(), System.currentTimeMillis() + (Long.parseLong(frequencyArray[attemptsCounts]) * 1000L));
	        DataObject executableRetryActionAuditDO = persistence.constructDataObject();
			// This audit row is written after the queue row, so the attempt is counted only once
			// it has been queued.
			executableRetryActionAuditDO.addRow(APFActionEngineUtil.createActionExecutionAuditRow(action.getExecutableActionId(), 1, 0));
			persistence.add(executableRetryActionAuditDO);
			return true;
	    } else {
	        return false;
        }
	}
	
	/**
	 * To add a row in Retry Action Queue Table.
	 * 
	 * @param queueRefName
	 * @param time
	 * @throws Exception
	 */
	public static void addExecutableActionEntryInQueue(String queueRefName, Long time) throws Exception {
	    APFActionQueue actionQueueImpl = (APFActionQueue) ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL");
    	    actionQueueImpl.createRetryActionQueueRow(queueRefName, time);
	}
	
	/**
	 * To update the status of the row in Retry Action Queue Table.
	 * 
	 * @param retryActionQueueId
	 * @param status
	 * @throws Exception
	 */
	public static void updateActionQueueStatus(Long retryActionQueueId, int status) throws Exception {
	    APFActionQueue actionQueueImpl = (APFActionQueue) ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL");
    	    actionQueueImpl.updateRetryActionQueueStatus(retryActionQueueId, status);
	}
	
}
