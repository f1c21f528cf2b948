/*
 * Static helpers that stage and adjust Adventnet persistence rows for correlation rules:
 * configured actions with their dynamics and JSON criteria expressions, shared field links between
 * actions, table-view column choices, alert notification profiles, and notification enable flags.
 * In the usual flow, updateActionAndGetDeletedAction drops actions missing from the rule JSON and
 * then calls fillActionConfigurations, which adds or updates each action and then calls
 * fillCorrSharedLinks. fillActionConfigurations returns a map from action ID to config ID, the
 * same shape fillCorrTableViewConfig takes to pick display columns. Field metadata (ADSFields,
 * comparators, value providers, action info) is read from a separate DataObject passed in as
 * fieldConditionDobj. Most methods only stage rows in the caller's DataObject, while the delete,
 * cleanup and notification-status methods write to the database themselves.
 */
package com.calvodex.itsf.common.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.correlation.config.CorrelationRuleConfigHandler;
import com.calvodex.itsf.common.correlation.constants.CorrelationConstants;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; its only field is the logger, so every method works purely on the
 * DataObjects, maps and JSON passed in.
 */
public class CorrelationDBActionUtil {

	private static final Logger LOGGER = Logger.getLogger(CorrelationDBActionUtil.class.getName());
	
	/**
	 * Walks a criteria JSON tree and picks table-view columns from it. A node with a "crit" array
	 * is a group and each child is walked in turn. Any other node is a leaf whose "key" names a
	 * field. For a leaf of a non-system-generated action, it stages a new CorrActionCondnFields
	 * row when the field has a comparator and is not yet linked to the action. It then stages a
	 * CorrTableViewConfig row unless that display name was already chosen. counter is a
	 * one-element array, so its count is shared by every recursive call and every action.
	 */
	public static void fillCorrTableViewConfig(Object ruleId, Object actionConfigId, Map<Long, Object> actionMap, JSONObject criteriaObject, DataObject dataObject, DataObject fieldConditionDobj, Set<String> selectedFields, Integer[] counter) throws DataAccessException, JSONException {
		if (criteriaObject.has("crit")) {
			JSONArray critArray = criteriaObject.getJSONArray("crit");
			for (int i = 0 ; i < critArray.length() ; i++) {
				fillCorrTableViewConfig(ruleId, actionConfigId, actionMap, critArray.getJSONObject(i), dataObject, fieldConditionDobj, selectedFields, counter);
			}
			// A group node stops here, so "key" is only ever read from leaf nodes.
			return;
		} 
		Criteria actionCritertia = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigId, QueryConstants.EQUAL);
		Row actionRow = dataObject.getRow("CorrConfiguredActions", actionCritertia);
		// The action's CorrActionInfo row is looked up in the field DataObject using the
		// configured-action row as the match.
		Row actionInfoRow = fieldConditionDobj.getRow("CorrActionInfo", actionRow);
		// Conditions of system-generated actions never produce table-view columns.
		if ((Boolean) actionInfoRow.get("IS_SYSTEMGENERATED")) {
			return;
		}
		Criteria fieldCriteria = new Criteria(Column.getColumn("ADSFields", "NAME"), criteriaObject.getString("key"), QueryConstants.EQUAL);
		Row fieldRow = fieldConditionDobj.getRow("ADSFields", fieldCriteria);
		// A key that matches no ADSFields NAME is ignored.
		if (fieldRow == null) {
			return;
		}
		/*
		 * Do adding the field for table view 
		 * if present then skip that
		 * 
		 */
		Criteria fieldCheckCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"), fieldRow.get("FIELD_ID"), QueryConstants.EQUAL);
		fieldCheckCriteria = fieldCheckCriteria.and(new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionInfoRow.get("ACTION_ID"), QueryConstants.EQUAL));
		// The pair is checked in both DataObjects. fieldConditionDobj holds condition fields
		// already stored, and dataObject holds rows staged earlier in this run. A field used twice
		// in one action's criteria therefore gets only one row.
		Row fieldCheckRow = fieldConditionDobj.getRow("CorrActionCondnFields", fieldCheckCriteria);
		Row addedRow = dataObject.getRow("CorrActionCondnFields", fieldCheckCriteria);
		if (fieldCheckRow == null && addedRow == null) {
			Criteria fieldInfoCriteria = new Criteria(Column.getColumn("ADSFieldsVSITSCorrComparator", "FIELD_ID"), fieldRow.get("FIELD_ID"), QueryConstants.EQUAL);
			Row fieldInfoRow = fieldConditionDobj.getRow("ADSFieldsVSITSCorrComparator", fieldInfoCriteria);
			// Only fields that have a comparator mapping become condition fields; others are
			// skipped silently.
			if (fieldInfoRow != null) {
				// FIELD_CONFIG_ID is not set here. The table-view row below reads it back from
				// this row after it is added, so both rows share whatever value the row holds.
				Row condnFieldsRow = new Row("CorrActionCondnFields");
				condnFieldsRow.set("ACTION_ID", actionRow.get("ACTION_ID"));
				condnFieldsRow.set("CONDN_FIELD_ID", fieldRow.get("FIELD_ID"));
				condnFieldsRow.set("TABLECOLUMN_ALLOWED",true);
				condnFieldsRow.set("SHAREDACTION_ALLOWED",true);
				condnFieldsRow.set("UNIQUEACTION_ALLOWED",true);

				Criteria dataHandlerCriteria = new Criteria(Column.getColumn("ADSFieldsVsValueProviders", "FIELD_ID"), fieldRow.get("FIELD_ID"), QueryConstants.EQUAL); 
				Row dataHandlerRow = fieldConditionDobj.getRow("ADSFieldsVsValueProviders", dataHandlerCriteria);
				/*
				 * Set the data handler class only if the field has a value provider
				 */
				if (dataHandlerRow.get("VALUE_PROVIDER_CLASS") != null) {
					condnFieldsRow.set("DATA_HANDLER_METHOD", dataHandlerRow.get("VALUE_PROVIDER_CLASS"));
				}
				/*
				 * Mark the field numeric when its RUN_TIME_TYPE is Number
				 */
				if (fieldRow.get("RUN_TIME_TYPE") != null ) {
					// IS_NUMERIC is true only for the exact string "Number". For example, "String"
					// gives false, and a null RUN_TIME_TYPE leaves the column unset.
					condnFieldsRow.set("IS_NUMERIC", fieldRow.get("RUN_TIME_TYPE").equals("Number"));
				}
				condnFieldsRow.set("DISPLAY_NAME", fieldRow.get("NAME"));
				dataObject.addRow(condnFieldsRow);
				
				String displayName = (String)fieldRow.get("NAME");
				Long actionID = (Long)condnFieldsRow.get("ACTION_ID");
				// The config ID is taken from actionMap by action ID, not from the actionConfigId
				// parameter.
				Object actionConfigID = actionMap.get(actionID);
				/*
				 * DisplayName should not be duplicated for the same rule 
				 * 
				 */
				if (!selectedFields.contains(displayName)) {
					Row corrTableViewConfig = new Row("CorrTableViewConfig");
					corrTableViewConfig.set("RULE_ID",ruleId);
					corrTableViewConfig.set("ACTION_CONFIG_ID",actionConfigID);
					corrTableViewConfig.set("FIELD_CONFIG_ID",condnFieldsRow.get("FIELD_CONFIG_ID"));
					corrTableViewConfig.set("DISPLAY_NAME",displayName);
					corrTableViewConfig.set("IS_RESOLVED", Boolean.TRUE);
					selectedFields.add(displayName);
					dataObject.addRow(corrTableViewConfig);
					// The counter rises only when a column is actually added, not for every
					// condition field.
					counter[0]++;
				}
				/*
				 * Stop once the column limit is exceeded 
				 * 
				 */
				if (counter[0].intValue() > 2) {
					return;
				}
			}
		}
	}
	
	/**
	 * Chooses table-view columns for a rule in two passes. First, for each action it walks that
	 * action's stored criteria expression and picks fields used in its conditions. Then, if at
	 * most two columns were added, it fills more from stored condition fields marked
	 * TABLECOLUMN_ALLOWED for the same actions. actionMap maps action ID to config ID.
	 */
	public static void fillCorrTableViewConfig(Object ruleId, Map<Long, Object> actionMap, DataObject dataObject, DataObject fieldConditionDobj) throws DataAccessException, JSONException {
		/*
		 * Only a limited number of table view columns are filled, counted across all actions 
		 * 
		 */
		Integer[] counter = new Integer[] {0};
		// Shared by both passes, so each display name appears at most once per rule.
		Set<String> selectedFields = new HashSet<String>();
		for (Map.Entry<Long, Object> actionEntry :  actionMap.entrySet()) {
			Criteria criteria = new Criteria(new Column("CorrConfiguredActions", "CONFIG_ID"), actionEntry.getValue(), QueryConstants.EQUAL);
			Row criteriaRow = dataObject.getRow("CorrCriteriaExpressions", criteria);
			// Actions with no criteria expression row in the DataObject add nothing in the first
			// pass.
			if (criteriaRow != null) {
				// EXPRESSION_VALUE holds the criteria as JSON text, the form
				// fillActionConfigurations writes.
				fillCorrTableViewConfig(ruleId, actionEntry.getValue(), actionMap, new JSONObject(criteriaRow.get("EXPRESSION_VALUE").toString()), dataObject, fieldConditionDobj, selectedFields, counter);
			}
		}
		
		// Reached with a counter of 0, 1 or 2; at 3 the rule already has its columns.
		if (counter[0].intValue() <= 2) {
			/*
			 * Scenario: One field -> Multiple Actions and So we need a field for particular action to display in the Table View
			 */
			Criteria criteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionMap.keySet().toArray(), QueryConstants.IN)
					.and(new Criteria(Column.getColumn("CorrActionCondnFields", "TABLECOLUMN_ALLOWED"), Boolean.TRUE, QueryConstants.EQUAL));
			// Only condition fields already present in fieldConditionDobj are read here, not the
			// rows staged in dataObject during the first pass.
			Iterator iterator = fieldConditionDobj.getRows("CorrActionCondnFields", criteria);
			while(iterator.hasNext()) {
				Row corrActionCondnField  = (Row) iterator.next();
				Long condn_field_id = (Long)corrActionCondnField.get("CONDN_FIELD_ID");
				Long actionID = (Long)corrActionCondnField.get("ACTION_ID");
				Object actionConfigID = actionMap.get(actionID);
				
				Row noSqlIndex = fieldConditionDobj.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), condn_field_id, QueryConstants.EQUAL));
				// The display name is the ADSFields NAME, the same value the first pass uses, so
				// duplicates are caught across both passes.
				String displayName = (String)noSqlIndex.get("NAME");
				/*
				 * DisplayName should not be duplicated for the same rule 
				 * 
				 */
				if (!selectedFields.contains(displayName)) {
					Row corrTableViewConfig = new Row("CorrTableViewConfig");
					corrTableViewConfig.set("RULE_ID",ruleId);
					corrTableViewConfig.set("ACTION_CONFIG_ID",actionConfigID);
					corrTableViewConfig.set("FIELD_CONFIG_ID",corrActionCondnField.get("FIELD_CONFIG_ID"));
					corrTableViewConfig.set("DISPLAY_NAME",displayName);
					corrTableViewConfig.set("IS_RESOLVED", Boolean.TRUE);
					selectedFields.add(displayName);
					dataObject.addRow(corrTableViewConfig);
					counter[0]++;
				}
				/*
				 * Stop once the column limit is exceeded 
				 * 
				 */
				if (counter[0].intValue() > 2) {
					return;
				}
			}
		}
	}
	
	/**
	 * Stages three rows in dobj. The first is a disabled CRITICAL alert profile named after the
	 * rule, with occurrence count and threshold interval 1. The second maps that profile to the
	 * creating user. The third maps it to the rule as its notification. Nothing is persisted here.
	 */
	public static void fillAlertNotificationInfo(String ruleName, long userID, String notifType, Object ruleID, DataObject dobj) throws Exception {
		Row notifRow = new Row("ITSAlertProfileConfigurations");
		notifRow.set("ALERT_PROFILE_NAME", ruleName);
		notifRow.set("ALERT_TYPE",notifType);
		notifRow.set("NO_OF_OCCURRENCE", 1);
		notifRow.set("THRESHOLD_INTERVAL", 1);
		notifRow.set("IS_ENABLED", 0);
		notifRow.set("ALERT_SEVERITY", "CRITICAL");
		notifRow.set("TRIGGER_TIME_RANGE",0);
		dobj.addRow(notifRow);
		Row ruleInfo = dobj.getRow("CorrRuleInfo");
		String description = (String)ruleInfo.get("DESCRIPTION");
		Row row = new Row("ITSAlertProfileCreatedByUserMapping");
		// ALERT_PROFILE_ID is read back from the profile row after it is added, so both mapping
		// rows point at the same profile.
		row.set("ALERT_PROFILE_ID", notifRow.get("ALERT_PROFILE_ID"));
		row.set("USER_ID", userID);			
		dobj.addRow(row);
		Row mappingRow = new Row("CorrNotificationMapping");
		mappingRow.set("NOTIFID", notifRow.get("ALERT_PROFILE_ID"));
		mappingRow.set("RULE_ID", ruleID);
		dobj.addRow(mappingRow);
	}
	
	/**
	 * Uses a fresh map for the action-UID lookup, so callers of this overload never see it.
	 */
	public static Map<Long, Object> fillActionConfigurations(JSONArray actionConfig, JSONObject sharedLinkConfig, Row rulInfo, DataObject dobj, DataObject fieldConditionDobj) throws JSONException,DataAccessException, BaseStatusCode {
		return fillActionConfigurations(actionConfig, sharedLinkConfig, new HashMap<String, Object>(), rulInfo, dobj, fieldConditionDobj);
	}
	
	/**
	 * Adds or updates one configured action per element of actionConfig, in array order. An
	 * element with CONFIG_ID updates the existing CorrConfiguredActions, CorrActionDynamics and
	 * CorrCriteriaExpressions rows in dobj. One without it stages new rows linked through
	 * CONFIG_ID and CRITERIA_EXP_ID. Shared links are filled after all actions are processed.
	 * Returns action ID to config ID; if two elements share an ACTION_ID, the later one wins.
	 */
	public static Map<Long, Object> fillActionConfigurations(JSONArray actionConfig, JSONObject sharedLinkConfig, Map<String, Object> actionUID2ConfigMap, Row rulInfo, DataObject dobj, DataObject fieldConditionDobj) throws JSONException,DataAccessException, BaseStatusCode {
		Map<Long, Object> actionMap = new HashMap<Long, Object>();
		// Passed to CorrelationUtil.getJSONCriteriaObject for each action and later read by
		// fillCorrSharedLinks, keyed by config ID, to reject sharing a listed field.
		Map<Object, List<Object>> nonUniqueMap = new HashMap<Object, List<Object>>();
		// Keyed by ACTION_UID so shared-link handling can rebuild an action's criteria with its
		// own configured-action row.
		Map<String, Row> configuredRows = new HashMap<String, Row>();
		// Records whether each config was an update; fillCorrSharedLinks uses it to delete old
		// linked-field rows only for updated actions.
		Map<Object, Boolean> actionConfigID2UpdateMap = new HashMap<Object, Boolean>();

		for (int index = 0; index < actionConfig.length(); index++) {
			JSONObject actionData = actionConfig.getJSONObject(index);
			// Only the presence of the key decides update versus insert; its value is used just as
			// a lookup.
			Boolean isUpdate = actionData.has("CONFIG_ID");

			Row configuredAction = null;
			Row actionDynamics = null;
			Row actionCriteria = null;

			if (isUpdate) {
				Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionData.get("CONFIG_ID"), QueryConstants.EQUAL);
				configuredAction = dobj.getRow("CorrConfiguredActions", criteria);
				criteria = new Criteria(Column.getColumn("CorrActionDynamics", "ACTION_CONFIG_ID"), actionData.get("CONFIG_ID"), QueryConstants.EQUAL);
				actionDynamics = dobj.getRow("CorrActionDynamics", criteria);
				// The expression row is found through the CRITERIA_EXP_ID stored on the existing
				// configured action.
				criteria = new Criteria(Column.getColumn("CorrCriteriaExpressions", "CRITERIA_EXP_ID"), configuredAction.get("CRITERIA_EXP_ID"), QueryConstants.EQUAL);
				actionCriteria = dobj.getRow("CorrCriteriaExpressions", criteria);
			} else {
				configuredAction = new Row("CorrConfiguredActions");
				configuredAction.set("RULE_ID", rulInfo.get("RULE_ID"));
				configuredAction.set("ACTION_ID", actionData.getLong("ACTION_ID"));
				actionDynamics = new Row("CorrActionDynamics");
				// CONFIG_ID is read from the new row itself before anything is added, so the
				// dynamics row links to the value that row already holds; CRITERIA_EXP_ID below
				// works the same way.
				actionDynamics.set("ACTION_CONFIG_ID", configuredAction.get("CONFIG_ID"));
				actionCriteria = new Row("CorrCriteriaExpressions");
				configuredAction.set("CRITERIA_EXP_ID", actionCriteria.get("CRITERIA_EXP_ID"));
			}

			// Order follows array position, so the third action in the JSON gets 2.
			configuredAction.set("CONFIG_ORDER", index);
                        
			actionDynamics.set("FOLLOWEDBY_TIME",actionData.opt("FOLLOWEDBY_TIME"));
			// THRESHOLD_HITS defaults to 1 when absent; FOLLOWEDBY_TIME and THRESHOLD_TIME are
			// stored as null when absent.
			actionDynamics.set("THRESHOLD_HITS",actionData.optInt("THRESHOLD_HITS", 1));
			actionDynamics.set("THRESHOLD_TIME",actionData.opt("THRESHOLD_TIME"));

			JSONObject jsonObject = CorrelationUtil.getJSONCriteriaObject(actionData, fieldConditionDobj, actionData.getLong("ACTION_ID") , nonUniqueMap, configuredAction);
			actionCriteria.set("EXPRESSION_NAME", "jsonAlertCriteria");
			actionCriteria.set("EXPRESSION_VALUE", jsonObject.toString());
			Object actionConfigID = configuredAction.get("CONFIG_ID");
			if (isUpdate) {
				dobj.updateRow(configuredAction);
				dobj.updateRow(actionDynamics);
				dobj.updateRow(actionCriteria);
			} else {
				// New rows are added with each referenced row first: the expression that
				// CRITERIA_EXP_ID points to, then the configured action, then the dynamics row
				// pointing at CONFIG_ID.
				dobj.addRow(actionCriteria);
				dobj.addRow(configuredAction);
				dobj.addRow(actionDynamics);
			}

			actionConfigID2UpdateMap.put(actionConfigID, isUpdate);
			
			actionMap.put(actionData.getLong("ACTION_ID"),  actionConfigID);
			
			// Writes into the caller's map, so a caller such as updateActionAndGetDeletedAction
			// gets each ACTION_UID's config ID back.
			actionUID2ConfigMap.put(actionData.getString("ACTION_UID"), actionConfigID);
			configuredRows.put(actionData.getString("ACTION_UID"), configuredAction);
		}

		// Runs only after the loop, because links name other actions by UID and need every
		// action's config ID in place.
		fillCorrSharedLinks(dobj, fieldConditionDobj, actionUID2ConfigMap, sharedLinkConfig, nonUniqueMap, actionConfig, configuredRows, actionConfigID2UpdateMap);


		return actionMap;
	}

	/**
	 * Reads sharedLinkConfig shaped as action UID → field ID → linked action UID → {fieldId,
	 * groupOrder, isImplied}. For each field with at least one linked action, it may add a
	 * condition group for the field to the action's criteria. It then replaces an updated action's
	 * old CorrConditionLinkedFields rows and stages one new row per linked action. Non-unique
	 * fields raise status 12293. Other failures are logged and raised as status 7427. An empty
	 * config deletes linked-field rows from dobj with no criteria.
	 */
	private static void fillCorrSharedLinks(DataObject dobj, DataObject fieldConditionDobj, Map<String, Object> actionUID2ConfigMap, JSONObject sharedLinkConfig, Map<Object, List<Object>> nonUniqueMap,
			JSONArray actionConfig, Map<String, Row> configuredRows, Map<Object, Boolean> actionConfigID2UpdateMap) throws BaseStatusCode {
		Iterator<?> iter = sharedLinkConfig.keys();
		while (iter.hasNext()) {
			// One try per action UID: a BaseStatusCode passes through unchanged, and any other
			// exception is turned into status 7427.
			try{

			String actionUID = (String) iter.next();
			Object actionConfigID = actionUID2ConfigMap.get(actionUID);
			List<Object> nonUniqueFields = nonUniqueMap.get(actionConfigID);

			JSONObject fieldLinks = sharedLinkConfig.getJSONObject(actionUID);
			Iterator<?> fieldLinkIter = fieldLinks.keys();
			while (fieldLinkIter.hasNext()) {
				String fieldId = (String) fieldLinkIter.next();
				// Field keys must be numeric strings; any other key throws NumberFormatException,
				// which surfaces as status 7427.
				Long fieldConfigId = Long.parseLong(fieldId);
				
				JSONObject linkedActionList = fieldLinks.getJSONObject(fieldId);
				Iterator<?> linkedActionIter = linkedActionList.keys();

				// A field listed as non-unique for this action cannot be shared. The check applies
				// only when at least one linked action exists, so an empty link object for such a
				// field passes.
				if (nonUniqueFields!=null && nonUniqueFields.contains(fieldConfigId) && linkedActionIter.hasNext()) {
					throw BaseStatusCode.getBaseStatusCode(12293);
				}
				
				if(linkedActionIter.hasNext()){
                                    
                                    // Stays -1 unless a new condition group is appended below;
                                    // once set, it becomes the GROUP_INDEX of every linked row for
                                    // this field.
                                    int defaultGroup = -1;
                                    
                                    
                                    Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
                                    // For a new action this finds the expression row staged
                                    // earlier in this call.
                                    Row criteriaRow= dobj.getRow("CorrCriteriaExpressions",criteria);
                                    
                                    // The TYPE 2 condition supplies the operation used both to
                                    // detect an existing shared condition and to build a new one.
                                    Row conditionType=fieldConditionDobj.getRow("ITSCorrelationConditions", new Criteria(Column.getColumn("ITSCorrelationConditions", "TYPE"), 2, QueryConstants.EQUAL));
                                    JSONObject jsonObject = new JSONObject(criteriaRow.get("EXPRESSION_VALUE").toString());
                                    
                                    Criteria fieldCriteria = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
                                    Row fieldRow = fieldConditionDobj.getRow("ADSFields", fieldCriteria);
                                                                        
                                    // True when the action's expression already has a condition on
                                    // this field's name with that operation, in which case no
                                    // group is added.
                                    boolean isFieldExists = CorrelationUtil.criteriaHasCondition(jsonObject, (String)fieldRow.get("NAME"), (Integer)conditionType.get("CONDITION_OPERATION"));
                                                                              
                                    //add a separate condition group for the shared field when the criteria lacks it
                                    if(!isFieldExists){
                                        for (int index = 0; index < actionConfig.length(); index++) {
                                            JSONObject actionData = actionConfig.getJSONObject(index);

                                            // Changes made to actionData here modify the element
                                            // inside actionConfig itself.
                                            if(actionData.getString("ACTION_UID").equals(actionUID)){
                                                
                                                JSONArray actionGroups = actionData.getJSONArray("GROUPS");
                                                
                                                JSONObject firstCondition = actionGroups.getJSONObject(0);
                                                // When the first group has no conditions, GROUPS is
                                                // replaced by an empty array, so the appended group
                                                // becomes the only one. An empty GROUPS array makes
                                                // getJSONObject(0) throw, which surfaces as status
                                                // 7427.
                                                if(firstCondition!=null && firstCondition.getJSONArray("CONDITIONS").length() == 0) {
                                                    actionGroups = new JSONArray();
                                                    actionData.put("GROUPS", actionGroups);
                                                }
                                        
                                                //default group 
                                                defaultGroup = actionGroups.length() + 1;
                                                                                                
                                                // defaultGroup was set to the group count plus one
                                                // before this group is appended, which is its
                                                // 1-based position. With two existing groups it is
                                                // 3; after the empty-first-group reset it is 1.
                                                JSONObject group = new JSONObject();
                                  
                                                actionGroups.put(group);
                                                
                                                JSONArray conditions = new JSONArray();
                                                JSONObject condition = new JSONObject();
                                                
                                                conditions.put(condition);
                                                
                                                condition.put("ACTION_UID", actionUID);
                                                condition.put("FIELD_ID", fieldId);
                                                condition.put("OPERATION", conditionType.get("CONDITION_OPERATION"));
                                                // TYPE 2 matches the condition type looked up above,
                                                // so a later run's criteriaHasCondition check finds
                                                // this condition.
                                                condition.put("TYPE", 2);
                                                
                                                group.put("LINK_TO_PREV", 100);
                                                
                                                condition.put("REPRESENTATION_TYPE", 1);
                                                
                                                
                                                group.put("CONDITIONS", conditions);

                                                //newly added condition , rebuild the criteria expression of the action 
                                                
                                                JSONObject data = CorrelationUtil.getJSONCriteriaObject(actionData, fieldConditionDobj, actionData.getLong("ACTION_ID") , nonUniqueMap, configuredRows.get(actionUID));
                                                // The expression is rebuilt from the modified
                                                // actionData, so it now includes the appended group.
                                                criteriaRow.set("EXPRESSION_VALUE", data.toString());
                                                
                                            }

                                        }
                                                                        
                                                        
                                        
                                    }
                                                                                                 
                                    // Old links are deleted only for updated actions. The entry is
                                    // removed right after, so a second shared field of the same
                                    // action does not delete the rows just staged for the first.
                                    if (Boolean.TRUE.equals(actionConfigID2UpdateMap.get(actionConfigID))) {
                                        
                                            Criteria deleteCriteria = new Criteria(Column.getColumn("CorrConditionLinkedFields", "CONFIGURED_ACTION_ID"), actionConfigID, QueryConstants.EQUAL); // NO I18N
                                            dobj.deleteRows("CorrConditionLinkedFields", deleteCriteria); // NO I18N
                                            actionConfigID2UpdateMap.remove(actionConfigID);
                                            LOGGER.log(Level.FINER, "Older linked field data deleted");     // NO I18N
                                     }
                        
                                     while (linkedActionIter.hasNext()) {
                                         String linkedActionUID = (String) linkedActionIter.next();
					
                                         Object linkedActionConfigId = actionUID2ConfigMap.get(linkedActionUID);
                                         List<Object> nonUniqueFieldsLinked = nonUniqueMap.get(linkedActionConfigId);
                                         JSONObject linkedAction = linkedActionList.getJSONObject(linkedActionUID);
                                         // The linked entry names the field on the linked action,
                                         // which may differ from the field ID of this action.
                                         Long linkedFieldID = linkedAction.getLong("fieldId"); // No I18N
                                         int groupId = linkedAction.optInt("groupOrder", -1);
					
                                         // The same non-unique rule applies on the linked side: a
                                         // field that cannot be shared on the linked action raises
                                         // status 12293.
                                         if (nonUniqueFieldsLinked!=null && nonUniqueFieldsLinked.contains(linkedFieldID)) {
                                             throw BaseStatusCode.getBaseStatusCode(12293);
                                         }
                                         Row row = new Row("CorrConditionLinkedFields"); // No I18N
                                         row.set("CONFIGURED_ACTION_ID", actionConfigID); // No I18N
                                         row.set("LINKED_ACTION_CONFIG_ID", linkedActionConfigId); // No I18N
                                         row.set("LINKED_FIELD_ID", linkedFieldID); // No I18N
                                         // Uses the new group's index if one was appended,
                                         // otherwise groupOrder, otherwise 1. For example,
                                         // defaultGroup 3 gives 3; defaultGroup -1 with groupOrder
                                         // 2 gives 2; both -1 gives 1.
                                         row.set("GROUP_INDEX", defaultGroup != -1 ? defaultGroup : (groupId != -1 ? groupId : 1)); // No I18N
                                         row.set("IS_IMPLIED", linkedAction.optBoolean("isImplied", false)); // No I18N
                                         dobj.addRow(row);

                                     }
                                    
                                }
				
			}
			
		}catch(BaseStatusCode b){
			throw b;
		} catch (Exception exp) {
			LOGGER.log(Level.WARNING, "Unable to fill correlation shared links : ", exp); //NO I18N
			throw ((BaseStatusCode) (BaseStatusCode.getBaseStatusCode(7427)));
		} 
		}
		try {
			// Runs after the loop, which does nothing for an empty config; an empty config clears
			// the linked-field rows instead.
			if (JSONUtil.isEmpty(sharedLinkConfig)) {
				dobj.deleteRows("CorrConditionLinkedFields", (Criteria)null); // NO I18N
				LOGGER.log(Level.FINER, "Older linked field data deleted"); // NO I18N
			}
		} catch (Exception exp) {
			LOGGER.log(Level.WARNING, "Unable to fill correlation shared links : ", exp); //NO I18N
			throw ((BaseStatusCode) (BaseStatusCode.getBaseStatusCode(7427)));
		}
	}
	
	/**
	 * Syncs a rule's actions with its JSON. It first deletes every configured action in dobj whose
	 * CONFIG_ID is not listed in ACTIONS and collects the deleted ACTION_IDs. It then re-fills the
	 * remaining and new actions with shared links parsed from SHARED_LINKS. Returns the
	 * action-UID-to-config-ID map together with the deleted action IDs.
	 */
	public static CorrelationRuleConfigHandler.CorrRuleConfigData updateActionAndGetDeletedAction(JSONObject ruleConfig, Row rulInfo, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode {
		Set<Long> notDeletedConfigID = new HashSet<Long>();
		Set<Long> deletedActionID = new HashSet<Long>();
		Map<String, Object> UIDMap = new HashMap<String, Object>();
		JSONArray actionConfig = ruleConfig.getJSONArray("ACTIONS");

		for (int index = 0; index < actionConfig.length(); index++) {
			JSONObject actionInfo = actionConfig.getJSONObject(index);
			if (actionInfo.has("CONFIG_ID")) {
				// Actions without CONFIG_ID are new and protect no existing row from deletion.
				notDeletedConfigID.add(actionInfo.getLong("CONFIG_ID"));
			}
		}
    	
    	Criteria delCriteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), notDeletedConfigID.toArray(new Long[notDeletedConfigID.size()]), QueryConstants.NOT_IN);
    	Iterator<?> deletedActionsItr = dobj.getRows("CorrConfiguredActions", delCriteria);
    	while(deletedActionsItr.hasNext()) {
    		Row deletedAction = (Row)deletedActionsItr.next();
			dobj.deleteRow(deletedAction);
			deletedActionID.add((Long)deletedAction.get("ACTION_ID"));
    	}
		
		// SHARED_LINKS holds JSON text rather than a nested object; a missing key throws
		// JSONException.
		JSONObject sharedLinkConfig = new JSONObject(ruleConfig.getString("SHARED_LINKS"));
		DataObject fieldConditionDobj = CorrelationUtil.getCompleteFieldData();
		fillActionConfigurations(actionConfig, sharedLinkConfig, UIDMap, rulInfo, dobj, fieldConditionDobj);
		
		// UIDMap has been filled by fillActionConfigurations by this point.
		return CorrelationRuleConfigHandler.CorrRuleConfigData.getCorrRuleConfigData(UIDMap, deletedActionID);
	}
    
    /**Delete the rule, alert criteria expression and alert profile rows of the given DataObject and persist it
     * @param ruleNotificationDobj
     */
    public static void deleteRuleNotificationMapping(DataObject ruleNotificationDobj) {
        // Only the first row of each listed table is deleted. A null DataObject does nothing, and
        // a DataAccessException is logged and swallowed, so callers get no failure signal.
        try {
        	if (ruleNotificationDobj != null) {
        		if (ruleNotificationDobj.containsTable("CorrRuleInfo")) {
        			Row ruleRow = ruleNotificationDobj.getFirstRow("CorrRuleInfo");
        			ruleNotificationDobj.deleteRow(ruleRow);
        		}
        		if (ruleNotificationDobj.containsTable("ITSAlertCriteriaExpressions")) {
        			Row expressionRow = ruleNotificationDobj.getFirstRow("ITSAlertCriteriaExpressions");
        			ruleNotificationDobj.deleteRow(expressionRow);
        		}
        		if (ruleNotificationDobj.containsTable("ITSAlertProfileConfigurations")) {
        			Row criteriaRow = ruleNotificationDobj.getFirstRow("ITSAlertProfileConfigurations");
        			ruleNotificationDobj.deleteRow(criteriaRow);
        		}
        		// Persisting the whole DataObject is what applies the staged deletions to the
        		// database.
        		DBHandler.getPersistenceObject().update(ruleNotificationDobj);
        	}
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Unable to delete rule to notification mapping : ", e); //NO I18N
		}
    }
    
    /**
     * Applies DESCRIPTION from the JSON to every CorrRuleInfo row and marks each row updated even
     * when no description is given. The same DataObject is returned.
     */
    public static DataObject getUpdatedRuleInfoDobj(JSONObject jsonObject, DataObject dobj) throws JSONException, DataAccessException {
    	// A missing key gives null, which leaves each row's description unchanged.
    	String description = jsonObject.optString("DESCRIPTION", null);
    	Iterator<?> ruleItr = dobj.getRows("CorrRuleInfo");
    	while(ruleItr.hasNext()) {
    		Row ruleInfo = (Row)ruleItr.next();
			if (description != null) {
				ruleInfo.set("DESCRIPTION", description);
			}
			dobj.updateRow(ruleInfo);
		}
    	return dobj;
    }

    /*
     * Unwanted action informations are deleted 
     * 
     */
    public static void removeUnwantedActionsConditions(long ruleID, boolean isActivityRule) throws DataAccessException {
    	
    	/*
    	 * 
    	 * Need to delete the condition field in the table CorrActionCondnFields if not used 
    	 * And current condition field will be present in the tableview only then we need to remove the conditions details 
    	 * 
    	 */
    	
    	String tableName1 = "CorrTableViewConfig";
    	String tableName2 = "ActivityTableViewConfig";
    	
    	// Swapped so that tableName1 is always this rule's own table-view table and tableName2 the
    	// other kind.
    	if (isActivityRule) {
    		tableName1 = "ActivityTableViewConfig";
    		tableName2 = "CorrTableViewConfig";
    	}
    	
    	// Loads table-view rows with their condition fields and action info, limited to
    	// non-system-generated actions. For activity rules, the other table-view table is joined
    	// too so shared fields can be detected.
    	SelectQuery query = new SelectQueryImpl(Table.getTable(tableName1));
    	query.addJoin(new Join(tableName1, "CorrActionCondnFields", new String[] {"FIELD_CONFIG_ID"}, new String[] {"FIELD_CONFIG_ID"}, 1));
    	if(isActivityRule) {
    		query.addJoin(new Join("CorrActionCondnFields", tableName2, new String[] {"FIELD_CONFIG_ID"}, new String[] {"FIELD_CONFIG_ID"}, 1));
    	}
    	query.addJoin(new Join("CorrActionCondnFields", "CorrActionInfo", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 1));
    	query.addSelectColumn(Column.getColumn(null, "*"));
    	Criteria criteria = new Criteria(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"), Boolean.FALSE, QueryConstants.EQUAL);
    	query.setCriteria(criteria);
    	
    	DataObject dataObject = DBHandler.getPersistenceObject().get(query);
    	List<Criteria> deleteList = new ArrayList<Criteria>();
    	// Only this rule's table-view rows are examined.
    	Iterator iterator = dataObject.getRows(tableName1, new Criteria(Column.getColumn(tableName1, "RULE_ID"), ruleID, QueryConstants.EQUAL));
    	while(iterator.hasNext()) {
    		Row row = (Row) iterator.next();
    		Long fieldConfigID = (Long) row.get("FIELD_CONFIG_ID");
    		if (isActivityRule) {
    			// For activity rules, a field also used in a correlation table view is kept.
    			Row tableRow = dataObject.getRow(tableName2, new Criteria(Column.getColumn(tableName2, "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
				if (tableRow != null) {
					continue;
				}
			}
    		// Counts table-view rows that use this field config, stopping at 2 since only "exactly
    		// one" matters.
    		Iterator tableIterator = dataObject.getRows(tableName1, new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
    		int count = 0;
    		while (tableIterator.hasNext()) {
				tableIterator.next();
				if (++count > 1) {
					break;
				}
			}
    		// A count of 1 means only this rule's row uses the field, so its condition field rows
    		// are deleted. With two rules sharing it, the count reaches 2 and the rows stay.
    		if (count == 1) {
				dataObject.deleteRows("CorrActionCondnFields", new Criteria(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
			}
    	}
    	// Deletions are persisted in one update of the queried DataObject.
    	DBHandler.getPersistenceObject().update(dataObject);
    }
	
	/**This method is used to inspect and return the notification for which the notification status is changed
	 * 
	 * @param status - value to be compared(Supposed to pass 1 or 0)
	 * @param actionIDs - actionID array to find its notification status
	 * @return List<Long>, notificationIDs which need to be changed in DB
	 * @throws BaseStatusCode
	 * @throws DataAccessException
	 */
	public static List<Long> analyzeActionNotificationIDStatus(int status, Long... actionIDs) throws BaseStatusCode, DataAccessException {
		// Loads notification data for the given actions and delegates the comparison.
		DataObject dObj = CorrelationConfigDataProvider.getPartialCorrelationActionNotificationData(actionIDs);
		return analyzeNotificationIDStatus(status, dObj);
	}

	/**This method is used to inspect and return the notification for which the notification status is changed
	 * 
	 * @param status - value to be compared
	 * @param ruleID - ruleID to find its notification status
	 * @return List<Long>, notificationIDs which need to be changed in DB
	 * @throws DataAccessException
	 */
	public static List<Long> analyzeRuleNotificationIDStatus(int status, Long... ruleID) throws DataAccessException {
		// Same as the action variant, but loads data by rule IDs.
		DataObject dObj = CorrelationConfigDataProvider.getPartialCorrelationRuleActionNotificationData(ruleID);
		return analyzeNotificationIDStatus(status, dObj);
	}
	
	/**It is used to find the notificationID which are needed to be enabled / disabled (based on the status) 
	 * For example: - status is passed as 1 / true -> which only gives the notificationID to be enabled. 
	 * The dataObject is fetched using CorrelationConfigDataProvider 
	 */
	public static List<Long> analyzeNotificationIDStatus(int status, DataObject dataObject) throws DataAccessException {
		// Converts each profile's IS_ENABLED boolean to 1 or 0 and collects the IDs that differ
		// from status. For example, with status 1 a disabled profile maps to 0 and is collected.
		List<Long> changesNeeded  = new ArrayList<Long>();
		Iterator<?> itr = dataObject.getRows("ITSAlertProfileConfigurations");
		while(itr.hasNext()) {
			Row row = (Row)itr.next();
			/*
			 * IS_ENABLED is read as a boolean and compared as 1 / 0
			 */
			Boolean isEnabledValue = (Boolean) row.get("IS_ENABLED");
                        Object notificationStatus = isEnabledValue?1:0;
			if (notificationStatus != null && (((Integer)notificationStatus).intValue() != status)) {
				changesNeeded.add((Long)row.get("ALERT_PROFILE_ID"));
			}
		}
		return changesNeeded;
	}
	
	/**Update the notification status in DB
	 * 
	 * @param notificationIDList - List of notification IDs to be updated
	 * @param status - true to enable, false to disable
	 * @throws DataAccessException
	 */
	public static void updateNotificationActionStatusInDB(List<Long> notificationIDList, boolean status) throws DataAccessException {
		// A null or empty list does nothing; otherwise one update query sets IS_ENABLED to 1 or 0
		// for all IDs at once.
		if (notificationIDList != null && notificationIDList.size() > 0) {
			Criteria criteria = new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"), notificationIDList.toArray(new Long[0]), QueryConstants.IN);
			DataBaseReqestProcessor.executeUpdateQuery("ITSAlertProfileConfigurations", "IS_ENABLED", (status ? 1:0), criteria);
		}
	}
	
	/**
	 * Disables the given notifications, except those still used by an enabled rule
	 * 
	 * @param notificationIDList - The notification IDs to check 
	 * @throws BaseStatusCode
	 * @throws DataAccessException
	 */
	public static void checkAndDisableNotificationStatusInDB(List<Long> notificationIDList) throws BaseStatusCode, DataAccessException {
		// Finds which of the given profiles still belong to an enabled rule through the joined
		// tables. It removes those from the list and disables the rest. The caller's list is
		// changed in place, so it must support remove.
		if (notificationIDList != null && notificationIDList.size() > 0) {
			List<String> tableList = Arrays.asList(new String[] { "CorrRuleInfo","CorrConfiguredActions","CorrActionInfo" , "CorrActionProfileMapping", "ITSAlertProfileConfigurations", "ITSAlertCriteriaExpressions", "ITSAlertVsCriteriaExpressionsMapping"});
			Criteria criteria = new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"), notificationIDList.toArray(new Long[0]), QueryConstants.IN);
			Criteria corrCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "STATUS"), CorrelationConstants.CorrelationStatus.ENABLE.getValue(), QueryConstants.EQUAL);
			criteria = criteria.and(corrCriteria);
			SelectQuery query = QueryConstructor.get(tableList, criteria);
			DataObject dataObject = DBHandler.getPersistenceObject().get(query);
			
			Iterator<?> itr = dataObject.getRows("ITSAlertProfileConfigurations");

			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				// Cast to Long so List.remove removes by value rather than treating the ID as an
				// index.
				notificationIDList.remove((Long)row.get("ALERT_PROFILE_ID"));
			}

			// Only IDs left after removal, those used by no enabled rule, are disabled.
			updateNotificationActionStatusInDB(notificationIDList, false);
		}
	}

    /*
    * Returns true if any configured action in the DataObject uses the given action ID.
    * 
    * Also returns true if the check fails.
    */
    public static boolean checkActionUsedInRules(DataObject dobj, Long actionID) {
		// Checks only the rows held in the given DataObject, not the database.
		try {
			Iterator itr = dobj.getRows("CorrConfiguredActions", new Criteria(new Column("CorrConfiguredActions", "ACTION_ID"), actionID, QueryConstants.EQUAL));
			return itr.hasNext();
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Unable to check if actionID  is used in any rules : "+actionID, e);
			return true;
		}
    }
}
