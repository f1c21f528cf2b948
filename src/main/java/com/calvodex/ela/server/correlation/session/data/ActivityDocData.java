/*
 * Holds one serializable record of an activity log document: the profile, provider and rule that
 * matched it, the rule kind, its time and doc ID, and a flag for whether an index update is still
 * needed.
 */
package com.calvodex.ela.server.correlation.session.data;

import com.calvodex.ela.server.correlation.session.constants.ActivityRuleType;

import java.io.Serializable;
import java.util.Objects;

public class ActivityDocData implements Serializable {

    Long profileID;

    Long providerID;

    Long ruleID;

    Long time;

    String docID;

    Boolean isIndexUpdateNeeded;

    ActivityRuleType ruleType;

    /**
     * Every argument is required, and a null throws NullPointerException at once; the update flag
     * always starts as true.
     */
    public ActivityDocData(Long profileID, Long providerID, Long ruleID, Long time, ActivityRuleType ruleType, String docID) {
        this.profileID = Objects.requireNonNull(profileID);
        this.providerID = Objects.requireNonNull(providerID);
        this.ruleID = Objects.requireNonNull(ruleID);
        this.ruleType = Objects.requireNonNull(ruleType);
        this.time = Objects.requireNonNull(time);
        this.docID = Objects.requireNonNull(docID);
        this.isIndexUpdateNeeded = true;
    }

    public Long getProfileID() {
        return profileID;
    }

    public Long getProviderID() {
        return providerID;
    }

    public Long getRuleID() {
        return ruleID;
    }

    public ActivityRuleType getRuleType() {
        return ruleType;
    }

    public Long getTime() {
        return time;
    }

    public String getDocID() {
        return docID;
    }

    /**
     * The flag counts only for INITIATOR_RULE records, so a terminator record returns false even
     * while the flag is true.
     */
    public boolean isIndexUpdateNeeded() {
        return this.isIndexUpdateNeeded && ruleType == ActivityRuleType.INITIATOR_RULE;
    }

    /**
     * Passing null makes isIndexUpdateNeeded throw NullPointerException when it unboxes the flag.
     */
    public void setIndexUpdateNeeded(Boolean reindexNeed) {
        this.isIndexUpdateNeeded = reindexNeed;
    }

    @Override
    public String toString() {
        return "ActivityDocData{" + "profileID=" + profileID + ", providerID=" + providerID + ", ruleID=" + ruleID + ", time=" + time + ", docID='" + docID + '\'' + ", isIndexUpdateNeeded=" + isIndexUpdateNeeded + ", ruleType=" + ruleType + '}';
    }
}
