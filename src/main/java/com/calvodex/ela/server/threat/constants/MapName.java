/*
 * Names the threat data maps, the whitelist maps and the primary and secondary trees. Each
 * constant carries a string equal to its own name, and toString returns it. String concatenation
 * therefore yields exactly the constant name, as the persisted-file pattern in ThreatConstants
 * relies on.
 */
package com.calvodex.ela.server.threat.constants;

public enum MapName {

    STIXip4("STIXip4"),
    STIXip6("STIXip6"),
    STIXsub("STIXsub"),
    STIXurl("STIXurl"),
    STIXdn("STIXdn"),
    L1ip("L1ip"),
    L1sub("L1sub"),
    SansHigh("SansHigh"),
    L2ip("L2ip"),
    L2sub("L2sub"),
    SansMedium("SansMedium"),
    L3ip("L3ip"),
    L3sub("L3sub"),
    PhishURL("PhishURL"),
    L4ip("L4ip"),
    L4sub("L4sub"),
    PhishIP("PhishIP"),
    SansLow("SansLow"),
    IP("IP"),
    URL("URL"),
    IP_RANGE("IP_RANGE"),
    WHITELISTED_IP("WHITELISTED_IP"),
    WHITELISTED_URL("WHITELISTED_URL"),
    WHITELISTED_DOMAIN("WHITELISTED_DOMAIN"),
    WHITELISTED_CIDR("WHITELISTED_CIDR"),
    WHITELISTED_EMAIL("WHITELISTED_EMAIL"),
    PRIMARY_TREE("PRIMARY_TREE"),
    SECONDARY_TREE("SECONDARY_TREE");


    private final String value;

    MapName(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
