/*
 * Matches one log field against a criterion's single value or value list, while also carrying the
 * OR/AND logic that ELAIncidentRule uses to combine criteria.
 */
package com.calvodex.ela.server.incident.rule;

import com.calvodex.ads.fw.common.incident.rule.IncidentRuleCriteria;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ELAIncidentRuleCriteria extends IncidentRuleCriteria<JSONObject> {
    private static final Logger LOGGER = Logger.getLogger(ELAIncidentRuleCriteria.class.getName());

    private int logic;

    public ELAIncidentRuleCriteria() {
        // 100 = OR
        logic = 100;
    }

    public int getLogic() {
        return logic;
    }

    public void setLogic(int logic) {
        this.logic = logic;
    }

    @Override
    public boolean check(JSONObject log) {
        // Long and String fields are compared as text, so a HOSTID of 42L matches "42"; missing
        // fields or other types never match.
        Object logData = log.opt(getCriteriaField());
        String data = null;
        if (logData instanceof Long) {
            data = Long.toString((Long) logData);
        } else if (logData instanceof String) {
            data = (String) logData;
        } else {
            return false;
        }
        int condition = getCriteriaCondition();
        // Only condition 1 can match; any other condition returns false.
        switch (condition) {
            // 1 = "is" (exact match)
            case 1: {
                if (getCriteriaValue() == null) {
                    if (getCriteriaValues().contains(data)) {
                        return true;
                    }
                } else {
                    if (getCriteriaValue().equals(data)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
