package com.calvodex.dsp.fileaudit.objects.rule.variable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.fileaudit.component.profile.ReportProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.objects.profile.ReportProfile;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditProfileType;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditProfileSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditProfileSearchType;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;
import com.calvodex.dsp.framework.objects.rules.variable.DropDownRuleVariableObject;
import com.calvodex.dsp.framework.objects.rules.variable.RuleVariableUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuditProfileDropDownVariable is for data base columns that have audit profiles as values
 *
 */
public class AuditProfileDropDownVariable extends DropDownRuleVariableObject {

    /**
     * Constructor for auditProfileDropDown Variable
     *
     * @param dataMap dataMap must not be null
     */
    public AuditProfileDropDownVariable(HashMap<String, Object> dataMap) {
        super(dataMap);
    }

    /**
     * Return the Map of Audit profile variable
     *
     * @param additionalValue json containing additional information
     * @return rule variable map
     * @throws Exception in case of any exception
     */
    @Override
    public HashMap<String, Object> getRule(JSONObject additionalValue) throws Exception {

        // Start from the parent's rule map and overwrite its "defaultValues" entry with the audit
        // profiles for the server given in additionalValue.
        HashMap<String, Object> ruleValue = super.getRule(additionalValue);
        ArrayList values = getAuditProfileIds(additionalValue);
        ruleValue.put("defaultValues", values);
        return ruleValue;
    }

    /**
     * Not supported for this variable; always throws
     *
     * @param jsonData json containing the filter parameter data and condition id
     * @return never returns normally
     * @throws Exception always
     */
    @Override
    public Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception {
        throw new Exception("getCriteriaFromJson not implemented for dropdown rule variable " + columnName);
    }

    /**
     * Returns SQL query criteria for the JSON
     *
     * @param jsonData json containing the filter parameter data and condition id
     * @return String representing the SQL Query
     * @throws Exception in case of any exception
     */
    @Override
    public String getSQLconditionFromJson(JSONObject jsonData) throws Exception {
        String queryCriteria = null;
        // select the audit profile id from json and to get the sql condition of Audit profile.
        JSONObject valueObj = (JSONObject) jsonData.get("values");
        // org.json's get throws JSONException when "values" or "OBJECT_VALUE" is absent. The value
        // is turned into text whether it was stored as a number or as a string.
        String value = valueObj.get("OBJECT_VALUE").toString();
        if (value != null) {
            JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
            // The condition id is read from conditionId.OBJECT_ID and must be a number or a
            // numeric string.
            Long conditionId = conditionIdObject.getLong("OBJECT_ID");
            return getQueryConditionForSql(conditionId, columnName, value);
        }
        return queryCriteria;

    }

    /**
     * Not supported for this variable; always throws
     *
     * @param jsonData json containing the filter parameter data
     * @return never returns normally
     * @throws Exception always
     */
    @Override
    public String getDEconditionFromJson(JSONObject jsonData) throws Exception {
        throw new Exception("getDEconditionFromJson not implemented for Audit profile dropdown rule variable " + columnName);
    }

    /**
     * Inserts the Values to the database
     *
     * @param dObj input dobj
     * @param values json holding the selected OBJECT_VALUE
     * @param uniqueMappingID rule id of the value row
     * @return TRUE if a row was added, FALSE otherwise
     * @throws Exception in case of any exception
     */
    @Override
    public Boolean insertValuesToDB(DataObject dObj, Object values, UniqueValueHolder uniqueMappingID) throws Exception {

        Long inputCount = -1l;
        if (values != null) {

            JSONObject valuesMap = (JSONObject) values;
            if (valuesMap.has("OBJECT_VALUE")) {

                // OBJECT_VALUE must be a number or a numeric string, or getLong throws. The stored
                // value is the selected profile id.
                inputCount = valuesMap.getLong("OBJECT_VALUE");
                Row ruleValueRow = new Row("DspRuleValues");
                ruleValueRow.set("RULE_ID", uniqueMappingID);
                ruleValueRow.set("OBJECT_VALUE", inputCount);
                dObj.addRow(ruleValueRow);
                return Boolean.TRUE;
            }
            // No row is added when OBJECT_VALUE is absent, and the caller gets FALSE.
            return Boolean.FALSE;
        }
        // A null values argument also adds nothing and returns FALSE.
        return Boolean.FALSE;

    }

    /**
     * Returns the audit profile entry stored for a rule value mapping, looked up among the profiles of the rule's server.
     *
     * @param valueMappingID rule value mapping id
     * @param ruleAdds additional rule values holding the server id, may be null
     * @return map of the matching audit profile, empty if none matches
     * @throws Exception in case of any exception
     */
    @Override
    public Object getRuleValuesFromDB(Long valueMappingID, RuleAdditionalValues ruleAdds) throws Exception {
        HashMap<String, Object> value = new HashMap<String, Object>();
        String input = "";
        JSONObject ruleAdditional = null;
        // The stored value is read as text so it can be compared with each profile id's toString
        // below.
        input = RuleVariableUtil.getRuleValueAsString(valueMappingID, null);

        // Without ruleAdds, ruleAdditional stays null, so only global profiles are searched and a
        // server-local profile will not be found.
        if (ruleAdds != null) {
            ruleAdditional = new JSONObject();
            ruleAdditional.put("SERVER_ID", ruleAdds.getServerID());
        }
        ArrayList<HashMap<String, Object>> defaultValues = getAuditProfileIds(ruleAdditional);
        if (defaultValues != null) {
            // Matching compares text, so a stored "5" matches profile id 5L. If nothing matches,
            // the empty map is returned.
            for (HashMap<String, Object> periodValue : defaultValues) {
                if (periodValue.get("OBJECT_VALUE").toString().equals(input)) {
                    value.putAll(periodValue);
                }

            }
        }
        return value;

    }

    /**
     * Return Default Values of audit profile variable to display in web client
     *
     * @param additionalValue json containing additional values for the rule variable
     * @return AuditProfile default values
     * @throws Exception in case of any exception
     */
    @Override
    public ArrayList<HashMap<String, Object>> getDefaultVariableValues(JSONObject additionalValue) throws Exception {
        return getAuditProfileIds(additionalValue);

    }

    /**
     * Builds the dropdown entries for audit profiles. OBJECT_VALUE and OBJECT_ID both carry the
     * profile id. If SERVER_ID and viewServerID are both present, SERVER_ID wins.
     */
    private ArrayList<HashMap<String, Object>> getAuditProfileIds(JSONObject additionalValue) throws DataAccessException, JSONException {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        ReportProfile profile;
        ArrayList reportDetailsList;
        Long serverID = null;
        AuditProfileSearchQuery.AuditProfileSearchQueryBuilder builder = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SERVER_GLOBAL_AND_LOCAL_PROFILE).profileType(AuditProfileType.AUDIT_PROFILE);

        // With a server id, the query covers both global and local profiles of that server.
        if (additionalValue != null && (additionalValue.has("SERVER_ID") || additionalValue.has("viewServerID"))) {
            serverID = additionalValue.has("SERVER_ID") ? additionalValue.getLong("SERVER_ID") : additionalValue.getLong("viewServerID");
            builder.serverId(serverID);

        } else {
            // Without a server id, the server-scoped builder is replaced, and only global profiles
            // are listed.
            builder = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.ALL_GLOBAL_PROFILE).profileType(AuditProfileType.AUDIT_PROFILE);

        }
        AuditProfileSearchQuery profileQuery = builder.build();
        reportDetailsList = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(profileQuery);
        Boolean isFirst = Boolean.TRUE;
        for (Object obj : reportDetailsList) {
            profile = (ReportProfile) obj;
            HashMap<String, Object> dropDownMap = new HashMap<String, Object>();
            dropDownMap.put("OBJECT_NAME", profile.getName());
            dropDownMap.put("OBJECT_VALUE", profile.getReportProfileId());
            dropDownMap.put("OBJECT_ID", profile.getReportProfileId());
            dropDownMap.put("IS_DEFAULT", Boolean.FALSE);

            // Only the first profile in the returned order is flagged IS_DEFAULT. An empty result
            // gives an empty list with no default.
            if (isFirst) {
                dropDownMap.put("IS_DEFAULT", Boolean.TRUE);
                isFirst = Boolean.FALSE;
            }
            list.add(dropDownMap);

        }
        return list;

    }

    /**
     * Not supported for this variable; always throws.
     */
    @Override
    public Object getRuleValuesForAgent(Long valueMappingID) throws Exception {
        throw new Exception("getCriteriaFromJson not implemented for Audit profile dropdown rule variable " + columnName);

    }

}
