/*
 * Builds the content of a PDF or CSV report export by turning one or more report definitions from
 * the export request JSON into an ordered list of export items. init reads the request, creates
 * one ExportDataProvider per report (several when a single-file export bundles a REPORT_LIST),
 * starts an ExportMonitor, resolves the time interval and sort settings, calls the superclass init
 * and only then sets the output file name. getIndexParams builds the cover page rows, and
 * getExportItems lazily joins each provider's items in provider order. The inner providers read
 * the outer instance's time range, time zone, user, sort and row limit, which init fills in before
 * any data is fetched. completeModuleExport logs the written path and stops the monitor.
 */
package com.calvodex.ela.server.adsreports.export;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.sa.server.ELAReportData;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.JSONArrayBackedDataList;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.adapter.ELAReportsDataFetchAdapter;
import com.calvodex.ela.server.adsreports.devices.ReportsDeviceHandler;
import com.calvodex.ela.server.adsreports.export.handler.ELAReportExportUtil;
import com.calvodex.ela.server.adsreports.export.handler.ExportHandler;
import com.calvodex.ela.server.adsreports.export.monitor.ExportMonitor;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.transformer.SummaryGraphView;
import com.calvodex.ela.server.adsreports.transformer.SummaryReport;
import com.calvodex.ela.server.adsreports.transformer.SummaryView;
import com.calvodex.ela.server.adsreports.transformer.TableReport;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.adsreports.util.ExportUtil;
import com.calvodex.ela.server.compliance.ELAComplianceDataHandler;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Export data for report exports; the first entry of dataProviders supplies the device details,
 * category, report name and item titles even when several reports are bundled.
 */
public class ELAReportExportData extends ExportData {

    /**
     * Epoch milliseconds taken from the DATE object, either from startTime/endTime or from
     * startDate/endDate when startTime is zero or absent.
     */
    private Long startTime, endTime;
    /**
     * Time zone from TIME_ZONE, or the JVM default; it is set on dateFormat and passed by ID to
     * every data fetch.
     */
    private TimeZone timeZone;
    private JSONObject exportDetails;
    /**
     * Formatted once in setInterval, so the cover page shows when init ran rather than when the
     * file was finished.
     */
    private String genTime;
    /**
     * Display formatter shared by the cover page rows; setInterval gives it the export time zone.
     */
    private SimpleDateFormat dateFormat;
    private long userID;
    /**
     * Started in init and stopped in completeModuleExport.
     */
    private ExportMonitor exportMonitor;
    /**
     * One provider per exported report; getExportItems visits them in this order.
     */
    private List<ExportDataProvider> dataProviders;
    private boolean isSingleFileExport;
    private boolean isComplianceExport;
    private boolean isElaComplianceExport;
    /**
     * Cache of all providers' items, built on the first getExportItems call.
     */
    private List<ExportItem> exportItemList;
    private String sortField;
    private SortOrder sortOrder;
    private static final Logger LOGGER = Logger.getLogger(ELAReportExportData.class.getName());
    /**
     * Row limit handed to each export handler as ExportMaxLimit.
     */
    private int exportMaxCount;
    /**
     * Resource bundle of the user in the thread's credential; every label and report name here is
     * looked up through it.
     */
    private ADSResourceBundle i18n;

    @Override
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        // A credential must already be on the thread; without one init fails at once, before any
        // provider or monitor is created.
        Credential userCredential = AuthUtil.getUserCredential();
        if (userCredential == null) {
            throw new NullPointerException("Credential is not set in Thread Local(AuthUtil.CredentialStack)");
        }
        this.i18n = I18N.getInstance().getBundle(userCredential.getUserId());
        this.exportDetails = exportDetails;
        this.isSingleFileExport = exportDetails.optBoolean("IS_SINGLE_FILE_EXPORT");
        this.isComplianceExport = exportDetails.optBoolean("IS_COMPLIANCE_REQUEST");
        this.isElaComplianceExport = exportDetails.optBoolean("IS_ELA_COMPLIANCE_REQUEST");
        // Compliance exports default to 500 rows, but EC_pdfDirect has no default, so
        // Integer.parseInt(null) throws NumberFormatException if that property is unset.
        if (this.isComplianceExport) {
            this.exportMaxCount = Integer.parseInt(System.getProperty("EC_pdfCompliance", "500"));
        } else {
            this.exportMaxCount = Integer.parseInt(System.getProperty("EC_pdfDirect"));
        }
        // In a single-file export each REPORT_LIST entry carries its own REPORTID and CRITERIA;
        // otherwise the whole request is the one report and must hold REPORTID itself.
        if (isSingleFileExport) {
            JSONArray reportList = exportDetails.getJSONArray("REPORT_LIST");
            this.dataProviders = new ArrayList<>();
            for (int i = 0; i < reportList.length(); i++) {
                JSONObject report = reportList.getJSONObject(i);
                ExportDataProvider exportDataProvider = new ExportDataProvider(report);
                this.dataProviders.add(exportDataProvider);
            }
        } else {
            this.dataProviders = Collections.singletonList(new ExportDataProvider(exportDetails));
        }
        this.exportMonitor = new ExportMonitor(exportId, i18n);
        this.exportMonitor.start();
        // USER_ID is required here; getLong throws JSONException when it is missing.
        this.userID = exportDetails.getLong("USER_ID");
        setInterval();
        setSortingValues();
        // The superclass init runs after the local fields are set, and the file name is computed
        // afterwards because getExportFileName needs the export type, name and start time the
        // superclass provides.
        super.init(exportId, exportDetails);
        this.setOutFileName(this.getExportFileName());
    }

    private void setInterval() throws JSONException {
        dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        genTime = dateFormat.format(new Date());
        JSONObject dateObject = exportDetails.getJSONObject("DATE");
        // optLong yields 0 for a missing key, and 0 selects the fallback keys, which are then
        // mandatory; for example DATE {"startDate":1000,"endDate":2000} gives startTime 1000 and
        // endTime 2000.
        startTime = dateObject.optLong("startTime");
        endTime = dateObject.optLong("endTime");
        if (startTime == 0) {
            startTime = dateObject.getLong("startDate");
            endTime = dateObject.getLong("endDate");
        }
        if (exportDetails.has("TIME_ZONE")) {
            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
            timeZone = TimeZone.getTimeZone(exportDetails.getString("TIME_ZONE"));
        } else {
            timeZone = TimeZone.getDefault();
        }
        // From here on, the from and to rows in getIndexParams are shown in the export time zone.
        dateFormat.setTimeZone(timeZone);
    }

    /**
     * Builds the "groups / devices" text for the cover page, taking the selection from the first
     * provider's CRITERIA and otherwise from the report's saved device selection.
     */
    private String getDeviceDetail() throws Exception {
        String deviceName = "-", groupName = "-";
        boolean hasDeviceCriteria = false;
        JSONObject filter = dataProviders.get(0).reportDetails.optJSONObject("CRITERIA");
        if (filter != null) {
            // When deviceCriteria is present, both selectedElements and selectedGroups must exist;
            // getJSONArray throws if either is missing.
            hasDeviceCriteria = filter.has("deviceCriteria");
            if (hasDeviceCriteria) {
                JSONObject deviceList = filter.getJSONObject("deviceCriteria");
                final Long[] deviceIds = JSONUtil.toLongArray(deviceList.getJSONArray("selectedElements"));
                final Long[] deviceGroupIds = JSONUtil.toLongArray(deviceList.getJSONArray("selectedGroups"));
                if (deviceIds.length != 0) {
                    // Device IDs are resolved to their DNS names and group IDs to group names; an
                    // empty ID array keeps the "-" placeholder.
                    final Map<Long, String> deviceNameMap = DeviceUtil.getDeviceNamesFromDeviceIDs(deviceIds, "DNS_NAME");
                    deviceName = iteratorToDeviceString(deviceNameMap.values().iterator());
                }
                if (deviceGroupIds.length != 0) {
                    final Map<Long, String> deviceGroupMap = DeviceGroupUtil.getGroupName(deviceGroupIds);
                    groupName = iteratorToDeviceString(deviceGroupMap.values().iterator());
                }
            }
        }
        // The saved selection is consulted only for a plain single-report, non-compliance export
        // without deviceCriteria.
        if (!hasDeviceCriteria && !isSingleFileExport && !isComplianceExport) {
            JSONObject selectedDevices = ReportsDeviceHandler.getSelectedDevices(dataProviders.get(0).reportID, null);
            JSONArray selectedElementsDisplay = selectedDevices.optJSONArray("SELECTED_ELEMENTS_DISPLAY");
            if (selectedElementsDisplay != null) {
                // If only groups are selected, the display list names groups and fills the group
                // side; any other mix fills the device side.
                if (selectedDevices.optJSONArray("SELECTED_ELEMENTS").isEmpty() && !selectedDevices.optJSONArray("SELECTED_GROUPS").isEmpty()) {
                    groupName = iteratorToDeviceString(selectedElementsDisplay.iterator());
                } else {
                    deviceName = iteratorToDeviceString(selectedElementsDisplay.iterator());
                }
            }
        }
        String s = groupName + " / " + deviceName;
        // Compliance exports drop the placeholder half, e.g. "G1 / -" becomes "G1". Identity
        // comparison with "-" holds because every "-" here comes from the string literal, which
        // Java interns.
        if (isComplianceExport) {
            if (deviceName == "-")
                s = groupName;
            else if (groupName == "-")
                s = deviceName;
        }
        // Long text is cut after the last comma at or before index 300, keeping that comma, then
        // the "and more" label is appended; with no such comma the first 301 characters are kept.
        int length = 300;
        if (s.length() > length) {
            int i = s.lastIndexOf(",", length);
            if (i < 0) i = length;
            s = s.substring(0, i+1) + " " + i18nText("pdfHome_and_more");
        }
        return s;
    }

    /**
     * Joins the values with ", " by appending a separator after each one and cutting the final one
     * off, e.g. ["a","b"] gives "a, b"; an empty iterator gives "-".
     */
    private static String iteratorToDeviceString(final Iterator<?> iterator) {
        final StringBuilder sb = new StringBuilder();
        final String separator = ", ";
        while (iterator.hasNext()) {
            sb.append(iterator.next()).append(separator);
        }
        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - separator.length());
        }
        return "-";
    }

    /**
     * Assembles the cover page: image path, report name, a table of time and report rows, and a
     * top table with the device or group selection.
     */
    public JSONObject getIndexParams() throws Exception {
        JSONObject indexParams = new JSONObject();
        // The configured relative image path has both slash styles turned into the platform
        // separator and is resolved under server.home.
        String baseImageUrl = System.getProperty("server.home") + File.separator + ObjectFactory.<String>getServiceProperty("ads.export.base_image_url", "export/images/baseImage.jpg").replace("\\", File.separator).replace("/", File.separator);
        JSONArray tableValues = new JSONArray();

        String reportName = this.exportDetails.optString("CUSTOM_REPORT_NAME", this.getReportName());
        String reportList = reportName;
        if (!isComplianceExport) {
            String categoryName = ReportsUtil.getCategoryNameFromReportId(dataProviders.get(0).reportID);
            // Non-compliance exports list the report as "Category - Name" unless a
            // CUSTOM_REPORT_NAME is given, which replaces the whole text.
            reportList = exportDetails.optString("CUSTOM_REPORT_NAME", (categoryName == null ? "" : categoryName + " - ") + reportName);
        }
        if (this.exportDetails.optJSONArray("REPORT_NAME_PARAMS") != null) {
            // REPORT_NAME_PARAMS makes the name a MessageFormat pattern, e.g. "Logons on {0}" with
            // ["srv01"] gives "Logons on srv01", and the category prefix is dropped.
            reportName = MessageFormat.format(reportName, this.exportDetails.optJSONArray("REPORT_NAME_PARAMS").toList().toArray());
            reportList = reportName;
        }
        tableValues.put((getTableRow("ads.export.fromTime", dateFormat.format(new Date(startTime)))));
        tableValues.put((getTableRow("ads.export.toTime", dateFormat.format(new Date(endTime)))));
        tableValues.put((getTableRow("ads.export.genTime", genTime)));
        // The hour and day rows go between the generated time row and the report list row.
        addDateTimeRange(tableValues);
        tableValues.put((getTableRow("pdfHome_ReportList", reportList)));
        indexParams.put("indexImagePath", (baseImageUrl));
        indexParams.put("reportName", (reportName));
        indexParams.put("tableValues", (tableValues));
        JSONArray topRows = new JSONArray();
        if (isComplianceExport) {
            // Directly loaded from compliance module. Displaying the exact groupName and deviceName for the compliance report
            JSONObject filter = dataProviders.get(0).reportDetails.optJSONObject("CRITERIA");
            if (filter != null) {
                JSONObject deviceCriteria = filter.getJSONObject("deviceCriteria");
                if (deviceCriteria.getJSONArray("selectedElements").isEmpty()) {
                    topRows.put((getTableRow("pdfHome_DeviceGroupName", getDeviceDetail())));
                } else if (deviceCriteria.getJSONArray("selectedGroups").isEmpty()) {
                    topRows.put((getTableRow("pdfHome_DeviceName", getDeviceDetail())));
                } else {
                    topRows.put((getTableRow("pdfHome_GroupName", getDeviceDetail())));
                }
            }
        } else
            topRows.put((getTableRow("pdfHome_GroupName", getDeviceDetail())));
        indexParams.put("topTableValues", (topRows));
        return indexParams;
    }

    /**
     * Bundled exports use the cumulative report name; otherwise the first report's stored name is
     * translated.
     */
    private String getReportName() throws Exception {
        if (isSingleFileExport) {
            return this.i18nText("ela.export.file.cumulative.reportname");
        }
        return this.i18nText(ReportsUtil.getReportName(dataProviders.get(0).reportID));
    }

    /**
     * DATE_TIME_FILTER wins over TIME_FILTER; with neither, both rows read the translated "All".
     */
    private void addDateTimeRange(JSONArray tableValues) throws Exception {
        String all = i18nText("All");
        String hourRange = all;
        String selectedDays = all;
        if (exportDetails.has("DATE_TIME_FILTER")) {
            final JSONObject dateTimeFilter = exportDetails.getJSONObject("DATE_TIME_FILTER");
            hourRange = dateTimeFilter.optString("workingTimeRange", hourRange);
            // The cast requires workingDayRange to hold a Java String[] object, not a JSONArray.
            selectedDays = ExportUtil.covertToDisplayFormat((String[]) dateTimeFilter.opt("workingDayRange"), i18n);
        } else if (exportDetails.has("TIME_FILTER")) {
            // TIME_FILTER is an integer turned into display text; a null result keeps "All", and
            // the day row stays "All" in this branch.
            String time_filter = ELAReportsUtil.getTimeFilterString(exportDetails.getInt("TIME_FILTER"), ", ");
            if (time_filter != null)
                hourRange = time_filter;
        }
        tableValues.put(getTableRow("pdfHome_hourRange", hourRange));
        tableValues.put(getTableRow("pdfHome_selectedDays", selectedDays));
    }

    /**
     * Each row is a one-key object from translated label to value; addCSVHeader relies on it
     * holding a single key.
     */
    private JSONObject getTableRow(String i18nKey, String value) {
        return new JSONObject().put(i18nText(i18nKey), value);
    }

    /**
     * Built once and then reused, so later calls return the same list even if the request changes.
     */
    public List<ExportItem> getExportItems() throws Exception {
        if (this.exportItemList == null) {
            this.exportItemList = new ArrayList<>();
            for (ExportDataProvider dataProvider : this.dataProviders)
                this.exportItemList.addAll(dataProvider.getExportItems());
        }
        return this.exportItemList;
    }

    /**
     * Looks up the written file path from ExportHistory only for logging, then stops the monitor;
     * it returns true on every path that does not throw.
     */
    public boolean completeModuleExport() {
        LOGGER.log(Level.INFO, "Report export completed. Export id = {0}, Exported path = {1}", new Object[]{this.getExportId(), ExportHistory.getInstance().get(this.getExportId()).getFilePath()});
        this.exportMonitor.stop();
        return true;
    }

    private String i18nText(String text) {
        return (String) this.i18n.handleGetObject(text);
    }

    /**
     * Builds a unique output path: [category_]name_startTime, with every character in the pattern
     * class, including spaces, slashes and colons, turned into "_", e.g. "User Logons" becomes
     * "User_Logons".
     */
    public String getExportFileName() throws Exception {
        String exportName = super.getExportName();
        if (this.isSingleFileExport) {
            exportName = this.i18nText("ela.export.file.cumulative.reportname");
        }
        String categoryName = null;
        if (!this.isComplianceExport) {
            categoryName = ReportsUtil.getCategoryNameFromReportId(dataProviders.get(0).reportID);
        }
        StringBuilder exportFileName = new StringBuilder(((categoryName == null ? "" : categoryName + '_') + exportName + "_" + getDateTimefromSeconds(this.getStartedTime())).replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-' '!]", "_"));
        if (exportDetails.optBoolean("IS_SCHEDULED")) {
            // Scheduled exports are written under the report export location in a folder named by
            // UNIQUE_ID.
            exportFileName.insert(0, ELAReportExportUtil.getReportExportLocation() + exportDetails.optLong("UNIQUE_ID") + File.separator);
        }
        String outputFileName = appendTypeToFileName(exportFileName.toString());
        // Existing files are not overwritten: if Name.pdf exists, Name_1.pdf is tried, then
        // Name_2.pdf, and so on.
        int count = 0;
        File file = new File(outputFileName);
        while (file.exists()) {
            outputFileName = appendTypeToFileName(exportFileName.toString() + "_" + ++count);
            file = new File(outputFileName);
        }
        return outputFileName;
    }

    /**
     * Any type matching "pdf" case-insensitively gets .pdf and all others .csv; a
     * password-protected export whose type is exactly "csv" gets .zip instead.
     */
    private String appendTypeToFileName(String exportFileName) {
        String outputFileName = exportFileName;
        if (this.getType().equalsIgnoreCase("pdf")) {
            outputFileName = outputFileName + ".pdf";
        } else {
            outputFileName = outputFileName + ".csv";
        }
        if ("csv".equals(getType()) && isPasswordProtected()) {
            outputFileName = outputFileName.replace(".csv", ".zip");
        }
        return outputFileName;
    }

    /**
     * The argument is epoch milliseconds, formatted with the user's TIME_FORMAT in the bundle's
     * locale.
     */
    private String getDateTimefromSeconds(Long milliseconds) {
        final Date date = new Date(milliseconds);
        final SimpleDateFormat dateFormatter = new SimpleDateFormat(this.getDateFormat(), this.getLocale());
        return dateFormatter.format(date);
    }

    private String getDateFormat() {
        // USER_ID is read with optLong here, so a missing ID would ask for the personalised format
        // of user 0.
        return PersonalizeUtil.getDateTimeFormat(this.exportDetails.optLong("USER_ID"), this.getLocale()).getString("TIME_FORMAT");
    }

    private Locale getLocale() {
        return this.i18n.getLocale();
    }

    /**
     * Produces the export items of one report: an optional CSV header block, items for each view
     * tab, and a report-level table, each backed by a data source with its own order number.
     */
    class ExportDataProvider {

        private final Long reportID;
        /**
         * Incremented for every data source initialised, so items keep the order in which they
         * were created.
         */
        private int order;
        private List<ExportItem> exportItems;
        /**
         * True only when the report supports split summary export and its REPORT_TYPE is "normal".
         */
        private boolean isSplitExportAvailable = false;
        /**
         * Set once a split aggregation returns results; it gives CSV items titles and suppresses
         * the report-level item.
         */
        private boolean isSplitExportAdded = false;
        private final JSONObject reportDetails;

        public ExportDataProvider(JSONObject reportDetails) throws Exception {
            this.reportDetails = reportDetails;
            this.reportID = reportDetails.getLong("REPORTID");
            init();
        }

        private void init() throws Exception {
            // The export is counted against the report only when it is neither a compliance nor a
            // scheduled export.
            LOGGER.log(Level.INFO, "Report export started, Details: export_id={0}, report_id={1}, export_type={2}", new Object[]{getExportId(), reportID, getType()});
            if (ExportUtil.isSplitSummaryExport(reportID)) {
                this.isSplitExportAvailable = ((String) ReportsUtil.getReportTypeDetails(reportID, "REPORT_TYPE")).equalsIgnoreCase("normal");
            }
            if (!isComplianceExport && !exportDetails.optBoolean("IS_SCHEDULED")) {
                ELAReportData.getInstance().updateReportExportCount(this.reportID);
            }
        }

        /**
         * Wires a handler to the fetched report data, file type and row limit, then wraps it in a
         * data source with the next order number. The handler must also implement ExportDataList,
         * or the cast throws ClassCastException.
         */
        private ExportItem getExportItem(ELAReports elaReports, ExportHandler exportHandler, final String exportItemType) throws Exception {
            exportHandler.setReportDataSource(elaReports);
            exportHandler.setFileType(getType());
            DataSource dataSource = new ListDataSource();
            ExportDataList exportDataList = (ExportDataList) exportHandler;
            exportDataList.setExportParams(getExportParams());
            dataSource.init(this.order++, getExportId(), exportDataList);
            ExportItem exportItem = new ExportItem();
            exportItem.setDataSource(dataSource);
            final boolean isCSV = getType().equalsIgnoreCase("CSV");
            // CSV items get no title until split items exist; PDF items always get one, from the
            // first provider's custom name or the handler's title, formatted with
            // REPORT_NAME_PARAMS when given.
            if (!isCSV || this.isSplitExportAdded) {
                final String title = dataProviders.get(0).reportDetails.optString("CUSTOM_REPORT_NAME", exportHandler.getTitle());
                if (dataProviders.get(0).reportDetails.optJSONArray("REPORT_NAME_PARAMS") != null) {
                    exportItem.setTitle(MessageFormat.format(title, dataProviders.get(0).reportDetails.optJSONArray("REPORT_NAME_PARAMS").toList().toArray()));
                } else {
                    exportItem.setTitle(title);
                }
            }
            exportItem.setType(exportItemType);
            JSONObject params = exportHandler.getExportHeaders();
            // Headers are marked as not needing translation by the export layer.
            params.put("i18nTableHeaders", false);
            exportItem.setParams(params);
            return exportItem;
        }

        private JSONObject getExportParams() {
            JSONObject exportParams = new JSONObject();
            exportParams.put("ExportMaxLimit", exportMaxCount);
            return exportParams;
        }

        /**
         * Built fresh for every fetch from the outer export settings; CRITERIA is copied only when
         * this report has one. Under org.json, putting a null value removes the key, so an absent
         * sort field or TIME_FILTER is left out.
         */
        private JSONObject getReportFilterDetails() {
            JSONObject filterDetails = new JSONObject();
            filterDetails.put("START_TIME", startTime);
            filterDetails.put("END_TIME", endTime);
            filterDetails.put("TIMEZONE", timeZone.getID());
            filterDetails.put("USER_ID", userID);
            filterDetails.put("SORT_FIELD", sortField);
            filterDetails.put("SORT_ORDER", sortOrder);
            if(reportDetails.has("CRITERIA")){
                JSONObject criteria = this.reportDetails.getJSONObject("CRITERIA");
                filterDetails.put("CRITERIA", criteria);
            }
            filterDetails.put("TIME_FILTER", exportDetails.opt("TIME_FILTER"));
            return filterDetails;
        }

        private void setScheduleDateTimeFilter(ELAReports elaReports) {
            // Only DATE_TIME_FILTER carries hour and day filters; both values are cast, so they
            // must be a String and a String[].
            if(exportDetails.has("DATE_TIME_FILTER")){
                final JSONObject dateTimeFilter = exportDetails.getJSONObject("DATE_TIME_FILTER");
                elaReports.setTimeFilter((String) dateTimeFilter.opt("workingTimeRange"));
                elaReports.setDayFilter((String[]) dateTimeFilter.opt("workingDayRange"));
            }
        }

        /**
         * Writes the cover page details as quoted key,value rows ahead of the data: a KEY/VALUE
         * heading, the report name, then the top table rows followed by the time and report rows.
         */
        private void addCSVHeader() throws Exception {
            JSONArray headers = new JSONArray();
            final JSONObject indexParams = getIndexParams();
            headers.put(getCSVData(i18nText("KEY"), i18nText("VALUE")));
            headers.put(getCSVData(i18nText("ads.export.reportName"), indexParams.optString("reportName")));
            for (String indexKeys : new String[]{"topTableValues", "tableValues"}) {
                JSONArray indexHeaders = indexParams.getJSONArray(indexKeys);
                for (int hIndex = 0; hIndex < indexHeaders.length(); hIndex++) {
                    final JSONObject indexHeader = indexHeaders.getJSONObject(hIndex);
                    final Iterator<String> keys = indexHeader.keys();
                    if (keys.hasNext()) {
                        final String next = keys.next();
                        headers.put(getCSVData(next, indexHeader.getString(next)));
                    }
                }
            }
            ExportDataList exportDataList = new JSONArrayBackedDataList(headers);
            DataSource dataSource = new ListDataSource();
            dataSource.init(this.order++, getExportId(), exportDataList);
            ExportItem exportItem = new ExportItem();
            exportItem.setDataSource(dataSource);
            this.exportItems.add(exportItem);
        }

        /**
         * Wraps both parts in double quotes, e.g. key From and value x give the line "From","x".
         */
        private JSONObject getCSVData(final String key, final String value) throws JSONException {
            return new JSONObject().put("data", "\"" + key + "\",\"" + value + "\"");
        }

        /**
         * Builds the items once: the CSV header first when enabled, then one pass per view tab,
         * then the report-level pass with a null view ID.
         */
        public List<ExportItem> getExportItems() throws Exception {
            if (this.exportItems == null) {
                this.exportItems = new ArrayList<>();
                if (getType().equalsIgnoreCase("CSV") && ExportUtil.CSV_EXPORT_HEADERS) {
                    addCSVHeader();
                }
                JSONArray viewTabs = ViewsUtil.getViewTabs(this.reportID, new Long[0]);
                for (int viewIndex = 0; viewIndex < viewTabs.length(); viewIndex++) {
                    final JSONObject viewDetail = viewTabs.getJSONObject(viewIndex);
                    populateExportItems(viewDetail.getLong("ID"));
                }
                populateExportItems(null);
            }
            return this.exportItems;
        }

        private ELAReports getElaReports(long reportId, Long viewID) throws Exception {
            // Each call makes a new adapter and fetch, so the same report may be queried several
            // times in one export.
            final ELAReports elaReports = (ELAReports) new ELAReportsDataFetchAdapter().getReportsData(reportId, viewID, getReportFilterDetails());
            setScheduleDateTimeFilter(elaReports);
            return elaReports;
        }

        /**
         * A non-null view ID handles a view tab; null handles the report itself.
         */
        private void populateExportItems(Long viewID) throws Exception {
            if (viewID != null) {
                boolean isPDF = getType().equalsIgnoreCase("PDF");
                boolean isCSV = getType().equalsIgnoreCase("CSV");
                // View tabs are exported for PDF, and for CSV only when summary export is enabled.
                if (isPDF || (isCSV && ExportUtil.CSV_EXPORT_SUMMARY)) {
                    ELAReports elaReports = getElaReports(this.reportID, viewID);
                    ExportHandler exportHandler = ExportUtil.getView(viewID);
                    boolean isSummaryView = exportHandler instanceof SummaryView;
                    final List<?> dataFields = elaReports.getDataFields();
                    final List<?> rowFields = elaReports.getRowFields();
                    // PDF summary views also get a chart image when they have at most one row
                    // field and no data fields, or no row fields and exactly one data field; for
                    // example one row field and zero data fields qualifies.
                    if (isPDF && isSummaryView && ((rowFields.size() <= 1 && dataFields != null && dataFields.isEmpty()) || (rowFields.isEmpty() && dataFields != null && dataFields.size() == 1))) {
                        this.exportItems.add(getExportItem(elaReports, new SummaryGraphView(), "ITEM_IMAGE"));
                    }
                    // The view table is added only when HAS_VIEWS is exactly Boolean.TRUE.
                    boolean hasView = Boolean.TRUE.equals(ReportsUtil.getReportTypeDetails(elaReports.getReportId(), "HAS_VIEWS"));
                    if(hasView)
                        this.exportItems.add(getExportItem(elaReports, exportHandler, "ITEM_TABLE"));
                    if (this.isSplitExportAvailable)
                        addSplitReportItems(viewID);
                }
            } else {
                // Once split items exist, they replace the report-level table.
                if (isSplitExportAdded)
                    return;
                ELAReports elaReports = getElaReports(this.reportID, null);
                if (isElaComplianceExport)
                    ELAComplianceDataHandler.setViewFields(reportDetails.getLong("COMPLIANCE_REPORT_ID"), elaReports.getRowFields());
                ExportHandler exportHandler = ExportUtil.getReport(this.reportID);
                // A summary report becomes a plain table when the first provider asks for
                // GET_TABLE_REPORT: its rows switch to the table fields and only enabled, visible
                // fields are shown.
                if ((exportHandler instanceof SummaryReport) && dataProviders.get(0).reportDetails.optBoolean("GET_TABLE_REPORT") && dataProviders.get(0).reportDetails.optBoolean("GET_TABLE_REPORT")) {
                    exportHandler = new TableReport();
                    elaReports.setRowFields(FieldsUtil.getTableFields(this.reportID));
                    TableReport tableReport = (TableReport) exportHandler;
                    tableReport.setViewFields(elaReports.getRowFields().stream().filter(s -> s.isEnabled() && !s.isHidden()).collect(Collectors.toList()));
                }
                this.exportItems.add(getExportItem(elaReports, exportHandler, "ITEM_TABLE"));
            }
        }

        /**
         * Runs its own fetch and search for the view, and for each bucket of the "AGGREGATION"
         * multi-bucket aggregation adds a table item filtered to that bucket's key on the first
         * row field.
         */
        private void addSplitReportItems(long viewId) throws Exception {
            ELAReports elaReports = getElaReports(this.reportID, viewId);
            List<? extends ReportsFieldInfo> rowFields = elaReports.getRowFields();
            final SearchResponse res = ExportUtil.getSearchResponse(elaReports);
            Aggregations aggregations = res.getAggregations();
            if (aggregations != null) {
                // Set before the buckets are built, so getExportItem titles them even for CSV.
                isSplitExportAdded = true;
                final MultiBucketsAggregation aggregation = (MultiBucketsAggregation) aggregations.get("AGGREGATION");
                int index = 0;
                for (MultiBucketsAggregation.Bucket bucket : aggregation.getBuckets()) {
                    ReportsFieldInfo reportsFieldInfo = rowFields.get(index);
                    final String fieldKey = reportsFieldInfo.getFieldKey().toUpperCase();
                    String value = bucket.getKeyAsString();
                    ELAReports curReport = new ELAReports(this.reportID);
                    curReport.addCriteria(" AND ", ReportsQueryBuilder.criteriaBuilder(fieldKey, 1, value));
                    ExportItem exportItem = getExportItem(curReport, new TableReport(), "ITEM_TABLE");
                    // The bucket becomes part of the title, e.g. "Report - Host \"srv01\"".
                    exportItem.setTitle(exportItem.getTitle() + " - " + reportsFieldInfo.getDisplayName() + " \"" + value + "\"");
                    this.exportItems.add(exportItem);
                }
            }
        }
    }

        /**
         * A SORT_TYPE of 0 or none sorts ascending and any other value descending; a missing
         * SORT_FIELD becomes null and is then left out of the fetch filter.
         */
        public void setSortingValues() throws JSONException {
            if (exportDetails.optLong("SORT_TYPE", 0) == 0) {
                sortOrder = SortOrder.ASC;
            } else {
                sortOrder = SortOrder.DESC;
            }
            sortField = exportDetails.optString("SORT_FIELD", null);
        }
}
