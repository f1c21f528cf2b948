/*
 * An immutable pair of a rule's id and name, both fixed in the constructor and returned unchanged
 * by the two getters; either may be null.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

/**
 * A compliance rule given to a rule analyser.
 */
public class ComplianceRuleData {

    private final Long ruleId;
    private final String ruleName;

    public ComplianceRuleData(Long ruleId, String ruleName) {
        this.ruleId = ruleId;
        this.ruleName = ruleName;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }
}
