/*
 * Persists correlation rules and per-user report switches, wrapping most write paths in pre and
 * post hooks on the config listener that CorrelationFactory supplies. Adding a rule builds one
 * DataObject holding the rule row, user mapping, actions, table view and alert profile rows, then
 * persists it in a single update. Reconfigure, enable/disable and delete first load or merge rule
 * data, write it, and then hand the affected rule or action IDs to the post hooks so notification
 * state can follow. Failures surface either as BaseStatusCode values or as a false return,
 * depending on the method.
 */
package com.calvodex.itsf.common.correlation.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.correlation.constants.CorrelationConstants;
import com.calvodex.itsf.common.correlation.util.CorrelationDBActionUtil;
import com.calvodex.itsf.common.correlation.util.CorrelationFactory;
import com.calvodex.itsf.common.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationRuleConfigHandler {
    /**
     * Shared static logger; it is the only state in the class, so every method here is stateless
     * apart from the database.
     */
    private final static Logger LOGGER = Logger.getLogger(CorrelationRuleConfigHandler.class.getName());

    public static boolean addNewCorrelationRule(JSONObject corRuleConfig, Long loggedInUserID, Locale locale) throws
            BaseStatusCode {
        try {
            // The pre-add hook runs before any row is built, so an exception thrown by it aborts
            // the add and is reported as status 7427.
            CorrelationFactory.getCorrelationConfigListener().preRuleAdd(corRuleConfig, locale);
            DataObject dobj = DBHandler.getPersistenceObject().constructDataObject();
            Row ruleInfo = new Row("CorrRuleInfo");

            // Asked once per add; a false answer makes the new rule start as DISABLE instead of
            // ENABLE.
            boolean canEnable = CorrelationFactory.getCorrelationAdapter().canEnableNewRule();

            // Length is measured before trimming, so a 48-character name with three surrounding
            // spaces is still rejected; the bare Exception falls into the generic catch and
            // becomes status 7427.
            if (corRuleConfig.getString("RULE_NAME").length() > 50 ) {
            	throw new Exception();
            }
            Long status = canEnable ? CorrelationConstants.CorrelationStatus.ENABLE.getValue() : CorrelationConstants.CorrelationStatus.DISABLE.getValue();
            String ruleName = corRuleConfig.getString("RULE_NAME").trim();

            ruleInfo.set("AUTHOR", loggedInUserID);
            ruleInfo.set("RULE_DISPLAY_NAME", ruleName);
            ruleInfo.set("DESCRIPTION", corRuleConfig.optString("DESCRIPTION", null));
            ruleInfo.set("IS_EDITABLE", true);
            ruleInfo.set("IS_SYSTEMGENERATED", false);
            ruleInfo.set("STATUS", status);
            ruleInfo.set("CATEGORY_ID", CorrelationFactory.getCorrelationAdapter().getCorrelationCustomRuleCategoryID());
            
            dobj.addRow(ruleInfo);
            // RULE_ID is read from the row before persisting and passed to the mapping and fill
            // helpers so their rows link to the same rule inside this DataObject.
            CorrelationFactory.getCorrelationAdapter().addUserMappingForReport(dobj, loggedInUserID,
                    ruleInfo.get("RULE_ID"));

            JSONArray actionConfig = corRuleConfig.getJSONArray("ACTIONS");
            // SHARED_LINKS arrives as a JSON string, not a nested object, so it is parsed
            // separately here.
            JSONObject sharedLinkConfig = new JSONObject(corRuleConfig.getString("SHARED_LINKS"));
            DataObject fieldConditionDobj = CorrelationUtil.getCompleteFieldData();
            Map<Long, Object> actionMap = CorrelationDBActionUtil.fillActionConfigurations(actionConfig, sharedLinkConfig, ruleInfo, dobj, fieldConditionDobj);
            CorrelationDBActionUtil.fillCorrTableViewConfig(ruleInfo.get("RULE_ID"), actionMap, dobj, fieldConditionDobj);
            CorrelationDBActionUtil.fillAlertNotificationInfo(corRuleConfig.getString("RULE_NAME"), loggedInUserID,"CORRELATION",ruleInfo.get("RULE_ID"), dobj);
            // All rows built above are written in this single update; the IDs are then read back
            // from the returned DataObject rather than from the unsaved row.
            dobj = DBHandler.getPersistenceObject().update(dobj);
            Long ruleID = (Long) dobj.getFirstValue("CorrRuleInfo", "RULE_ID");
            Long notificationID = (Long) dobj.getFirstValue("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID");
            // The freshly created alert profile is switched off first; the post-add hook that
            // follows receives the persisted rule ID and the status chosen at 200.
            CorrelationFactory.getNotificationHandler().changeNotificationProfileStatus(notificationID, false);
            CorrelationFactory.getCorrelationConfigListener().postRuleAdd(ruleID,corRuleConfig.getString("RULE_NAME"),status);

            return true;
        } catch(BaseStatusCode buc){
        	LOGGER.log(Level.WARNING, "Unable to add new correlation rule : " + buc);
        	throw buc;
        }catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to add new Correlation Rule : ", exp);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
    /**
     * Reconfigures an existing correlation rule and returns its configuration data,
     * including the IDs of the deleted actions.
     *
     * @param actionConfig
     * @param loggedInUserID
     * @param locale
     * @return
     * @throws BaseStatusCode 
     */

    public static CorrRuleConfigData reConfigureCorrelationRule(JSONObject actionConfig,Locale locale,Long loggedInUserID,boolean isActivityRule) throws BaseStatusCode {
        try {
            Long ruleId = actionConfig.getLong("RULE_ID");
            // The incoming settings are merged into the rule's complete stored data, so the
            // pre-modification hook already sees the merged DataObject.
            DataObject dobj = CorrelationDBActionUtil.getUpdatedRuleInfoDobj(actionConfig, CorrelationUtil.getCorrelationRuleCompleteData(ruleId));
            CorrelationFactory.getCorrelationConfigListener().preRuleModification(actionConfig, dobj);
            Row ruleInfo = dobj.getFirstRow("CorrRuleInfo");
            // Action rows are updated inside dobj and the IDs of removed actions are collected
            // before the update at 255 writes everything.
            CorrRuleConfigData configData = CorrelationDBActionUtil.updateActionAndGetDeletedAction(actionConfig, ruleInfo, dobj);
            Set<Long> deletedActionSet = configData.getDeletedActionIDSet();
            DBHandler.getPersistenceObject().update(dobj);
            // Alert mail content is regenerated only when the request sets CONF_CHANGED to true;
            // it defaults to false when absent.
            if(actionConfig.optBoolean("CONF_CHANGED", false)) {
            		CorrelationFactory.getNotificationHandler().reconfigureAlertMailContent(ruleId,locale);
            }
            // Audit is requested only for non-activity rules and only when configuration data came
            // back.
            Boolean isAuditNeeded = (configData != null) && !isActivityRule;	
            // A null deleted-action set becomes a null array; the listener shown in this codebase
            // acts only on a non-empty array, disabling notifications of those actions.
            CorrelationFactory.getCorrelationConfigListener().postRuleModification(ruleId, deletedActionSet != null ? deletedActionSet.toArray(new Long[deletedActionSet.size()]) : null,
                			(String)ruleInfo.get("RULE_DISPLAY_NAME"),isAuditNeeded);
            return configData;
        } catch(BaseStatusCode ex){
          	throw ex;
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public static boolean enableDisableCorrelationRule(JSONArray ruleID, CorrelationConstants.CorrelationStatus status, boolean isActivityRule, Locale locale) throws Exception {
        try {
            // A null array means every configured rule, so passing null enables or disables all
            // rules at once.
            Long[] ruleIDs = ruleID == null ? CorrelationUtil.getAllConfiguredRuleIds() : CorrelationUtil.jsonArrayToLongarray(ruleID);
            // Whatever count the pre hook returns is passed through unchanged to the post hook at
            // 296.
            Long ruleCount = CorrelationFactory.getCorrelationConfigListener().preRuleEnableDisable(status, isActivityRule, ruleIDs);

            // The same IN criteria drives both the STATUS update and the name lookup, so both
            // touch exactly the same rule set.
            Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleIDs, QueryConstants.IN);
            DataBaseReqestProcessor.executeUpdateQuery("CorrRuleInfo", "STATUS", status.getValue(), criteria);
            List<String> ruleNames = new ArrayList<>();
            
            if(!isActivityRule) {
	            SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrRuleInfo"));
	            selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo","RULE_ID"));
	            selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo","RULE_DISPLAY_NAME"));
	            selectQuery.setCriteria(criteria);
	            DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
	            
	            Iterator iter = dobj.getRows("CorrRuleInfo");
	            // This check runs after the STATUS update at 276 has executed; with no matching
	            // rows status 7427 is thrown and rethrown by the first catch.
	            if(!iter.hasNext()) {
	                throw BaseStatusCode.getBaseStatusCode(7427);
	            }
	            while(iter.hasNext()) {
	            		Row row = (Row)iter.next();
	            		// RULE_DISPLAY_NAME is used as a resource-bundle key, so the names handed
	            		// to the post hook are localized for the caller's locale.
	            		ruleNames.add(I18N.getInstance().getBundle(locale).getString((String)row.get("RULE_DISPLAY_NAME")));
	            }
            }
            Boolean isAuditNeeded = !isActivityRule;
            CorrelationFactory.getCorrelationConfigListener().postRuleEnableDisable(ruleCount,status, ruleNames, isAuditNeeded, ruleIDs);

            return true;
        } catch(BaseStatusCode buc){
          	throw buc;
          } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to enable/disable correlation rule : ", exp);
            // Any non-status failure is logged and reported as false rather than thrown.
            return false;
        }
    }


    public static boolean updateCorrelationInfo(JSONObject updateCorInfo, Locale locale, Long loggedInUserID) throws JSONException {
        try {
            // RULE_ID must be a JSON array here, even when a single rule is updated.
            Long[] ruleId = CorrelationUtil.jsonArrayToLongarray(updateCorInfo.getJSONArray("RULE_ID"));
            DataObject dobj = CorrelationUtil.getCorrelationRuleInfoDO(ruleId);
            DBHandler.getPersistenceObject().update(CorrelationDBActionUtil.getUpdatedRuleInfoDobj(updateCorInfo, dobj));
            return true;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to update correlation rule : ", exp);
            return false;
        }
    }
    
    /**
     * Returns true when the user has no report mappings at all; otherwise returns false only when
     * the requested list covers every mapped rule. Example: user mapped to rules 5 and 7, request
     * ["5","7"] gives containsAll true, so false. Matching uses String equality, so only string
     * entries such as "5" can match a mapped rule.
     */
    public static boolean isReportDisableValid(List ruleIDs,Long userID) throws DataAccessException {
    	List configuredReports = new ArrayList();
    	Criteria userCriteria = new Criteria( new Column("CorrelationReportToUserMapping","USER_ID"),userID,QueryConstants.EQUAL);
    	DataObject dobj = DBHandler.getPersistenceObject().get("CorrelationReportToUserMapping", userCriteria);
    	if(!(dobj.size("CorrelationReportToUserMapping") > 0)) {
    		return true;
    	}
    	for(Iterator<?> iterator= dobj.getRows("CorrelationReportToUserMapping");iterator.hasNext();) {
    		Row row = (Row)iterator.next();
    		Long ruleId = (Long)row.get("RULE_ID");
    		configuredReports.add(String.valueOf(ruleId));
    	}
    	return !ruleIDs.containsAll(configuredReports);

    }

    public static boolean enableDisableCorrelationReport(JSONArray ruleIDs, Boolean status, Long userID) throws Exception {
    	// Validation sits outside the try so the 7432 limit error propagates to the caller instead
    	// of becoming false.
    	if(!status) {
    	Boolean isValid = isReportDisableValid(JSONUtil.toList(ruleIDs),userID);
    	if(!isValid) {
    		throw BaseStatusCode.getBaseStatusCode(7432, "itsf.correlation.report_deletion_limit");
    	}
    	}
    	try {
            if (ruleIDs != null && ruleIDs.length() > 0) {
            	Criteria userCriteria = new Criteria( new Column("CorrelationReportToUserMapping","USER_ID"),userID,QueryConstants.EQUAL);
        	// All of the user's mappings are loaded once, each rule is changed in memory by
        	// enableDisableReport, and one update at 352 writes the result.
        	DataObject dobj = DBHandler.getPersistenceObject().get("CorrelationReportToUserMapping", userCriteria);
                for(int i = 0; i < ruleIDs.length(); i++){
                    Long ruleID = ruleIDs.getLong(i);
                    Criteria criteria = new Criteria( new Column("CorrelationReportToUserMapping","RULE_ID"),ruleID,QueryConstants.EQUAL);
                    CorrelationUtil.enableDisableReport(dobj, ruleID, userID, status, criteria);
                }
                DBHandler.getPersistenceObject().update(dobj);
                return true;
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to enable/disable correlation report : ", exp);
        }
        // Reached for a null or empty ID array and after any caught failure.
        return false;
    }


    /**
     * Removes, one delete per row, the criteria expression referenced by each configured action
     * row in the given DataObject; the DataObject itself is not modified.
     */
    private static void deleteConfiguredConditions(DataObject dataObject) throws DataAccessException {
        Iterator<?> rows = dataObject.getRows("CorrConfiguredActions");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            ITSFDBUtil.deleteExistingRows("CorrCriteriaExpressions",
                    new Criteria(Column.getColumn("CorrCriteriaExpressions", "CRITERIA_EXP_ID"),
                            row.get("CRITERIA_EXP_ID"), QueryConstants.EQUAL));
        }
    }


    public static boolean deleteCorrelationRule(long ruleID,boolean isActivityRule) throws JSONException {
        try {
        	// The 7426 thrown for a non-editable rule ends in the generic catch below, so callers
        	// of this method only see false.
        	if(!CorrelationUtil.isEditableRule(ruleID)) {
        		LOGGER.log(Level.WARNING, "Access denied for deleting correlation rule");
        		throw BaseStatusCode.getBaseStatusCode(7426);
        	}
            // Loaded before any delete because the same snapshot later supplies the criteria
            // expression IDs and the rule name after the rule rows are gone.
            DataObject dobj = CorrelationUtil.getPartialCorrelationRuleActionNotifData(ruleID);
            if(!isActivityRule) {
            		CorrelationDBActionUtil.removeUnwantedActionsConditions(ruleID,isActivityRule);
            }
            // Captured before deletion and used at 390 to remove the rule-to-notification mapping
            // once the post-delete hook has run.
            DataObject notificationDobj = CorrelationUtil.getRuleNotificationData(ruleID);
            ITSFDBUtil.deleteExistingRows("CorrRuleInfo",
                    new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"),
                    		ruleID, QueryConstants.EQUAL));
            deleteConfiguredConditions(dobj);
            CorrelationFactory.getNotificationHandler().deleteNotificationProfileUsingRuleID(ruleID);
            CorrelationFactory.getCorrelationConfigListener().postRuleDelete(ruleID, dobj, (String)dobj.getFirstRow("CorrRuleInfo").get("RULE_DISPLAY_NAME"),!isActivityRule);
            CorrelationDBActionUtil.deleteRuleNotificationMapping(notificationDobj);
            return true;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to delete correlation rule : ", exp);
            return false;
        }
    }



    public static String getNoSqlIndexFieldsDisplayName(Integer fieldID) throws BaseStatusCode{
        try{
            SelectQueryImpl query = new SelectQueryImpl(new Table("ADSFields"));
            query.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
            query.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
            Criteria crit = new Criteria(Column.getColumn("ADSFields","FIELD_ID"),fieldID,QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dObj = DBHandler.getPersistenceObject().get(query);
            // A missing field row fails at toString and, like any other failure, is reported as
            // status 4097.
            return dObj.getFirstValue("ADSFields","NAME").toString();
        }catch(Exception e){
            LOGGER.log(Level.WARNING, "Access denied for deleting correlation rule");
            throw BaseStatusCode.getBaseStatusCode(4097);
        }


    }

    /**
     * Immutable-by-convention holder for a reconfigure result: the UID map and the set of action
     * IDs removed during the update; instances are created only through getCorrRuleConfigData
     * because the constructor is private.
     */
    public static class CorrRuleConfigData {
         Map<String, Object> uidMap;
         Set<Long> deletedActionIDSet;
         private CorrRuleConfigData(Map<String, Object> uidMap,Set<Long> deletedActionIDs){
             this.uidMap = uidMap;
             this.deletedActionIDSet = deletedActionIDs;
         }

        public Map<String, Object> getUidMap() {
            return uidMap;
        }

        public Set<Long> getDeletedActionIDSet() {
            return deletedActionIDSet;
        }

        public static CorrRuleConfigData getCorrRuleConfigData(Map<String, Object> uidMap,Set<Long> deletedActionIDs){
             return new CorrRuleConfigData(uidMap,deletedActionIDs);
         }
    }
}
