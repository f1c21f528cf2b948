/*
 * Each constant names one rule variable set through its toString. The getters pass that name to
 * RulesManager.getRuleSets, together with a rule set id and optional extra JSON.
 */
package com.calvodex.dsp.fileaudit.constants;

import com.calvodex.dsp.framework.component.rules.RulesManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * To get diffrent Rule sets to execute Rules
 *
 */
public enum AuditRuleVariableSets {

    GLOBAL_REPORT_RULE_VARIABLE_SET {
        public String toString(){
            return "GLOBAL_AUDIT_REPORT_FILTER";
        }
    },
    SERVER_REPORT_RULE_VARIABLE_SET {
        public String toString(){
            return "SERVER_BASED_AUDIT_REPORT_FILTER";
        }
    },
    GLOBAL_PROFILE_RULE_VARIABLE_SET {
        public String toString(){
            return "GLOBAL_EXCLUDE";
        }
    },
    SERVER_PROFILE_RULE_VARIABLE_SET {
        public String toString(){
            return "SERVER_EXCLUDE";
        }
    };

    /**
     * Being abstract, this forces every constant to supply its own body. name() still returns the
     * constant name, so Enum.valueOf expects GLOBAL_REPORT_RULE_VARIABLE_SET, not
     * GLOBAL_AUDIT_REPORT_FILTER.
     */
    public abstract String toString();

    public HashMap<Object, Object> getRuleSet(Long ruleSetID, JSONObject additionalData) throws Exception{
        return RulesManager.getInstance().getRuleSets(ruleSetID,this.toString(),additionalData);
    }

    public HashMap<Object, Object> getRuleSet(Long ruleSetID) throws Exception{
        // Passes null as the additional data.
        return getRuleSet(ruleSetID,null);
    }

    public HashMap<Object, Object> getRuleSetTemplate(JSONObject additionalData) throws Exception{
        // Asks by set name alone and passes null for the id.
        return RulesManager.getInstance().getRuleSets(null,this.toString(),additionalData);
    }
}
