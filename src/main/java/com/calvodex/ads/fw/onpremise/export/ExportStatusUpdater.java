package com.calvodex.ads.fw.onpremise.export;

/**
 * Progress of one export, shown in the export history while it runs and after it ends. The
 * exporter fills it in as it goes.
 */
public class ExportStatusUpdater {

    public enum EXPORT_STATUS {
        IN_PROGRESS, CANCELLING, COMPLETED, FAILED, STOPPED;

        /** The status as the export history shows and logs it. */
        public String getValue() {
            return name();
        }

        public String getStatus() {
            return getValue();
        }
    }

    protected Long exportId = null;
    protected Long userId = null;
    protected String exportName = null;
    protected String type = null;
    protected String filePath = null;
    protected long createdTime = System.currentTimeMillis();
    protected long startedTime = 0L;
    protected long totalEntries = 0L;
    protected long exportedEntries = 0L;
    protected Thread thread = null;
    protected volatile boolean forceStop = false;
    protected volatile EXPORT_STATUS exportStatus = EXPORT_STATUS.IN_PROGRESS;
    protected String customStatusMessage = null;

    public Long getExportId() {
        return exportId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getExportName() {
        return exportName;
    }

    public void setExportName(String exportName) {
        this.exportName = exportName;
    }

    public String getType() {
        return type;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * 0 until the export starts writing.
     */
    public long getStartedTime() {
        return startedTime;
    }

    public long getTotalEntries() {
        return totalEntries;
    }

    public long getExportedEntries() {
        return exportedEntries;
    }

    public Thread getThread() {
        return thread;
    }

    public boolean isForceStop() {
        return forceStop;
    }

    /**
     * Asks the export to stop; the exporter checks this between entries.
     */
    public void setForceStop(boolean forceStop) {
        this.forceStop = forceStop;
    }

    public EXPORT_STATUS getExportStatus() {
        return exportStatus;
    }

    public void setExportStatus(EXPORT_STATUS exportStatus) {
        this.exportStatus = exportStatus;
    }

    public boolean isCompleted() {
        return exportStatus == EXPORT_STATUS.COMPLETED;
    }

    public String getCustomStatusMessage() {
        return customStatusMessage;
    }

    public void setCustomStatusMessage(String customStatusMessage) {
        this.customStatusMessage = customStatusMessage;
    }
}
