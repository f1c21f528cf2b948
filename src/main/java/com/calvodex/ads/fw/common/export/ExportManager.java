/*
 * Drives each export end to end. export(Long) loads the stored details, picks and initializes the
 * ExportData and stores the output file name, and export(ExportData) does the writing. The writing
 * steps are: status EXPORTING, open the stream, make the items, sum and store their row totals,
 * write PDF or CSV, close the stream, report the final progress, then COMPLETED or FAILED. A
 * per-export row counter lives in PROGRESS only while export(ExportData) runs. updateProgress adds
 * to it, both from writeCSV and from data sources or designs that count themselves, and reports to
 * the adapter every 100 rows.
 */
package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;

/**
 * Runs exports: makes the ExportData of an export's details, opens its output file, writes its
 * items (CSV lines, or a PDF through its design) and records the status and progress through the
 * product's ExportAdapter. A password protected CSV is written into a zip with that password.
 */
public class ExportManager {

    private static final Logger LOGGER = Logger.getLogger(ExportManager.class.getName());

    /**
     * Progress reaches the adapter each time the count crosses a multiple of this, and once more
     * at the end.
     */
    private static final int PROGRESS_INTERVAL = 100;

    /**
     * Export id mapped to a one-element mutable counter. -1 stands for an export without an id.
     */
    private static final Map<Long, long[]> PROGRESS = new ConcurrentHashMap<Long, long[]>();

    /**
     * Runs the stored export: its details come from the ExportAdapter.
     */
    public static boolean export(Long exportId) throws Exception {
        ExportAdapter adapter = ObjectFactory.getInstance().getExportAdapter();
        // Errors here propagate without a status change. Only failures in choosing or initializing
        // the ExportData set FAILED before being rethrown.
        JSONObject exportDetails = adapter.getExportParams(exportId);
        ExportData exportData;
        try {
            exportData = getExportData(exportDetails);
            exportData.init(exportId, exportDetails);
        } catch (Exception e) {
            adapter.updateExportStatus(exportId, "FAILED");
            throw e;
        }
        // The output file name is stored in the details before any row is written, so it is on
        // record even if writing fails.
        adapter.setExportParams(exportId, exportDetails.put("FILE_NAME", exportData.getOutFileName()));
        return export(exportData);
    }

    /**
     * The ExportData class of the details: the EXPORT_HANDLER_CLASS of the table named in
     * TABLE_NAME when that is an ExportData, else the class configured for EXPORT_DATA_ plus the
     * EXPORT_MODULE.
     */
    static ExportData getExportData(JSONObject exportDetails) throws Exception {
        String className = null;
        if (exportDetails.has(TableUniqueIdentifier.TABLE_NAME)) {
            // The table's properties may name its own handler class under EXPORT_HANDLER_CLASS.
            JSONObject tableProperties = ClientTableStructureHandler.getTableProperties(new TableUniqueIdentifier(exportDetails, null));
            className = tableProperties.optString("EXPORT_HANDLER_CLASS", null);
        }
        // Class.forName throws for a name it cannot load, and that exception propagates with no
        // module fallback.
        Class<?> exportClass = className == null ? null : Class.forName(className);
        if (exportClass == null || !ExportData.class.isAssignableFrom(exportClass)) {
            // Used when there is no table class, or the table class is not an ExportData.
            exportClass = ObjectFactory.getClassImpl("EXPORT_DATA_" + exportDetails.optString("EXPORT_MODULE"));
        }
        if (exportClass == null || !ExportData.class.isAssignableFrom(exportClass)) {
            throw new IllegalArgumentException("No export of module " + exportDetails.optString("EXPORT_MODULE"));
        }
        // The chosen class needs a public no-argument constructor.
        return (ExportData) exportClass.newInstance();
    }

    /**
     * Writes the initialized export and completes it; false (and status FAILED) when it fails.
     */
    public static boolean export(ExportData exportData) throws Exception {
        Long exportId = exportData.getExportId();
        // Without an id there is no adapter, so nothing is recorded and progress is not counted,
        // but the file is still written.
        ExportAdapter adapter = exportId == null ? null : ObjectFactory.getInstance().getExportAdapter();
        boolean isSuccess = false;
        try {
            if (adapter != null) {
                adapter.updateExportStatus(exportId, "EXPORTING");
            }
            // A stream set by the caller is used as is, and no output file is opened.
            if (exportData.getOutputStream() == null) {
                setOutputStream(exportData);
            }
            // The counter is created before the items are made, so data sources and designs can
            // already call updateProgress.
            PROGRESS.put(exportId == null ? -1L : exportId, new long[] {0});
            List<ExportItem> items = exportData.getExportItems();
            long total = 0;
            for (ExportItem item : items) {
                total += item.getDataSource() == null ? 0 : item.getDataSource().getTotalCount();
            }
            exportData.setTotalEntries(total);
            // The total is reported only when the export lets the manager count entries.
            if (adapter != null && exportData.isUpdateExportEntries()) {
                adapter.updateTotalEntries(exportId, total);
            }
            OutputStream outputStream = exportData.getOutputStream();
            try {
                if ("pdf".equalsIgnoreCase(exportData.getType())) {
                    exportData.getDesign().write(exportData, items, outputStream);
                } else {
                    writeCSV(exportData, items, outputStream);
                }
            } finally {
                // Runs even when writing fails. For a zip it also finishes the entry, and clearing
                // the field leaves no closed stream behind.
                closeStream(exportData.getOutputStream());
                exportData.setOutputStream(null);
            }
            // The final call always reports the count, even below a multiple of 100.
            updateProgress(exportData, 0, true);
            isSuccess = exportData.completeModuleExport();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Export " + exportId + " failed", e);
        } finally {
            // Removed in every case so the counter does not outlive the run.
            PROGRESS.remove(exportId == null ? -1L : exportId);
        }
        if (adapter != null) {
            adapter.updateExportStatus(exportId, isSuccess ? "COMPLETED" : "FAILED");
        }
        return isSuccess;
    }

    /**
     * Each row is a line: its "data" when it has one, else its values in the order of the item's
     * headers (a header line first), quoted as CSV needs.
     */
    private static void writeCSV(ExportData exportData, List<ExportItem> items, OutputStream outputStream) throws Exception {
        ADSResourceBundle bundle = I18N.getInstance().getBundle(exportData.getExportLocale());
        for (ExportItem item : items) {
            DataSource dataSource = item.getDataSource();
            List<String> headers = getHeaders(item.getParams());
            // Header names are translated through the export locale's bundle unless
            // i18nTableHeaders is false.
            boolean translate = item.getParams().optBoolean("i18nTableHeaders", true);
            boolean isHeaderWritten = false;
            // A null data source is skipped, and its item writes nothing.
            while (dataSource != null && dataSource.hasNext()) {
                Object row = dataSource.next();
                // Rows that are not JSON objects are skipped and not counted in the progress.
                if (!(row instanceof JSONObject)) {
                    continue;
                }
                JSONObject record = (JSONObject) row;
                String line;
                // A "data" value is written as a ready-made line, with no quoting. The exception
                // is when the headers name a column "data", in which case the row is written by
                // columns.
                if (record.has("data") && (headers.isEmpty() || !headers.contains("data"))) {
                    line = record.optString("data");
                } else {
                    // Without headers, the columns are the row's own keys in the order the
                    // JSONObject gives them.
                    List<String> columns = headers.isEmpty() ? keys(record) : headers;
                    // The header line goes just before the first row written by columns, once per
                    // item. It is not counted in the progress.
                    if (!isHeaderWritten) {
                        List<String> names = new ArrayList<String>();
                        for (String column : columns) {
                            names.add(translate ? bundle.getString(column) : column);
                        }
                        writeLine(outputStream, toCSV(names));
                        isHeaderWritten = true;
                    }
                    List<String> values = new ArrayList<String>();
                    for (String column : columns) {
                        Object value = record.opt(column);
                        // Missing keys and JSON null both become empty fields.
                        values.add(value == null || JSONObject.NULL.equals(value) ? "" : String.valueOf(value));
                    }
                    line = toCSV(values);
                }
                writeLine(outputStream, line);
                updateProgress(exportData, 1);
            }
        }
    }

    private static void writeLine(OutputStream outputStream, String line) throws IOException {
        outputStream.write(line.getBytes(StandardCharsets.UTF_8));
        // Every line, header lines included, ends with CRLF and is encoded as UTF-8.
        outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    static String toCSV(List<String> values) {
        StringBuilder line = new StringBuilder();
        for (String value : values) {
            if (line.length() > 0) {
                line.append(',');
            }
            // A value holding a comma, quote, CR or LF is wrapped in quotes with its quotes
            // doubled. For example, a"b,c becomes "a""b,c". Other values are written as is.
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                line.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                line.append(value);
            }
        }
        return line.toString();
    }

    private static List<String> keys(JSONObject record) {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> iterator = record.keys(); iterator.hasNext();) {
            keys.add(iterator.next());
        }
        return keys;
    }

    /**
     * The header names of a table item's params ("headers": {"1": name, "2": name...}), in the
     * order of their numbers; empty without headers.
     */
    public static List<String> getHeaders(JSONObject params) {
        JSONObject headers = params == null ? null : params.optJSONObject("headers");
        if (headers == null) {
            return Collections.emptyList();
        }
        List<String> keys = keys(headers);
        // Numeric keys sort by value, so "10", "2", "1" gives 1, 2, 10 rather than the string
        // order 1, 10, 2. A pair with a non-numeric key is compared as strings.
        Collections.sort(keys, (first, second) -> {
            try {
                return Integer.compare(Integer.parseInt(first), Integer.parseInt(second));
            } catch (NumberFormatException e) {
                return first.compareTo(second);
            }
        });
        List<String> names = new ArrayList<String>();
        for (String key : keys) {
            names.add(headers.optString(key));
        }
        return names;
    }

    /**
     * Counts rows written for the export's progress, reported every 100 rows when the export
     * lets the manager count.
     */
    public static void updateProgress(ExportData exportData, long rows) {
        updateProgress(exportData, rows, false);
    }

    private static void updateProgress(ExportData exportData, long rows, boolean isFinal) {
        Long exportId = exportData.getExportId();
        long[] count = PROGRESS.get(exportId == null ? -1L : exportId);
        // Does nothing outside export(ExportData), for exports without an id, or when the export
        // counts entries itself.
        if (count == null || exportId == null || !exportData.isUpdateExportEntries()) {
            return;
        }
        long before = count[0];
        count[0] += rows;
        // A report is sent when the hundreds digit changes. With a count of 99 plus 1 row, 99/100
        // is 0 and 100/100 is 1, so 100 is reported. A jump from 150 to 420 reports 420 once.
        if (isFinal || count[0] / PROGRESS_INTERVAL != before / PROGRESS_INTERVAL) {
            try {
                // A failed progress report is logged and does not stop the export.
                ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportId, count[0]);
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Progress of export " + exportId + " could not be recorded", e);
            }
        }
    }

    /**
     * Opens the export's output file (its folder is made when missing); a password protected CSV
     * goes into a zip entry named as the user downloads it.
     */
    public static void setOutputStream(ExportData exportData) throws Exception {
        File file = new File(exportData.getOutFileName());
        if (file.getParentFile() != null) {
            // Missing folders are created. mkdirs's result is not checked, so an unusable path
            // fails at the FileOutputStream.
            file.getParentFile().mkdirs();
        }
        OutputStream fileStream = new BufferedOutputStream(new FileOutputStream(file));
        if ("csv".equalsIgnoreCase(exportData.getType()) && exportData.isPasswordProtected()) {
            ZipOutputStream zipStream = new ZipOutputStream(fileStream, exportData.getPassword().toCharArray());
            // For example, "Report-..._!uuid.zip" gives "Report-....zip" from
            // formReadableFileName, and with ".zip" removed and ".csv" added the entry is
            // "Report-....csv".
            String entryName = ExportHandler.formReadableFileName(file.getName()).replaceAll("\\.zip$", "") + ".csv";
            zipStream.putNextEntry(getZipParams(entryName, exportData.getPassword()));
            exportData.setOutputStream(zipStream);
        } else {
            exportData.setOutputStream(fileStream);
        }
    }

    private static void closeStream(OutputStream outputStream) throws IOException {
        if (outputStream == null) {
            return;
        }
        // The zip entry must be closed before the stream, or the archive is not finished.
        if (outputStream instanceof ZipOutputStream) {
            ((ZipOutputStream) outputStream).closeEntry();
        }
        outputStream.close();
    }

    /**
     * The parameters of a zip entry of the name; AES-256 encrypted when a password is given.
     */
    public static ZipParameters getZipParams(String fileName, String password) {
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(fileName);
        // Without a password, the entry is stored unencrypted.
        if (password != null && !password.isEmpty()) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        return parameters;
    }
}
