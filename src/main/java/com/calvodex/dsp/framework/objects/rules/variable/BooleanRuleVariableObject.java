/*
 * Handles a rule variable holding a single true/false value, turning it into a query condition, a
 * stored row and back into a Boolean. Both condition builders read the value from the "values"
 * key, normalize it to the text "true" or "false", and hand it with the condition ID and column
 * name to the inherited SQL or DE condition builder. On save, one DspRuleValues row is added under
 * the rule's mapping ID. On reading back, the stored text is compared case-insensitively with
 * "true", so anything else, including a missing value, comes back as false.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;

import java.util.HashMap;

import org.json.JSONObject;

public class BooleanRuleVariableObject extends RuleVariableObject {

	public BooleanRuleVariableObject(HashMap<String, Object> dataMap) {
		super(dataMap);
	}

	@Override
	public Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception {
		throw new Exception("getCriteriaFromJson not implemented for Boolean Rule variable " + columnName);
	}
	
	@Override
	public String getSQLconditionFromJson(JSONObject jsonData) throws Exception {
		// The value may come as a dropdown-style object, where only an OBJECT_VALUE of exactly "1"
		// means true, or as a plain JSON boolean; for example, {"OBJECT_VALUE":"0"} gives "false"
		// and a bare true gives "true".
		Boolean value;
		if(jsonData.get("values") instanceof JSONObject){
			JSONObject valueObj = (JSONObject) jsonData.get("values");
			value = valueObj.getString("OBJECT_VALUE").equals("1");
		}
		else{
			value = jsonData.getBoolean("values");
		}
		JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
		Long conditionId = (Long) conditionIdObject.getLong("OBJECT_ID");
		// The inherited builder receives text, not a Boolean, so the value is spelled out here.
		String val = (value == true ? "true" : "false");
		return getQueryConditionForSql(conditionId, columnName, val);
	}

	@Override
	public String getDEconditionFromJson(JSONObject jsonData) throws Exception {
		// Same value handling as the SQL variant; only the final builder differs.
		Boolean value;
		if(jsonData.get("values") instanceof JSONObject){
			JSONObject valueObj = (JSONObject) jsonData.get("values");
			value = valueObj.getString("OBJECT_VALUE").equals("1");
		}
		else{
			value = jsonData.getBoolean("values");
		}
		JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
		Long conditionId = (Long) conditionIdObject.getLong("OBJECT_ID");
		String val = (value == true ? "true" : "false");
		return getQueryConditionForDE(conditionId, columnName, val);
	}

	@Override
	public Boolean insertValuesToDB(DataObject dObj, Object values, UniqueValueHolder uniqueMappingID) throws Exception {
		// A non-null value of any type other than String or Boolean still adds a row, holding
		// false; only a null value skips the row and returns false.
		Boolean value = Boolean.FALSE;
		if (values != null) {
			if(values instanceof String) {
				value = ((String) values).equalsIgnoreCase("true")?Boolean.TRUE:Boolean.FALSE;
			} else if (values instanceof Boolean) {
				value = (Boolean) values;
			}
			Row ruleValueRow = new Row("DspRuleValues");
			ruleValueRow.set("RULE_ID", uniqueMappingID);
			ruleValueRow.set("OBJECT_VALUE", value);
			dObj.addRow(ruleValueRow);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public HashMap<String, Object> getRule(JSONObject additionalValue) throws Exception {
		HashMap<String, Object> ruleValue = super.getRule(additionalValue);
		// Adds the option list from getDefaultVariableValues to the inherited rule description
		// under "defaultValues".
		ruleValue.put("defaultValues", getDefaultVariableValues(additionalValue));
		return ruleValue;
	}

	@Override
	public Boolean getRuleValuesFromDB(Long valueMappingID, RuleAdditionalValues ruleAdds) throws Exception {
		Boolean value = Boolean.FALSE;
		// A value that was never stored comes back null here and leaves the result at false.
		String val = RuleVariableUtil.getRuleValueAsString(valueMappingID, null);
		if(val != null) {
			value = val.equalsIgnoreCase("true")?Boolean.TRUE:Boolean.FALSE;
		}
		
		return value;
	}

	@Override
	public Object getRuleValuesForAgent(Long valueMappingID) throws Exception {
		Boolean value = Boolean.FALSE;
		String val = RuleVariableUtil.getRuleValueAsString(valueMappingID, null);
		if(val != null) {
			value = val.equalsIgnoreCase("true")?Boolean.TRUE:Boolean.FALSE;
		}
		
		return value;
	}
	
}
