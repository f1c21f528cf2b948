/*
 * Export schedule for correlation history. It tags the request with the CORRELATION_HISTORY table
 * and CORRELATION module and hands it to the shared ExportHandler in the default locale, printing
 * and swallowing any failure.
 */
package com.calvodex.ela.server.common.schedule.export;

import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.onpremise.export.schedule.ClientTableExportScheduleTask;

import java.util.Locale;

import org.json.JSONObject;

public class CorrelationExportSchedule extends ClientTableExportScheduleTask {


    public void export(Long userId, Long exportID, JSONObject request) {

        try {
            request.put("TABLE_NAME", "CORRELATION_HISTORY");
            request.put("EXPORT_MODULE", "CORRELATION");
            ExportHandler.getInstance().export(userId, Locale.getDefault(), request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
