/*
 * Holds one incident rule read from its ADSIncidentRules row: fixed settings with defaults for a
 * missing assignee, threshold or time range, plus a criteria list that the subclass fills while
 * the rule is being built. Subclasses decide matching in check and counting in
 * hasReachedThreshold; IncidentRuleHandler calls hasReachedThreshold only after check returned
 * true.
 */
package com.calvodex.ads.fw.common.incident.rule;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An incident rule (an ADSIncidentRules row): objects that meet its criteria raise an incident
 * assigned to ASSIGN_TO once THRESHOLD_VALUE of them came within THRESHOLD_TIME_RANGE.
 *
 * @param <T> the kind of object the rule tests
 */
public abstract class IncidentRule<T> {

    private static final Logger LOGGER = Logger.getLogger(IncidentRule.class.getName());

    private final Long incidentRuleId;
    private final String incidentRuleName;
    private final Long assignToUserId;
    private final Long createdByUserId;
    private final Long severityId;
    private final int incidentThresholdValue;
    private long incidentThresholdTimeRange;
    private List<IncidentRuleCriteria<T>> incidentRuleCriteriaList = new ArrayList<IncidentRuleCriteria<T>>();

    public IncidentRule(Row incidentRuleRow, DataObject incidentRuleDO) {
        this.incidentRuleId = (Long) incidentRuleRow.get("INCIDENT_RULE_ID");
        this.incidentRuleName = (String) incidentRuleRow.get("INCIDENT_RULE_NAME");
        Object assignTo = incidentRuleRow.get("ASSIGN_TO");
        // ASSIGN_TO is read as any Number, so Integer and Long columns both work; a missing
        // assignee becomes -1.
        this.assignToUserId = assignTo == null ? -1L : ((Number) assignTo).longValue();
        this.createdByUserId = (Long) incidentRuleRow.get("CREATED_BY_USER_ID");
        this.severityId = (Long) incidentRuleRow.get("SEVERITY_ID");
        Object threshold = incidentRuleRow.get("THRESHOLD_VALUE");
        // A missing THRESHOLD_VALUE becomes 1.
        this.incidentThresholdValue = threshold == null ? 1 : ((Number) threshold).intValue();
        Object range = incidentRuleRow.get("THRESHOLD_TIME_RANGE");
        // A missing THRESHOLD_TIME_RANGE becomes 0; this is the only setting that can be changed
        // after construction.
        this.incidentThresholdTimeRange = range == null ? 0L : ((Number) range).longValue();
        try {
            // Runs inside this constructor, before any subclass constructor body or field
            // initializer, so the subclass implementation can rely only on state set here; the
            // criteria list already exists because field initializers run first.
            populateIncidentRuleCriteriaList(incidentRuleDO);
        } catch (DataAccessException e) {
            // A read failure is only logged, so the rule is still built, holding whatever criteria
            // were set before the failure.
            LOGGER.log(Level.WARNING, "Criteria of incident rule " + incidentRuleId + " not read", e);
        }
    }

    /** Reads the rule's criteria from its data object and sets them. */
    public abstract void populateIncidentRuleCriteriaList(DataObject incidentRuleDO) throws DataAccessException;

    /** Whether the object meets the rule's criteria. */
    public abstract boolean check(T objectToMatchCriteria);

    /** Counts a matching object; whether an incident is due now. */
    public abstract boolean hasReachedThreshold(T objectToMatchCriteria);

    public Long getIncidentRuleId() {
        return incidentRuleId;
    }

    public String getIncidentRuleName() {
        return incidentRuleName;
    }

    public Long getAssignToUserId() {
        return assignToUserId;
    }

    public Long getCreatedByUserId() {
        return createdByUserId;
    }

    public Long getSeverityId() {
        return severityId;
    }

    public int getIncidentThresholdValue() {
        return incidentThresholdValue;
    }

    public long getIncidentThresholdTimeRange() {
        return incidentThresholdTimeRange;
    }

    public void setIncidentThresholdTimeRange(long incidentThresholdTimeRange) {
        this.incidentThresholdTimeRange = incidentThresholdTimeRange;
    }

    /**
     * Returns the list itself, not a copy, so callers that change it change the rule.
     */
    public List<IncidentRuleCriteria<T>> getIncidentRuleCriteriaList() {
        return incidentRuleCriteriaList;
    }

    public void setIncidentRuleCriteriaList(List<IncidentRuleCriteria<T>> incidentRuleCriteriaList) {
        this.incidentRuleCriteriaList = incidentRuleCriteriaList;
    }
}
