/*
 * The kinds of indicator a threat value can be.
 */
package com.calvodex.ela.server.threat.constants;

public enum ThreatFeedType {

    IP,
    URL,
    DOMAIN,
    CIDR,
    EMAIL;
}
