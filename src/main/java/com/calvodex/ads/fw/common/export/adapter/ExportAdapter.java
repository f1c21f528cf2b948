package com.calvodex.ads.fw.common.export.adapter;

import org.json.JSONObject;

/**
 * The product's store of exports: their history rows, parameters, status and progress, and the
 * scheduling of an export run (ExportManager.export).
 */
public interface ExportAdapter {

    /**
     * Records a new export of the user and gives its id.
     */
    long addToHistory(Long userId, JSONObject exportDetails) throws Exception;

    void setExportParams(long exportId, JSONObject exportParams) throws Exception;

    JSONObject getExportParams(Long exportId) throws Exception;

    /**
     * Runs the export, at once or (async) in the background.
     */
    void scheduleExport(Long userId, long exportId, boolean isAsync) throws Exception;

    /**
     * The history row of the export as JSON.
     */
    JSONObject getHistory(Long exportId) throws Exception;

    /**
     * The name of the export's output file; with the full path when asked.
     */
    String getFileName(Long exportId, boolean isFullPath) throws Exception;

    /**
     * STARTED, EXPORTING, COMPLETED, FAILED...
     */
    void updateExportStatus(Long exportId, String status) throws Exception;

    void updateTotalEntries(Long exportId, long totalEntries) throws Exception;

    void updateExportedEntries(Long exportId, long exportedEntries) throws Exception;

    long getCompletedCount(Long exportId) throws Exception;
}
