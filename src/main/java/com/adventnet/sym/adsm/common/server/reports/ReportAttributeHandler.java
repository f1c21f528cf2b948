package com.adventnet.sym.adsm.common.server.reports;

import java.util.ArrayList;

/**
 * Report columns in the older form; kept by the self-service part's ReportAttributeHandler.
 */
public class ReportAttributeHandler {

    private static final ReportAttributeHandler INSTANCE = new ReportAttributeHandler();

    public static ReportAttributeHandler getInstance() {
        return INSTANCE;
    }

    static com.calvodex.adssp.server.reports.ReportAttributeHandler handler() {
        return com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance();
    }

    /** The columns the report shows for the domain. */
    public ArrayList getViewColumn(Integer reportId, String domainName) {
        return handler().getViewColumn(reportId, domainName, false);
    }

    /** The columns the report can show for the domain that are not among the shown ones. */
    public ArrayList getEditColumn(Integer reportId, ArrayList viewColumns, String domainName) {
        java.util.Set shown = new java.util.HashSet();
        for (Object column : viewColumns) {
            shown.add(String.valueOf(((java.util.Map) column).get("ATTRIB_ID")));
        }
        ArrayList available = new ArrayList();
        for (Object column : handler().getAllAvailableColumnListForReport(reportId, domainName)) {
            if (!shown.contains(String.valueOf(((java.util.Map) column).get("ATTRIB_ID")))) {
                available.add(column);
            }
        }
        return available;
    }

    /** Forgets the report attributes read so far, after custom attributes changed. */
    public void resetAttributes() {
        handler().resetAttributes();
    }
}
