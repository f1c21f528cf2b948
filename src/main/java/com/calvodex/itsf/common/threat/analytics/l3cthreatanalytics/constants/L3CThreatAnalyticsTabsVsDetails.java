/*
 * Maps each indicator type to the ordered list of detail tab keys shown for it; IP gets GEO_INFO,
 * URL and DOMAIN get WHOIS_INFO, and FILE gets neither.
 */
package com.calvodex.itsf.common.threat.analytics.l3cthreatanalytics.constants;

import java.util.Arrays;
import java.util.List;

public enum L3CThreatAnalyticsTabsVsDetails {
    IP(Arrays.asList("INFO", "GEO_INFO", "RELATED_INDICATORS", "THREAT_INSIGHTS_INFO")),
    URL(Arrays.asList("INFO", "WHOIS_INFO", "RELATED_INDICATORS", "THREAT_INSIGHTS_INFO")),
    DOMAIN(Arrays.asList("INFO", "WHOIS_INFO", "RELATED_INDICATORS", "THREAT_INSIGHTS_INFO")),
    FILE(Arrays.asList("INFO", "RELATED_INDICATORS", "THREAT_INSIGHTS_INFO"));

    private final List<String> tabList;

    L3CThreatAnalyticsTabsVsDetails(List<String> tabList) {
        this.tabList = tabList;
    }

    /**
     * Matches the exact upper-case type name, so "ip" or any unknown name raises
     * IllegalArgumentException; a null name makes the String switch throw NullPointerException.
     */
    public static List<String> getTabList(String indicatorType) {
        switch (indicatorType) {
            case "IP":
                return IP.tabList;
            case "URL":
                return URL.tabList;
            case "DOMAIN":
                return DOMAIN.tabList;
            case "FILE":
                return FILE.tabList;
            default:
                throw new IllegalArgumentException("Invalid Indicator Type");
        }
    }
}
