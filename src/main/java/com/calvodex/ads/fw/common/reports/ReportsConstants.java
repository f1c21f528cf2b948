package com.calvodex.ads.fw.common.reports;

/**
 * Constants of the reports.
 */
public class ReportsConstants {

    /**
     * The actions on reports and schedules that are audited.
     */
    public enum AuditConstants {
        ADDED, MODIFIED, DELETED, ENABLED, DISABLED
    }
}
