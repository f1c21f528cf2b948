/*
 * Handles time-window rule values given as a count and a period picked from a drop-down, turning
 * them into a cutoff in epoch seconds for query conditions. insertValuesToDB saves the count and
 * the period's OBJECT_ID as two DspRuleValues rows, and both read methods return them as INPUT
 * plus the matching drop-down entry. The SQL and DE condition methods subtract count times the
 * period's OBJECT_VALUE, taken as hours, from the current time. The DE method also accepts an
 * explicit FROM and TO pair when the condition id is 18.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * TimeRuleVariableObject class represents a time variable. use this class whenever a time frame needs to be represented.
 * like last 15 hours , last 5 weeks , last 6 months
 */
public class TimeRuleVariableObject extends RuleVariableObject
{
    public TimeRuleVariableObject(HashMap<String, Object> dataMap)
    {
        super(dataMap);
    }
    
    @Override
    public HashMap<String, Object> getRule(JSONObject additionalValue) throws Exception
    {
        // Adds a defaultValues entry from getDefaultVariableValues to the base rule map, as the
        // size variable does.
        HashMap<String, Object> ruleValue = super.getRule(additionalValue);
        ruleValue.put("defaultValues", getDefaultVariableValues(additionalValue));
        return ruleValue;
    }
    @Override
    public Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception
    {
        // Always throws; time conditions come only from the SQL or DE condition methods.
        throw new Exception("getCriteriaFromJson not implemented for time Variable field " + columnName);
    }
    
    @Override
    public String getSQLconditionFromJson(JSONObject jsonData) throws Exception
    {
        JSONObject value = jsonData.getJSONObject("values");
        Long count = 0L;
        Long interval = 0L;
        if (value != null)
        {
            count = value.getLong("INPUT");
            JSONObject period = value.getJSONObject("DROPDOWNVALUE");
            interval = period.getLong("OBJECT_VALUE");
        }
        // The period's OBJECT_VALUE is multiplied by 3600 seconds and by the count, then
        // subtracted from now in epoch seconds; for example INPUT 5 with OBJECT_VALUE 24 gives a
        // cutoff 432000 seconds before now. The cutoff depends on the clock at the moment the
        // condition is built.
        Long value1 = (System.currentTimeMillis() / 1000L) - (count * interval * 60L * 60L);
        JSONObject conditionObject = jsonData.getJSONObject("conditionId");
        Long conditionId = conditionObject.getLong("OBJECT_ID");
        return getQueryConditionForSql(conditionId, columnName, value1);
    }

    @Override
    public String getDEconditionFromJson(JSONObject jsonData) throws Exception
    {
        JSONObject value = jsonData.getJSONObject("values");
        JSONObject conditionObject = jsonData.getJSONObject("conditionId");
        Long conditionId = conditionObject.getLong("OBJECT_ID");
        Long count = 0L;
        Long interval = 0L;
        Long value1 = 0L;
        Long[] valueArr = new Long[2];
        // values is fetched above before this check, so it must exist even for id 18; here FROM
        // and TO are taken from TIME_PERIOD_MAP and passed through unchanged, in whatever units
        // the caller gave.
        if (conditionId == 18L)
        {
            valueArr[0] = jsonData.getJSONObject("TIME_PERIOD_MAP").getLong("FROM");
            valueArr[1] = jsonData.getJSONObject("TIME_PERIOD_MAP").getLong("TO");
        }
        else
        {
            if (value != null)
            {
                count = value.getLong("INPUT");
                JSONObject period = value.getJSONObject("DROPDOWNVALUE");
                interval = period.getLong("OBJECT_VALUE");
            }
            // Same cutoff as the SQL path: INPUT 15 with OBJECT_VALUE 1 is 54000 seconds before
            // now.
            value1 = (System.currentTimeMillis() / 1000L) - (count * interval * 60L * 60L);
        }
        if (conditionId == 18L)
        {
            // The two-element array is sent only for id 18; every other id gets the single cutoff
            // value.
            return getQueryConditionForDE(conditionId, columnName, valueArr);
        }
        return getQueryConditionForDE(conditionId, columnName, value1);
    }
    
    @Override
    public Boolean insertValuesToDB(DataObject dObj, Object values, UniqueValueHolder uniqueMappingID) throws Exception
    {
        Long inputCount = -1L;
        Long inputType = -1L;
        if (values != null)
        {
            JSONObject valuesMap = (JSONObject) values;
            // Null values, a missing INPUT or DROPDOWNVALUE key, or a period without OBJECT_ID
            // returns FALSE and adds no row.
            if (valuesMap.has("INPUT") && valuesMap.has("DROPDOWNVALUE"))
            {
                inputCount = valuesMap.getLong("INPUT");
                JSONObject periodMap = valuesMap.getJSONObject("DROPDOWNVALUE");
                if (periodMap != null && periodMap.has("OBJECT_ID"))
                {
                    inputType = periodMap.getLong("OBJECT_ID");
                    // Two rows share RULE_ID: OBJECT_TYPE INPUT holds the count and INPUT_TYPE
                    // holds the period's OBJECT_ID, which the read methods match against
                    // DROP_DOWN_VALUE_ID.
                    Row ruleValueRow = new Row("DspRuleValues");
                    ruleValueRow.set("RULE_ID", uniqueMappingID);
                    ruleValueRow.set("OBJECT_VALUE", inputCount);
                    ruleValueRow.set("OBJECT_TYPE", "INPUT");
                    dObj.addRow(ruleValueRow);
                    
                    ruleValueRow = new Row("DspRuleValues");
                    ruleValueRow.set("RULE_ID", uniqueMappingID);
                    ruleValueRow.set("OBJECT_VALUE", inputType);
                    ruleValueRow.set("OBJECT_TYPE", "INPUT_TYPE");
                    dObj.addRow(ruleValueRow);
                    
                    return Boolean.TRUE;
                }
                else
                {
                    return Boolean.FALSE;
                }
            }
            else
            {
                return Boolean.FALSE;
            }
        }
        else
        {
            return Boolean.FALSE;
        }
    }
    
    @Override
    public Object getRuleValuesFromDB(Long valueMappingID, RuleAdditionalValues ruleAdds) throws Exception
    {
        HashMap<String, Object> value = new HashMap<String, Object>();
        String input = "";
        String inputType = "";
        input = RuleVariableUtil.getRuleValueAsString(valueMappingID, "INPUT");
        inputType = RuleVariableUtil.getRuleValueAsString(valueMappingID, "INPUT_TYPE");
        value.put("INPUT", input);
        ArrayList<HashMap<String, Object>> defaultValues = RuleVariableUtil.getRuleVariableDropDownValues(getVariableID());
        if (defaultValues != null)
        {
            for (HashMap<String, Object> periodValue : defaultValues)
            {
                // Compares the stored period id with each entry's DROP_DOWN_VALUE_ID as strings; a
                // later duplicate match overwrites an earlier one, and no match leaves
                // DROPDOWNVALUE out.
                if (periodValue.get("DROP_DOWN_VALUE_ID").toString().equals(inputType))
                {
                    value.put("DROPDOWNVALUE", periodValue);
                }
            }
        }
        return value;
    }
    @Override
    public Object getRuleValuesForAgent(Long valueMappingID)throws Exception {
        // Unlike the size variable, this gives the agent the same INPUT and DROPDOWNVALUE map as
        // getRuleValuesFromDB rather than a computed number.
        HashMap<String, Object> value = new HashMap<String, Object>();
        String input = "";
        String inputType = "";
        input = RuleVariableUtil.getRuleValueAsString(valueMappingID, "INPUT");
        inputType = RuleVariableUtil.getRuleValueAsString(valueMappingID, "INPUT_TYPE");
        value.put("INPUT", input);
        ArrayList<HashMap<String, Object>> defaultValues = RuleVariableUtil.getRuleVariableDropDownValues(getVariableID());
        if (defaultValues != null) {
            for (HashMap<String, Object> periodValue : defaultValues) {
                if (periodValue.get("DROP_DOWN_VALUE_ID").toString().equals(inputType)) {
                    value.put("DROPDOWNVALUE", periodValue);
                }
            }
        }
        return value;
    }
}
