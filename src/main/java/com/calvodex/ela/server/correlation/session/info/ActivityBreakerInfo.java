package com.calvodex.ela.server.correlation.session.info;

import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The breaker of an activity provider: the correlation rule whose matches break running sessions,
 * the primary action of that rule, and the pairs of initiator and breaker fields that tie a
 * breaker log to a session.
 */
public class ActivityBreakerInfo {

    private final Long id;
    private final Long ruleID;
    private final Long primaryActionID;
    /**
     * Initiator field to breaker field.
     */
    private final Map<String, String> breakerFields = new LinkedHashMap<>();

    public ActivityBreakerInfo(Long id, Long ruleID, Long primaryActionID) {
        this.id = id;
        this.ruleID = ruleID;
        this.primaryActionID = primaryActionID;
    }

    public Long getID() {
        return id;
    }

    public Long getRuleID() {
        return ruleID;
    }

    public Long getPrimaryActionID() {
        return primaryActionID;
    }

    public void addBreakerFields(String initField, String breakerField) {
        breakerFields.put(initField, breakerField);
    }

    /**
     * Initiator field to breaker field.
     */
    public Map<String, String> getBreakerFields() {
        return breakerFields;
    }

    /**
     * The fields a breaker log must carry.
     */
    public Set<String> getBreakerRuleFields() {
        return new LinkedHashSet<>(breakerFields.values());
    }

    @Override
    public String toString() {
        return "ActivityBreakerInfo{id=" + id + ", ruleID=" + ruleID + ", primaryActionID=" + primaryActionID + ", breakerFields=" + breakerFields + '}';
    }
}
