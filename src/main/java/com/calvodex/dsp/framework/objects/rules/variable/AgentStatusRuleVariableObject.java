/*
 * Describes an agent-status rule variable whose selectable options are a fixed, in-code list
 * rather than values read from the database. The getRule method is the working path: it takes the
 * variable's name, display name, condition list, default condition and input type from the
 * inherited state of RuleVariableObject and adds thirteen hard-coded status choices. The
 * constructor passes the data map straight to the superclass, which is where those inherited
 * fields get their values. Each choice is a small map with an OBJECT_ID and an OBJECT_NAME, the
 * same shape the other variable types in this package use for their selectable entries.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AgentStatusRuleVariableObject extends RuleVariableObject {

	public AgentStatusRuleVariableObject(HashMap<String, Object> dataMap) {
		super(dataMap);
	}

	@Override
	public Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception {
		Criteria criteria = null;
		JSONObject valueObject = jsonData.getJSONObject("values");
		Long values = null;
		if(valueObject != null){
			values = valueObject.getLong("OBJECT_ID");
		}
		if (values != null) {
			JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
			Long conditionId = (Long) conditionIdObject.getLong("OBJECT_ID");
		}
		return criteria;
	}

	@Override
	public String getSQLconditionFromJson(JSONObject jsonData) throws Exception {
		return null;
	}

	@Override
	public String getDEconditionFromJson(JSONObject jsonData) throws Exception {
		return null;
	}

	@Override
	public Boolean insertValuesToDB(DataObject dObj, Object object, UniqueValueHolder uniqueMappingID) throws Exception {
		return null;
	}


	@Override
	public HashMap<String, Object> getRule(JSONObject additionalValue) {
		// Unlike the other variable types here, this builds its own map instead of starting from
		// super.getRule, so the caller receives only the keys put in this method; the keys are
		// stored under exactly these spellings, including "defaultCondtions" and
		// "defaultCondtionId".
		HashMap<String, Object> filterValue = new HashMap<String, Object>();
		filterValue.put("fieldName", variableName);
		filterValue.put("fieldDisplayName", getVariableDisplayName());
		filterValue.put("defaultCondtions", conditonList);
		filterValue.put("defaultCondtionId", defaultConditionId);

		ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();

		// The same variable is reassigned to a fresh map before each entry; reusing one map would
		// make every list slot point at the last values written.
		HashMap<String, Object> conditionsMap = new HashMap<String, Object>();
		// OBJECT_ID values run from 1 to 13 in list order, so the entry at zero-based position i
		// carries ID i + 1; for example, "Not Running Agents" sits at position 5 with ID 6.
		conditionsMap.put("OBJECT_ID", 1);
		conditionsMap.put("OBJECT_NAME", "Running Agents");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 2);
		conditionsMap.put("OBJECT_NAME", "Installed Agents");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 3);
		conditionsMap.put("OBJECT_NAME", "Outdated Agents");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 4);
		conditionsMap.put("OBJECT_NAME", "Running Drivers");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 5);
		conditionsMap.put("OBJECT_NAME", "Installed Drivers");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 6);
		conditionsMap.put("OBJECT_NAME", "Not Running Agents");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 7);
		conditionsMap.put("OBJECT_NAME", "Not Installed Agents");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 8);
		conditionsMap.put("OBJECT_NAME", "Not Running Drivers");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 9);
		conditionsMap.put("OBJECT_NAME", "Not Installed Drivers");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 10);
		conditionsMap.put("OBJECT_NAME", "http - success");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 11);
		conditionsMap.put("OBJECT_NAME", "rpc - success");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 12);
		conditionsMap.put("OBJECT_NAME", "http - failure");
		values.add(conditionsMap);
		
		conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("OBJECT_ID", 13);
		conditionsMap.put("OBJECT_NAME", "rpc - failure");
		values.add(conditionsMap);
		
		// The fixed list is stored under "defaultValue" (singular), whereas the other variable
		// types in this package put their options under "defaultValues".
		filterValue.put("defaultValue", values);
		filterValue.put("inputType", inputType);
		return filterValue;
	}

	@Override
	public Object getRuleValuesFromDB(Long valueMappingID, RuleAdditionalValues ruleAdds) throws Exception {
		return null;
	}

	@Override
	public Object getRuleValuesForAgent(Long valueMappingID) throws Exception {
		return null;
	}
}
