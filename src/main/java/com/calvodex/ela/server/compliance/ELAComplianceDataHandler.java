/*
 * Answers compliance report requests by routing each request to one of three jobs: listing which
 * reports have data sources, building device, group or SQL instance pickers, or fetching report
 * data. For data, getReportCriteria first turns REPORT_CRITERIA into a DEVICES entry on the
 * request. getReportData then reads that entry to build filter details and fills the response from
 * view tab data or a paged search. The formatting helpers shape the rows. The request object is
 * changed in place (DEVICES, REPORTID, IS_IGNORE_METRACKER), so criteria must be resolved before
 * data is fetched. The report-to-view map is static and loaded once, when the class initializes.
 */
package com.calvodex.ela.server.compliance;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.DefaultDataFormatter;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceReportFieldsUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.util.DataFetchUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.ReportsFieldConverter;
import com.calvodex.ela.server.adsreports.devices.ReportsDeviceHandler;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.query.ReportsQueryExecutor;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.compliance.util.ComplianceDataUtil;
import com.calvodex.ela.server.compliance.util.ComplianceUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELAComplianceDataHandler {
    private static final Logger LOGGER = Logger.getLogger(ELAComplianceDataHandler.class.getName());
    /**
     * Built once during class initialization from the ComplianceReportsVsViews table, so rows
     * added to that table later are not in this map; getReportData falls back to ViewsUtil when a
     * report has no entry here.
     */
    private static final HashMap<Long, Long> REPORT_VS_VIEW_ID = getReportVsViewId();

    /**
     * Values of CRITERIA_NAME that getAllDevices switches on to add type-specific joins and
     * filters.
     */
    private static final String WINDOWS_LIST = "windowsList";
    private static final String UNIX_LIST = "unixList";
    private static final String APPLICATION_LIST = "applicationList";
    public static final String CLOUD_SOURCE_LIST = "cloudSourceList";

    /**
     * Prefix put on every column key in the formatted table rows that are returned to the caller.
     */
    private static final String COMPLIANCE_TABLE_DATA = "ComplianceTableData_";

    /**
     * Summary columns whose empty cells are filled with the last non-empty value seen in earlier
     * rows.
     */
    private static final String[] SUMMARY_REPORT_FIELDS = new String[]{"BUCKETNAME"};

    /**
     * Reads each REPORT_ID/VIEW_ID pair into the map; a null iterator gives an empty map, and if a
     * REPORT_ID repeats, the row read last wins.
     */
    private static HashMap<Long, Long> getReportVsViewId() {
        HashMap<Long, Long> reportVsView = new HashMap<>();
        Iterator itr = DBUtil.getRows("ComplianceReportsVsViews", null);
        if (itr != null) {
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                reportVsView.put((Long) row.get("REPORT_ID"), (Long) row.get("VIEW_ID"));
            }
        }
        return reportVsView;
    }

    /**
     * Branches on the request keys in a fixed order. GET_ENABLED_REPORTS wins first, then
     * GET_CRITERIA when true; both return early. A REPORT_CRITERIA without GET_CRITERIA_SELECTION
     * is resolved into DEVICES and control falls through to data fetching. Any exception is logged
     * and the method returns null instead of a partial response.
     */
    public static JSONObject fetchDataFromReportsForCompliance(JSONObject requestJSON) {

        JSONObject responseJSON = new JSONObject();
        try {
            Set<Long> allowedGroups;
            // Users with full data access get an empty group set in the enabled-reports branch,
            // but null in the criteria branch; getAllDevices and getGroupData read null as "no
            // group restriction".
            UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(UserHandler.getUserId(), null);
            if (requestJSON.has("GET_ENABLED_REPORTS")) {
                if (userAccessResource.checkItHasFullDataAccess()) {
                    allowedGroups = new HashSet<>();
                } else {
                    allowedGroups = userAccessResource.getAllAllowedGroups();
                }
                JSONObject reportList = requestJSON.optJSONObject("REPORT_LIST");
                setEnableReportsList(reportList, responseJSON, allowedGroups);
                return responseJSON;
            } else if (requestJSON.has("GET_CRITERIA") && requestJSON.getBoolean("GET_CRITERIA")) {
                setReportCriteria(requestJSON, responseJSON, userAccessResource.checkItHasFullDataAccess() ? null : userAccessResource.getAllAllowedGroups());
                return responseJSON;
            } else if (requestJSON.has("REPORT_CRITERIA") && !requestJSON.has("GET_CRITERIA_SELECTION")) {
                // Passes null groups, so a select-all expansion here is not narrowed by the user's
                // groups; the only effect is the DEVICES entry written onto requestJSON for
                // getReportData.
                getReportCriteria(requestJSON, false, null);
            }

            // GROUP_ID selects summary mode: each object in REPORT_LIST is filled in place with
            // COUNT and source data and collected into RESPONSE_DATA. A bare REPORT_ID fetches one
            // report whose results go straight into responseJSON.
            if (requestJSON.has("GROUP_ID")) {
                if (requestJSON.has("REPORT_LIST")) {
                    JSONArray details = new JSONArray();
                    JSONArray reportList = requestJSON.getJSONArray("REPORT_LIST");
                    for (int i = 0; i < reportList.length(); i++) {
                        JSONObject report = (JSONObject) reportList.get(i);
                        getReportData(requestJSON, responseJSON, report, true);
                        details.put(report);
                    }
                    responseJSON.put("RESPONSE_DATA", details);
                }
            } else if (requestJSON.has("REPORT_ID")) {
                JSONObject details = new JSONObject();
                // The per-report flags land in this local object, which is not returned; the
                // caller sees only what getReportData writes to responseJSON.
                getReportData(requestJSON, responseJSON, details, false);
            }
            return responseJSON;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in fetchDataFromReportsForCompliance ", e);
        }

        return null;
    }


    /**
     * Each key of reportsList is a component id mapped to an array whose first entry is resolved
     * to a report id. The component is listed only if ReportsDeviceHandler reports IS_AVAILABLE
     * for that report and the allowed groups. For example, {"a":["X"],"b":[]} never checks "b",
     * because its array is empty.
     */
    private static void setEnableReportsList(JSONObject reportsList, JSONObject responseJSON, Set<Long> allowedGroups) {
        Iterator<String> componentIds = reportsList.keys();
        JSONArray enabledReportsList = new JSONArray();
        JSONObject deviceJSON;
        try {
            while (componentIds.hasNext()) {
                String componentId = componentIds.next();
                // The per-component try keeps one failing lookup from dropping the components
                // after it; the failure is only logged.
                try {
                    JSONArray reportNamesArray = reportsList.getJSONArray(componentId);
                    if (reportNamesArray.length() > 0) {
                        String reportUvhPatternFromLog360 = reportNamesArray.optString(0, null);
                        Long reportId = ComplianceDataUtil.getReportId(reportUvhPatternFromLog360);
                        if (reportId != null && reportId != 0) {
                            deviceJSON = ReportsDeviceHandler.getSelectedDevices(reportId, new JSONArray(allowedGroups));
                            if (deviceJSON.optBoolean("IS_AVAILABLE")) {
                                enabledReportsList.put(componentId);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in setEnableReportList ", e);
                }
            }
            responseJSON.put("REPORT_LIST", enabledReportsList);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception in setEnableReportList ", e);
        }
    }

    /**
     * Chooses the picker: the SQL instance list when CRITERIA_NAME is sqlInstanceList, otherwise
     * the group-only data when GROUP_DATA_REQUEST is true, otherwise the full group and device
     * tree from getAllDevices.
     */
    private static void setReportCriteria(JSONObject requestJSON, JSONObject responseJSON, Set<Long> allowedGroups) throws JSONException {
        if (requestJSON.has("CRITERIA_NAME") && requestJSON.getString("CRITERIA_NAME").equals("sqlInstanceList")) {
            responseJSON.put("REPORT_CRITERIA", getMSSQLInstanceReportCriteria());
        } else if (requestJSON.optBoolean("GROUP_DATA_REQUEST")) {
            responseJSON.put("REPORT_CRITERIA", getGroupData(allowedGroups));
        } else {
            responseJSON.put("REPORT_CRITERIA", getAllDevices(requestJSON, allowedGroups));
        }
    }

    /**
     * Normalizes REPORT_CRITERIA into requestJSON.DEVICES as {selectedGroups, selectedDevices}. If
     * SELECT_ALL_ELEMENTS is true and neither SELECTED_ELEMENTS nor SELECTED_GROUPS holds
     * anything, every group returned by getAllDevices is selected and the device list stays empty.
     * Otherwise the given arrays are copied as they are, and a missing key leaves an empty array.
     */
    public static void getReportCriteria(JSONObject requestJSON, boolean isLog360Schedule, Set<Long> allowedGroups) throws JSONException {
        JSONObject criteriaJSON = requestJSON.getJSONObject("REPORT_CRITERIA");
        JSONArray selectedGroups = new JSONArray();
        JSONArray selectedDevices = new JSONArray();
        if (criteriaJSON.optBoolean("SELECT_ALL_ELEMENTS") && (!criteriaJSON.has("SELECTED_ELEMENTS") || criteriaJSON.getJSONArray("SELECTED_ELEMENTS").isEmpty()) && (!criteriaJSON.has("SELECTED_GROUPS") || criteriaJSON.getJSONArray("SELECTED_GROUPS").isEmpty())) {

            new JSONArray();
            // criteriaJSON is passed as the request, so its CRITERIA_NAME picks the device type;
            // GROUP_DATA in the result only holds groups that have at least one host.
            criteriaJSON = getAllDevices(criteriaJSON, allowedGroups);
            JSONArray groupData = criteriaJSON.getJSONArray("GROUP_DATA");
            for (int i = 0; i < groupData.length(); i++) {
                selectedGroups.put(groupData.getJSONObject(i).getLong("GROUP_ID"));
            }
        } else {

            if (criteriaJSON.has("SELECTED_GROUPS")) {
                selectedGroups = criteriaJSON.getJSONArray("SELECTED_GROUPS");
            }
            if (criteriaJSON.has("SELECTED_ELEMENTS")) {
                selectedDevices = criteriaJSON.getJSONArray("SELECTED_ELEMENTS");
            }
        }
        JSONObject devicesJSON = new JSONObject();
        devicesJSON.put("selectedGroups", selectedGroups);
        devicesJSON.put("selectedDevices", selectedDevices);

        // Written onto the caller's request object; getReportData reads DEVICES from the same
        // object later.
        requestJSON.put("DEVICES", devicesJSON);
    }

    /**
     * Fetches one report and writes the results into report (summary mode) or responseJSON (graph
     * or table mode). It resolves the report id from PRODUCT_REPORT_NAME, sets the time zone and
     * the range from DATE, picks a view tab, and builds filterDetails from DEVICES. A report name
     * that resolves to no id only sets IS_REPORT_EXISTS to false.
     */
    private static void getReportData(JSONObject requestJSON, JSONObject responseJSON, JSONObject report, boolean isSummaryReport) throws Exception {
        String reportName = null;
        if (isSummaryReport) {
            reportName = report.optString("PRODUCT_REPORT_NAME", null);
        } else {
            reportName = requestJSON.optString("PRODUCT_REPORT_NAME", null);
        }

        // Log360 requests for EventLogReports get a localized CUSTOM_MESSAGE in the response and
        // no data.
        if (requestJSON.optBoolean("IS_LOG360_REQUEST") && reportName.startsWith("EventLogReports")) {
            responseJSON.put("CUSTOM_MESSAGE", I18N.getInstance().getBundle(AuthUtil.getUserCredential().getUserId()).handleGetObject("ads.compliance.upgrade.log360").toString());
            return;
        }
        Long reportId = ComplianceDataUtil.getReportId(reportName);
        if (reportId == null) {
            report.put("IS_REPORT_EXISTS", false);
            return;
        }
        // These keys are set on the shared request, so in a summary loop they stay set for every
        // later report too.
        requestJSON.put("IS_IGNORE_METRACKER", true);
        report.put("IS_REPORT_EXISTS", true);
        Long responseCount = 0L;
        requestJSON.put("REPORTID", reportId);
        // Java maps an unknown zone ID to GMT rather than throwing; if the lookup does throw, the
        // exception is printed and the server default is kept.
        TimeZone timeZone = TimeZone.getDefault();
        if (requestJSON.has("TIME_ZONE")) {
            try {
                timeZone = TimeZone.getTimeZone(requestJSON.optString("TIME_ZONE", null));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        JSONObject date = requestJSON.getJSONObject("DATE");
        long startTime;
        long endTime;
        // Accepts either a startTime/endTime pair or a startDate/endDate pair; whichever is used
        // must hold both of its keys.
        if (date.has("startTime")) {
            startTime = date.getLong("startTime");
            endTime = date.getLong("endTime");
        } else {
            startTime = date.getLong("startDate");
            endTime = date.getLong("endDate");
        }
        // Falls back to the first view tab that ViewsUtil lists for the report; with no tabs at
        // all, viewTabId stays null.
        Long viewTabId = REPORT_VS_VIEW_ID.get(reportId);
        if (viewTabId == null) {
            JSONObject jsonObject = ViewsUtil.getViewTabs(reportId, new Long[0]).optJSONObject(0);
            if (jsonObject != null) {
                viewTabId = jsonObject.getLong("ID");
            }
        }


        // hasAnyDevice becomes true only when selectedGroups or selectedElements holds at least
        // one id; getJSONArray throws if either value is present but is not an array.
        boolean hasAnyDevice = false;
        JSONObject filter = new JSONObject();
        if (requestJSON.has("DEVICES")) {
            JSONObject devicesJSON = requestJSON.getJSONObject("DEVICES");
            Object selectedGroups;
            Object selectedDevices;
            JSONObject deviceCriteria = new JSONObject();
            selectedGroups = devicesJSON.opt("selectedGroups");
            if (selectedGroups != null) {
                deviceCriteria.put("selectedGroups", selectedGroups);
                if(deviceCriteria.getJSONArray("selectedGroups").length() != 0) {
                    hasAnyDevice = true;
                }
            }
            selectedDevices = devicesJSON.opt("selectedDevices");
            if (selectedDevices != null) {
                deviceCriteria.put("selectedElements", selectedDevices);
                if(deviceCriteria.getJSONArray("selectedElements").length() != 0) {
                    hasAnyDevice = true;
                }
            }
            filter.put("deviceCriteria", deviceCriteria);
        }
        Long userID = UserHandler.getUserId();
        JSONObject filterDetails = new JSONObject();
        filterDetails.put("START_TIME", startTime);
        filterDetails.put("END_TIME", endTime);
        filterDetails.put("TIME_ZONE", (Object) timeZone);
        filterDetails.put("USER_ID", userID);
        filterDetails.put("waitForUnarchive", (Object) Boolean.FALSE);
        // Summary reports with nothing selected leave out CRITERIA, so their view is not
        // device-filtered. Other modes always send CRITERIA, even when it is an empty filter
        // object.
        if(!isSummaryReport || hasAnyDevice) {
            filterDetails.put("CRITERIA", filter);
        }
        // Per-report ADDITIONAL_PARAMS become a time-range filter through ComplianceUtil, on top
        // of START_TIME and END_TIME.
        JSONObject additionalParams = report.optJSONObject("ADDITIONAL_PARAMS");
        if(additionalParams != null) {
            filterDetails.put("DATE_TIME_FILTER", ComplianceUtil.getTimeRangeFilters(additionalParams));
        }


        // Summary mode stores TOTAL_HITS as COUNT but only reads rows when HITS is positive; a
        // report can therefore show a count with HAS_SOURCE_DATA false.
        if (isSummaryReport) {
            JSONObject viewData = DataFetchUtil.getViewTabData(reportId, viewTabId, filterDetails);
            responseCount = viewData.getLong("TOTAL_HITS");
            report.put("COUNT", responseCount);

            JSONArray rows = null;
            if (viewData.getLong("HITS") > 0) {
                rows = getRowFromViewData(viewData);
            }

            JSONArray sourceTableData = new JSONArray();
            report.put("HAS_SOURCE_DATA", false);

            if (rows != null && rows.length() > 0) {
                ResourceBundle rb = ProductBundle.getInstance().getBundle();

                // Headers come from the first row only: "1" holds the localized label of its KEY
                // cell and "2" the localized COUNT label. For example,
                // [{KEY:HOSTNAME,VALUE:srv1},{VALUE:5}] gives
                // {"1":label(HOSTNAME),"2":label(COUNT)}. ResourceBundle.getString throws
                // MissingResourceException for an unknown key.
                JSONObject keys = new JSONObject();
                for (int j = 0; j < rows.getJSONArray(0).length(); j++) {
                    JSONObject firstRowAttributes = rows.getJSONArray(0).getJSONObject(j);

                    if (firstRowAttributes.has("KEY")) {
                        keys.put("1", rb.getString(firstRowAttributes.getString("KEY")));
                    } else if (firstRowAttributes.has("VALUE") && !firstRowAttributes.has("PERCENT")) {
                        keys.put("2", rb.getString("COUNT"));
                    }
                }

                // Each row becomes an object keyed by localized labels. PERCENT cells are dropped,
                // and a bare VALUE cell is stored as the count as a string.
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject dataRow = new JSONObject();
                    for (int j = 0; j < rows.getJSONArray(i).length(); j++) {
                        JSONObject row = rows.getJSONArray(i).getJSONObject(j);
                        if (row.has("KEY")) {
                            String key = rb.getString(row.getString("KEY"));
                            dataRow.put(key, row.getString("VALUE"));
                        } else if (row.has("VALUE") && !row.has("PERCENT") && !dataRow.has("COUNT")) {
                            dataRow.put(rb.getString("COUNT"), row.get("VALUE").toString());
                        }
                    }
                    sourceTableData.put(dataRow);
                }
                report.put("SOURCE_DATA_HEADERS", keys);
                report.put("HAS_SOURCE_DATA", true);
                report.put("SOURCE_DATA", sourceTableData);
            }
        } else {
            // Graph mode needs a view tab; the thrown exception reaches the dispatcher, which then
            // returns null.
            if (requestJSON.optBoolean("GET_GRAPH_DATA")) {
                if (viewTabId == null) {
                    throw new Exception("No view is available for report id= " + reportId);
                }
                JSONObject viewData = DataFetchUtil.getViewTabData(reportId, viewTabId, filterDetails);
                // Graph mode counts HITS, while summary mode counts TOTAL_HITS; graph rows are
                // formatted only when that count is non-zero.
                responseCount = viewData.getLong("HITS");
                if (responseCount != 0) {
                    JSONArray rows = getRowFromViewData(viewData);
                    formatGraphData(responseJSON, rows);
                }
            } else {
                // Table mode asks the report's data fetch adapter for the ELAReports definition
                // and turns it into a query string for ReportsQueryExecutor.
                JSONObject additionalDetails = new JSONObject();
                ELAReports elaReports = (ELAReports) DataFetchUtil.getDataFetchAdapter(reportId, null).getReportsData(reportId, null, filterDetails);
                String reportType = elaReports.getReportType();
                String query = ReportsQueryBuilder.getQuery(elaReports).toString();
                int limit = requestJSON.optInt("LIMIT", 10);
                // STARTFROM is 1-based in the request and 0-based for the search; for example,
                // STARTFROM 21 with LIMIT 10 fetches offsets 20 to 29, and the defaults give
                // offset 0 with 10 hits.
                int startfrom = requestJSON.optInt("STARTFROM", 1) - 1;
                // The search runs for every report type; even SUMMARY reports, whose rows come
                // from the view tab, take their COUNT from its total hits.
                SearchResponse searchResponse = ReportsQueryExecutor.executeQuery(query, null, startTime, endTime, startfrom, limit, "session", false, reportName, Boolean.FALSE, elaReports.getSortField(), elaReports.getSortOrder());
                if (reportType.equalsIgnoreCase("SUMMARY")) {
                    JSONObject viewData = DataFetchUtil.getViewTabData(reportId, viewTabId, filterDetails);
                    formatTableData(responseJSON, viewData);
                } else {
                    formatTableData(elaReports, searchResponse, responseJSON, requestJSON.optJSONArray("VIEW_FIELDS"), timeZone);
                }
                responseCount = searchResponse.getHits().totalHits;
                additionalDetails.put("IS_TABLE_HEADER_DISABLED", reportType.equalsIgnoreCase("summary"));
                responseJSON.put("ADDITIONAL_DETAILS", additionalDetails);
                responseJSON.put("COUNT", responseCount);
            }
        }
        // DATA_EXISTS is only ever set to true, once any report in the request returns a non-zero
        // count; it is never written as false.
        if (!responseJSON.has("DATA_EXISTS") && responseCount != 0) {
            responseJSON.put("DATA_EXISTS", true);
        }
    }

    /**
     * Reads ROWS from the last element of the DATA array; callers only invoke it after a positive
     * hit count.
     */
    private static JSONArray getRowFromViewData(JSONObject viewData) {
        JSONArray data = viewData.getJSONArray("DATA");
        JSONArray rows = data.getJSONObject(data.length() - 1).getJSONObject("DATA").getJSONArray("ROWS");
        return rows;
    }


    /**
     * Formats summary-type view data into flat rows using only the first DATA element. KEY cells
     * become prefixed columns, PERCENT cells become ..._PERCENT, and any other cell becomes
     * ..._COUNT, with a later cell overwriting an earlier one. A zero TOTAL_HITS returns an empty
     * ROWS array.
     */
    private static void formatTableData(JSONObject responseJSON, JSONObject viewData) throws JSONException {
        JSONArray reportRowJsonArray;
        JSONObject reportRowJsonObject;
        String key;
        // Carried across rows: for example, rows [BUCKETNAME "A", 3] and [BUCKETNAME "", 2]
        // produce BUCKETNAME "A" for both.
        String bucketName = "";

        JSONArray reportRowJsonArrays;
        JSONArray newReportRowsArray = new JSONArray();
        JSONObject newReportRowJSON;
        int totalReportRows = viewData.getInt("TOTAL_HITS");

        if (totalReportRows == 0) {
            responseJSON.put("ROWS", newReportRowsArray);
            return;
        }

        JSONObject dataObject = viewData.getJSONArray("DATA").getJSONObject(0);
        JSONObject dataJsonObject = (JSONObject) dataObject.get("DATA");
        reportRowJsonArrays = dataJsonObject.getJSONArray("ROWS");

        for (int i = 0; i < reportRowJsonArrays.length(); i++) {
            newReportRowJSON = new JSONObject();
            reportRowJsonArray = reportRowJsonArrays.getJSONArray(i);
            key = "";
            int j = 0;
            Iterator<Object> objectIterator = reportRowJsonArray.iterator();
            while (objectIterator.hasNext()) {
                reportRowJsonObject = (JSONObject) objectIterator.next();
                if (reportRowJsonObject.has("KEY")) {
                    key = reportRowJsonObject.getString("KEY");
                    if (Arrays.asList(SUMMARY_REPORT_FIELDS).contains(key)) {
                        String value = reportRowJsonObject.getString("VALUE");
                        if (value.isEmpty()) {
                            value = bucketName;
                        } else {
                            bucketName = value;
                        }
                        newReportRowJSON.put(COMPLIANCE_TABLE_DATA + key, value);
                    } else {
                        newReportRowJSON.put(COMPLIANCE_TABLE_DATA + key, reportRowJsonObject.get("VALUE"));
                    }
                } else if (reportRowJsonObject.has("PERCENT")) {
                    newReportRowJSON.put(COMPLIANCE_TABLE_DATA + "PERCENT", reportRowJsonObject.get("VALUE"));
                } else {
                    newReportRowJSON.put(COMPLIANCE_TABLE_DATA + "COUNT", reportRowJsonObject.get("VALUE"));
                }
                j++;
            }
            newReportRowsArray.put(newReportRowJSON);
        }
        responseJSON.put("ROWS", newReportRowsArray);
    }


    /**
     * Turns each view row into {FIELD, COUNT}. Cells with FIELD or TITLE give FIELD, PERCENT cells
     * are skipped, and any other cell gives COUNT, with the last one winning. COLUMN carries the
     * localized HOSTNAME label as the header for the field column.
     */
    private static void formatGraphData(JSONObject responseJSON, JSONArray reportRowsArray) throws Exception {
        //Push into new Array
        JSONArray reportRowJSON, newReportRowsArray;
        JSONObject newReportRowJSON, oldReportRowJSON;
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        newReportRowsArray = new JSONArray();

        for (int i = 0; i < reportRowsArray.length(); i++) {
            reportRowJSON = reportRowsArray.getJSONArray(i);
            newReportRowJSON = new JSONObject();

            for (int j = 0; j < reportRowJSON.length(); j++) {
                oldReportRowJSON = (JSONObject) reportRowJSON.getJSONObject(j);

                if (oldReportRowJSON.has("FIELD") || oldReportRowJSON.has("TITLE")) {
                    String fieldKey = oldReportRowJSON.optString("VALUE", null);
                    newReportRowJSON.put("FIELD", fieldKey);

                } else if (oldReportRowJSON.has("FIELD") || oldReportRowJSON.has("PERCENT")) {
                    //Do nothing
                } else {
                    String count = oldReportRowJSON.optString("VALUE", null);
                    newReportRowJSON.put("COUNT", count);
                }
            }
            newReportRowsArray.put(newReportRowJSON);
        }

        responseJSON.put("RESPONSE_DATA", newReportRowsArray);
        responseJSON.put("COLUMN", rb.getString("HOSTNAME"));
    }

    /**
     * Turns search hits into rows keyed by "ComplianceTableData_" plus the field key. Only fields
     * named in viewFieldsArray are enabled, matched case-insensitively. A missing source value
     * shows as "-", and any other value is converted using the report's Windows flag and the time
     * zone.
     */
    private static void formatTableData(ELAReports elaReports, SearchResponse searchResponse, JSONObject responseJSON, JSONArray viewFieldsArray, TimeZone timeZone) throws JSONException {
        JSONArray newReportRowsArray = new JSONArray();
        JSONObject newReportRowJSON;
        JSONObject viewFieldsJson = new JSONObject();

        // Maps each lowercased view field to its requested spelling, so output keys keep the
        // caller's casing; for example, "hostname" maps back to "HostName".
        if (viewFieldsArray != null) {
            for (int field = 0; field < viewFieldsArray.length(); field++) {
                viewFieldsJson.put(viewFieldsArray.optString(field, null).toLowerCase(), viewFieldsArray.optString(field, null));
            }
        }

        List<ReportsFieldConverter> rowFields = elaReports.getRowFields();
        setViewFields(viewFieldsArray, rowFields);

        // Depends on setViewFields having just updated the enabled flags on these same field
        // objects.
        List<ReportsFieldConverter> viewFields = rowFields.stream().filter(ReportsFieldInfo::isEnabled).collect(Collectors.toList());

        for (SearchHit hit : searchResponse.getHits()) {
            String UUID = CommonUtil.getUUID(hit);
            Map<String, Object> sourceAsMap = hit.getSourceAsMap();
            newReportRowJSON = new JSONObject();
            // Every row carries the hit's UUID so the caller can refer back to the underlying
            // event.
            newReportRowJSON.put("ComplianceTableData_UUID", UUID);

            for (ReportsFieldConverter field : viewFields) {
                String key = field.getFieldKey();
                Object value = sourceAsMap.get(ELAReportsUtil.getFieldName(key));
                if (value == null) {
                    value = "-";
                } else {
                    value = field.convert(value, elaReports.isWindows(), timeZone);
                }
                key = viewFieldsJson.optString(key.toLowerCase(), key);

                // Raw logs are parsed as JSON and passed through maskCredentials, then stored
                // under the ReportsRawLogsTable_ prefix rather than the compliance prefix.
                if (key.equals("RAWLOG_NS")) {
                    JSONObject log = new JSONObject(value.toString());

                    DefaultDataFormatter.maskCredentials(log);
                    newReportRowJSON.put("ReportsRawLogsTable_" + key, log.toString());
                } else if (key.equals("THREAT_CATEGORIES") && value != "-") {
                    String threatCategories = String.join(", ", (ArrayList<String>) value);
                    newReportRowJSON.put("ComplianceTableData_" + key, threatCategories);
                } else {
                    newReportRowJSON.put("ComplianceTableData_" + key, value.toString());
                }
            }
            newReportRowsArray.put(newReportRowJSON);
        }
        responseJSON.put("ROWS", newReportRowsArray);
    }

    /**
     * Enables exactly the fields whose keys appear in the array, ignoring case, and disables all
     * others; duplicate names collapse in the set.
     */
    public static void setViewFields(JSONArray viewFieldsArray, List<? extends ReportsFieldInfo> fieldsInfo) throws JSONException {
        HashSet<String> viewFieldsSet = new HashSet<>();
        for (int i = 0; i < viewFieldsArray.length(); i++) {
            viewFieldsSet.add(viewFieldsArray.optString(i, null).toLowerCase());
        }
        fieldsInfo.forEach(fieldInfo -> fieldInfo.setEnabled(viewFieldsSet.contains(fieldInfo.getFieldKey().toLowerCase())));
    }

    /**
     * Same matching as the array overload, but the enabled names are the FIELD_NAME values that
     * ComplianceReportFieldsUtil lists for the given compliance report id.
     */
    public static void setViewFields(long complianceReportId, List<? extends ReportsFieldInfo> fieldsInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject().put("REPORT_ID", complianceReportId);
        JSONArray viewFields = ComplianceReportFieldsUtil.getViewFields(jsonObject);

        HashSet<String> viewFieldsSet = new HashSet<>();
        for (int jindex = 0; jindex < viewFields.length(); jindex++) {
            viewFieldsSet.add(viewFields.getJSONObject(jindex).getString("FIELD_NAME").toLowerCase());
        }
        fieldsInfo.forEach(fieldInfo -> fieldInfo.setEnabled(viewFieldsSet.contains(fieldInfo.getFieldKey().toLowerCase())));
    }


    /**
     * Builds the group-to-host tree for a picker. One query joins HostGroup, HostGroupMapping,
     * Hosts and HostDetails, and CRITERIA_NAME adds joins and filters for its case. Hosts in
     * SELECTED_ELEMENTS and groups in SELECTED_GROUPS are marked SELECTED. Returns null on a JSON
     * or data access failure.
     */
    private static JSONObject getAllDevices(JSONObject requestJSON, Set<Long> allowedGroups) {
        try {
            LOGGER.info("Inside get overall criteria");
            String criteriaName = requestJSON.optString("CRITERIA_NAME");
            boolean isAnalysisSupported = requestJSON.optBoolean("IS_ANALYSIS_SUPPORTED");
            JSONObject criteriaJSON = new JSONObject();
            if (requestJSON.has("REPORT_CRITERIA")) {
                criteriaJSON = requestJSON.getJSONObject("REPORT_CRITERIA");
            }
			
			Table mapping = Table.getTable("HostGroupMapping");
            Table device = Table.getTable("Hosts");
            Table deviceGroup = Table.getTable("HostGroup");

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroup"));

            query.addSelectColumn(Column.getColumn("HostGroup", "*"));
            query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
            query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
            query.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME"));
            query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
            query.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));

            query.addJoin(new Join(deviceGroup, mapping, new String[]{"ID"}, new String[]{"GROUPID"}, 1));
            query.addJoin(new Join(mapping, device, new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 1));
            query.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 1));

            Criteria criteria = null;
            // An absent CRITERIA_NAME reads as an empty string here, so no case matches and no
            // type filter is added.
            switch (criteriaName) {
                case WINDOWS_LIST:
                    query.addSelectColumn(Column.getColumn("Hosts", "NODE_INFO_ID"));
                    query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"));
                    query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
                    query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"));
                    query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
					
					query.addJoin(new Join("Hosts","ELANetworkNodeInfo", new String[] {"NODE_INFO_ID"},new String[] {"NODE_INFO_ID"}, 1));
                    query.addJoin(new Join("ELANetworkNodeInfo","ADSDomainConfiguration", new String[] {"DOMAIN_ID"},new String[] {"DOMAIN_ID"}, 1));
					
					// The windows case also joins network node and domain tables so that domain
					// names can be shown when analysis is supported.
					criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), "Windows", 0);
                    break;
                case UNIX_LIST:
                    criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), "Unix", 0);
                    break;
                case APPLICATION_LIST:
                    query.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 1));
                    query.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
                    query.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
                    criteria = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "APPLICATION", 0);
                    break;
                case CLOUD_SOURCE_LIST:
                    query.addJoin(new Join("Hosts","ITSCloudAccountsVsHosts", new String[] {"HOST_ID"},new String[] {"HOST_ID"}, 2));
                    break;
            }

            // A null allowedGroups leaves the query unrestricted; otherwise the group restriction
            // is ANDed with any type criterion chosen above.
            if (allowedGroups != null) {
                Criteria deviceGroupCriteria = new Criteria(Column.getColumn("HostGroup", "ID"), allowedGroups.toArray(), 8);
                if (criteria != null) {
                    criteria = criteria.and(deviceGroupCriteria);
                } else {
                    criteria = deviceGroupCriteria;
                }
            }
            query.setCriteria(criteria);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);

            JSONArray selectedDevices = new JSONArray();
            JSONArray selectedGroups = new JSONArray();
            if (criteriaJSON.has("SELECTED_GROUPS")) {
                selectedGroups = criteriaJSON.getJSONArray("SELECTED_GROUPS");
            }
            if (criteriaJSON.has("SELECTED_ELEMENTS")) {
                selectedDevices = criteriaJSON.getJSONArray("SELECTED_ELEMENTS");
            }
            // The selections become Long lists so they can be tested with contains against the ids
            // in each row.
            Long[] devicesArray = JSONUtil.toLongArray(selectedDevices);
            Long[] GroupsArray = JSONUtil.toLongArray(selectedGroups);

            List<Long> devicesList = Arrays.asList(devicesArray);
            List<Long> groupList = Arrays.asList(GroupsArray);

            Iterator<Row> deviceGroupsIterator = dataObject.getRows("HostGroup");
            JSONObject groupObject = new JSONObject();
            JSONArray selectedElements = new JSONArray();

            while (deviceGroupsIterator.hasNext()) {
                Row deviceGroupRow = deviceGroupsIterator.next();
                JSONObject group = new JSONObject();
                JSONArray hostArray = new JSONArray();

                Long groupId = (Long) deviceGroupRow.get("ID");
                group.put("GROUP_ID", groupId);
                group.put("GROUP_NAME", deviceGroupRow.get("NAME"));

                long totalDevicesCount = 0L;
                long selectedDevicesCount = 0L;
                // Mapping and host rows are filtered in memory from the one fetched DataObject, so
                // no further queries run per group.
                Iterator<Row> deviceMappingRowIterator = dataObject.getRows("HostGroupMapping", new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), groupId, 0));
                while (deviceMappingRowIterator.hasNext()) {
                    Row deviceMappingRow = deviceMappingRowIterator.next();
                    Long hostId = (Long) deviceMappingRow.get("HOSTID");
                    Row deviceRow = dataObject.getRow("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, 0));

                    JSONObject host = new JSONObject();
                    host.put("ELEMENT_ID", hostId);
                    host.put("ELEMENT_BACKUP_ID", hostId);
                    host.put("GROUP_ID", groupId);
                    host.put("ELEMENT_DISPLAY_NAME", deviceRow.get("DISPLAY_NAME"));

                    // DETAILS (domain and host name) are added only for windowsList with
                    // IS_ANALYSIS_SUPPORTED, and only when both the node info row and the domain
                    // row exist.
                    if (criteriaName.equals(WINDOWS_LIST) && isAnalysisSupported) {
                        Row networkNodeInfoRow = dataObject.getRow("ELANetworkNodeInfo", deviceRow); 
						
						  if(networkNodeInfoRow != null)
							{	                   
                            Row domainConfigRow = dataObject.getRow("ADSDomainConfiguration", networkNodeInfoRow);
							
							   if(domainConfigRow != null)
							   {
								JSONObject deviceDetails = new JSONObject();
								deviceDetails.put("DOMAIN", dataObject.getRow("ADSDomainConfiguration", networkNodeInfoRow).get("DOMAIN_DNS_NAME"));
								deviceDetails.put("NAME", deviceRow.get("HOST_NAME"));
								host.put("DETAILS", deviceDetails);
							   }
							}
                    }
					

                    // Counted per group, so a selected host that belongs to two groups adds to
                    // both counts and appears twice in selectedElements.
                    if (devicesList.contains(hostId)) {
                        host.put("SELECTED", true);
                        ++selectedDevicesCount;
                        selectedElements.put(hostId);
                    }
                    hostArray.put(host);
                    ++totalDevicesCount;
                }

                // The group's SELECTED flag depends only on SELECTED_GROUPS, not on how many of
                // its hosts are selected.
                if (groupList.contains(groupId)) {
                    group.put("SELECTED", true);
                }

                // Groups with no matching hosts are left out of GROUP_DATA altogether.
                if(totalDevicesCount > 0) {
                    group.put("SELECTED_COUNT", selectedDevicesCount);
                    group.put("TOTAL_COUNT", totalDevicesCount);
                    group.put("ELEMENTS", hostArray);
                    groupObject.put(groupId.toString(), group);
                }
            }
            // The groups are collected under their id strings, then turned into an ordered array
            // by the framework utility.
            JSONArray groupArray = com.calvodex.ads.fw.util.JSONUtil.getOrderedJSONArray(groupObject);
            JSONObject returnObject = new JSONObject();
            returnObject.put("GROUP_DATA", groupArray);
            returnObject.put("SELECTED_ELEMENTS", selectedElements);
            returnObject.put("CRITERIA_NAME", criteriaName);
            LOGGER.info("Return from overall criteria");
            return returnObject;
        } catch (JSONException | DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in getAllDevices ", e);
        }
        return null;
    }

    /**
     * Returns GROUP_DATA holding only the ID of the first HostGroup row fetched with the optional
     * group restriction. Returns null when nothing is found or on failure.
     */
    private static JSONObject getGroupData(Set<Long> allowedGroups) {
        try {
            Criteria criteria = null;
            if (allowedGroups != null) {
                criteria = new Criteria(Column.getColumn("HostGroup", "ID"), allowedGroups.toArray(), 8);
            }

            DataObject dobj = (DataObject) PersistenceDBUtil.getPersistence().get(Arrays.asList("Hosts", "HostGroupMapping", "HostGroup"), criteria);

            if (dobj == null || dobj.isEmpty()) {
                return null;
            }
            Row row = dobj.getFirstRow("HostGroup");
            JSONArray groupArray = new JSONArray();
            groupArray.put(row.get("ID"));

            JSONObject returnObject = new JSONObject();
            returnObject.put("GROUP_DATA", groupArray);
            return returnObject;

        } catch (DataAccessException | JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception in getGroupData ", e);
        }
        return null;
    }

    /**
     * Lists SQL Server instances whose SERVER_STATUS is 0 as one group without a GROUP_ID. Each
     * element is named HOSTNAME\INSTANCE_NAME and de-duplicated ignoring case, and the first
     * instance id seen is kept. For example, "SRV1\SQLEXPRESS" and "srv1\sqlexpress" produce one
     * element.
     */
    public static JSONObject getMSSQLInstanceReportCriteria() {
        JSONObject criteriaJSON;
        JSONObject mssqlInstanceDetails = new JSONObject();
        try {
            List<Long> instanceIds = SQLServerUtils.getAllInstanceIDs(null);
            Set<String> instanceList = new HashSet<>();
            JSONArray instanceArray = new JSONArray();
            for (Long instanceId : instanceIds) {
                JSONObject instanceDetails = SQLServerUtils.getDetailsOfAnInstance(instanceId);
                if (instanceDetails.getLong("SERVER_STATUS") == 0) {
                    criteriaJSON = new JSONObject();
                    String uniqueId = instanceDetails.optString("HOSTNAME").concat("\\").concat(instanceDetails.optString("INSTANCE_NAME"));
                    if (!instanceList.contains(uniqueId.toLowerCase())) {
                        criteriaJSON.put("ELEMENT_DISPLAY_NAME", uniqueId);
                        criteriaJSON.put("ELEMENT_ID", instanceId);
                        criteriaJSON.put("ELEMENT_BACKUP_ID", instanceId);
                        instanceArray.put(criteriaJSON);
                        instanceList.add(uniqueId.toLowerCase());
                    }
                }
            }
            // With no qualifying instances, GROUP_DATA and CRITERIA_NAME are omitted; on failure
            // the object holds only what was added before the exception.
            if (instanceArray.length() != 0) {
                JSONObject instanceDetailObject = new JSONObject();
                instanceDetailObject.put("ELEMENTS", instanceArray);
                JSONArray groupArray = new JSONArray();
                groupArray.put(instanceDetailObject);
                mssqlInstanceDetails.put("GROUP_DATA", groupArray);
                mssqlInstanceDetails.put("CRITERIA_NAME", "sqlInstanceList");
            }
            // On an admin server a CUSTOM_MESSAGE resource key is added, whether or not any
            // instances were found.
            if(ServerDetailsBean.getInstance().isAdminServer()) {
                mssqlInstanceDetails.put("CUSTOM_MESSAGE", "ads.compliance.source_not_available.sqlInstanceList");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading criteria : ", e);
        }
        return mssqlInstanceDetails;
    }
}
