/*
 * Records a finished scheduled export in ExportScheduleHistory. It writes one row per delivered
 * file, and every row carries the same export id and start and end times, plus its own file path
 * as DOWNLOAD_PATH.
 */
package com.calvodex.ads.fw.onpremise.reports.schedule.util;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * History of scheduled report exports (ExportScheduleHistory).
 */
public class ReportScheduleUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportScheduleUtil.class.getName());

    /**
     * Adds one history row per delivered file of the run.
     */
    public static void updateExportHistory(long exportId, List<String> files, long startTime, long endTime) throws Exception {
        // A null or empty list writes nothing and logs nothing.
        if (files == null || files.isEmpty()) {
            return;
        }
        Persistence persistence = CommonUtil.getPersistence();
        DataObject historyDO = persistence.constructDataObject();
        // For example, two files give two rows that differ only in DOWNLOAD_PATH.
        for (String file : files) {
            Row row = new Row(ExportScheduleUtil.HISTORY_TABLE);
            row.set("EXPORT_ID", exportId);
            row.set("EXPORT_START_TIME", startTime);
            row.set("EXPORT_END_TIME", endTime);
            row.set("DOWNLOAD_PATH", file);
            historyDO.addRow(row);
        }
        // All rows are stored through a single add call on one data object.
        persistence.add(historyDO);
        LOGGER.log(Level.INFO, "Export history of {0}: {1}", new Object[] { exportId, files });
    }
}
