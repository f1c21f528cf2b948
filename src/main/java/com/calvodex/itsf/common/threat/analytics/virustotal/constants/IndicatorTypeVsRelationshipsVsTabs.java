/*
 * Maps each indicator kind (IP address, URL, domain) to its VirusTotal v3 API base URL, the
 * comma-separated relationship names requested with it, and the ordered list of UI tabs it can
 * show. VirusTotalDataHandler walks the tab list in order, so the order here is the order in which
 * the tabs are numbered and shown.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.constants;

import java.util.Arrays;
import java.util.List;

public enum IndicatorTypeVsRelationshipsVsTabs {

    /**
     * IP and DOMAIN share communicating_files, referrer_files and resolutions, and DOMAIN adds
     * siblings and subdomains; URL asks only for its network location and last serving IP address.
     */
    IP("https://www.virustotal.com/api/v3/ip_addresses/", "communicating_files,referrer_files,resolutions", Arrays.asList(VirusTotalConstants.VIRUS_TOTAL_INFO, VirusTotalConstants.SECURITY_VENDOR_ANALYSIS, VirusTotalConstants.WHOIS_INFO, VirusTotalConstants.SSL_CERTIFICATE_INFO, VirusTotalConstants.RELATED_FILES, VirusTotalConstants.RESOLUTIONS)),
    URL("https://www.virustotal.com/api/v3/urls/", "network_location,last_serving_ip_address", Arrays.asList(VirusTotalConstants.VIRUS_TOTAL_INFO, VirusTotalConstants.SECURITY_VENDOR_ANALYSIS, VirusTotalConstants.HTTP_RESPONSE_HEADERS, VirusTotalConstants.HTML_INFO)),
    DOMAIN("https://www.virustotal.com/api/v3/domains/", "communicating_files,referrer_files,resolutions,siblings,subdomains", Arrays.asList(VirusTotalConstants.VIRUS_TOTAL_INFO, VirusTotalConstants.SECURITY_VENDOR_ANALYSIS, VirusTotalConstants.DNS_RECORDS, VirusTotalConstants.WHOIS_INFO, VirusTotalConstants.SSL_CERTIFICATE_INFO, VirusTotalConstants.RELATED_FILES, VirusTotalConstants.RELATED_DOMAINS, VirusTotalConstants.RESOLUTIONS));

    private final String url;
    private final String relationships;
    /**
     * Built with Arrays.asList, so the list is fixed-size and add or remove calls on it throw.
     */
    private final List<String> tabList;

    IndicatorTypeVsRelationshipsVsTabs(String url, String relationships, List<String> tabList) {
        this.url = url;
        this.relationships = relationships;
        this.tabList = tabList;
    }

    public String getUrl() {
        return this.url;
    }

    public String getRelationships() {
        return this.relationships;
    }

    public List<String> getTabList() {
        return this.tabList;
    }
}
