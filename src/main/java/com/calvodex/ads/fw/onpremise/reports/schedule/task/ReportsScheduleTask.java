/*
 * Runs one scheduled reports export. It loads the schedule's configuration and builds a base
 * export request from its ADDITIONAL_PARAMS. Then, for each report id mapped to the
 * configuration's EXPORT_ID, it adds a history entry, exports the report and collects the file
 * name, report name and entry count. If at least one report was exported, it passes a summary
 * object to the schedule adapter's postProcessExport. The whole run uses a credential that carries
 * the configured user id, and the finally block clears it on every path.
 */
package com.calvodex.ads.fw.onpremise.reports.schedule.task;

import java.time.ZoneId;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsScheduleAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The task of a scheduled reports export: a run exports each report mapped to the schedule
 * (FwReportsVsExportSchedule) for the schedule's period and hands the files to the product's
 * ReportsScheduleAdapter (REPORTS_SCHEDULE_ADAPTER) to deliver.
 */
public class ReportsScheduleTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(ReportsScheduleTask.class.getName());

    public static final String ADAPTER_KEY = "REPORTS_SCHEDULE_ADAPTER";

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Long scheduleId = taskContext.getScheduleID();
        try {
            JSONObject config = ExportScheduleUtil.getScheduleConfiguration(
                    new Criteria(Column.getColumn(ExportScheduleUtil.CONFIG_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            // Without a configuration the run ends quietly, without an exception, so the task
            // engine sees a normal finish.
            if (config == null) {
                LOGGER.log(Level.WARNING, "No reports export configured for schedule {0}", scheduleId);
                return;
            }
            ReportsScheduleAdapter scheduleAdapter = (ReportsScheduleAdapter) ObjectFactory.getInstance().getImpl(ADAPTER_KEY);
            ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
            // Both adapters are required; this exception is caught below and rethrown as a
            // TaskExecutionException.
            if (scheduleAdapter == null || exportAdapter == null) {
                throw new IllegalStateException("No reports schedule or export adapter configured");
            }
            Long exportId = config.getLong("EXPORT_ID");
            // USER_ID is optional; when absent, null is used for the credential, the history
            // entries and each request.
            Long userId = config.has("USER_ID") ? config.getLong("USER_ID") : null;
            // The actual schedule time is preferred, so the export period follows the time the run
            // was due rather than the time it started; the current time is used only when the task
            // context gives none.
            long runTime = taskContext.getActualScheduleTime() != null ? taskContext.getActualScheduleTime() : System.currentTimeMillis();
            // Copying through toString gives an independent object, so removing keys and adding
            // DATE here leave the configuration's own ADDITIONAL_PARAMS unchanged.
            JSONObject baseRequest = new JSONObject(config.getJSONObject("ADDITIONAL_PARAMS").toString());
            baseRequest.remove("OPERATION");
            baseRequest.remove("TABLE_NAME");
            // A missing EXPORT_TIME_TYPE is passed on as -1.
            baseRequest.put("DATE", ExportScheduleUtil.getExportPeriod(config.optInt("EXPORT_TIME_TYPE", -1), runTime, ZoneId.systemDefault()));
            baseRequest.put("IS_SCHEDULED", true);
            baseRequest.put("SCHEDULE_ID", scheduleId);
            baseRequest.put("UNIQUE_ID", scheduleId);
            if (config.has("EXPORT_FORMAT")) {
                baseRequest.put("EXPORT_TYPE", config.get("EXPORT_FORMAT"));
            }
            // REPORT is the module only when ADDITIONAL_PARAMS did not name one.
            if (!baseRequest.has("EXPORT_MODULE")) {
                baseRequest.put("EXPORT_MODULE", "REPORT");
            }
            JSONObject additionalCriteria = scheduleAdapter.getScheduleAdditionalCriteria(scheduleId);
            if (additionalCriteria != null) {
                baseRequest.put("CRITERIA", additionalCriteria);
            }
            long startTime = System.currentTimeMillis();
            // Export code running on this thread sees the configured user through this credential
            // until the finally block clears it.
            AuthUtil.setUserCredential(new Credential(userId, null, null, null, null, null, null, null, null, null, null));
            JSONArray exportedFiles = new JSONArray();
            JSONArray exportedReports = new JSONArray();
            long exportedEntries = 0;
            // Each report gets a fresh copy of the base request, so one report's REPORTID never
            // reaches the next request. The calls must run in this order: addToHistory creates the
            // id, setExportParams attaches the request, and export then runs it.
            for (Long reportId : getReportIds(exportId)) {
                JSONObject request = new JSONObject(baseRequest.toString());
                request.put("REPORTID", reportId);
                request.put("USER_ID", userId);
                long reportExportId = exportAdapter.addToHistory(userId, request);
                exportAdapter.setExportParams(reportExportId, request);
                if (ExportManager.export(reportExportId)) {
                    exportedFiles.put(exportAdapter.getFileName(reportExportId, true));
                    exportedReports.put(ReportsUtil.getReportName(reportId));
                    // Entries are summed only over successful exports and decide IS_EMPTY_REPORT;
                    // for example, reports with 0 and 5 entries give 5, so the report is not
                    // empty.
                    exportedEntries += ((Number) exportAdapter.getHistory(reportExportId).get("TOTAL_ENTRIES")).longValue();
                } else {
                    LOGGER.log(Level.WARNING, "Report {0} of schedule {1} was not exported", new Object[] { reportId, scheduleId });
                }
            }
            // When nothing was exported, including when no report is mapped, the adapter is never
            // called and the run ends without error.
            if (exportedFiles.length() == 0) {
                LOGGER.log(Level.WARNING, "Schedule {0} exported no report", scheduleId);
                return;
            }
            // The summary starts as a copy of the configuration, with ADDITIONAL_PARAMS replaced
            // by the base request, which carries no REPORTID.
            JSONObject exportDetails = new JSONObject(config.toString());
            exportDetails.remove("ADDITIONAL_PARAMS");
            exportDetails.put("ADDITIONAL_PARAMS", baseRequest);
            exportDetails.put("UNIQUE_ID", scheduleId);
            exportDetails.put("USER_ID", userId);
            exportDetails.put("EXPORTED_FILES", exportedFiles);
            exportDetails.put("EXPORTED_REPORTS", exportedReports);
            exportDetails.put("IS_EMPTY_REPORT", exportedEntries == 0);
            exportDetails.put("DATE", baseRequest.get("DATE"));
            // The time zone comes from the request and falls back to the JVM default.
            exportDetails.put("TIME_ZONE", baseRequest.optString("TIME_ZONE", TimeZone.getDefault().getID()));
            exportDetails.put("EXPORT_START_TIME", startTime);
            exportDetails.put("EXPORT_END_TIME", System.currentTimeMillis());
            scheduleAdapter.postProcessExport(exportDetails);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Scheduled reports export of schedule " + scheduleId + " failed", e);
            // Only the message is carried over; the original exception is logged above but not
            // attached as the cause.
            throw new TaskExecutionException(e.getMessage());
        } finally {
            // This runs on the early returns too, so the thread is never left holding the user's
            // credential.
            AuthUtil.setUserCredential(null);
        }
    }

    /**
     * Returns the report ids mapped to the export in the order the data object yields them; when
     * no mapping exists the list is empty.
     */
    static java.util.List<Long> getReportIds(Long exportId) throws Exception {
        java.util.List<Long> reportIds = new java.util.ArrayList<>();
        DataObject mapping = CommonUtil.getPersistence().get("FwReportsVsExportSchedule",
                new Criteria(Column.getColumn("FwReportsVsExportSchedule", "EXPORT_ID"), exportId, QueryConstants.EQUAL));
        Iterator<?> rows = mapping.getRows("FwReportsVsExportSchedule");
        while (rows.hasNext()) {
            reportIds.add((Long) ((Row) rows.next()).get("REPORT_ID"));
        }
        return reportIds;
    }

    /**
     * Stopping the task does nothing here.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
