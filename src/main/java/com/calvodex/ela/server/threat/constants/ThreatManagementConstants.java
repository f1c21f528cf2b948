/*
 * Log field keys for threat results, plus the key lists used to find IP, URL, domain and protocol
 * values in a log entry. The lists are fetched from ThreatConfigInfo when this class is first
 * initialized, so their contents depend on what ThreatConfigInfo returns at that moment.
 */
package com.calvodex.ela.server.threat.constants;

import com.calvodex.ela.server.threat.config.ThreatConfigInfo;

import java.util.Arrays;
import java.util.List;

public class ThreatManagementConstants {

    public static final String LOG_KEY_THREAT_SOURCE = "THREAT_SOURCE";
    public static final String LOG_KEY_THREAT_REPUTATION = "THREAT_REPUTATION";
    public static final String LOG_KEY_THREAT_CATEGORIES = "THREAT_CATEGORIES";
    public static final String LOG_KEY_THREAT_SERVER = "THREAT_SERVER";
    public static final String LOG_KEY_DARKWEB_SOURCE = "EMAIL";

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing elements throws
     * UnsupportedOperationException.
     */
    public static final List<String> ADDITIONAL_REPORT_THREAT_KEYS = Arrays.asList(new String[]{"THREAT_DESTINATION_IP", "THREAT_SOURCE_IP"});

    /**
     * Each getter is called once, during static initialization. Later calls to ThreatConfigInfo do
     * not reassign these fields.
     */
    public static final List<String> IP_KEYS = ThreatConfigInfo.getIpKeys();
    public static final List<String> URL_KEYS = ThreatConfigInfo.getUrlKeys();
    public static final List<String> FULL_URL_KEYS = ThreatConfigInfo.getFullUrlKeys();
    public static final List<String> DOMAIN_KEYS = ThreatConfigInfo.getDomainKeys();
    public static final List<String> PROTOCOL_KEYS = ThreatConfigInfo.getProtocolKeys();
    public static final String URL_ARG = "URL_ARG";
    public static final long DEFAULT_THREAT_TYPE = -1000L;
}
