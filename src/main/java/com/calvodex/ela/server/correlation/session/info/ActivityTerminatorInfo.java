package com.calvodex.ela.server.correlation.session.info;

/**
 * The terminator of an activity provider: the correlation rule whose matches end sessions, and the
 * action of that rule whose log is the primary log of the session.
 */
public class ActivityTerminatorInfo {

    private final Long id;
    private final Long ruleID;
    private final Long primaryActionID;

    public ActivityTerminatorInfo(Long id, Long ruleID, Long primaryActionID) {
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
        return "ActivityTerminatorInfo{id=" + id + ", ruleID=" + ruleID + ", primaryActionID=" + primaryActionID + '}';
    }
}
