/*
 * Provides the abstract base for format-specific report exporters and the builder-style
 * configuration that starts them. An ExportConfig is filled through setters, and export() then
 * chooses an exporter subclass from the export type. It calls that exporter's onStart to cache the
 * config, adapter and column list, and then passes the config to the data provider's onStart. Each
 * onNext call counts one row and periodically reports progress to the ExportAdapter, and
 * onComplete reports the final count. handleData turns a row of values into one display string per
 * configured column, and ExportConstants maps file extensions to types, line separators and HTTP
 * response headers.
 */
package com.calvodex.idmf.fw.export;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.Closeable;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IDMReportExporter {

    private static final Logger LOGGER = Logger.getLogger(IDMReportExporter.class.getName());

    private static final ArrayList<String> DATEFIELDS = new ArrayList<>(Arrays.asList(
        "TIMESTAMP", "CREATED_TIME", "SUSPENDED_TIME", "MODIFIED_TIME",
        "LAST_LOGIN", "LOGON_TIME","INITIAL_ASSIGNED_TIME", "LAST_ACTIVITY",
        "DELETED_TIME", "REASSIGNED_TIME"
    ));
    /**
     * Read once, when the class loads, from the service property with a default of 10. onNext uses
     * it as the number of rows between progress writes, so it must be a positive integer, and a
     * non-numeric value makes parseInt throw during class initialization.
     */
    private static final int UPDATE_INTERVAL = Integer.parseInt(ObjectFactory.getServiceProperty("ads.export.update_interval_on_percentage","10"));
    protected ADSResourceBundle rb;
    public ExportConfig exporter;
    public ExportAdapter exportAdapter;
    public JSONArray exportReportColumns;
    /**
     * Both counters start at zero and onNext raises them together, so they stay equal within one
     * exporter instance; exportedRows is the value written to the adapter.
     */
    public int exportedRows = 0;
    public int rowCount = 0;

    /**
     * True for null, for the empty string and for whitespace-only strings such as "  ". Any other
     * non-null object, such as 0, counts as present.
     */
    public static boolean isNull(Object val) {
        return val==null || (val instanceof String && (((String) val).isEmpty() || ((String) val).trim().isEmpty()));
    }

    /**
     * Must run before onNext, handleData, onComplete or exportChart, since each of them reads the
     * config, adapter or column list cached here; ExportConfig.export calls it right after
     * choosing the subclass.
     */
    public void onStart(ExportConfig exporter) throws Exception {
        this.rb = I18N.getInstance().getBundle();
        this.exporter = exporter;
        this.exportReportColumns = exporter.exportReportColumns;
        this.exportAdapter = this.exporter.exportAdapter;
    }

    public void onNext(Object values[]) throws Exception {
        this.rowCount++;
        exportedRows++;
        // Progress is written only when rowCount is a multiple of the interval and still below the
        // total, which leaves the last write to onComplete. With a total of 25 and an interval of
        // 10, updates go out at 10 and 20, and onComplete then writes 25. The total is unboxed
        // here, so setTotalCount must have been called.
        if(rowCount < exporter.getTotalCount() && rowCount%UPDATE_INTERVAL == 0) {
            LOGGER.log(Level.INFO, "Updating updateExportedEntries in next on condition ");
            exportAdapter.updateExportedEntries(exporter.getExportId(), exportedRows);
        }
    }

    public void onComplete() throws Exception {
        exportAdapter.updateExportedEntries(exporter.getExportId(), exportedRows);
    }

    /**
     * Returns one string per configured column, where column i takes values[i]. values must
     * therefore hold at least as many entries as there are columns; any extra entries are ignored.
     */
    public String[] handleData(Object[] values) throws Exception {
        String customValues[] = new String[exportReportColumns.length()];
        String exportType = this.exporter.exportType.getFileExtension();
        String lineSeperator = this.exporter.exportType.getExportTypeLineSeparator();
        // With an adapter present, the config's dataHandler formats each value using the column's
        // field name and display name. Without one, blank values become "-" and all other values
        // use toString.
        if(this.exportAdapter != null) {
            for(int i=0;i<exportReportColumns.length();i++){
                JSONObject exportColumn = exportReportColumns.getJSONObject(i);
                String dataString = this.exporter.dataHandler.handleValue(exportColumn.getString("FIELD_NAME"), exportColumn.getString("FIELD_DISPLAY_NAME"),values[i], exporter);
                // Outside HTML, the $line_sep$ placeholder becomes the type's separator, so for
                // CSV "a$line_sep$b" turns into "a;b"; HTML output keeps the placeholder. None of
                // the separators contains $ or a backslash, so replaceAll inserts them literally.
                if(!exportType.equalsIgnoreCase("html")) {
                    dataString = dataString.replaceAll("\\$line_sep\\$", lineSeperator);
                }
                customValues[i] = dataString;
            }
        }
        else {
            for(int i=0;i<exportReportColumns.length();i++){
                Object val = values[i];
                String dataString = isNull(val) ? "-" : val instanceof String ? (String) val : val.toString();
                if(!exportType.equalsIgnoreCase("html")) {
                    dataString = dataString.replaceAll("\\$line_sep\\$", lineSeperator);
                }
                customValues[i] = dataString;
            }
        }
        return customValues;
    }

    /**
     * Returns the path of a JPEG rendered from the config's chart SVG, or null when no SVG was set
     * or rendering failed.
     */
    public String exportChart() {
        return JRDesignUtil.exportSVGAsImage(exporter.chartSVG, exporter.exportId);
    }

    /**
     * A null argument is skipped, and any exception thrown by close is discarded.
     */
    public void safeClose(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    public static class ExportConstants {
        public enum ExportType {
            PDF, HTML, CSV, XLS;

            /**
             * Matching is case-insensitive and by suffix, so "CSV", ".csv" and "report.csv" all
             * give CSV. Null and any unrecognised extension fall back to PDF.
             */
            public static ExportType getExportTypeFromExtension(String extension) {
                if(extension == null) {
                    return ExportType.PDF;
                }
                extension = extension.toLowerCase();
                if(extension.endsWith("csv")) {
                    return ExportType.CSV;
                }
                else if(extension.endsWith("xls")) {
                    return ExportType.XLS;
                }
                else if(extension.endsWith("html")) {
                    return ExportType.HTML;
                }
                else {
                    return ExportType.PDF;
                }
            }
            /**
             * Uses the same suffix rules as getExportTypeFromExtension: CSV and XLS join lines
             * with ";", HTML with "</br>", and PDF, null or unknown extensions with a newline.
             */
            public static String getExportTypeLineSeparator(String extension) {
                if(extension == null) {
                    return "\n";
                }
                extension = extension.toLowerCase();
                if(extension.endsWith("csv")) {
                    return ";";
                }
                else if(extension.endsWith("xls")) {
                    return ";";
                }
                else if(extension.endsWith("html")) {
                    return "</br>";
                }
                else {
                    return "\n";
                }
            }
            public String getExportTypeLineSeparator() {
                String extension = this.getFileExtension();
                return getExportTypeLineSeparator(extension);
            }
            public String getFileExtension() {
                return this.toString().toLowerCase();
            }
            public void setResponseHeader(HttpServletResponse response, String fileName) {
                // reset clears any buffered body, the status and the headers first, so this must
                // run before anything is written. For HTML nothing is set afterwards, which leaves
                // the response with no content type and no attachment header.
                response.reset();
                switch (getFileExtension()) {
                    case "csv" :
                        response.setContentType("application/msexcel-comma");
                        response.setHeader ("content-disposition", "attachment;filename=\"" + fileName + "\"");
                        break;
                    case "pdf" :
                        response.setContentType("application/pdf");
                        response.setHeader("content-disposition", "attachment;filename=\"" + fileName + "\"");
                        break;
                    case "xls" :
                        response.setContentType("application/xls");
                        response.setHeader ("content-disposition", "attachment;filename=\"" + fileName + "\"");
                        break;
                    case "html" :
                        break;
                }
            }
        }
    }

    /**
     * Holds the settings for one export. Most setters return this, and export() turns the finished
     * config into a started exporter.
     */
    public static class ExportConfig {
        private static final Logger LOGGER = Logger.getLogger(ExportConfig.class.getName());
        public static final String JRXML_MODEL = new File(IDMExportHandler.getBasePath()).getPath()+File.separator+"jrxml" +File.separator+"IDMJasperDesign.xml";
        public Long exportId;
        public Integer totalCount;
        public String title;
        public String reportName;
        public String description;
        public JSONArray headerProperties = new JSONArray();
        public boolean excludeLogoInAllHeaders = true;
        private String chartSVG = null;
        /**
         * Static, so a value set through setLogoPath is shared by every ExportConfig in the
         * process.
         */
        private static String logoPath = null;
        public JSONArray exportReportColumns = new JSONArray();
        public ExportConstants.ExportType exportType;
        public IDMExportInterface.DataProvider dataProvider;
        public IDMExportInterface.DataHandler dataHandler;
        public ExportAdapter exportAdapter;
        private IDMReportExporter reportExporter;
        private String uniqueFileName;
        /**
         * Becomes true only through setPassword, which sets it even when the password passed is
         * null.
         */
        public Boolean isPasswordProtected = false;
        private String password ;
        public OutputStream outputStream;
        public Boolean isEmpty = false;

        public ExportConfig setExportId(Long exportId) {
            this.exportId = exportId;
            return this;
        }
        public ExportConfig setTitle(String title) {
            this.title = title;
            return this;
        }
        public ExportConfig setReportName(String reportName) {
            this.reportName = reportName;
            return this;
        }
        public ExportConfig setDescription(String description) {
            this.description = description;
            return this;
        }
        public ExportConfig setExportReportColumns(JSONArray exportReportColumns) {
            this.exportReportColumns = exportReportColumns;
            return this;
        }
        /**
         * Takes a file extension rather than an ExportType and maps it with
         * getExportTypeFromExtension, so an unknown extension yields PDF.
         */
        public ExportConfig setExportType(String extension) {
            this.exportType = ExportConstants.ExportType.getExportTypeFromExtension(extension);
            return this;
        }
        public ExportConfig setExcludeLogoInAllHeaders(boolean excludeLogoInAllHeaders) {
            this.excludeLogoInAllHeaders = excludeLogoInAllHeaders;
            return this;
        }
        public ExportConfig setChartSVG(String chartSVG) throws Exception {
            this.chartSVG = chartSVG;
            return this;
        }
        public ExportConfig setLogoPath(String logoPath) {
            ExportConfig.logoPath = logoPath;
            return this;
        }
        public ExportConfig setOutputStream(OutputStream outputStream) throws Exception {
            this.outputStream = outputStream;
            return this;
        }
        public ExportConfig setTotalCount(Integer totalCount) {
            this.totalCount = totalCount;
            return this;
        }
        public void setUniqueFileName(String fileName) {
            this.uniqueFileName = fileName;
        }

        public void setPassword(String password){
            this.isPasswordProtected = true;
            this.password= password;
        }

        /**
         * Each call appends a separate one-key object, so repeating a key adds a second entry
         * rather than replacing the first. A failure while building the entry is logged, and the
         * config is still returned.
         */
        public ExportConfig addHeaderProperty(String key, String value) {
            try {
                this.headerProperties.put(new JSONObject()
                    .put(key,value));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage());
            }
            return this;
        }

        public Long getExportId() {
            return this.exportId;
        }
        public String getTitle() {
            return this.title;
        }
        public String getReportName() {
            return this.reportName;
        }
        public String getDescription() {
            return this.description;
        }
        public IDMReportExporter getReportExporter() {
            return this.reportExporter;
        }
        public JSONArray getExportReportColumns() {
            return exportReportColumns;
        }
        public String getLogoPath() {
           return IDMExportHandler.getLogoPath();
        }
        public void deleteTempLogoFile() {
            IDMExportHandler.deleteLogoFile();
        }
        public String getChartSVG() {
           return chartSVG;
        }
        public OutputStream getOutputStream() {
            return this.outputStream;
        }
        public Integer getTotalCount() { return this.totalCount; }
        public String getUniqueFileName() {
            return uniqueFileName;
        }
        public String getPassword(){
            return password;
        }
        /**
         * setExportType must have been called first, because switching on a null type throws
         * before any exporter exists. The exporter is created once and reused by later calls. It
         * is started before the data provider so that its fields are already set. Any failure is
         * logged and rethrown wrapped in a plain Exception.
         */
        public void export() throws Exception {
            try {
                if(reportExporter == null) {
                    switch(this.exportType) {
                        case CSV : reportExporter = new CSVExporter();
                            break;
                        case XLS : reportExporter = new XLSExporter();
                            break;
                        case HTML : reportExporter = new HTMLExporter();
                            break;
                        default: this.reportExporter = new PDFExporter();
                            break;
                    }
                }
                this.reportExporter.onStart(this);
                this.dataProvider.onStart(this);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred in exporter : "+e.getMessage(), e);
                throw new Exception(e);
            }
        }
    }
}
