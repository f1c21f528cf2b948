/*
 * Fits ELA incident rules into the shared incident rule framework through IncidentRuleAdapter. It
 * limits which rules a user sees, widens the rule query with joins to the device, device group and
 * alert profile mapping tables, clears those same mappings before criteria are rewritten, and caps
 * how many rules may be created. After rules are saved, deleted, or enabled or disabled, it calls
 * ELAIncidentRuleHandler.refreshIncidentRules so the handler works from current rows; a failed
 * refresh is only logged. addRuleObjectInJSON is a static helper that folds criteria rows into one
 * JSON entry per ORDER value.
 */
package com.calvodex.ela.server.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleAdapter;
import com.calvodex.ads.fw.common.incident.rule.IncidentRule;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.incident.rule.ELAIncidentRule;
import com.calvodex.ela.server.incident.rule.ELAIncidentRuleHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ELAIncidentRuleAdapter implements IncidentRuleAdapter
{
    private static final Logger LOGGER;

    /**
     * A null result adds no filter, so users allowed MANAGE_INCIDENT_RULES see every rule, while
     * others are limited to rules whose CREATED_BY_USER_ID is their own. If the access lookup
     * throws, the method falls back to that same own-rules filter instead of returning null.
     */
    public Criteria getIncidentRuleTableAccessCriteria(final Long userId) {
        Criteria criteria = null;
        try {
            final UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
            if (!userAccessResource.isValidAction("MANAGE_INCIDENT_RULES")) {
                criteria = new Criteria(Column.getColumn("ADSIncidentRules", "CREATED_BY_USER_ID"), (Object)userId, 0);
            }
        }
        catch (Exception e) {
            ELAIncidentRuleAdapter.LOGGER.log(Level.INFO, "Exception while getting user id check in incident rule table : ", e);
            criteria = new Criteria(Column.getColumn("ADSIncidentRules", "CREATED_BY_USER_ID"), (Object)userId, 0);
        }
        return criteria;
    }

    /**
     * Rows that share an ORDER value merge into one entry whose value is a comma-separated list.
     * Example: rows with ORDER 1 and values 10 then 12 give {"1": {"isArr": false, "key":
     * fieldKey, "value": "10,12", ...}}. The condi and logic fields come from the first row only.
     */
    public static void addRuleObjectInJSON(final Row ruleRow, final String valueColumn, final String fieldKey, final JSONObject ruleCriteriaJSON) throws JSONException {
        final String orderKey = ruleRow.get("ORDER").toString();
        if (ruleCriteriaJSON.has(orderKey)) {
            // Same order already present: append this value to the existing comma separated list
            final JSONObject ruleObject = ruleCriteriaJSON.getJSONObject(orderKey);
            // The cast holds because the first row stored its value through toString. A null value
            // on a later row is appended as the text null.
            String value = (String)ruleObject.remove("value");
            value = value + "," + ruleRow.get(valueColumn);
            ruleObject.put("value", (Object)value);
        }
        else {
            final JSONObject ruleObject = new JSONObject();
            ruleObject.put("isArr", false);
            ruleObject.put("key", (Object)fieldKey);
            // A null value column on the first row for an order throws NullPointerException here,
            // as does a null ORDER above.
            ruleObject.put("value", ruleRow.get(valueColumn).toString());
            ruleObject.put("condi", ruleRow.get("CONDITION"));
            ruleObject.put("logic", ruleRow.get("LOGIC"));
            ruleCriteriaJSON.put(orderKey, (Object)ruleObject);
        }
    }

    /**
     * The three mapping tables joined here are the ones clearExistingRuleCriteria empties, so a
     * new mapping table has to be added in both places.
     */
    public void modifyRuleSelectQuery(final SelectQuery selectQuery) {
        final String[] incidentRuleIdArray = { "INCIDENT_RULE_ID" };
        final String[] adsfIncidentRuleIdArray = { "ADSF_INCIDENT_RULE_ID" };
        selectQuery.addJoin(new Join("ADSIncidentRules", "IncidentRuleVsDevice", incidentRuleIdArray, adsfIncidentRuleIdArray, 1));
        selectQuery.addJoin(new Join("ADSIncidentRules", "IncidentRuleVsDeviceGroup", incidentRuleIdArray, adsfIncidentRuleIdArray, 1));
        selectQuery.addJoin(new Join("ADSIncidentRules", "IncidentRuleVsAlertProfile", incidentRuleIdArray, adsfIncidentRuleIdArray, 1));
    }

    /**
     * Deletes the rule's mapping rows only from the passed DataObject. Any DataAccessException is
     * logged and surfaced as status code 7429.
     */
    public void clearExistingRuleCriteria(final Long incidentRuleId, final DataObject incidentRuleDO) throws BaseStatusCode {
        try {
            incidentRuleDO.deleteRows("IncidentRuleVsAlertProfile", new Criteria(Column.getColumn("IncidentRuleVsAlertProfile", "ADSF_INCIDENT_RULE_ID"), (Object)incidentRuleId, 0));
            incidentRuleDO.deleteRows("IncidentRuleVsDevice", new Criteria(Column.getColumn("IncidentRuleVsDevice", "ADSF_INCIDENT_RULE_ID"), (Object)incidentRuleId, 0));
            incidentRuleDO.deleteRows("IncidentRuleVsDeviceGroup", new Criteria(Column.getColumn("IncidentRuleVsDeviceGroup", "ADSF_INCIDENT_RULE_ID"), (Object)incidentRuleId, 0));
        }
        catch (DataAccessException e) {
            ELAIncidentRuleAdapter.LOGGER.log(Level.INFO, "Exception while deleting data in incident rule criteria tables : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * The rule ids, names and status are not read here. The method only refreshes rules and
     * returns true even when the refresh fails.
     */
    public boolean enableOrDisableRules(final Long userID, final Long[] incidentRuleIds, final ArrayList<String> incidentRuleNames, final Boolean enableStatus) throws BaseStatusCode {
        try {
            ELAIncidentRuleHandler.refreshIncidentRules();
        }
        catch (DataAccessException e) {
            ELAIncidentRuleAdapter.LOGGER.log(Level.SEVERE, "Exception while refreshing incident rules while enable or disable rule : ", (Throwable)e);
        }
        return true;
    }

    public IncidentRule getIncidentRuleInstance(final Row incidentRulesRow, final DataObject dataObject) {
        return (IncidentRule)new ELAIncidentRule(incidentRulesRow, dataObject);
    }

    public void deleteIncidentRules(final Long userID, final Long[] incidentRuleIds, final ArrayList<String> incidentRuleNames) {
        try {
            ELAIncidentRuleHandler.refreshIncidentRules();
        }
        catch (DataAccessException e) {
            ELAIncidentRuleAdapter.LOGGER.log(Level.SEVERE, "Exception while refreshing incident rules while deleting rule : ", (Throwable)e);
        }
    }

    public void postIncidentRuleSave(final Long userID, final Long incidentRuleId, final String incidentName, final boolean isUpdateRequest) {
        try {
            ELAIncidentRuleHandler.refreshIncidentRules();
        }
        catch (DataAccessException e) {
            ELAIncidentRuleAdapter.LOGGER.log(Level.SEVERE, "Exception while refreshing incident rules while deleting rule : ", (Throwable)e);
        }
    }

    public void preIncidentRuleSave(final Long userID, final Long incidentRuleId, final String incidentName, final boolean isUpdateRequest) throws BaseStatusCode {
        // New rules are rejected once the configured rule limit is reached
        if (!isUpdateRequest) {
            // The limit comes from the INCIDENT_RULE_LIMIT system property, defaulting to 10. It
            // is compared with the count of all rows in ADSIncidentRules, not only the caller's
            // rules. Example: with the default and 10 existing rules a create throws 7431, while
            // with 9 it proceeds. A non-numeric property makes parseInt throw
            // NumberFormatException.
            final int limitCount = Integer.parseInt(System.getProperty("INCIDENT_RULE_LIMIT", "10"));
            final int createdCount = DBUtil.getCountInt("ADSIncidentRules", (Criteria)null);
            if (createdCount >= limitCount) {
                throw BaseStatusCode.getBaseStatusCode(7431, "ela.incident.rule_limit_reached");
            }
        }
    }

    static {
        LOGGER = Logger.getLogger(ELAIncidentRuleAdapter.class.getName());
    }
}
