package com.calvodex.ela.server.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.correlation.common.constants.FieldConstants;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class CorrelationUtil{
	/**
	 * Builds the JSON view of one rule: its info, its configured actions with their groups and
	 * conditions, and FIELD_LINKS. Any exception is printed and the object is returned as filled
	 * so far, so callers can get a partial or empty result instead of an error.
	 */
	public static JSONObject getConfiguredCorrelationRule(Long ruleID, Locale locale, Long userID)
	{
		JSONObject configuredRuleInfo = new JSONObject();
		try {
			DataObject dobj = getCorrelationRuleCompleteData(ruleID);
	    	// The rows are sorted in place first so that every later getRows on these tables walks
	    	// actions, groups and conditions in their stored order, and the JSON arrays keep that
	    	// order.
	    	dobj.sortRows("CorrConfiguredActions", new SortColumn[] {new SortColumn("CorrConfiguredActions", "CONFIG_ORDER", true)});
	    	dobj.sortRows("CorrActionGroups", new SortColumn[] {new SortColumn("CorrActionGroups", "GROUP_ORDER", true)});
	    	dobj.sortRows("CorrActionConditions", new SortColumn[] {new SortColumn("CorrActionConditions", "CONDITION_ORDER", true)});
	    	Row ruleInfo = dobj.getRow("CorrRuleInfo");
	    	// For system-generated rules the stored name is passed through ProductBundle for the
	    	// locale; other rules show it as stored. DESCRIPTION below is handled the same way.
	    	String displayValue = (Boolean)ruleInfo.get("IS_SYSTEMGENERATED") ? ProductBundle.getInstance().getString(locale, (String) ruleInfo.get("RULE_DISPLAY_NAME")) : (String) ruleInfo.get("RULE_DISPLAY_NAME");
	    	JSONObject ruleDetails = new JSONObject();
	    	ruleDetails.put("RULE_NAME", displayValue);
	    	if(ruleInfo.get("DESCRIPTION")!=null) {
	    		displayValue = (Boolean)ruleInfo.get("IS_SYSTEMGENERATED") ? ProductBundle.getInstance().getString(locale, (String) ruleInfo.get("DESCRIPTION")) : (String) ruleInfo.get("DESCRIPTION");
	    		ruleDetails.put("DESCRIPTION",displayValue);
	    	}
	    	
	    	ruleDetails.put("RULE_ID", ruleInfo.get("RULE_ID"));
	    	JSONObject ruleCategory = new JSONObject();
	    	ruleCategory.put("ID", ruleInfo.get("CATEGORY_ID"));
	    	ruleDetails.put("CATEGORY", ruleCategory);
	    	configuredRuleInfo.put("RULE_INFO", ruleDetails);
	    	JSONArray actionList = new JSONArray();
	    	JSONObject fieldLinks = new JSONObject();
	    	
	    	Iterator<?> itr = dobj.getRows("CorrConfiguredActions");
	    	while(itr.hasNext())
	    	{
	    		Row configuredAction = (Row) itr.next();
	    		Row actionInfo = dobj.getRow("CorrActionInfo", new Criteria(Column.getColumn("CorrActionInfo", 
	    				"ACTION_ID"), configuredAction.get("ACTION_ID"), 0));
	    		Row actionDynamics = dobj.getRow("CorrActionDynamics", new Criteria(Column.getColumn("CorrActionDynamics", "ACTION_CONFIG_ID"), configuredAction.get("CONFIG_ID"), 0));
	    		Boolean isCustomAction = !(Boolean)actionInfo.get("IS_SYSTEMGENERATED");
	    		// Reads every row of the chosen field table in dobj, not only rows tied to this
	    		// action, so actions of the same kind get the same list.
	    		JSONArray fields = getCorrelationActionFieldsDetails(dobj, isCustomAction, locale);
	    		JSONArray groups = new JSONArray();
	    		Iterator<?> groupItr = dobj.getRows("CorrActionGroups", new Criteria(Column.getColumn("CorrActionGroups", "ACTION_CONFIG_ID"), configuredAction.get("CONFIG_ID"), 0));
	    		while(groupItr.hasNext())
	    		{
	    			Row groupRow = (Row) groupItr.next();
	    			Iterator<?> conditionItr = dobj.getRows("CorrActionConditions", new Criteria(Column.getColumn("CorrActionConditions", "GROUP_ID"), groupRow.get("GROUP_ID"), 0));
	    			// Conditions of a hidden group are still read, so type 2 conditions still add
	    			// to FIELD_LINKS; only the CONDITIONS and group entries are left out.
	    			Boolean isHidden = (Integer)groupRow.get("REPRESENTATION_TYPE")==1;
	    			JSONArray conditions = new JSONArray();
	    			while(conditionItr.hasNext())
	    			{
	    				Row conditionInfo = (Row) conditionItr.next();
	    				SelectQuery query =new SelectQueryImpl(Table.getTable("NoSqlIndexCriteria"));
	    				query.addSelectColumn(Column.getColumn(null, "*"));
	    				query.setCriteria(new Criteria(Column.getColumn("NoSqlIndexCriteria", "OPERATION"), conditionInfo.get("OPERATION"),0));
	    	    		// One extra database read per condition, to find the TYPE of its
	    	    		// OPERATION.
	    	    		DataObject operationData = PersistenceDBUtil.getPersistence().get(query);
	    	    		Row conditionType = operationData.getFirstRow("NoSqlIndexCriteria");
	    	    		Integer type = (Integer)conditionType.get("TYPE");
	    				Object criteriaString1=null;
	    				Object criteriaString2=null;  
	    				// Only types 0, 2 and 3 set anything here; for any other type both
	    				// criteria values stay null.
	    				switch(type)
	    				{
	    					// string comparison
	    					case 0:
	    					{
	    						Row comparisonRow = dobj.getRow("CorrCondnComparisons", new Criteria(Column.getColumn("CorrCondnComparisons", "CONDITION_ID"), conditionInfo.get("CONDITION_ID"), 0));
	    						criteriaString1 = comparisonRow.get("CRITERIA_STRING");
	    						break;
	    					}
	    					// comparison with fields of other actions
	    					case 2:
	    					{
	    						Iterator<?> linkedRows = dobj.getRows("CorrConditionLinkedFields", new Criteria(Column.getColumn("CorrConditionLinkedFields", "CONDITION_ID"), conditionInfo.get("CONDITION_ID"), 0));
	    						// FIELD_LINKS is keyed by this action's CONFIG_ID, then FIELD_ID,
	    						// then the linked action's CONFIG_ID as strings. A later link to
	    						// the same linked action replaces the earlier one.
	    						String actionUID = configuredAction.get("CONFIG_ID").toString();
	    						String fieldID = conditionInfo.get("FIELD_ID").toString();
	    						if(!fieldLinks.has(actionUID))
	    						{
	    							fieldLinks.put(actionUID, new JSONObject());
	    						}
	    						if(!fieldLinks.getJSONObject(actionUID).has(fieldID))
	    						{
	    							fieldLinks.getJSONObject(actionUID).put(fieldID, new JSONObject());
	    						}
	    						
	    						while(linkedRows.hasNext())
	    						{
	    							Row row = (Row) linkedRows.next();
	    							String linkedAction = row.get("LINKED_ACTION_CONFIG_ID").toString();
	    							String linkedFieldID = row.get("LINKED_FIELD_ID").toString();
	    							Boolean isImplied = (Boolean)row.get("IS_IMPLIED");
	    							JSONObject linkedObj = new JSONObject();
	    							linkedObj.put("fieldId", linkedFieldID);
	    							Row fieldRow = dobj.getRow("NoSqlIndexFields", new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), row.get("LINKED_FIELD_ID"), 0));
	    							linkedObj.put("fieldName", ProductBundle.getInstance().getString(locale, (String)fieldRow.get("FIELD_DISPLAY_NAME")));
	    							linkedObj.put("isImplied", isImplied);
	    							fieldLinks.getJSONObject(actionUID).getJSONObject(fieldID).put(linkedAction, linkedObj);
	    						}
	    						break;
	    					}
	    					// range comparison
	    					case 3:
	    					{
	    						Row rangeComparisonRow = dobj.getRow("corrRangeCondnComparisons", new Criteria(Column.getColumn("corrRangeCondnComparisons", "CONDITION_ID"), conditionInfo.get("CONDITION_ID"), 0));
	    						criteriaString1 = rangeComparisonRow.get("FROM_CRITERIA_STRING");
	    						criteriaString2 = rangeComparisonRow.get("TO_CRITERIA_STRING");
	    						break;
	    					}
	    				}
	    				if(!isHidden){	
		    				JSONObject condition = new JSONObject();
		    				condition.put("FIELD_ID", conditionInfo.get("FIELD_ID"));
		    				condition.put("LINK_TO_PREV", conditionInfo.get("LINK_TO_PREV"));
		    				condition.put("OPERATION", conditionInfo.get("OPERATION"));
			                // Operations 6 and 55 are written with two criteria values, all others
			                // with one. Only type 3 fills the second value, and org.json drops a
			                // key whose value is null, so CRITERIA_STRING_2 is absent for other
			                // types.
			                if(((Integer)conditionInfo.get("OPERATION")==6) ||((Integer)conditionInfo.get("OPERATION")==55)){
			                	condition.put("CRITERIA_STRING_1", criteriaString1);
			                	condition.put("CRITERIA_STRING_2", criteriaString2);
			                }else{
		    				    condition.put("CRITERIA_STRING", criteriaString1);
			                }
		    				condition.put("TYPE", type);
		    				conditions.put(condition);
	    				}
	    			}
	    			if(!isHidden){	
	    			
	        			JSONObject groupInfo = new JSONObject();
	        			groupInfo.put("CONDITIONS", conditions);
	        			groupInfo.put("LINK_TO_PREV", groupRow.get("LINK_TO_PREV"));
	        			groups.put(groupInfo);
	    			}
	    		}
	    		JSONObject actionData = new JSONObject();
	    		actionData.put("CONFIG_ID", configuredAction.get("CONFIG_ID"));
	    		String description = (String) actionInfo.get("DESCRIPTION");
	    		// Falls back to DISPLAY_NAME when the action has no description; system-generated
	    		// text is then resolved through ProductBundle for the locale.
	    		if(description==null)
	       			description = (String) actionInfo.get("DISPLAY_NAME");
	    		actionData.put("DESCRIPTION", (Boolean)actionInfo.get("IS_SYSTEMGENERATED") ? ProductBundle.getInstance().getString(locale, description) : description);
	    		actionData.put("ACTION_ID", configuredAction.get("ACTION_ID"));
	    		actionData.put("FOLLOWEDBY_TIME", actionDynamics.get("FOLLOWEDBY_TIME"));
	    		actionData.put("THRESHOLD_HITS", actionDynamics.get("THRESHOLD_HITS"));
	    		actionData.put("THRESHOLD_TIME", actionDynamics.get("THRESHOLD_TIME"));
	    		actionData.put("FIELDS", fields);
	    		actionData.put("GROUPS", groups);
	    		actionList.put(actionData);
	    	}
	    	configuredRuleInfo.put("ACTIONS", actionList);
	    	configuredRuleInfo.put("FIELD_LINKS", fieldLinks);
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
		return configuredRuleInfo;
	}
	
	/**
	 * System actions list their rows in CorrActionCondnFields keyed by CONDN_FIELD_ID; custom
	 * actions list every NoSqlIndexFields row keyed by FIELD_ID. Errors are thrown to the caller.
	 */
	private static JSONArray getCorrelationActionFieldsDetails(DataObject dobj, Boolean isCustomAction, Locale locale) throws Exception {
		JSONArray fields = new JSONArray();
		String tableName = "CorrActionCondnFields";
		String fieldColumnName = "CONDN_FIELD_ID";
		if(isCustomAction){
			tableName = "NoSqlIndexFields";
			fieldColumnName = "FIELD_ID";
		}
		Iterator<?> subInnerIter = dobj.getRows(tableName);
		while(subInnerIter.hasNext()) {
			Row subRow = (Row) subInnerIter.next();
			JSONObject field = new JSONObject();
			// The sort comes before the criteria read so those rows are returned in
			// CRITERIA_ORDER.
			dobj.sortRows("NoSqlIndexCriteria", new SortColumn[] {new SortColumn("NoSqlIndexCriteria", "CRITERIA_ORDER", true)});
			Iterator<?> conditionRow = dobj.getRows("NoSqlIndexCriteria", new Criteria(Column.getColumn("NoSqlIndexCriteriaFields", "FIELD_ID"), subRow.get(fieldColumnName), 0));
			// Stays 0 unless the field has a data handler and no IS_NUMERIC value, in which case
			// it becomes 4 before being passed to getFieldCondition.
			int type = 0;
			if(subRow!=null && (subRow.get("DATA_HANDLER_METHOD")!=null)) {
					// the field's values come from the named FieldConstants method
					FieldConstants instence = FieldConstants.getInstence();
					// DATA_HANDLER_METHOD must name a public no-argument method on FieldConstants
					// that returns JSON array text. Any other name throws NoSuchMethodException, a
					// non-String result throws ClassCastException, and text that is not an array
					// fails in JSONArray.
					String values = (String) instence.getClass().getMethod((String) subRow.get("DATA_HANDLER_METHOD")).invoke(instence);
					field.put("VALUES", new JSONArray(values)); 
						if( subRow.get("IS_NUMERIC") != null){
							field.put("IS_NUMERIC", subRow.get("IS_NUMERIC")); 
					}
						else
							type = 4;
					}
			if(isCustomAction){
				// Custom actions take both flags from the one CUSTOM_COMPARISON_ALLOWED column.
				field.put("IS_SHARE_ALLOWED", subRow.get("CUSTOM_COMPARISON_ALLOWED"));
				field.put("IS_UNIQUE_ALLOWED", subRow.get("CUSTOM_COMPARISON_ALLOWED"));
			} else {
				field.put("IS_SHARE_ALLOWED", subRow.get("SHAREDACTION_ALLOWED"));
				field.put("IS_UNIQUE_ALLOWED", subRow.get("UNIQUEACTION_ALLOWED"));
			}
			field.put("FIELD_CONDITION", getFieldCondition(conditionRow, subRow.get(fieldColumnName), dobj, type));
			field.put("ID", subRow.get(fieldColumnName));
			Criteria fieldCrit = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), subRow.get(fieldColumnName), 0);
			// subRow is replaced only after all reads of its own columns; from here it is the
			// NoSqlIndexFields row, used for the display name.
			subRow = dobj.getRow("NoSqlIndexFields", fieldCrit);
			field.put("NAME", ProductBundle.getInstance().getString(locale, subRow.get("FIELD_DISPLAY_NAME").toString()));
			fields.put(field);
		}
		return fields;
	}
	
	/**
	 * Returns the first CorrRuleInfo row for the ID.
	 */
	public static Row getCorrelationInfo(Object ruleID) throws DataAccessException{
		Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0);
		return PersistenceDBUtil.getPersistence().get("CorrRuleInfo", ruleCriteria).getFirstRow("CorrRuleInfo");
	}
	
	public static DataObject getCorrelationAlertDO(Long ruleID) throws DataAccessException{
		SelectQuery query = new SelectQueryImpl(new Table("CorrRuleInfo"));
		query.addSelectColumn(new Column("CorrRuleInfo", "*"));
		query.addSelectColumn(new Column("CorrNotificationMapping", "*"));
		query.addSelectColumn(new Column("AlertsCreatedFromProfilePerDay", "*"));
		query.addJoin(new Join("CorrRuleInfo", "CorrNotificationMapping",	
				new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 1));
		query.addJoin(new Join("CorrNotificationMapping", "NotificationType",	
				new String[] {"NOTIFID"}, new String[] {"NOTIFID"}, 1));
		// NotificationType is joined only to reach AlertsCreatedFromProfilePerDay through NOTIFID
		// = ALERT_PROFILE_ID; its own columns are not selected.
		query.addJoin(new Join("NotificationType", "AlertsCreatedFromProfilePerDay", 
				new String[] {"NOTIFID"}, new String[] {"ALERT_PROFILE_ID"}, 1));
		Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0);
		query.setCriteria(ruleCriteria);
		return DataAccess.get(query);
	}
	
	/**
	 * Loads one rule with its actions, dynamics, groups, conditions, comparisons, linked fields
	 * and notification mappings.
	 */
	public static DataObject getCorrelationRuleCompleteData(Long ruleID) throws DataAccessException
	{
		List<String> tableList = Arrays.asList(new String[]{"CorrRuleInfo", "CorrConfiguredActions",
				"CorrActionInfo", "CorrActionDynamics"});
    	Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0);
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
    	selectQuery.addSelectColumn(Column.getColumn(null,"*"));
    	List joinList = QueryConstructor.getJoins(tableList);
    	for(Object join : joinList){
    		selectQuery.addJoin((Join)join);
    	}
    	
    	selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionGroups",
				new String[] {"CONFIG_ID"}, new String[] {"ACTION_CONFIG_ID"},
				1));
    	
    	selectQuery.addJoin(new Join("CorrActionGroups","CorrActionConditions",
				new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"},
				1));
    	
		selectQuery.addJoin(new Join("CorrActionConditions","CorrCondnComparisons",
				new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
				1));
		
		selectQuery.addJoin(new Join("CorrActionConditions","corrRangeCondnComparisons",
				new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
				1));
		
		
		selectQuery.addJoin(new Join("CorrActionConditions","CorrCondnUniqueConstrain",
				new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
				1));
		
		selectQuery.addJoin(new Join("CorrActionConditions","CorrConditionLinkedFields",
				new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
				1));
		selectQuery.addJoin(new Join("CorrRuleInfo","CorrNotificationMapping",
				new String[] {"RULE_ID"}, new String[] {"RULE_ID"},
				1));
    	selectQuery.setCriteria(ruleCriteria);
    	DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
    	// Each action's type-specific rows are merged in. getCorrelationActionFieldsDetails reads
    	// NoSqlIndexFields, CorrActionCondnFields and NoSqlIndexCriteria, which this query does
    	// not name, so it depends on this merge.
    	Iterator actionIter = dobj.getRows("CorrActionInfo");
		while(actionIter.hasNext())
		{
			Row actionRow = (Row)actionIter.next();
			dobj.merge(getActionViewDataBasedOnActionType(!(Boolean)actionRow.get("IS_SYSTEMGENERATED"), (Long)actionRow.get("ACTION_ID"), null));
		}
        return dobj;
	}
	
	public static DataObject getCompleteCorrelationRuleActionNotifData(Long ruleID, int ruleType) throws DataAccessException{
		// Wraps the single ID; a null ID gives every rule of the type.
		return getCompleteCorrelationRuleActionNotifData(ruleType, new Long[]{ruleID});
	}
	
	
	public static DataObject getCompleteCorrelationRuleActionNotifData(int ruleType, Long... ruleID) throws DataAccessException{
    	List<String> tableList = Arrays.asList(new String[]{"CorrRuleInfo", "CorrConfiguredActions",
                    "CorrActionInfo", "CorrActionProfileMapping", "NotificationType"});
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
    	Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), ruleType, 0);
    	selectQuery.setCriteria(criteria);
    	// With no IDs, or a null first ID, only the TYPE filter applies and all rules of that type
    	// are loaded.
    	if((ruleID != null) && (ruleID.length > 0) && (ruleID[0] != null))	{
            // Adds the rule-ID filter to the TYPE filter, restricting the result to the given rule
            // IDs.
            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 8)));
        }
        

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        List joinList = QueryConstructor.getJoins(tableList);
        
        for(Object join : joinList) {
        	selectQuery.addJoin((Join)join);
        }
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionDynamics",
                new String[] {"CONFIG_ID"}, new String[] {"ACTION_CONFIG_ID"},
                1));
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionGroups",
                new String[] {"CONFIG_ID"}, new String[] {"ACTION_CONFIG_ID"},
                1));
        selectQuery.addJoin(new Join("CorrActionGroups", "CorrActionConditions",
                new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"},
                1));
        selectQuery.addJoin(new Join("CorrActionConditions", "CorrCondnComparisons",
                new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
                1));
        selectQuery.addJoin(new Join("CorrActionConditions", "corrRangeCondnComparisons",
                new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
                1));
        selectQuery.addJoin(new Join("CorrActionConditions", "CorrCondnUniqueConstrain",
                new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
                1));
        selectQuery.addJoin(new Join("CorrActionConditions", "CorrConditionLinkedFields",
                new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
                1));
        
        DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery); 
        Iterator actionIter = dobj.getRows("CorrActionInfo");
        while(actionIter.hasNext()) {
            Row actionRow = (Row)actionIter.next();
            Criteria actionCriteria = null;
            SelectQuery actionQuery = null;
            // System-generated actions load only their own condition fields with index-field and
            // associated-field data. Custom actions leave actionCriteria null and load every
            // NoSqlIndexFields row, merged once per custom action.
            if((Boolean)actionRow.get("IS_SYSTEMGENERATED")) {
                actionQuery = new SelectQueryImpl(new Table("CorrActionCondnFields"));
                actionQuery.addJoin(new Join("CorrActionCondnFields", "NoSqlIndexFields", new String[] {"CONDN_FIELD_ID"}, new String[] {"FIELD_ID"}, 1));
                actionQuery.addJoin(new Join("CorrActionCondnFields", "CorrAssociatedFieldsInfo", new String[] {"FIELD_CONFIG_ID"}, new String[] {"FIELD_CONFIG_ID"}, 1));
                actionCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionRow.get("ACTION_ID"), 0);
            } else {
                // custom actions use all index fields
                actionQuery = new SelectQueryImpl(new Table("NoSqlIndexFields"));
            }
            actionQuery.setCriteria(actionCriteria);
            actionQuery.addSelectColumn(Column.getColumn(null, "*"));
            dobj.merge(PersistenceDBUtil.getPersistence().get(actionQuery));
        }
        return dobj;
    }
	
	public static DataObject getPartialCorrelationRuleActionNotifData(Long... ruleID) throws DataAccessException{
		List<String> tableList = Arrays.asList(new String[]{"CorrRuleInfo", "CorrConfiguredActions",
                "CorrActionInfo", "CorrActionProfileMapping", "NotificationType"});
		Criteria criteria = null;
		// With no IDs the criteria stay null and rows for all rules are returned.
		if((ruleID != null) && (ruleID.length > 0)){
			criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 8);
		}
		return PersistenceDBUtil.getPersistence().get(tableList, criteria);
	}
	
	public static DataObject getPartialCorrelationActionNotifData(Long... actionIds) throws DataAccessException{
		List<String> tableList = Arrays.asList(new String[]{"CorrActionInfo",
                "CorrActionProfileMapping", "NotificationType"});
		Criteria criteria = null;
		// With no IDs the criteria stay null and rows for all actions are returned.
		if((actionIds != null) && (actionIds.length > 0)){
			criteria = new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionIds, 8);
		}
		return PersistenceDBUtil.getPersistence().get(tableList, criteria);
	}
	
	public static DataObject getCorrelationRuleInfoDO(Long... ruleID) throws DataAccessException{
		// No empty-array check here; the IDs are passed to the criteria as given.
		Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 8);
		return PersistenceDBUtil.getPersistence().get(Arrays.asList(new String[]{"CorrRuleInfo", "CorrRuleCategory"}), ruleCriteria);
	}
}
