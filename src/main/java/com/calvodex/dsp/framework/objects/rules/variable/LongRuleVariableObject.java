/*
 * Long-valued rule variable: it turns a JSON rule entry into SQL or data-engine condition text
 * through the base class's template builders, stores a number as a DspRuleValues row and reads it
 * back as a Long. Both condition builders read the number from "values" and the condition id from
 * conditionId.OBJECT_ID, while Criteria building always throws.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;

import java.util.HashMap;

import org.json.JSONObject;

public class LongRuleVariableObject extends RuleVariableObject {

	public LongRuleVariableObject(HashMap<String, Object> dataMap) {
		super(dataMap);
	}

	@Override
	public Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception {
		throw new Exception("getCriteriaFromJson not implemented for long rule Variable " + columnName);
	}

	@Override
	public String getSQLconditionFromJson(JSONObject jsonData) throws Exception {
		// getLong throws JSONException if "values" or "conditionId" is absent; e.g.
		// {"values":5,"conditionId":{"OBJECT_ID":1}} gives "( col = '5' )", where col is
		// columnName.
		Long value = jsonData.getLong("values");
		JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
		Long conditionId = conditionIdObject.getLong("OBJECT_ID");
		return getQueryConditionForSql(conditionId, columnName, value);
	}
	
	@Override
	public String getDEconditionFromJson(JSONObject jsonData) throws Exception {
		// The input is read as on the SQL path, but the value here is a Long, so
		// getQueryConditionForDE takes its numeric branch: id 1 with value 5 gives "( col :[5 TO
		// 5])".
		Long value = jsonData.getLong("values");
		JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
		Long conditionId = conditionIdObject.getLong("OBJECT_ID");
		return getQueryConditionForDE(conditionId, columnName, value);
	}

	@Override
	public Boolean insertValuesToDB(DataObject dObj, Object values, UniqueValueHolder uniqueMappingID) throws Exception {
		Long count = -1L;
		if (values != null) {
			if (values instanceof Integer) {
				Integer countInt = (Integer) values;
				count = Long.parseLong(countInt.toString());
			}
			else if (values instanceof Long) {
				count = (Long) values;
			}
			else if (values instanceof String) {
				String countString = (String) values;
				// Only unsigned digit strings pass, so "42" stores 42 while "-3" or "4.2" throws;
				// an Integer 7 becomes 7L, and a null or any other type returns FALSE without
				// adding a row.
				if (countString.matches("^[0-9]+$")) {
					count = Long.parseLong(countString);
				}
				else {
					throw new Exception(columnName + " value is not an number " + countString);
				}
			}
			else {
				return Boolean.FALSE;
			}
			Row ruleValueRow = new Row("DspRuleValues");
			ruleValueRow.set("RULE_ID", uniqueMappingID);
			ruleValueRow.set("OBJECT_VALUE", count);
			dObj.addRow(ruleValueRow);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public Long getRuleValuesFromDB(Long valueMappingID, RuleAdditionalValues ruleAdds) throws Exception {
		Long count = 0L;
		// The value is read with a null object type; a missing row leaves the result at 0, and a
		// stored non-numeric string makes parseLong throw.
		String value = RuleVariableUtil.getRuleValueAsString(valueMappingID, null);
		if (value != null) {
			count = Long.parseLong(value);
		}
		return count;
	}
	
	@Override
	public Object getRuleValuesForAgent(Long valueMappingID) throws Exception {
		Long count = 0L;
		String value = RuleVariableUtil.getRuleValueAsString(valueMappingID, null);
		if (value != null) {
			count = Long.parseLong(value);
		}
		return count;
	}

}
