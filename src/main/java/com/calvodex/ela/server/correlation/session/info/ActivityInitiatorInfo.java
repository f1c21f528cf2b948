package com.calvodex.ela.server.correlation.session.info;

/**
 * The initiator of an activity provider: the correlation rule whose matches start sessions, and the
 * action of that rule whose log is the primary log of the session.
 */
public class ActivityInitiatorInfo {

    private final Long id;
    private final Long ruleID;
    private final Long primaryActionID;

    public ActivityInitiatorInfo(Long id, Long ruleID, Long primaryActionID) {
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

    @Override
    public String toString() {
        return "ActivityInitiatorInfo{id=" + id + ", ruleID=" + ruleID + ", primaryActionID=" + primaryActionID + '}';
    }
}
