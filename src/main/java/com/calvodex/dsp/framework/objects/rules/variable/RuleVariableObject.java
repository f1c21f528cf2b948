/*
 * Base for rule variables: the constructor copies a variable's metadata and its condition list out
 * of a map, and subclasses turn JSON rule input into SQL or data-engine query strings, store
 * values and read them back. getQueryConditionForSql and getQueryConditionForDE fill the
 * $(condtionName) and $(conditionValue) placeholders of templates that RuleVariableUtil chooses by
 * condition id. getConditionId and getConditionMap also search the condition list by
 * VARIABLE_CONDITION_ID.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;
import com.calvodex.dsp.framework.objects.dataengine.DspDRGeneralQueryParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RuleVariableObject {

	protected Long	defaultConditionId			= null;
	protected String					variableName				= null;
	protected Long						variableID					= null;
	protected String					variableDisplayName			= null;
	protected Long						inputType					= null;
	protected String					columnName					= null;
	protected Boolean					isVisible					= null;
	/**
	 * Holds one map per condition; OBJECT_ID is read for the default fallback and
	 * VARIABLE_CONDITION_ID for lookups, and the getters and getRule hand the list out as is.
	 */
	protected ArrayList<HashMap<String, Object>>	conditonList				= new ArrayList<>();

	protected static final Logger		LOGGER						= Logger.getLogger("com.adventnet");

	public RuleVariableObject(HashMap<String, Object> dataMap) {
		initializeValue(dataMap);
	}

	private void initializeValue(Map<String, Object> dataMap) {
		// Each key is cast directly, so a value of another type, for example an Integer
		// VARIABLE_ID, throws ClassCastException here.
		variableID = (Long) dataMap.get("VARIABLE_ID");
		variableName = (String) dataMap.get("VARIABLE_NAME");
		variableDisplayName = (String) dataMap.get("VARIABLE_DISPLAY_NAME");
		inputType = (Long) dataMap.get("INPUT_TYPE");
		columnName = (String) dataMap.get("COLUMN_NAME");
		isVisible = (Boolean) dataMap.get("IS_VISIBLE");
		getConditionList(dataMap);
	}

	private void getConditionList(Map<String, Object> dataMap) {
		if ((dataMap != null) && dataMap.containsKey("conditions")) {
			// Entries are appended to the existing list, not swapped in for it; without a
			// "conditions" key the list stays empty.
			ArrayList<HashMap<String, Object>> conditions = (ArrayList<HashMap<String, Object>>) dataMap.get("conditions");
			conditonList.addAll(conditions);
		}
		if (dataMap != null && dataMap.containsKey("DEFAULT_CONDITION")) {
			defaultConditionId = (Long) dataMap.get("DEFAULT_CONDITION");
			// No explicit default: fall back to the first condition
			if (defaultConditionId == null) {
				// With an empty condition list, get(0) throws IndexOutOfBoundsException; if
				// DEFAULT_CONDITION is absent altogether, defaultConditionId stays null.
				HashMap<String, Object> conditionMap = conditonList.get(0);
				defaultConditionId = (Long) conditionMap.get("OBJECT_ID");
			}
		}
	}

	public HashMap<String, Object> getRule(JSONObject additionalValue) throws Exception {
		HashMap<String, Object> ruleValue = new HashMap<>();
		ruleValue.put("variableName", variableName);
		ruleValue.put("variableID", variableID);
		ruleValue.put("variableDisplayName", variableDisplayName);

		// The list itself goes into the map, so a caller that changes it changes this object's
		// conditions.
		ruleValue.put("defaultCondtions", conditonList);
		ruleValue.put("defaultCondtionId", defaultConditionId);
		ruleValue.put("inputType", inputType);
		return ruleValue;
	}

	public abstract Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception;

	public abstract String getSQLconditionFromJson(JSONObject jsonData) throws Exception;
	
	public abstract String getDEconditionFromJson(JSONObject jsonData) throws Exception;

	public abstract Boolean insertValuesToDB(DataObject dObj, Object values, UniqueValueHolder uniqueMappingID) throws Exception;

	public abstract Object getRuleValuesFromDB(Long valueMappingID, RuleAdditionalValues ruleAdds) throws Exception;
	
	public abstract Object getRuleValuesForAgent(Long valueMappingID) throws Exception;
	
	

	protected String getQueryConditionForSql(Long conditionId, String conditionName, Object value) {
		String query = null;
		// Any null argument gives null rather than a condition; e.g. id 10, name "SIZE" and value
		// 500 give "( SIZE > '500' )". An id without an SQL template yields null syntax, and the
		// replace below then throws NullPointerException.
		if (conditionId == null || conditionName == null || value == null) {
			return null;
		}
		query = RuleVariableUtil.getConditionSyntaxForSQL(conditionId);
		query = query.replace("$(condtionName)",conditionName);
		query = query.replace("$(conditionValue)",value.toString());
		return query;
	}
	
	protected String getQueryConditionForDE(Long conditionId, String conditionName, Object value) {
		String query = null;
		if (conditionId == null || conditionName == null || value == null) {
			return null;
		}
		Boolean isNumber = Boolean.FALSE;
		// Only a boxed Long or Integer counts as a number, so a numeric String or an array takes a
		// non-numeric branch.
		if(value instanceof Long || value instanceof Integer){
			isNumber = Boolean.TRUE;
		}
		if(conditionId == 18){
			// Range condition: value holds the lower and upper bound
			query = RuleVariableUtil.getConditionSyntaxForDE(conditionId, isNumber);
			query = query.replace("$(condtionName)",conditionName);
			// The value must be a Long array with at least two elements; {10, 20} gives "( col
			// :>10 AND col :<20 )". Replacing $(conditionValue) first leaves $(conditionValue2)
			// intact, because the character after "conditionValue" there is 2, not the closing
			// parenthesis.
			Long[] valueArr=(Long[])value;
			String parsedArrValue1 = valueArr[0].toString();
			String parsedArrValue2 = valueArr[1].toString();
			query = query.replace("$(conditionValue)",parsedArrValue1);
			query = query.replace("$(conditionValue2)",parsedArrValue2);
		}
		else if(conditionId == 19 || conditionId == 20){
			JSONArray multiValues = (JSONArray) value;
			// The caller's JSONArray is rewritten in place, with each element wrapped for a
			// wildcard match inside quoted JSON text, before the elements are joined with "OR".
			for(int i=0;i<multiValues.length();i++){
				multiValues.put(i, convertValueForJsonColumn(multiValues.get(i)));
			}
			query = RuleVariableUtil.getConditionSyntaxForDE(conditionId, isNumber);
			String parsedValue = DspDRGeneralQueryParser.parseJSONArrayToLogicalOperator(multiValues, "OR", true, false);
			query = query.replace("$(condtionName)",conditionName);
			query = query.replace("$(conditionValue)",parsedValue);
		}
		else{
			String parsedValue = value.toString();
			if(isNumber){
				query = RuleVariableUtil.getConditionSyntaxForDE(conditionId, isNumber);
				// Lucene escaping puts a backslash before query syntax characters such as the
				// minus sign, so -5 becomes \-5; spaces, which escape leaves alone, are escaped
				// next.
				parsedValue = QueryParser.escape(parsedValue);
				parsedValue = parsedValue.replace(" ", "\\ ");
				query = query.replace("$(condtionName)",conditionName);
				query = query.replace("$(conditionValue)",parsedValue);
			}
			else if(value instanceof JSONArray){
				query = RuleVariableUtil.getConditionSyntaxForDE(conditionId, isNumber);
				parsedValue = DspDRGeneralQueryParser.parseJSONArrayToLogicalOperator((JSONArray) value, "OR", true, true);
				query = query.replace("$(condtionName)",conditionName);
				query = query.replace("$(conditionValue)",parsedValue);
			}
			else{
				// Plain text values skip the template, and DRQuery builds the clause from the
				// operator code mapped to the condition id.
				Integer operator = RuleVariableUtil.getDEOperator(conditionId);
				parsedValue = DspDRGeneralQueryParser.escapeOperatorInQueryValues(parsedValue);
				query = DRQuery.buildSingleQueryClauseStr(conditionName, parsedValue, operator, false, true);
			}
		}
		
		return query;
	}

	public Long getInputType() {
		return inputType;
	}

	public Long getVariableID() {
		return variableID;
	}

	public String getVariableDisplayName() {
		return variableDisplayName;
	}

	public ArrayList<HashMap<String, Object>> getConditonList() {
		return conditonList;
	}
	
	public Boolean isVisible(){
		return isVisible;
	}

	public Long getDefaultConditionId() {
		return defaultConditionId;
	}

	public ArrayList<HashMap<String, Object>> getDefaultVariableValues(JSONObject additionalValue) throws Exception {
		return RuleVariableUtil.getRuleVariableDropDownValues(variableID);
	}

	public Long getConditionId(Long variableConditionID) throws Exception {
		if (variableConditionID == null) {
			throw new Exception("Variable condition Id not found");
		}

		Long conditionID = null;
		for (HashMap<String, Object> conditonMap : conditonList) {
			// Returns the stored id equal to the argument, and the last match wins. equals
			// compares boxed types, so an Integer entry never matches a Long argument, and no
			// match throws.
			if (conditonMap.containsKey("VARIABLE_CONDITION_ID") && conditonMap.get("VARIABLE_CONDITION_ID").equals(variableConditionID)) {
				conditionID = (Long) conditonMap.get("VARIABLE_CONDITION_ID");
			}
		}
		if (conditionID == null) {
			throw new Exception("Invalid variable condition id");
		}
		return conditionID;
	}

	public HashMap<String, Object> getConditionMap(Long variableconditionID) throws Exception {
		HashMap<String, Object> conditionMap = new HashMap<>();

		if ((getConditonList() != null) && !getConditonList().isEmpty()) {

			for (int index = 0; index < getConditonList().size(); index++) {
				HashMap<String, Object> valMap = getConditonList().get(index);
				// Returns the matching map itself, not a copy, and the last match wins; with no
				// match or an empty list a new empty map comes back.
				if (valMap.containsKey("VARIABLE_CONDITION_ID") && valMap.get("VARIABLE_CONDITION_ID").equals(variableconditionID)) {
					conditionMap = valMap;
				}
			}
		}
		return conditionMap;
	}
	
	protected String convertValueForJsonColumn(Object value){
		// The Java literal puts a backslash and a quote on each side of the value and stars
		// outside them, so abc becomes *\"abc\"*.
		return ("*\\\""+value.toString()+"\\\"*");
	}
}
