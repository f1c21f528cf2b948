/*
 * Handles a single-choice dropdown rule variable, from query condition through storage and back to
 * the full option map. The DE condition path builds its own match or negated-match clause for the
 * confidence-level variable and passes all other variables to the inherited builder. Saving keeps
 * the chosen OBJECT_VALUE as a Long in one DspRuleValues row. Both read methods look up the stored
 * text among the variable's dropdown options and return the matching option's map. getRule
 * preselects the IS_DEFAULT option only for input type 17.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class DropDownRuleVariableObject extends RuleVariableObject {

	public DropDownRuleVariableObject(HashMap<String, Object> dataMap) {
		super(dataMap);
	}

	@Override
	public Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception {
		throw new Exception("getCriteriaFromJson not implemented for dropdown rule variable " + columnName);
	}

	@Override
	public String getSQLconditionFromJson(JSONObject jsonData) throws Exception {
		throw new Exception("getSQLconditionFromJson not implemented for dropdown rule variable " + columnName);
	}

	@Override
	public String getDEconditionFromJson(JSONObject jsonData) throws Exception {
		String queryCriteria = null;
		JSONObject valueObj = (JSONObject) jsonData.get("values");
		String value = valueObj.get("OBJECT_VALUE").toString();
		JSONObject variableIdObject = jsonData.getJSONObject("variableID");
		String variableName = variableIdObject.getString("OBJECT_NAME");
		// The variable is recognised by the OBJECT_NAME inside "variableID"; this branch always
		// returns, so the generic path below never runs for it.
		if (variableName.equals("fap.risk_analysis.config.edit_incident.criteria.confidence_level")) {
			JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
			Long conditionId = (Long) conditionIdObject.getLong("OBJECT_ID");
			// Condition 1 yields a match clause and condition 2 the same clause prefixed with "-";
			// for example, column "level" with condition 2 gives "-( level: ( v ) )", where v is
			// the converted value, and any other condition ID returns null.
			if (conditionId.equals(1L)) {
				queryCriteria = "( " + columnName + ": ( " + convertValueForJsonColumn(value) + " ) )";
			} else if (conditionId.equals(2L)) {
				queryCriteria = "-( " + columnName + ": ( " + convertValueForJsonColumn(value) + " ) )";
			}
			return queryCriteria;
		}
		if (value != null) {
			JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
			Long conditionId = (Long) conditionIdObject.getLong("OBJECT_ID");
			// Every other dropdown variable passes the raw OBJECT_VALUE text to the inherited DE
			// builder.
			return getQueryConditionForDE(conditionId, columnName, value);
		}
		return queryCriteria;
	}

	@Override
	public Boolean insertValuesToDB(DataObject dObj, Object values, UniqueValueHolder uniqueMappingID) throws Exception {
		Long inputCount = -1L;
		if (values != null) {
			// The caller must pass a JSONObject; a missing OBJECT_VALUE returns false with no row,
			// and a non-numeric one makes getLong throw.
			JSONObject valuesMap = (JSONObject) values;
			if (valuesMap.has("OBJECT_VALUE")) {
				inputCount = valuesMap.getLong("OBJECT_VALUE");
			}
			else {
				return Boolean.FALSE;
			}
			Row ruleValueRow = new Row("DspRuleValues");
			ruleValueRow.set("RULE_ID", uniqueMappingID);
			ruleValueRow.set("OBJECT_VALUE", inputCount);
			dObj.addRow(ruleValueRow);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public HashMap<String, Object> getRule(JSONObject additionalValue) throws Exception {
		HashMap<String, Object> ruleValue = super.getRule(additionalValue);
		ArrayList values = getDefaultVariableValues(additionalValue);
		ruleValue.put("defaultValues", values);
		if (((Long) ruleValue.get("inputType")).equals(17L)) {
			Iterator iterator = values.iterator();
			while (iterator.hasNext()) {
				HashMap<String, Object> valueMap = (HashMap<String, Object>) iterator.next();
				// Every option needs a Boolean IS_DEFAULT; when several are flagged, the last one
				// becomes "values".
				if (((Boolean) valueMap.get("IS_DEFAULT")) == true) {
					ruleValue.put("values", valueMap);
				}
			}
		}
		return ruleValue;
	}

	@Override
	public Object getRuleValuesFromDB(Long valueMappingID, RuleAdditionalValues ruleAdds) throws Exception {
		HashMap<String, Object> value = new HashMap<String, Object>();
		String input = "";
		input = RuleVariableUtil.getRuleValueAsString(valueMappingID, null);
		ArrayList<HashMap<String, Object>> defaultValues = RuleVariableUtil.getRuleVariableDropDownValues(getVariableID());
		if (defaultValues != null) {
			for (HashMap<String, Object> periodValue : defaultValues) {
				// The match uses equals against the stored text, so options with non-String
				// OBJECT_VALUE never match; when nothing matches, the method returns an empty map.
				if (periodValue.get("OBJECT_VALUE").equals(input)) {
					value.putAll(periodValue);
				}
			}
		}
		return value;
	}

	@Override
	public Object getRuleValuesForAgent(Long valueMappingID) throws Exception {
		HashMap<String, Object> value = new HashMap<String, Object>();
		String input = "";
		// Same lookup as getRuleValuesFromDB, so a change to one belongs in both.
		input = RuleVariableUtil.getRuleValueAsString(valueMappingID, null);
		ArrayList<HashMap<String, Object>> defaultValues = RuleVariableUtil.getRuleVariableDropDownValues(getVariableID());
		if (defaultValues != null) {
			for (HashMap<String, Object> periodValue : defaultValues) {
				if (periodValue.get("OBJECT_VALUE").equals(input)) {
					value.putAll(periodValue);
				}
			}
		}
		return value;
	}
}
