package com.adventnet.sym.adsm.common.server.reports;

import com.calvodex.adssp.server.reports.ReportUtil;

/**
 * Audit report helpers.
 */
public class AuditReportHandler {

    /** True when the filter bit is set in the value. */
    public static boolean isFilterEnabled(long value, long filter) {
        return ReportUtil.isFilterEnabled(value, filter);
    }
}
