/*
 * Holds string keys shared by the VirusTotal lookup code: tab identifiers, relationship groupings,
 * date field names, and a lookup from a relationship or section key to the UI table that renders
 * it.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VirusTotalConstants {

    /**
     * Filled once by the static block below; it is a plain HashMap and can still be written to
     * after that.
     */
    public static final Map<String, String> UI_TABLE_NAME = new HashMap<>();

    /**
     * Upper-case relationship keys grouped under the RELATED_FILES and RELATED_DOMAINS tabs; the
     * members of each group map to the same UI table in UI_TABLE_NAME.
     */
    public static final List<String> RELATED_FILES_LIST = Arrays.asList("COMMUNICATING_FILES", "REFERRER_FILES");
    public static final List<String> RELATED_DOMAINS_LIST = Arrays.asList("SIBLINGS", "SUBDOMAINS");

    /**
     * Lists of candidate attribute names in lower-case snake case for an object's creation time
     * and update time.
     */
    public static final String[] CREATION_DATE_KEYS = new String[]{"creation_date", "first_submission_date"};
    public static final String[] UPDATE_DATE_KEYS = new String[]{"last_analysis_date", "last_update_date", "last_modification_date", "last_submission_date"};

    public static final String VIRUS_TOTAL_INFO = "VIRUS_TOTAL_INFO";
    public static final String SECURITY_VENDOR_ANALYSIS = "SECURITY_VENDOR_ANALYSIS";
    public static final String WHOIS_INFO = "WHOIS_INFO";
    public static final String SSL_CERTIFICATE_INFO = "SSL_CERTIFICATE_INFO";
    public static final String DNS_RECORDS = "DNS_RECORDS";
    public static final String HTTP_RESPONSE_HEADERS = "HTTP_RESPONSE_HEADERS";
    public static final String HTML_INFO = "HTML_INFO";
    public static final String RELATED_FILES = "RELATED_FILES";
    public static final String RELATED_DOMAINS = "RELATED_DOMAINS";
    public static final String RESOLUTIONS = "RESOLUTIONS";
    public static final String ATTRIBUTES = "ATTRIBUTES";
    public static final String SHOW = "SHOW";
    public static final String VIRUSTOTAL_CONFIG_HANDLER_IMPL = "VIRUSTOTAL_CONFIG_HANDLER_IMPL";

    static {
        UI_TABLE_NAME.put("COMMUNICATING_FILES", "VIRUS_TOTAL_RELATED_FILES");
        UI_TABLE_NAME.put("REFERRER_FILES", "VIRUS_TOTAL_RELATED_FILES");
        UI_TABLE_NAME.put("SIBLINGS", "VIRUS_TOTAL_RELATED_DOMAINS");
        UI_TABLE_NAME.put("SUBDOMAINS", "VIRUS_TOTAL_RELATED_DOMAINS");
        UI_TABLE_NAME.put("IP_RESOLUTIONS", "VIRUS_TOTAL_IP_RESOLUTIONS");
        UI_TABLE_NAME.put("DOMAIN_RESOLUTIONS", "VIRUS_TOTAL_DOMAIN_RESOLUTIONS");
        UI_TABLE_NAME.put(SECURITY_VENDOR_ANALYSIS, "VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS");
        UI_TABLE_NAME.put(DNS_RECORDS, "VIRUS_TOTAL_DNS_RECORDS");
    }

}
