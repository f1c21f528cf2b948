/*
 * Keeps one CasbFWReport per report id in a static concurrent map, built on first request and
 * reused until clear() empties it. A view is resolved by reading its DspReportViews row for
 * REPORT_ID, then asking that cached report for the view.
 */
package com.me.dsp.casb.op.framework.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web gateway reports, made once and kept; a view is found through its report.
 */
public class CasbFWReportAndViewCache {

    private static final Map<Long, CasbFWReport> REPORTS = new ConcurrentHashMap<Long, CasbFWReport>();

    public static CasbFWReport getReport(Long reportID) throws Exception {
        CasbFWReport report = REPORTS.get(reportID);
        // Only a miss builds a report; if construction throws, the put is never reached and
        // nothing is stored.
        if (report == null) {
            report = new CasbFWReport(reportID);
            REPORTS.put(reportID, report);
        }
        return report;
    }

    public static ReportView getReportView(Long viewID) throws Exception {
        Row viewRow = DBUtils.getPersistence().get("DspReportViews", new Criteria(Column.getColumn("DspReportViews", "REPORT_VIEW_ID"), viewID, QueryConstants.EQUAL)).getRow("DspReportViews");
        // An unknown view id raises an exception naming the id instead of returning null.
        if (viewRow == null) {
            throw new Exception("No report view " + viewID);
        }
        return getReport((Long) viewRow.get("REPORT_ID")).reportView(viewID);
    }

    /** Forgets the kept reports, after reports or views changed. */
    public static void clear() {
        REPORTS.clear();
    }
}
