/*
 * Serves the compliance module's data handler calls: report and business-hour data, report
 * exports, analyzer calls, schedule history updates and risk posture redirection settings. An
 * export starts when getExportData gets REPORT_LIST and EXPORT_ID. initializeExport hands each
 * report, or one combined request, to the shared COMPLIANCE_EXPORT_HANDLER. A later GET_STATUS
 * call with the same EXPORT_ID reads the status updaters that handler holds for that id. Once
 * every updater has finished, processExportResponse zips the produced files into the caller's
 * stream and the updaters are removed. The static handler is the only state shared between
 * starting an export and polling it.
 */
package com.calvodex.ela.server.compliance;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ela.server.adsreports.util.ExportUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.compliance.analyzer.ComponentComplianceAnalyzerAPI;
import com.calvodex.ela.server.compliance.export.ComplianceExportHandler;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.settings.client.WorkingHourManager;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class would be implementing all of the Methods which Compliance Uses via API Implementation , This Class Is an ELA Implementation of API
 */
public class ComplianceApiHandler implements ComplianceDataHandler {
    private static final Logger LOGGER = Logger.getLogger(ComplianceApiHandler.class.getName());

    /**
     * One shared instance for the class, so the status updaters created when an export starts are
     * the same ones read when it is polled.
     */
    private static final ComplianceExportHandler COMPLIANCE_EXPORT_HANDLER = new ComplianceExportHandler();

    /**
     * Answers with business-hour details only when DETAIL_REQUIRED asks for them; any other
     * request goes to ELAComplianceDataHandler. On an exception the trace is printed and the
     * object held at that moment is returned: an empty object if the failure came before the
     * delegate returned.
     */
    @Override
    public JSONObject getComplianceData(final JSONObject requestJson) {
        JSONObject responseJson = new JSONObject();
        try {
            // The has() check comes first so a request without DETAIL_REQUIRED does not throw from
            // getString. The value is matched ignoring case.
            if (requestJson.has("DETAIL_REQUIRED") && requestJson.getString("DETAIL_REQUIRED").equalsIgnoreCase("BUSINESS_HOUR_DETAILS")) {
                responseJson.put("BUSINESS_HOUR_DETAILS", WorkingHourManager.getWorkingHourDetails());
                return responseJson;
            }
            responseJson = ELAComplianceDataHandler.fetchDataFromReportsForCompliance(requestJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseJson;
    }


    /**
     * Starting an export always returns an empty object here, since responseJson is never filled.
     * Progress and the zipped files come back only through a GET_STATUS call. Exceptions are
     * printed and still give the empty object.
     */
    @Override
    public JSONObject getExportData(final JSONObject data, final OutputStream stream) {
        JSONObject responseJson = new JSONObject();
        try {
            // A missing EXPORT_OPERATION counts as EXPORT_REPORT.
            final String exportOperation = data.optString("EXPORT_OPERATION", "EXPORT_REPORT");
            // All labels share one body, so any unknown operation is handled like EXPORT_REPORT.
            switch (exportOperation) {
                case "EXPORT_REPORT":
                case "GET_STATUS":
                default:
                    if (exportOperation.equals("GET_STATUS")) {
                        return getExportStatus(data, stream);
                    }
                    else if (data != null && data.has("REPORT_LIST") && data.has("EXPORT_ID")) {
                        initializeExport(data);
                    }
                    break;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return responseJson;
    }

    /**
     * Builds the poll response by writing export_status and EXPORTED_COUNT into the request object
     * itself and returning it. The one exception is the finished-with-files case, which returns
     * the zip result instead. Reaching the final block gives FAILED with count 0.
     */
    private static JSONObject getExportStatus(JSONObject requestJSON, OutputStream outputStream) throws JSONException {
        if (requestJSON.has("EXPORT_ID")) {
            // optLong falls back to 0 for a missing or non-numeric id, and 0 skips straight to the
            // final FAILED block.
            final Long exportId = requestJSON.optLong("EXPORT_ID", 0);
            if (exportId != 0) {
                List<ExportStatusUpdater> reportStatusUpdaters = COMPLIANCE_EXPORT_HANDLER.getExportStatusUpdaters(exportId);
                // Stays true only if every updater reports a status in EXPORT_COMPLETE_STATUSES.
                // The first unfinished one ends the loop, so only files from earlier updaters are
                // counted. Example: updaters [done with file, running, done] give RUNNING with
                // EXPORTED_COUNT 1.
                boolean isOverallExportCompleted = true;
                ArrayList<File> filesList = new ArrayList<>();
                if (reportStatusUpdaters != null) {
                    for (ExportStatusUpdater statusUpdater : reportStatusUpdaters) {
                        if (!ExportUtil.EXPORT_COMPLETE_STATUSES.contains(statusUpdater.getExportStatus())) {
                            LOGGER.log(Level.FINE, "ComplianceApiHandler :: Compliance API Handler :: Report Export Still Running for {0} :: with status {1}", new Object[]{statusUpdater.getExportName(), statusUpdater.getExportStatus().getValue()});
                            isOverallExportCompleted = false;
                            break;
                        }
                        if (filesList == null) {
                            filesList = new ArrayList<>();
                        }
                        // Force-stopped updaters and those without a file path add no file. If
                        // every report was stopped, the list stays empty and the poll reports
                        // FAILED.
                        if (!statusUpdater.isForceStop() && statusUpdater.getFilePath() != null) {
                            filesList.add(new File(statusUpdater.getFilePath()));
                        }
                    }
                    if (isOverallExportCompleted) {
                        LOGGER.log(Level.FINE, "ComplianceApiHandler :: Compliance API Handler :: Overall Report Export Finished and Completed FilesList :: {0}", new Object[]{filesList.toString()});
                        // Verify whether Reports Export Failed
                        if (filesList.size() == 0) {
                            // All updaters finished but none produced a file. The updaters are
                            // left registered here, unlike the success path.
                            requestJSON.put("export_status", "FAILED");
                            requestJSON.put("EXPORTED_COUNT", 0);
                            LOGGER.log(Level.FINE, "ComplianceApiHandler :: Compliance API Handler :: Report Export Failed Returning Control back to Compliance");
                            return requestJSON;
                        }
                        // Removed before zipping, so a later poll with this id finds no updaters
                        // and takes the else branch.
                        COMPLIANCE_EXPORT_HANDLER.removeExportStatusUpdaters(exportId);
                        // export_status comes from processExportResponse: COMPLETED, or FAILED if
                        // zipping threw. EXPORTED_COUNT is the size of the file list in either
                        // case.
                        JSONObject exportResponse = processExportResponse(filesList, outputStream);
                        exportResponse.put("EXPORTED_COUNT", filesList.size());
                        LOGGER.log(Level.FINE, "ComplianceApiHandler :: Compliance API Handler :: Report Export Completed Returning Control back to Compliance");
                        return exportResponse;
                    } else {
                        requestJSON.put("export_status", "RUNNING");
                        requestJSON.put("EXPORTED_COUNT", filesList.size());
                        LOGGER.log(Level.FINE, "ComplianceApiHandler :: Compliance API Handler :: Overall Report Export Not Completed and Completed FilesList :: {0} :: Returning Response", new Object[]{filesList.toString()});
                        return requestJSON;
                    }
                } else {
                    // The caller's upper-case EXPORT_STATUS is read here, while the response uses
                    // the lower-case export_status key.
                    final String exportStatus = requestJSON.optString("EXPORT_STATUS", "");
                    LOGGER.log(Level.FINE, "ComplianceApiHandler :: Compliance API Handler :: No Status Updaters Found :: Export Status {0}", new Object[]{exportStatus});
                    if (exportStatus.equals("CANCELLING") || exportStatus.equals("STOPPED")) {
                        if (exportStatus.equals("CANCELLING")) {
                            LOGGER.log(Level.INFO, "Export Cancelling initiated Export ID :", exportId);
                            requestJSON.put("export_status", exportStatus);
                            requestJSON.put("EXPORTED_COUNT", 0);
                        } else {
                            LOGGER.log(Level.INFO, "Export Stopped since  timeout Reached Export ID :", exportId);
                            requestJSON.put("export_status", exportStatus);
                            requestJSON.put("EXPORTED_COUNT", 0);
                        }
                    }
                }
            }
        }
        LOGGER.log(Level.FINE, "ComplianceApiHandler :: Compliance API Handler :: Final Return Statement returning Failed");
        requestJSON.put("export_status", "FAILED");
        requestJSON.put("EXPORTED_COUNT", 0);
        return requestJSON;
    }

    /**
     * Writes each file as one zip entry into the caller's stream through a buffer. The stream is
     * not closed here: it is handed back under ZIP_OUTPUT_STREAM, and closing it is what ends the
     * last entry and finishes the archive.
     */
    private static JSONObject processExportResponse(final ArrayList<File> exportFileList, final OutputStream os) {
        final JSONObject exportData = new JSONObject();
        try {
            final byte[] buffer = new byte[8192];
            // close() is overridden to close the entry the loop leaves open before closing the
            // stream. A ZipException from closeEntry is logged so super.close() still runs.
            final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os)) {
                @Override
                public void close() throws IOException {
                    try
                    {
                        closeEntry();
                    } catch (ZipException e) {
                        LOGGER.log(Level.INFO, "Exception in closing compliance outputStream ", e);
                    }
                    super.close();
                }
            };
            // An index loop is used because the last file is treated differently below.
            for (int i = 0; i < exportFileList.size(); i++) {
                final File fileName = exportFileList.get(i);
                // A file that cannot be opened throws to the outer catch, which marks the whole
                // response FAILED. Entries already written stay in the stream.
                final FileInputStream fis = new FileInputStream(fileName);
                zos.putNextEntry(ExportManager.getZipParams(fileName.getName(), null));
                try {
                    int length;
                    // Copies in 8192-byte chunks until read returns -1. Example: a 20000-byte file
                    // is written as 8192 + 8192 + 3616 bytes.
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception in zipping exported entries", e);
                } finally {
                    if(fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            LOGGER.log(Level.INFO, "Exception in closing stream", e);
                        }
                    }
                }
                // Every entry except the last is closed here. The last one is closed by the
                // overridden close().
                if (i + 1 != exportFileList.size()) {
                    zos.closeEntry();
                }
            }
            exportData.put("export_status", "COMPLETED");
            // The stream object itself is stored, not its bytes.
            exportData.put("ZIP_OUTPUT_STREAM", zos);// No I18N
            return exportData;
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured During Compliance Export", e);
            try {
                exportData.put("export_status", "FAILED");// No I18N
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return exportData;
    }

    /**
     * Resolves the user's allowed groups from USER_ID and passes each report, with those groups,
     * to getReportCriteria before its export details are built. With the product flag set, all
     * reports go into one exportReport call; otherwise each report gets its own call, so 3 reports
     * give 1 call or 3 calls.
     */
    private void initializeExport(final JSONObject requestJSON) throws Exception {
        // parseBoolean is true only for "true" in any case, so a missing or other value selects
        // one export per report.
        final boolean isSingleFileExport = Boolean.parseBoolean(CommonUtil.getProductParamValue("COMPLIANCE_SINGLE_FILE_EXPORT"));// No I18N
        final JSONArray reportsList = requestJSON.getJSONArray("REPORT_LIST");// No I18N
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(requestJSON.getLong("USER_ID"),null);
        Set<Long> allowedGroups = userAccessResource.getAllAllowedGroups();
        if (isSingleFileExport) {
            final JSONObject exportDetails = ComplianceExportHandler.getExportDetailsFromRequest(requestJSON);
            exportDetails.put("IS_SINGLE_FILE_EXPORT", true);
            exportDetails.put("IS_ELA_COMPLIANCE_REQUEST", true);
            final JSONArray reportList = new JSONArray();
            exportDetails.put("REPORT_LIST", reportList);
            for (final Object report : reportsList) {
                final JSONObject reportDetails = new JSONObject();
                // The details object is added to the array before it is filled. The array holds
                // that same object, so the values put in later appear in REPORT_LIST.
                reportList.put(reportDetails);
                // Each element must be a JSONObject. Otherwise the ClassCastException reaches
                // getExportData's catch and no export starts.
                JSONObject reportJson = (JSONObject) report;
                ELAComplianceDataHandler.getReportCriteria(reportJson,false, allowedGroups);
                ComplianceExportHandler.putExportDetailsFromReport(reportDetails, reportJson);
            }
            COMPLIANCE_EXPORT_HANDLER.exportReport(requestJSON, exportDetails);
        } else {
            for (int i = 0; i < reportsList.length(); i++) {
                final JSONObject report = reportsList.getJSONObject(i);
                ELAComplianceDataHandler.getReportCriteria(report,false,allowedGroups);
                final JSONObject exportDetails = ComplianceExportHandler.getExportDetails(requestJSON, report);
                exportDetails.put("IS_ELA_COMPLIANCE_REQUEST", true);
                COMPLIANCE_EXPORT_HANDLER.exportReport(requestJSON, exportDetails);
            }
        }
    }

    /**
     * Returns without recording anything.
     */
    @Override
    public void auditComplianceChange(ArrayList<String> resourceName, ComplianceUtils.AuditActionType auditActionType) {
    }

    /**
     * Returns without recording anything.
     */
    @Override
    public void auditComplianceScheduleChange(ArrayList<String> resourceName, ComplianceUtils.AuditActionType auditActionType) {
    }

    /**
     * Passes straight to the analyzer singleton, with no error handling here.
     */
    @Override
    public JSONObject getRuleAnalyzerData(JSONObject requestJSON)  {
        return ComponentComplianceAnalyzerAPI.getInstance().getAnalysisResults(requestJSON);
    }

    @Override
    public JSONObject runAnalysis(JSONObject requestJSON)  {
        return ComponentComplianceAnalyzerAPI.getInstance().runAnalysis(requestJSON);
    }

    /**
     * Returns null on both success and failure; errors are only logged. START_TIME is optional and
     * becomes 0 if absent, while END_TIME, SCHEDULE_NAME, STATUS and POLICY_UNIQUE_NAME are
     * required.
     */
    @Override
    public JSONObject updateComplianceScheduleHistory(JSONObject requestJSON) {
        try {
            // If the lookup or the local update throws, the distributed post below is skipped.
            Long scheduleId = (Long) ComplianceDBUtil.getComplianceAnalyzerSchedulerRow(requestJSON.getString("SCHEDULE_NAME")).get("SCHEDULE_ID");
            ComplianceSchedulerUtil.updateScheduleStatus(null, requestJSON.getString("POLICY_UNIQUE_NAME"), scheduleId,
                    requestJSON.getString("STATUS"), requestJSON.optLong("START_TIME"), requestJSON.getLong("END_TIME"));

            if (ServerDetailsBean.getInstance().isDistributedServer()) {
                // The URL is null when the API details have no API_URL.
                String servletURL = RestAPIUtil.getAPIDetails(com.calvodex.ads.fw.util.CommonUtil.getProductId(), "UPDATE_COMPLIANCE_SCHEDULE_HISTORY_MS").optString("API_URL", null);
                ArrayList<DistributedSystemServletHandler.HttpParameter> reqParams = new ArrayList<>();

                // Only the name, status and policy are forwarded. The start and end times are not
                // sent.
                JSONObject reqJSON = new JSONObject();
                reqJSON.put("SCHEDULE_NAME", requestJSON.getString("SCHEDULE_NAME"));
                reqJSON.put("STATUS", requestJSON.getString("STATUS"));
                reqJSON.put("POLICY_UNIQUE_NAME", requestJSON.getString("POLICY_UNIQUE_NAME"));

                reqParams.add(new DistributedSystemServletHandler.HttpParameter("request", reqJSON));
                reqParams.add(new DistributedSystemServletHandler.HttpParameter("mTCall", "updateScheduleHistory"));
                reqParams.add(new DistributedSystemServletHandler.HttpParameter("startID", DistributedSystemUtil.ManagedServerUtil.getStartID()));

                DistributedSystemServletHandler.adminServerPostRequest(servletURL, reqParams, true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured during Compliance analyzer schedule history update : ", e);
        }

        return null;
    }

    /**
     * Returns null when the stored value is null or empty, or when parsing or reading fails;
     * otherwise it returns the value parsed as a JSON object.
     */
    @Override
    public JSONObject getRiskPostureRedirectionParams() {
        try {
            String paramValueFromDB = (String) com.adventnet.la.util.CommonUtil.getSysConfiguration("RISK_POSTURE_REDIRECTION_PARAMS");
            if (paramValueFromDB == null || paramValueFromDB.equals("")) {
                return null;
            }

            return (new JSONObject(paramValueFromDB));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured during reading risk posture redirection product param : ", e);
        }

        return null;
    }
}
