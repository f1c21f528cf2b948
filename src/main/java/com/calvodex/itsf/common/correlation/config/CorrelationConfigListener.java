package com.calvodex.itsf.common.correlation.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.correlation.constants.CorrelationConstants;
import com.calvodex.itsf.common.correlation.util.CorrelationDBActionUtil;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Lifecycle hooks that CorrelationRuleConfigHandler calls before and after rule and action
 * changes. The pre hooks do nothing here. The post hooks keep the notification actions tied to a
 * rule in step with the rule's status.
 */
public class CorrelationConfigListener {
    public void preRuleAdd(JSONObject ruleConfigInfo, Locale locale) throws Exception {
    }

    /**
     * After adding a correlation rule, enables the notification actions mapped to the rule.
     *
     * @param ruleID
     * @param ruleName
     * @param status
     * @throws Exception
     */
    public void postRuleAdd(Long ruleID,String ruleName, Long status) throws Exception {
		// The flag 1 is the value postRuleEnableDisable passes for ENABLE, so a new rule's
		// notification actions are looked up as they would be when the rule is enabled.
		List<Long> notificationIDList = CorrelationDBActionUtil.analyzeRuleNotificationIDStatus(1, ruleID);
        CorrelationDBActionUtil.updateNotificationActionStatusInDB(notificationIDList, true);
    }
    
    public void preRuleDelete(Long ruleID) throws Exception {
    }


    /**
     * After deleting a correlation rule, disables the notifications that are no longer in use.
     *
     * @param dobj
     * @throws Exception
     */
    public List<Long> postRuleDelete(Long ruleID, DataObject dobj,String ruleName, Boolean auditString) throws Exception {
    		// The flag 0 is the value used for DISABLE. dobj holds rule data read before the rule
    		// rows were deleted, so the mapped notifications can still be found.
    		List<Long> notificationIDList = CorrelationDBActionUtil.analyzeNotificationIDStatus(0,dobj);
            // Returns the IDs so the caller sees the same list that went through the disable
            // check.
            CorrelationDBActionUtil.checkAndDisableNotificationStatusInDB(notificationIDList);
        return notificationIDList;
    }
    
    public void preRuleModification(JSONObject ruleModificationInfo,DataObject ruleObject) throws Exception {
    }


    /**
     * @param actionIDs deleted action IDs
     */
    public void postRuleModification(Long ruleID,Long[] actionIDs,String ruleName,Boolean auditString) throws Exception {
        // If no action was deleted, the notification check is skipped entirely.
        if(actionIDs != null && actionIDs.length > 0){
            postActionDelete(actionIDs);
        }
    }
    
    public Long preRuleEnableDisable(CorrelationConstants.CorrelationStatus ruleEnableStatus,boolean isActivityRule, Long... ruleIDs) throws Exception {
        // The handler passes this value on unchanged as ruleCount to postRuleEnableDisable.
        return null;
    }

    /**
     * After enabling/disabling correlation rules, updates the status of the mapped notifications.
     *
     * @param status
     * @param ruleIDs
     * @throws Exception
     */
    public List<Long> postRuleEnableDisable(Long ruleCounts,CorrelationConstants.CorrelationStatus status,List<String> ruleNames, Boolean auditString,
            Long... ruleIDs) throws Exception {
    		List<Long> notificationIDList = CorrelationDBActionUtil.analyzeRuleNotificationIDStatus(status == CorrelationConstants.CorrelationStatus.ENABLE ? 1 : 0,ruleIDs);
    		// Enabling switches every listed notification on directly. Disabling goes through the
    		// check-and-disable call, the same path that rule and action deletion use.
    		if(status == CorrelationConstants.CorrelationStatus.ENABLE) {
    			CorrelationDBActionUtil.updateNotificationActionStatusInDB(notificationIDList, true);
    		}else {
    			CorrelationDBActionUtil.checkAndDisableNotificationStatusInDB(notificationIDList);
    		}
    		return notificationIDList;
    }
    
    public void preActionCreate(JSONObject actionRequestJSONObject){
    }
    
    public void postActionCreate(Long ruleID,String actionName){
    }
	
	/**
     * Instance method called before action delete from the DB 
     * @param actionID
     * @throws Exception
     */
    public void preActionDelete(Long actionID) throws Exception{
    }
	
    /**
     *  @param actionID
     * @throws Exception
     */
    public List<Long> postActionDelete(Long... actionID) throws Exception {
    	// Reached from postRuleModification and postActionReconfigure with the IDs of deleted
    	// actions. Flag 0 is the disable flag.
    	List<Long> notificationIDList = CorrelationDBActionUtil.analyzeActionNotificationIDStatus(0,actionID);
        CorrelationDBActionUtil.checkAndDisableNotificationStatusInDB(notificationIDList);
    	return notificationIDList;
    }

    /**
     * A call with (Long, String) resolves to this overload, which changes no notification status.
     * Only the Long... form does.
     */
    public void postActionDelete(Long actionID, String actionName) throws Exception {
    }
	
	/**
     * 
     * @param ruleID
     * @param actionIDs deleted action IDs
     * @param actionName
     */
    public void postActionReconfigure(Long ruleID,Long[] actionIDs, String actionName) throws Exception {
        if(actionIDs != null && actionIDs.length > 0){
            postActionDelete(actionIDs);
        }
    }
	
    /**
     * Instance method called after a field change.
     *
     * @param dataObject
     * @throws Exception
     */
    public void postFieldChange(DataObject dataObject, Row ruleConfig) throws Exception {
        //DO nothing.
    }
    /**
     * Instance method for correlation report schedule
     *
     * @param exportID,Report name
     * 
     */
    public void postScheduleConfigured(Long exportID,String scheduleName){
    	
    }
    /**
     * Instance method for correlation report schedule update
     *
     * @param exportID,Report name
     * 
     */
    public void postScheduleModified(Long exportID,String reportName){
    	
    }
}
