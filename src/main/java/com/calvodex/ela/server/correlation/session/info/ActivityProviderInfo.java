package com.calvodex.ela.server.correlation.session.info;

import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.data.RuleContainer;
import com.calvodex.ela.server.correlation.core.executors.CorrelationExecutor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A session activity provider: the rules that start, end and break its sessions, the fields that
 * link an initiator log to a terminator log, and the runtime container and analyzer of its
 * sessions.
 */
public class ActivityProviderInfo {

    private final Long id;
    private final Long ruleID;
    private ActivityInitiatorInfo initiator;
    private ActivityTerminatorInfo terminator;
    private ActivityBreakerInfo breaker;
    /**
     * Initiator field to terminator field.
     */
    private Map<String, String> linkedFields = Collections.emptyMap();
    private Long dataTimeLimit;
    private Integer type;
    private CorrelationStatus status = CorrelationStatus.ENABLE;
    private CorrelationExecutor executor;
    private RuleContainer container;

    public ActivityProviderInfo(Long providerID, Long ruleID) {
        this.id = providerID;
        this.ruleID = ruleID;
    }

    public Long getID() {
        return id;
    }

    /**
     * The correlation rule that holds the session data of this provider.
     */
    public Long getRuleID() {
        return ruleID;
    }

    public ActivityInitiatorInfo getInitiator() {
        return initiator;
    }

    public void setInitiator(ActivityInitiatorInfo initiator) {
        this.initiator = initiator;
    }

    public ActivityTerminatorInfo getTerminator() {
        return terminator;
    }

    public void setTerminator(ActivityTerminatorInfo terminator) {
        this.terminator = terminator;
    }

    /**
     * Null when the provider has no breaker.
     */
    public ActivityBreakerInfo getBreaker() {
        return breaker;
    }

    public void setBreaker(ActivityBreakerInfo breaker) {
        this.breaker = breaker;
    }

    public Map<String, String> getLinkedFields() {
        return linkedFields;
    }

    public void setLinkedFields(Map<String, String> linkedFields) {
        this.linkedFields = linkedFields == null ? Collections.<String, String>emptyMap() : new LinkedHashMap<>(linkedFields);
    }

    /**
     * The initiator side of the linked fields.
     */
    public Set<String> getInitLinkedFields() {
        return new LinkedHashSet<>(linkedFields.keySet());
    }

    /**
     * The terminator side of the linked fields.
     */
    public Set<String> getTermLinkedFields() {
        return new LinkedHashSet<>(linkedFields.values());
    }

    /**
     * How long, in milliseconds, session data is kept in the container.
     */
    public Long getDataTimeLimit() {
        return dataTimeLimit;
    }

    public void setDataTimeLimit(Long dataTimeLimit) {
        this.dataTimeLimit = dataTimeLimit;
    }

    /**
     * 1 for Windows logon sessions, 2 for privileged sessions, 3 for Unix sessions; other values
     * are generic providers.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public CorrelationStatus getStatus() {
        return status;
    }

    public void setStatus(CorrelationStatus status) {
        this.status = status;
    }

    /**
     * The analyzer that pairs initiator and terminator logs.
     */
    public CorrelationExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CorrelationExecutor executor) {
        this.executor = executor;
    }

    public RuleContainer getContainer() {
        return container;
    }

    public void setContainer(RuleContainer container) {
        this.container = container;
    }

    /**
     * A provider needs its rule, an initiator, a terminator, at least one linked field and a data
     * time limit.
     */
    public boolean isValid() {
        return id != null && ruleID != null && initiator != null && terminator != null
                && !linkedFields.isEmpty() && dataTimeLimit != null;
    }

    @Override
    public String toString() {
        return "ActivityProviderInfo{id=" + id + ", ruleID=" + ruleID + ", initiator=" + initiator + ", terminator=" + terminator
                + ", breaker=" + breaker + ", linkedFields=" + linkedFields + ", type=" + type + ", status=" + status + '}';
    }
}
