package com.adventnet.la.Reports;

/**
 * Watches the thread of one export, so that it can be ended.
 */
public class ExportThreadMonitor {

    private final ReportStatusUpdater status;

    public ExportThreadMonitor(ReportStatusUpdater status) {
        this.status = status;
    }

    /**
     * Asks the export to stop and wakes its thread.
     */
    public void finalizeExportThread() {
        status.setForceStop(true);
        status.setExportStatus(ReportStatusUpdater.EXPORT_STATUS.STOPPED);
        if (status.getThread() != null && status.getThread() != Thread.currentThread()) {
            status.getThread().interrupt();
        }
    }
}
