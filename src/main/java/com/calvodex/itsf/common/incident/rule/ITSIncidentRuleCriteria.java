/*
 * Matches one field of a JSON log against configured values, for use in the rule's combined check.
 */
package com.calvodex.itsf.common.incident.rule;

import com.calvodex.ads.fw.common.incident.rule.IncidentRuleCriteria;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ITSIncidentRuleCriteria extends IncidentRuleCriteria<JSONObject> {

    private static final Logger LOGGER = Logger.getLogger(ITSIncidentRuleCriteria.class.getName());

    /**
     * Defaults to 100, which the rule's check treats as OR.
     */
    private int logic = 100;

    public int getLogic () {return logic;}

    public void setLogic (int logic) {this.logic = logic;}

    @Override
    public boolean check (JSONObject log) {

        // Only Long and String fields are compared, as strings; a missing field or any other type,
        // such as Integer, never matches.
        Object logData = log.opt(this.getCriteriaField());

        String data = null;

        if (logData instanceof Long ) {

            data = Long.toString((Long)logData);
        }
        else if (logData instanceof String) {

            data = (String)logData;
        }
        else {

            return false;
        }

        /* Only the equality condition is supported */
        if (this.getCriteriaCondition().intValue() == 1) {

            // A null single value means the criterion holds a list, matched by membership;
            // otherwise the field must equal that one value.
            if (this.getCriteriaValue() == null) {

                if (this.getCriteriaValues().contains(data)) {

                    return true;
                }
            }
            else if (this.getCriteriaValue().equals(data)) {

                return true;
            }
        }

        return false;
    }
}
