/*
 * Handles a rule variable that accepts a list of selected values, such as a checkbox dropdown. An
 * incoming JSONArray is first checked element by element and, only if every element passes,
 * written as one DspRuleValues row per element tagged with the OBJECT_TYPE "FileCopyRule". Both
 * read methods fetch the list back by that same tag, so the write and read sides must use the same
 * string. getRule prepares defaults in one of two shapes depending on the inherited input type.
 * The DE condition path passes the chosen OBJECT_VALUE text to the inherited builder.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropDownCheckBoxRuleVariableObject extends RuleVariableObject {

	public DropDownCheckBoxRuleVariableObject(HashMap<String, Object> dataMap) {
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
		// The "values" entry must be a JSONObject carrying OBJECT_VALUE.
		String value = valueObj.get("OBJECT_VALUE").toString();
		if(value != null) {
			JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
			Long conditionId = (Long) conditionIdObject.getLong("OBJECT_ID");
			return getQueryConditionForDE(conditionId, columnName, value);
		}
		return queryCriteria;
	}

	@Override
	public Boolean insertValuesToDB(DataObject dObj, Object values, UniqueValueHolder uniqueMappingID) throws Exception {
		Boolean result = true;
		// A null value, a JSON null or an empty string counts as no selection and returns true
		// without adding any rows.
		if (values == null || values == JSONObject.NULL || (values instanceof String && values.equals(""))) {
			return Boolean.TRUE;
		} else {
			// Any other non-empty value must be a JSONArray, or this cast throws.
			JSONArray valuesMap = (JSONArray) values;
			result = saveObjects(dObj, valuesMap, "FileCopyRule", uniqueMappingID);

		}
		return result;
	}

	/*
	 * Supports only list of (Integer, String, Long, JSONObject, JSONArray) type objects.
	 */
	private Boolean saveObjects(DataObject dObj, JSONArray values, String key, UniqueValueHolder mappingID) throws DataAccessException, JSONException {

		// The whole list is validated before any row is added, so an invalid element leaves no
		// rows behind; for example, [3, "a", 2.5] fails on the Double 2.5, adds nothing and
		// returns false.
		Boolean validateStatus = validateListValues(values);
		if (validateStatus) {
			int len = values.length();
			for (int index = 0; index < len; index++) {
				Object id = values.get(index);
				Row row = new Row("DspRuleValues");
				row.set("RULE_ID", mappingID);
				// Each element becomes its own row under the same mapping ID, so a three-element
				// array adds three rows.
				row.set("OBJECT_VALUE", id);
				row.set("OBJECT_TYPE", key);
				dObj.addRow(row);
			}
		}

		return validateStatus;
	}

	private Boolean validateListValues(JSONArray values) throws JSONException {
		// A null array is rejected; an empty array passes validation and adds no rows.
		if (values != null) {
			int len = values.length();
			for (int index = 0; index < len; index++) {

				Object id = values.get(index);
				// Only Integer, Long, String, JSONObject and JSONArray are accepted; a Boolean or
				// Double ends validation with false.
				if (id instanceof Integer || id instanceof Long || id instanceof String || id instanceof JSONObject || id instanceof JSONArray) {
				} else {
					return Boolean.FALSE;
				}
			}
		} else {
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	@Override
	public HashMap<String, Object> getRule(JSONObject additionalValue) throws Exception {
		HashMap<String, Object> ruleValue = super.getRule(additionalValue);
		ArrayList values = getDefaultVariableValues(additionalValue);
		ruleValue.put("defaultValues", values);
		// The input type must be a Long here. Type 17 yields a single preselected option map, with
		// the last flagged option winning, while type 14 yields a list of the OBJECT_VALUE strings
		// of every flagged option.
		if (((Long) ruleValue.get("inputType")).equals(17L)) {
			Iterator iterator = values.iterator();
			while (iterator.hasNext()) {
				HashMap<String, Object> valueMap = (HashMap<String, Object>) iterator.next();
				if (((Boolean) valueMap.get("IS_DEFAULT")) == true) {
					ruleValue.put("values", valueMap);
				}
			}
		} else if (((Long) ruleValue.get("inputType")).equals(14L)) {
			if(ruleValue.get("variableName").equals("data_source_drive") || ruleValue.get("variableName").equals("data_format")){
				// The mandatory flag is stored as the string "true", not a Boolean, and only for
				// these two variable names.
				ruleValue.put("isMandatoryRuleField",  "true");
			}
			Iterator iterator = values.iterator();
			ArrayList<String> objectValuesList = new ArrayList<>();
			while (iterator.hasNext()) {
				HashMap<String, Object> valueMap = (HashMap<String, Object>) iterator.next();
				if (((Boolean) valueMap.get("IS_DEFAULT")) == true) {
					// The OBJECT_VALUE of a flagged option must be a String, or this cast throws.
					objectValuesList.add((String) valueMap.get("OBJECT_VALUE"));
				}
			}
			ruleValue.put("values", objectValuesList);
		}
		return ruleValue;
	}

	@Override
	public Object getRuleValuesFromDB(Long valueMappingID, RuleAdditionalValues ruleAdds) throws Exception {
		ArrayList<Object> values = new ArrayList<Object>();
		// The same "FileCopyRule" tag used by saveObjects selects the rows read back.
		values = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "FileCopyRule");
		return values;
	}

	@Override
	public Object getRuleValuesForAgent(Long valueMappingID) throws Exception {
		ArrayList<Object> values = new ArrayList<Object>();
		values = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "FileCopyRule");
		return values;
	}

}
