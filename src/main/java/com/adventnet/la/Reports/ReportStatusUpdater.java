package com.adventnet.la.Reports;

import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Progress of one report export of the log server. Each export gets its own export id; the
 * report id names what is exported. Stage 1 means started, 2 means the data is being filled.
 */
public class ReportStatusUpdater extends ExportStatusUpdater {

    private static final AtomicLong EXPORT_IDS = new AtomicLong(System.currentTimeMillis());

    private Object reportID = null;
    private String outputFileName = null;
    private String createdDate = null;
    private int status = 0;
    private boolean fillCompleted = false;

    public ReportStatusUpdater() {
        this.exportId = EXPORT_IDS.incrementAndGet();
    }

    public void setReportID(long reportID) {
        this.reportID = reportID;
    }

    public void setReportID(String reportID) {
        this.reportID = reportID;
    }

    public void setReportName(String reportName) {
        this.exportName = reportName;
    }

    public String getReportName() {
        return exportName;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setFileType(String fileType) {
        this.type = fileType;
    }

    public String getFileType() {
        return type;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Moves the export to the stage; stage 1 stamps the start time once.
     */
    public void updateReportStatus(int stage) {
        setStatus(stage);
    }

    public void setStatus(int stage) {
        this.status = stage;
        if (stage >= 1 && startedTime == 0L) {
            startedTime = System.currentTimeMillis();
        }
    }

    public void setTotalEntries(long totalEntries) {
        this.totalEntries = totalEntries;
    }

    public void incrementCompletedEntries() {
        exportedEntries++;
    }

    public long getCompletedEntries() {
        return exportedEntries;
    }

    public void setFillcompleted(boolean fillCompleted) {
        this.fillCompleted = fillCompleted;
    }

    public void setCompleted(boolean completed) {
        setExportStatus(completed ? EXPORT_STATUS.COMPLETED : EXPORT_STATUS.IN_PROGRESS);
    }

    /**
     * True when the export holds no entries.
     */
    public boolean isEmptyReport() {
        return totalEntries == 0L;
    }

    /**
     * The name without the characters a file name may not hold.
     */
    public String skipUnsupportedChars(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|]", "");
    }
}
