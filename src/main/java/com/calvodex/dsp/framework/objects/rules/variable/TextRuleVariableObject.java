/*
 * Handles rule values that are plain text: one DspRuleValues row with no OBJECT_TYPE is written
 * per rule, read back as a string, and turned into SQL or DE conditions on the inherited column
 * name. Only the SQL path escapes the text, and the kind of escaping depends on the condition id.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;
import com.calvodex.dsp.framework.utils.EscapeUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * TextRuleObject class represents a text variable. use this class whenever we deal with a text type data value. like a
 * variable for file "type",file "action" etc..
 */
public class TextRuleVariableObject extends RuleVariableObject
{
    public TextRuleVariableObject(HashMap<String, Object> dataMap)
    {
        super(dataMap);
    }
    
    @Override
    public Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception
    {
        // Always throws; text conditions come only from the SQL or DE condition methods.
        throw new Exception("getCriteriaFromJson not implemented for text rule variable " + columnName);
    }
    
    @Override
    public String getSQLconditionFromJson(JSONObject jsonData) throws Exception
    {
        String queryCriteria = null;
        // values may be any JSON value and its toString form becomes the condition text; a missing
        // values key makes get throw.
        String value = jsonData.get("values").toString();
        if (value != null)
        {
            JSONObject conditionObject = jsonData.getJSONObject("conditionId");
            Long conditionId = conditionObject.getLong("OBJECT_ID");
            // Condition ids 1, 2 and 9 get equality escaping and 3 through 17 get LIKE escaping;
            // any other id passes the text through unescaped.
            if ((conditionId >= 1 && conditionId < 3) || conditionId == 9)
            {
                value = EscapeUtil.escSplCharsAsSQLForEqual(value);
            }
            else if (conditionId >= 3 && conditionId <= 17)
            {
                value = EscapeUtil.escSplCharsAsSQLForLike(value);
            }
            return getQueryConditionForSql(conditionId, columnName, value);
        }
        return queryCriteria;
    }
    
    @Override
    public String getDEconditionFromJson(JSONObject jsonData) throws Exception
    {
        String queryCriteria = null;
        String value = jsonData.get("values").toString();
        if (value != null)
        {
            JSONObject conditionObject = jsonData.getJSONObject("conditionId");
            Long conditionId = conditionObject.getLong("OBJECT_ID");
            // The text reaches getQueryConditionForDE without any escaping, unlike the SQL path.
            return getQueryConditionForDE(conditionId, columnName, value);
        }
        return queryCriteria;
    }
    
    @Override
    public Boolean insertValuesToDB(DataObject dObj, Object values, UniqueValueHolder uniqueMappingID) throws Exception
    {
        String text = "";
        if (values != null)
        {
            text = values.toString();
            // Writes a single row without OBJECT_TYPE, which is why both read methods pass null as
            // the type.
            Row ruleValueRow = new Row("DspRuleValues");
            ruleValueRow.set("RULE_ID", uniqueMappingID);
            ruleValueRow.set("OBJECT_VALUE", text);
            dObj.addRow(ruleValueRow);
            return Boolean.TRUE;
        }
        else
        {
            return Boolean.FALSE;
        }
    }
    
    @Override
    public String getRuleValuesFromDB(Long valueMappingID, RuleAdditionalValues ruleAdds) throws Exception
    {
        // Returns the stored string unchanged; getRuleValuesForAgent below performs the identical
        // lookup.
        String value = RuleVariableUtil.getRuleValueAsString(valueMappingID, null);
        return value;
    }
    @Override
    public String getRuleValuesForAgent(Long valueMappingID)throws Exception
    {
        String value = RuleVariableUtil.getRuleValueAsString(valueMappingID, null);
        return value ;
    }
}
