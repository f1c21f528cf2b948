/*
 * Defines three comparison conditions, each tied to a fixed numeric code (EQUAL 0, NOT_EQUAL 1,
 * CONTAINS 2) that getValue returns.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.request;

public enum LCExtendedApplQueryConditions {

    EQUAL(0),
    NOT_EQUAL(1),
    CONTAINS(2);

    private long value;

    private LCExtendedApplQueryConditions(long value) {
        this.value = value;
    }

    public long getValue() {
        return this.value;
    }

}
