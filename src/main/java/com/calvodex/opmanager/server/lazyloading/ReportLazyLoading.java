package com.calvodex.opmanager.server.lazyloading;

/**
 * An export of a report read in batches: the format it is viewed as (XLS or PDF) and whether a
 * schedule runs it. Rows are fetched fetchsize at a time up to maxFetchRows, and a PDF is written
 * in chunks of tempPDFMaxRowCount rows.
 */
public class ReportLazyLoading {

    public static int fetchsize = 500;
    public static int maxFetchRows = 100000;
    public static int tempPDFMaxRowCount = 5000;

    private final String viewAs;
    private final boolean schedule;

    public ReportLazyLoading(String viewAs, boolean schedule) {
        this.viewAs = viewAs;
        this.schedule = schedule;
    }

    public String getViewAs() {
        return viewAs;
    }

    public boolean isSchedule() {
        return schedule;
    }
}
