/*
 * Turns a file-size rule value, given as a count plus a unit picked from a drop-down, into stored
 * rows, query conditions and a byte total. insertValuesToDB saves the count and the unit's
 * OBJECT_ID as two DspRuleValues rows. getRuleValuesFromDB reads them back and swaps the id for
 * the matching drop-down entry, while getRuleValuesForAgent multiplies the count by that entry's
 * OBJECT_VALUE. The SQL and DE condition methods compute the same product from the JSON form and
 * pass it, with the inherited column name, to the inherited condition builders.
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
 * SizeRuleVariableObject class represents a size variable. use this class whenever a file size needs to be represented. like
 * 1 TB, 256 MB, 500 KB
 */
public class SizeRuleVariableObject extends RuleVariableObject
{
    public SizeRuleVariableObject(HashMap<String, Object> dataMap)
    {
        super(dataMap);
    }
    @Override
    public HashMap<String, Object> getRule(JSONObject additionalValue) throws Exception
    {
        // Starts from the base rule map and adds a defaultValues entry holding what
        // getDefaultVariableValues returns for the same additional values.
        HashMap<String, Object> ruleValue = super.getRule(additionalValue);
        ruleValue.put("defaultValues", getDefaultVariableValues(additionalValue));
        return ruleValue;
    }
    
    @Override
    public Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception
    {
        // Always throws, so conditions for this variable must come from the SQL or DE condition
        // methods.
        throw new Exception("getCriteriaFromJson not implemented for file size Variable field " + columnName);
    }
    
    @Override
    public String getSQLconditionFromJson(JSONObject jsonData) throws Exception
    {
        // Expects values to hold a numeric INPUT and a DROPDOWNVALUE object carrying the unit's
        // OBJECT_VALUE, and conditionId to hold an OBJECT_ID; getJSONObject and getLong throw if
        // any of these is missing or not numeric.
        JSONObject value = jsonData.getJSONObject("values");
        Long count = 0L;
        Long unitValue = 0L;
        if (value != null)
        {
            count = value.getLong("INPUT");
            JSONObject unit = value.getJSONObject("DROPDOWNVALUE");
            unitValue = unit.getLong("OBJECT_VALUE");
        }
        // The threshold is count times unit value, computed as a plain long product; for example
        // INPUT 256 with OBJECT_VALUE 1024 gives 262144.
        Long value1 = count * unitValue;
        JSONObject conditionObject = jsonData.getJSONObject("conditionId");
        Long conditionId = conditionObject.getLong("OBJECT_ID");
        return getQueryConditionForSql(conditionId, columnName, value1);
    }
    
    @Override
    public String getDEconditionFromJson(JSONObject jsonData) throws Exception
    {
        // Reads the same JSON shape and builds the same product as getSQLconditionFromJson; only
        // the final builder differs.
        JSONObject value = jsonData.getJSONObject("values");
        Long count = 0L;
        Long unitValue = 0L;
        if (value != null)
        {
            count = value.getLong("INPUT");
            JSONObject unit = value.getJSONObject("DROPDOWNVALUE");
            unitValue = unit.getLong("OBJECT_VALUE");
        }
        Long value1 = count * unitValue;
        JSONObject conditionObject = jsonData.getJSONObject("conditionId");
        Long conditionId = conditionObject.getLong("OBJECT_ID");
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
            // Null values, a missing INPUT or DROPDOWNVALUE key, or a unit without OBJECT_ID
            // returns FALSE and adds no row to dObj.
            if (valuesMap.has("INPUT") && valuesMap.has("DROPDOWNVALUE"))
            {
                inputCount = valuesMap.getLong("INPUT");
                JSONObject unitMap = valuesMap.getJSONObject("DROPDOWNVALUE");
                if (unitMap != null && unitMap.has("OBJECT_ID"))
                {
                    // Stores the unit's OBJECT_ID, not its OBJECT_VALUE, so reading back needs the
                    // variable's drop-down list to recover the multiplier.
                    inputType = unitMap.getLong("OBJECT_ID");
                    // Both rows share RULE_ID and are told apart by OBJECT_TYPE: INPUT for the
                    // count and INPUT_TYPE for the unit id, the labels the read methods look up.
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
        // Returns INPUT as the stored string and DROPDOWNVALUE as the whole matching drop-down
        // entry map, mirroring the keys insertValuesToDB reads.
        HashMap<String, Object> value = new HashMap<String, Object>();
        String input = "";
        String inputType = "";
        input = RuleVariableUtil.getRuleValueAsString(valueMappingID, "INPUT");
        inputType = RuleVariableUtil.getRuleValueAsString(valueMappingID, "INPUT_TYPE");
        value.put("INPUT", input);
        ArrayList<HashMap<String, Object>> defaultValues = RuleVariableUtil.getRuleVariableDropDownValues(getVariableID());
        if (defaultValues != null)
        {
            for (HashMap<String, Object> unitValue : defaultValues)
            {
                // Compares the stored unit id with each entry's DROP_DOWN_VALUE_ID as strings; the
                // loop does not stop, so a later duplicate match replaces an earlier one, and with
                // no match DROPDOWNVALUE is left out.
                if (unitValue.get("DROP_DOWN_VALUE_ID").toString().equals(inputType))
                {
                    value.put("DROPDOWNVALUE", unitValue);
                }
            }
        }
        return value;
    }
    
    @Override
    public Object getRuleValuesForAgent(Long valueMappingID)throws Exception {
        String input = "";
        String inputType = "";
        // Stays 0 when the drop-down list is null or no entry matches the stored unit id.
        long inputInBytes=0;
        input = RuleVariableUtil.getRuleValueAsString(valueMappingID, "INPUT");
        inputType = RuleVariableUtil.getRuleValueAsString(valueMappingID, "INPUT_TYPE");
        ArrayList<HashMap<String, Object>> defaultValues = RuleVariableUtil.getRuleVariableDropDownValues(getVariableID());
        if (defaultValues != null) {
            for (HashMap<String, Object> unitValue : defaultValues) {
                if (unitValue.get("DROP_DOWN_VALUE_ID").toString().equals(inputType)) {
                    long unit =Long.parseLong(unitValue.get("OBJECT_VALUE").toString());
                    // For example stored INPUT "500" with a matching OBJECT_VALUE of 1024 returns
                    // 512000; parseLong throws NumberFormatException if either string is not a
                    // whole number.
                    inputInBytes = Long.parseLong(input) * unit ;
                }
            }
        }
        return inputInBytes;
    }
}
