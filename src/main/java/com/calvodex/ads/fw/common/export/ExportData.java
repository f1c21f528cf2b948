/*
 * Holds the settings and output of one export run and turns its details JSON into them. init reads
 * the details in a fixed order, because the start-time text, the default file name and the index
 * page rely on the locale, time zone, date format, type and password it has already set.
 * ExportManager then opens the output stream, asks getExportItems for the items and, for a PDF,
 * lets the design call back into getIndexParams and getMainPageParams. Subclasses override the
 * items, headers, title, download name and completeModuleExport. Values given through setters
 * before init are kept: the export name, the password and the output file name.
 */
package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.export.itext.design.ITextDesign;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One export run: its details (EXPORT_NAME, EXPORT_TYPE csv or pdf, USER_ID, LOCALE, TIMEZONE,
 * DATE with startTime and endTime, IS_SCHEDULED), its output file and stream, its PDF design and
 * the items it writes. ExportManager initializes it, writes its items and completes it.
 */
public abstract class ExportData {

    private static final Logger LOGGER = Logger.getLogger(ExportData.class.getName());

    /**
     * Used when DATE_FORMAT is absent and the user's format cannot be read.
     */
    public static final String DEFAULT_DATE_FORMAT = "HH:mm:ss dd-MM-yyyy";

    private Long exportId = null;
    private Long userId = null;
    private String exportName = null;
    /**
     * Default type when EXPORT_TYPE is absent. init lowercases it, and ExportManager writes a PDF
     * only for "pdf" and CSV for any other value.
     */
    private String type = "pdf";
    /**
     * When set before init, it is kept and no user lookup runs. A non-empty value makes a CSV
     * export go into an encrypted zip.
     */
    private String password = null;
    private long startedTime = 0L;
    private String exportModule = null;
    /**
     * The DATE object of the details. readInterval takes startTime and endTime from it.
     */
    private JSONObject dateInfo = new JSONObject();
    private JSONObject exportDetails = new JSONObject();
    /**
     * Stays as set when given before init. Otherwise init builds it last from the name, type,
     * password and start time.
     */
    private String outFileName = null;
    private ITextDesign design = new DefaultITextDesign();
    private OutputStream outputStream = null;
    private Long startTime = null;
    private Long endTime = null;
    private Locale locale = Locale.getDefault();
    private TimeZone timeZone = TimeZone.getDefault();
    private String dateFormat = DEFAULT_DATE_FORMAT;
    /**
     * When false, ExportManager neither reports the total nor counts progress for this export.
     */
    private boolean updateExportEntries = true;
    /**
     * Sum of the data sources' total counts. ExportManager sets it before any row is written.
     */
    private long totalEntries = 0L;

    /**
     * Time the export was generated, as shown on its pages.
     */
    protected String generationTime = null;
    /**
     * Set from IS_SCHEDULED, false when absent.
     */
    protected boolean isScheduled = false;

    /**
     * Must run before ExportManager.export(ExportData). The details object is kept by reference,
     * so later puts such as FILE_NAME show in it.
     */
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        this.exportId = exportId;
        this.exportDetails = exportDetails;
        // userId changes only when USER_ID is present, so a value given by setUserId otherwise
        // survives.
        if (exportDetails.has("USER_ID")) {
            this.userId = exportDetails.optLong("USER_ID");
        }
        if (exportName == null) {
            this.exportName = exportDetails.optString("EXPORT_NAME", "Export");
        }
        // Lowercased with Locale.ROOT so that "CSV" or "PDF" match the lowercase comparisons in
        // getDefaultOutFileName and ExportManager.
        this.type = exportDetails.optString("EXPORT_TYPE", type).toLowerCase(Locale.ROOT);
        this.exportModule = exportDetails.optString("EXPORT_MODULE", null);
        this.isScheduled = exportDetails.optBoolean("IS_SCHEDULED", false);
        this.locale = toLocale(exportDetails.opt("LOCALE"));
        // TIMEZONE wins over TIME_ZONE. TimeZone.getTimeZone gives GMT for an id it does not know.
        String zone = exportDetails.optString("TIMEZONE", exportDetails.optString("TIME_ZONE", null));
        if (zone != null) {
            this.timeZone = TimeZone.getTimeZone(zone);
        }
        // Precedence: an explicit DATE_FORMAT, then the user's personalised format, then
        // DEFAULT_DATE_FORMAT.
        this.dateFormat = exportDetails.optString("DATE_FORMAT", null);
        if (this.dateFormat == null) {
            this.dateFormat = getUserDateFormat();
        }
        Object date = exportDetails.opt("DATE");
        // DATE may be a JSONObject or its JSON text. When absent, an empty object is used and no
        // interval is set.
        this.dateInfo = date instanceof JSONObject ? (JSONObject) date : new JSONObject(date == null ? "{}" : date.toString());
        if (password == null && userId != null) {
            this.password = getUserPassword(userId);
        }
        // Set before generationTime and the file name, which both use it. formatDate needs the
        // locale, zone and format set above.
        this.startedTime = System.currentTimeMillis();
        this.generationTime = formatDate(startedTime);
        readInterval();
        // Comes last because the name depends on the type, the password and startedTime.
        if (outFileName == null) {
            setOutFileName(getDefaultOutFileName());
        }
    }

    /**
     * "en_US" or "en,US" gives Locale("en","US"), and "fr" gives Locale("fr"). Parts after the
     * second are ignored, and any other value gives the JVM default.
     */
    private static Locale toLocale(Object locale) {
        if (locale instanceof Locale) {
            return (Locale) locale;
        }
        if (locale instanceof String && !((String) locale).isEmpty()) {
            String[] parts = ((String) locale).split("[,_]");
            return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
        return Locale.getDefault();
    }

    private String getUserDateFormat() {
        try {
            // Reads the TIME_FORMAT key of the user's date-time settings. A null userId is passed
            // on unchanged, and any exception falls back to the default.
            return PersonalizeUtil.getDateTimeFormat(userId).optString("TIME_FORMAT", DEFAULT_DATE_FORMAT);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Date format of the user could not be read", e);
            return DEFAULT_DATE_FORMAT;
        }
    }

    private static String getUserPassword(long userId) {
        try {
            // The adapter is the class configured under EXPORT_PASSWORD_IMPL_CLASS. With no
            // adapter, or on an error, the result is null and the export is written without a
            // password.
            ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS");
            return passwordAdapter == null ? null : passwordAdapter.getPassword(userId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Export password could not be read", e);
            return null;
        }
    }

    /**
     * The time range of the export, from DATE (startTime and endTime).
     */
    private void readInterval() {
        // Each bound is set only when its key exists. A missing one stays null and shows as "-" on
        // the index page.
        if (dateInfo.has("startTime")) {
            setStartTime(dateInfo.optLong("startTime"));
        }
        if (dateInfo.has("endTime")) {
            setEndTime(dateInfo.optLong("endTime"));
        }
    }

    /**
     * name-yyyy_MM_dd-HH_mm_ss_SS_!uuid.type in the export folder; a protected CSV goes in a zip.
     */
    private String getDefaultOutFileName() {
        // The extension is zip because ExportManager wraps a password-protected CSV in a zip file.
        String extension = "csv".equals(type) && isPasswordProtected() ? "zip" : type;
        // Spaces and \ / : * ? " < > | in the name become underscores. SS adds milliseconds, and
        // the "_!" marker before the UUID is what ExportHandler.formReadableFileName cuts off for
        // the readable name.
        String name = String.valueOf(exportName).replaceAll("[\\\\/:*?\"<>| ]", "_") + "-" + new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss_SS").format(new Date(startedTime)) + "_!" + UUID.randomUUID() + "." + extension;
        String directory = ObjectFactory.getServiceProperty("ads.export.output_dir", "");
        // With an empty ads.export.output_dir, the path is relative to the working directory.
        return directory.isEmpty() ? name : directory + File.separator + name;
    }

    /**
     * The items of the export; by default the export's own rows as one table.
     */
    public List<ExportItem> getExportItems() throws Exception {
        List<ExportItem> items = new ArrayList<ExportItem>();
        // Only an ExportDataList gets the default table. Any other subclass must override this, or
        // it exports no rows.
        if (this instanceof ExportDataList) {
            ExportItem item = new ExportItem();
            item.setTitle(getTitle());
            item.setParams(getExportHeaders());
            ListDataSource dataSource = new ListDataSource();
            dataSource.init(0, exportId == null ? -1 : exportId, (ExportDataList) this);
            item.setDataSource(dataSource);
            items.add(item);
        }
        return items;
    }

    /**
     * The table headers of the export: {"headers": {"1": name, ...}, "tableType": linear or
     * bilinear}.
     */
    public JSONObject getExportHeaders() throws Exception {
        // Empty headers make ExportManager use each row's own keys as CSV columns.
        return new JSONObject();
    }

    /**
     * The parameters of the index (first) page of a PDF.
     */
    public JSONObject getIndexParams() throws Exception {
        // An unset bound shows as "-". Set bounds are formatted in the export's zone and format.
        String from = startTime == null ? "-" : formatDate(startTime);
        String to = endTime == null ? "-" : formatDate(endTime);
        return getMainPageParams(exportName, from, to, generationTime);
    }

    /**
     * indexImagePath, reportName, and the from, to and generated times as tableValues rows.
     */
    public JSONObject getMainPageParams(String reportName, String fromTime, String toTime, String generatedTime) {
        ADSResourceBundle bundle = I18N.getInstance().getBundle(locale);
        JSONObject params = new JSONObject();
        // Both slash kinds are turned into the platform separator. The path is then resolved under
        // the server.home system property, or the working directory when that is unset.
        String imagePath = ObjectFactory.getServiceProperty("ads.export.base_image_url", "export/images/baseImage.jpg").replace("\\", File.separator).replace("/", File.separator);
        params.put("indexImagePath", System.getProperty("server.home", ".") + File.separator + imagePath);
        params.put("reportName", reportName);
        JSONArray tableValues = new JSONArray();
        // Each row is a one-key object whose key is the label translated for the export locale.
        tableValues.put(new JSONObject().put(bundle.getString("ads.export.fromTime"), fromTime));
        tableValues.put(new JSONObject().put(bundle.getString("ads.export.toTime"), toTime));
        tableValues.put(new JSONObject().put(bundle.getString("ads.export.genTime"), generatedTime));
        params.put("tableValues", tableValues);
        return params;
    }

    /**
     * The name the user downloads the export as.
     */
    public String getExportFileName() throws Exception {
        return exportName;
    }

    public String getTitle() {
        return exportName;
    }

    /**
     * Runs after every item is written; false marks the export failed.
     */
    public boolean completeModuleExport() {
        // ExportManager marks the export COMPLETED or FAILED from this result, after the output
        // stream is closed.
        return true;
    }

    protected String formatDate(long time) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe and
        // would otherwise be shared.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
        format.setTimeZone(timeZone);
        return format.format(new Date(time));
    }

    public boolean isPasswordProtected() {
        // An empty password counts as none, so no zip is made.
        return password != null && !password.isEmpty();
    }

    public Long getExportId() {
        return exportId;
    }

    public void setExportId(Long exportId) {
        this.exportId = exportId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getExportName() {
        return exportName;
    }

    public void setExportName(String exportName) {
        this.exportName = exportName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getStartedTime() {
        return startedTime;
    }

    public void setStartedTime(long startedTime) {
        this.startedTime = startedTime;
    }

    public String getExportModule() {
        return exportModule;
    }

    public void setExportModule(String exportModule) {
        this.exportModule = exportModule;
    }

    public JSONObject getDateInfo() {
        return dateInfo;
    }

    public void setDateInfo(JSONObject dateInfo) {
        this.dateInfo = dateInfo;
    }

    public JSONObject getExportDetails() {
        return exportDetails;
    }

    public void setExportDetails(JSONObject exportDetails) {
        this.exportDetails = exportDetails;
    }

    /**
     * The number of rows the export's items hold, known once its items are made.
     */
    public long getTotalEntries() {
        return totalEntries;
    }

    public void setTotalEntries(long totalEntries) {
        this.totalEntries = totalEntries;
    }

    public String getOutFileName() {
        return outFileName;
    }

    public void setOutFileName(String outFileName) {
        this.outFileName = outFileName;
    }

    public ITextDesign getDesign() {
        return design;
    }

    public void setDesign(ITextDesign design) {
        this.design = design;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public Long getStartTime() {
        return startTime;
    }

    /**
     * Takes a primitive, so once set the bound cannot return to null.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * The locale, time zone and date format the export is written in.
     */
    public Locale getExportLocale() {
        return locale;
    }

    public TimeZone getExportTimeZone() {
        return timeZone;
    }

    public String getExportDateFormat() {
        return dateFormat;
    }

    public boolean isUpdateExportEntries() {
        return updateExportEntries;
    }

    /**
     * Whether ExportManager counts the exported rows in the export's progress; false when the
     * export counts them itself.
     */
    public void setupdateExportEntries(Boolean updateExportEntries) {
        // Null counts as true.
        this.updateExportEntries = updateExportEntries == null || updateExportEntries;
    }
}
