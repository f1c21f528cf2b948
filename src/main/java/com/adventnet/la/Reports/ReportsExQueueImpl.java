/*
 * Exports run in the order they were put. getInstance creates the single instance and its one
 * worker thread on first use, and put hands the export to that thread without waiting. Each export
 * may carry a ReportStatusUpdater in its parameters under REPORT_UPDATER. That status records the
 * export's progress and its thread, and its force-stop flag is checked between filling and
 * writing.
 */
package com.adventnet.la.Reports;

import com.calvodex.ela.server.common.export.TableExportConstants;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * The queue of report exports, written one after another by one worker thread: the template is
 * filled with the export's parameters (the template reads its data through them), the exporter
 * writes the file the export's status names, and the callback is told.
 */
public class ReportsExQueueImpl {

    private static final Logger LOGGER = Logger.getLogger(ReportsExQueueImpl.class.getName());

    /**
     * Made on the first getInstance call; that method is synchronized, so only one worker thread
     * is ever started.
     */
    private static ReportsExQueueImpl instance = null;

    /**
     * Unbounded, so put never blocks the caller.
     */
    private final LinkedBlockingQueue<ReportExportData> queue = new LinkedBlockingQueue<ReportExportData>();

    private ReportsExQueueImpl() {
        Thread worker = new Thread(this::work, "ReportsExportQueue");
        // A daemon thread does not keep the JVM running.
        worker.setDaemon(true);
        worker.start();
    }

    public static synchronized ReportsExQueueImpl getInstance() {
        if (instance == null) {
            instance = new ReportsExQueueImpl();
        }
        return instance;
    }

    public void put(ReportExportData exportData) {
        queue.add(exportData);
    }

    private void work() {
        while (true) {
            ReportExportData exportData;
            try {
                // take blocks until an export is queued; an interrupt while waiting returns from
                // work, which ends the worker.
                exportData = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // export catches every Exception, so one failed export does not stop the loop.
            export(exportData);
        }
    }

    /**
     * Writes one export; a failure marks its status failed and is not told to the callback.
     */
    void export(ReportExportData exportData) {
        // With no status, no progress is recorded, no output file name is set and the callback
        // gets totalEntries 0.
        ReportStatusUpdater status = (ReportStatusUpdater) exportData.getParams().get(TableExportConstants.REPORT_UPDATER);
        try {
            if (status != null) {
                // Recording the thread lets ExportThreadMonitor interrupt this export.
                status.setThread(Thread.currentThread());
                status.updateReportStatus(1);
            }
            JasperPrint print;
            try (InputStream template = exportData.getJasPertemplate().openStream()) {
                print = JasperFillManager.fillReport(template, exportData.getParams(), new JREmptyDataSource());
            }
            // The stop flag is read only once filling has finished; a stop set during filling
            // skips writing and the callback.
            if (status != null && status.isForceStop()) {
                status.setExportStatus(ReportStatusUpdater.EXPORT_STATUS.STOPPED);
                return;
            }
            JRExporter exporter = exportData.getExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
            if (status != null) {
                status.setFillcompleted(true);
                // Without a status, the exporter writes to whatever output its own parameters
                // already name.
                exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, status.getFilePath());
            }
            exporter.exportReport();
            if (status != null) {
                status.setCompleted(true);
            }
            if (exportData.getCallBack() != null) {
                Properties args = new Properties();
                args.setProperty("totalEntries", String.valueOf(status != null ? status.getTotalEntries() : 0L));
                exportData.getCallBack().reportExportCallback(args);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Export failed", e);
            if (status != null) {
                status.setExportStatus(ReportStatusUpdater.EXPORT_STATUS.FAILED);
            }
        }
    }
}
