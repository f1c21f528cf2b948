package com.calvodex.ela.server.common.export.utils;

import com.adventnet.la.Reports.ReportExportData;
import com.adventnet.la.Reports.ReportsExQueueImpl;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ela.server.common.client.structure.ClientTableStructure;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.server.common.export.TableExportParams;
import com.calvodex.ela.server.common.export.callbacks.ScheduleCallBack;
import com.calvodex.ela.server.common.export.generators.MultiColumnJRXMLGenerator;
import com.zoho.za.ela.utils.Utils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableExportUtil {

    private static final String TABLE_WRAPPER_LOCATION = "/reports/TableExportWrapper.jasper";

    public static final Long CORRELATION_REPORT = -501L;

    private static final ArrayList<String> WHITELISTED_PATHS = new ArrayList<String>();

    static {
        // Passed to SecurityFileUtil.getFile as the allowed location for generated jasper files.
        // Built from the server.dir property and ends with a separator.
        WHITELISTED_PATHS.add(System.getProperty("server.dir")+File.separator+"server"+File.separator+"reports"+File.separator+"jasper_files"+File.separator);
    }

    /**
     * Starts the pdf report export
     * @param reportName Name of the report, should be given while reading the response from API
     * @param request Request json. Should contain the following details :
     *                ACTION -> Action performed, which will be used to fetch the data. This will be used to
     *                          fetch the action details from TableAction.json
     *                PARAMS -> Parameters to be passed to the action
     *                FILTERS -> Filters applied on the table which will be added before running the query
     * @throws BaseStatusCode
     */
    public static void exportToPDF(String reportName, JSONObject request) throws BaseStatusCode {
        // PDF runs on the packaged wrapper template; only CSV builds a per-request template.
        startExportDirect(reportName, TableExportParams.ReportExportFormat.PDF, request);
    }

    /**
     * Starts the CSV report export
     * @param reportName Name of the report, should be given while reading the response from API
     * @param request Request json. Should contain the following details :
     *                ACTION -> Action performed, which will be used to fetch the data. This will be used to
     *                          fetch the action details from TableAction.json
     *                PARAMS -> Parameters to be passed to the action
     *                FILTERS -> Filters applied on the table which will be added before running the query
     * @throws BaseStatusCode
     */
    public static void exportToCSV(String reportName, JSONObject request) throws BaseStatusCode {
        startExportDynamic(reportName, TableExportParams.ReportExportFormat.CSV, request);
    }

    /**
     * Returns all the current processing exports for user
     * @param userID Export initiater (user) ID
     * @param limit Maximum number of exports to fetch
     * @param isAdmin If the storage is user based or global
     * @return JSONArray containing all the processing exports.
     */
    public static JSONArray getCurrentExportProcesses(Long userID, int limit, boolean isAdmin){
        JSONArray array = new JSONArray();
        Map<Long, ExportStatusUpdater> reportData = ExportHistory.getInstance().getExportsData(userID, limit);
        // If one entry fails JSON building, it is dropped and the remaining entries are still
        // returned.
        reportData.values().forEach(
                statusUpdater -> {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("REPORT_ID", statusUpdater.getExportId());
                        obj.put("REPORT_NAME", statusUpdater.getExportName());
                        obj.put("REPORT_TYPE", statusUpdater.getType());
                        obj.put("TOTAL_ENTRIES", statusUpdater.getTotalEntries());
                        // Progress fields appear only after the export has started, which means a
                        // nonzero start time.
                        if(statusUpdater.getStartedTime() != 0) {
                            obj.put("EXPORTED_ENTRIES", statusUpdater.getExportedEntries());
                            obj.put("IS_STARTED", true);
                            obj.put("TIME_REMAINING", getTimeRemaining(statusUpdater));
                            obj.put("PERCENTAGE_COMPLETED", getPercentageCompleted(statusUpdater));
                        }
                        if(statusUpdater.isCompleted()) {
                            // Overwrites the planned total with the count actually written, so
                            // finished exports report real rows.
                            obj.put("TOTAL_ENTRIES", statusUpdater.getExportedEntries());
                            obj.put("IS_COMPLETED", true);
                            obj.put("FILE_PATH", statusUpdater.getFilePath());
                        }
                        if(statusUpdater.isForceStop()) {
                            obj.put("FORCE_STOPPED", true);
                        }
                        array.put(obj);
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }
                }
        );
        return array;
    }

    /**
     * Clears the entry from the export history
     * @param reportID Report unique identifier
     * @param userID Export initiater (user) ID
     * @param isAdmin If the storage is user based or global
     */
    public static void clearEntry(Long reportID, Long userID, boolean isAdmin) {
        ExportHistory.getInstance().remove(reportID, userID);
    }

    /**
     * Cancels an export.
     * @param reportID Report unique identifier
     * @param userID Export initiater (user) ID
     * @param isAdmin If the storage is user based or global
     */
    public static void cancelExport(Long reportID, Long userID, boolean isAdmin) {
        // An unknown ID does nothing. Only the stop flag is set here, and the entry stays in
        // history reporting FORCE_STOPPED.
        ExportStatusUpdater statusUpdater = ExportHistory.getInstance().get(reportID);
        if(statusUpdater != null) {
            statusUpdater.setForceStop(true);
        }
    }

    /**
     * Clears all the exports of the user.
     * @param userID Export initiater (user) ID
     * @param isAdmin If the storage is user based or global
     */
    public static void clearAllEntries(Long userID, boolean isAdmin) {
        ExportHistory.getInstance().removeAll(userID);
    }

    /**
     * Starts the export directly if we are using existing jasper file.
     * @param reportName Name of the report, used only for displaying in pop-up of status updater
     * @param format Format in which report has to be exported.
     * @param request Request json.
     * @throws BaseStatusCode Throws BaseStatusCode if error is occurred.
     */
    private static void startExportDirect(String reportName, TableExportParams.ReportExportFormat format, JSONObject request) throws BaseStatusCode {
        try {
            TableExportParams params = new TableExportParams(reportName, format, request);
            startExport(params, format);
        } catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Starts the export directly if we are using dynamically generated jasper file.
     * @param reportName Name of the report, used only for displaying in pop-up of status updater
     * @param format Format in which report has to be exported.
     * @param request Request json. Should contain the following details :
     *                ACTION -> Action performed, which will be used to fetch the data. This will be used to
     *                          fetch the action details from TableAction.json
     *                PARAMS -> Parameters to be passed to the action
     *                FILTERS -> Filters applied on the table which will be added before running the query
     * @throws BaseStatusCode Throws BaseStatusCode if error is occurred.
     */
    private static void startExportDynamic(String reportName, TableExportParams.ReportExportFormat format, JSONObject request) throws BaseStatusCode {
        try {
            TableUniqueIdentifier identifier = new TableUniqueIdentifier(request, ResourceBundleMgr.getInstance().getServerLocale());
            JSONArray columns = new JSONArray();
            // A supplied PREDEFINED_COLUMN_DEFINITION replaces the lookup by table identifier.
            if (!request.has("PREDEFINED_COLUMN_DEFINITION")){
                columns = ClientTableStructure.getColumnDefinition(identifier);
            } else {
                columns = request.getJSONArray("PREDEFINED_COLUMN_DEFINITION");
            }
            JSONArray exportableColumns = new JSONArray();
            for (int i=0; i<columns.length(); i++) {
                JSONObject obj = columns.getJSONObject(i);
                // Columns without an IS_EXPORTABLE flag count as non-exportable and are left out.
                if(obj != null && obj.optBoolean("IS_EXPORTABLE", false)) {
                    exportableColumns.put(obj);
                }
            }
            // Only letters, digits and underscores of the name are kept. For example, "Top 10
            // Hosts/Day" becomes "Top10HostsDay".
            String jasperFile = MultiColumnJRXMLGenerator.generateJRXML(identifier, reportName.replaceAll("[^a-zA-Z0-9_]",""), exportableColumns);
            File jasperCompiled = SecurityFileUtil.getFile(jasperFile, WHITELISTED_PATHS);
            (new File(MultiColumnJRXMLGenerator.EXPORT_FOLDER_TEMP_PATH)).mkdirs();
            // A nanoTime-named copy gives each export its own template file. deleteOnExit removes
            // it only when the JVM exits.
            File tempFile = new File(MultiColumnJRXMLGenerator.EXPORT_FOLDER_TEMP_PATH + System.nanoTime() + ".jasper");
            tempFile.deleteOnExit();
            FileUtils.copyFile(jasperCompiled, tempFile);
            URL dynamicTemplate = tempFile.toURI().toURL();
            TableExportParams params = new TableExportParams(reportName, format, request);
            params.setDynamicallyGenerated(true);
            params.add("DYNAMIC_TEMPLATE", dynamicTemplate);
            // The dynamic template is filled without page breaks.
            params.add("IS_IGNORE_PAGINATION", true);
            startExport(params, format);
        } catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Sets the params required to re run the report adds the status updator to export history and then pushed into export worker's queue
     * @param params Export parameters
     * @param format Export format
     */
    private static void startExport(TableExportParams params, TableExportParams.ReportExportFormat format){
        // The callback is attached before queueing so the queued item already carries it. The
        // status updater is added to history only after the put.
        ReportExportData exportData = getExportData(params, format);
        exportData.setCallBack(new ScheduleCallBack(params));
        ReportsExQueueImpl.getInstance().put(exportData);
        ExportHistory.getInstance().add(params.getStatusUpdator());
    }

    /**
     * Creates instance of ReportExportData and prepares it.
     * @param params Export parameters
     * @param format Export format
     * @return ReportExportData instance
     */
    private static ReportExportData getExportData(TableExportParams params, TableExportParams.ReportExportFormat format) {
        // The wrapper is loaded from the classpath and is null if that resource is absent.
        URL wrapperURL = TableExportUtil.class.getResource(TABLE_WRAPPER_LOCATION);
        ReportExportData exportData = new ReportExportData();
        exportData.setJasPertemplate(wrapperURL);
        exportData.setParams(params.getParameters());
        // JSREPORTUSERID must hold a Long, or the cast throws ClassCastException.
        exportData.setExporter(getExporter(format, Utils.getExportPasswordForUser((Long) params.get("JSREPORTUSERID"))));
        return exportData;
    }

    /**
     * Creates jasper exporter and sets required parameters based on the type.
     * @param format Export format
     * @param exportPassword Export Password for pdf.
     * @return JRExporter instance.
     */
    private static JRExporter getExporter(TableExportParams.ReportExportFormat format, String exportPassword){
        JRExporter exporter = null;
        switch (format){
            case CSV:
                exporter = new JRCsvExporter();
                // A missing or blank csv.encoding falls back to UTF-8.
                String csvExport = ProductBundle.getInstance().getString("csv.encoding");
                if((csvExport == null) || csvExport.trim().equals("")){
                    csvExport = "UTF-8";
                }
                exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, csvExport);
                break;
            case PDF:
            // Any format other than CSV is exported as PDF.
            default:
                exporter = new JRPdfExporter();
                exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
                // With no password, the PDF is not encrypted. Otherwise the same password is set
                // as both owner and user password.
                if(exportPassword != null){
                    exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, exportPassword);
                    exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, exportPassword);
                    exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
                }
                break;
        }
        return exporter;
    }

    /**
     * Used to calculate the time remaining for export
     * After getting how much time taken to export (X-minutes)
     * Based on percentage this can be predicted
     *
     *  Percentage : Time Taken : Time Remaining
     *      10              X      (100-10)/10 * X
     *
     * @param statusUpdater Status updater of an export
     * @return Time remaining in milliseconds.
     */
    private static long getTimeRemaining(ExportStatusUpdater statusUpdater){
        // Projects time per written entry onto the entries left. For example, 200 of 1000 written
        // in 10000 ms gives 10000/200 = 50 ms, and 50 × 800 = 40000 ms. Integer division truncates
        // the per-entry time.
        long timeTaken = System.currentTimeMillis() - statusUpdater.getStartedTime();
        long exportedCount = statusUpdater.getExportedEntries();
        long totalEntries = statusUpdater.getTotalEntries();

        // Avoids dividing by zero before the first entry is written.
        if(exportedCount == 0) {
            return timeTaken * (totalEntries - exportedCount);
        }
        return (timeTaken/exportedCount) * (totalEntries - exportedCount);
    }

    /**
     * Used to calculate the percentage completed for an export
     * @param statusUpdater Status updater of an export
     * @return Percentage of export completed.
     */
    private static double getPercentageCompleted(ExportStatusUpdater statusUpdater) {
        long exportedCount = statusUpdater.getExportedEntries();
        long totalEntries = statusUpdater.getTotalEntries();

        // An empty export counts as fully done and avoids dividing by zero.
        if(totalEntries == 0) {
            return 100;
        }
        // Rounds down to a whole percent. For example, 333 of 1000 gives 33.0.
        return Math.floor(((double) exportedCount/totalEntries) * 100);
    }

    /**
     * Renames startTime/endTime to startDate/endDate when both are present. Otherwise the DATE
     * object is returned unchanged. A missing DATE key throws JSONException.
     */
    public static JSONObject getADSExportDateParams(JSONObject exportDetails) throws JSONException {
        JSONObject dateJSON = exportDetails.getJSONObject("DATE");
        if(dateJSON.has("startTime") && dateJSON.has("endTime")){
            JSONObject date = new JSONObject();
            date.put("startDate", dateJSON.getLong("startTime"));
            date.put("endDate", dateJSON.getLong("endTime"));
            return date;
        }
        return dateJSON;
    }
}
