/*
 * Holds a threat source value and its data together so they can travel as one object. Both fields
 * are public and mutable.
 */
package com.calvodex.ela.server.threat.data;

import com.calvodex.ela.server.threat.constants.ThreatSourceValue;

/**
 * Container class holding the threatsource value and data pair
 */
public class ThreatSourceValueDataPair {

    public ThreatSourceValue threatSourceValue = null;
    public ThreatSourceData threatSourceData = null;

    public ThreatSourceValueDataPair(ThreatSourceValue threatSourceValue, ThreatSourceData threatSourceData) {
        this.threatSourceValue = threatSourceValue;
        this.threatSourceData = threatSourceData;
    }
}
