/*
 * Key strings for audit and alert profiles, exclude settings, server and report info, shares,
 * collector setup and NetApp ids. The values mix camelCase, such as auditProfiles, with upper
 * case, such as NETAPP_IDS.
 */
package com.calvodex.dsp.fileaudit.constants;

/**
 * This class holds the constants used in the File Audit sync process
 */
public class SyncConstants {
    public static final String AUDIT_PROFILE = "auditProfiles";
    public static final String ALERT_PROFILE = "alertProfiles";
    public static final String EXCLUDE_CONFIGURATION="EXCLUDE_CONFIGURATION";
    public static final String SERVER_INFO="serverInfo";
    public static final String REPORT_INFO = "ReportInfo";
    public static final String REPORT_PROFILE_ACTION = "REPORT_PROFILE_ACTION";

    public static final String ALL_CONFIGURED_SHARES = "ALL_CONFIGURED_SHARES";

    /**
     * Same value as NetappConstants.CollectorSyncConstant.COLLECTOR_CONFIGURATION.
     */
    public static final String COLLECTOR_CONFIGURATION="collectorConfiguration";

    public static final String NETAPP_IDS = "NETAPP_IDS";
    public static final String NETAPP_CONFIGURATION = "NETAPP_CONFIGURATION";
}
