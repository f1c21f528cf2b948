/*
 * Handles a business-hour rule variable whose value is one entry picked from the variable's
 * dropdown options. The SQL path parses the chosen OBJECT_VALUE as an integer and passes it to
 * CriteriaUtil.getBusinessSearchCriteria, which builds the condition text. Saving stores that
 * OBJECT_VALUE as a Long in a DspRuleValues row. Loading reads the stored text and returns the
 * full option map whose OBJECT_VALUE matches it. getRule marks the option flagged IS_DEFAULT as
 * the preselected value.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;
import com.calvodex.dsp.framework.objects.datatable.querybuilder.sql.CriteriaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class BusinessHourRuleVariableObject extends RuleVariableObject {

	public BusinessHourRuleVariableObject(HashMap<String, Object> dataMap) {
		super(dataMap);
	}

	@Override
	public Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception {
		throw new Exception("getCriteriaFromJson not implemented for Business Hour rule variable " + columnName);
	}

	@Override
	public String getSQLconditionFromJson(JSONObject jsonData) throws Exception {
		String queryCriteria = null;
		// The "values" entry must be a JSONObject; any other type makes this cast throw.
		JSONObject valueObj = (JSONObject) jsonData.get("values");
		String value = valueObj.get("OBJECT_VALUE").toString();
		if(value != null) {
			// A non-numeric OBJECT_VALUE such as "abc" throws NumberFormatException here, so the
			// value must be an integer given as text or as a number.
			Integer businessHourValue = Integer.parseInt(value);
			queryCriteria = CriteriaUtil.getBusinessSearchCriteria(businessHourValue);
		}
		return queryCriteria;
	}

	@Override
	public String getDEconditionFromJson(JSONObject jsonData) throws Exception {
		throw new Exception("getDEconditionFromJson not implemented for Business Hour rule variable " + columnName);
	}

	@Override
	public Boolean insertValuesToDB(DataObject dObj, Object values, UniqueValueHolder uniqueMappingID) throws Exception {
		Long inputCount = -1L;
		if (values != null) {
			// The caller must pass a JSONObject; an object without OBJECT_VALUE returns false and
			// adds no row.
			JSONObject valuesMap = (JSONObject) values;
			if (valuesMap.has("OBJECT_VALUE")) {
				// getLong also accepts a numeric string, so {"OBJECT_VALUE":"3"} is stored as 3.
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
		// Each option must carry a Boolean IS_DEFAULT, since a missing flag fails when unboxed; if
		// more than one option is flagged, the last one in the list is used.
		Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			HashMap<String, Object> valueMap = (HashMap<String, Object>) iterator.next();
			if (((Boolean) valueMap.get("IS_DEFAULT")) == true) {
				ruleValue.put("values", valueMap);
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
				// The comparison uses equals, so it matches only when OBJECT_VALUE holds the same
				// String as the stored text; when several options match, their maps are merged and
				// later keys overwrite earlier ones, and when none match an empty map is returned.
				if (periodValue.get("OBJECT_VALUE").equals(input)) {
					value.putAll(periodValue);
				}
			}
		}
		return value;		
	}

	@Override
	public Object getRuleValuesForAgent(Long valueMappingID) throws Exception {
		throw new Exception("getRuleValuesForAgent not implemented for Business Hour rule variable " + columnName);
	}

}
