/*
 * Exercises the search, report, dashboard, grid and export endpoints of a running web client
 * through WebClientSession, and checks the answers against database rows and exported files. One
 * session serves every test. Requests send JSON in a "request" or "params" form field, or use call
 * with a map of request values for the handshake-key and embed-link cases. Several tests first
 * seed rows with DataAccess, then drive a screen, then look up generated ids by the unique names
 * they gave. Scheduled exports are run by invoking their task directly and then polling the
 * history table until a file path appears.
 */
package com.calvodex.ela.webclient.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ela.server.common.schedule.export.TableBaseExportSchedule;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.webclient.ember.servlet.common.WebClientSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The external REST API with the server's handshake key, custom reports, reports pinned to the dashboard,
 * the web client's grids and their export, and device-list export schedules from the web client, run as their task runs them.
 */
public class SearchReportScreensTest {

    /**
     * Base-36 nanoTime text appended to the names of hosts, reports, schedules, rules and tokens,
     * so that lookups by name find only this run's rows. For example, 46655 becomes "zzz".
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);

    @BeforeClass
    public static void setUp() throws Exception {
        // One session serves every test; its home directory is not used in this class.
        WebClientSession.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        WebClientSession.stop();
    }

    @Test
    public void restApiAnswersOnlyWithTheHandshakeKey() throws Exception {
        // Sent with an empty map, so without the handshake key; the refusal body must contain the
        // text 00000003.
        String[] refused = WebClientSession.call("/RestAPI/RootHandler", Collections.<String, String>emptyMap());
        assertEquals("403", refused[0]);
        assertTrue(refused[1], refused[1].contains("00000003"));

        // RestAPIKey.getKey() supplies the server's current key, so the test needs no configured
        // value.
        String[] root = WebClientSession.call("/RestAPI/RootHandler", Collections.singletonMap("HANDSHAKE_KEY", RestAPIKey.getKey()));
        assertEquals(root[1], "200", root[0]);
        assertEquals("SEARCH API", new JSONObject(root[1]).getString("NAME"));

        String[] logTypes = WebClientSession.call("/RestAPI/RestLogTypesHandler", Collections.singletonMap("HANDSHAKE_KEY", RestAPIKey.getKey()));
        JSONArray types = new JSONObject(logTypes[1]).getJSONArray("log_types");
        // Only a lower bound of two log types is checked, not their names.
        assertTrue(types.toString(), types.length() >= 2);
    }

    @Test
    public void linuxComplianceAnalysisAnswersPerHostAndAnUnknownScheduleFails() throws Exception {
        // The host and the schedule go into one DataObject, so a single add stores both.
        // IMPL_CLASS names the analyzer class the schedule runs with.
        DataObject rows = DataAccess.constructDataObject();
        Row host = new Row("Hosts");
        host.set("HOST_NAME", "linux-" + SUFFIX);
        rows.addRow(host);
        Row schedule = new Row("ComplianceAnalyzerScheduler");
        schedule.set("SCHEDULE_NAME", "Linux " + SUFFIX);
        schedule.set("IMPL_CLASS", "com.calvodex.ela.server.compliance.analyzer.ComplianceLinuxRuleAnalyzerApi");
        rows.addRow(schedule);
        // The generated HOST_ID is kept as text because analysisData is keyed by the id as a
        // string, while SOURCE_LIST takes it as a number.
        String hostId = DataAccess.add(rows).getFirstValue("Hosts", "HOST_ID").toString();

        String[] run = WebClientSession.post("/RestAPI/WC/ComplianceAnalyzerAPI?mTCall=runAnalysis", "request",
                new JSONObject().put("SCHEDULE_NAME", "Linux " + SUFFIX).put("SOURCE_LIST", new JSONArray().put(Long.parseLong(hostId))).toString());
        JSONObject found = new JSONObject(run[1]).getJSONObject("analysisData").getJSONObject(hostId);
        assertEquals(run[1], "linux-" + SUFFIX, found.getString("HOST_NAME"));
        // The host was stored with only a name, so its entry must report the
        // insufficient-credentials message.
        assertEquals(run[1], "ads.statuscode.displaytext.settings.insufficient_credentials", found.getString("STATUS_MESSAGE"));

        // With a schedule name that matches no row, the whole run must answer STATUS FAILURE.
        String[] unknown = WebClientSession.post("/RestAPI/WC/ComplianceAnalyzerAPI?mTCall=runAnalysis", "request",
                new JSONObject().put("SCHEDULE_NAME", "none " + SUFFIX).put("SOURCE_LIST", new JSONArray()).toString());
        assertEquals(unknown[1], "FAILURE", new JSONObject(unknown[1]).getString("STATUS"));
    }

    @Test
    public void customReportIsAddedAndAReportOfNoIdRefused() throws Exception {
        String name = "SSH activity " + SUFFIX;
        String[] added = WebClientSession.post("/RestAPI/WC/CustomReportsServletAPI?mTCall=addCustomReport", "request", new JSONObject()
                .put("OPERATION", "ADD_REPORT").put("CUSTOM_REPORT_DETAILS", new JSONObject().put("REPORTNAME", name).put("REPORTTYPE", "normal")
                        .put("REPORTGROUP", "Security")).toString());
        // The new report's id is read from the response, and exactly one FwReports row with that
        // id must exist.
        long reportId = new JSONObject(added[1]).getJSONObject("response").getLong("REPORT_ID");
        assertEquals(1, DataAccess.get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL))
                .size("FwReports"));

        // Without REPORTNAME the add is refused with 7427; below, a REPORT_ID of -1 on
        // getReportData gets the same code.
        String[] noName = WebClientSession.post("/RestAPI/WC/CustomReportsServletAPI?mTCall=addCustomReport", "request", new JSONObject()
                .put("OPERATION", "ADD_REPORT").put("CUSTOM_REPORT_DETAILS", new JSONObject().put("REPORTTYPE", "normal")).toString());
        assertEquals(7427, new JSONObject(noName[1]).getInt("STATUS_CODE"));

        String[] unknown = WebClientSession.post("/RestAPI/WC/ReportsAPI?mTCall=getReportData", "request",
                new JSONObject().put("REPORT_ID", -1).put("VIEW_ID", 1).toString());
        assertEquals(7427, new JSONObject(unknown[1]).getInt("STATUS_CODE"));
    }

    @Test
    public void deviceListExportIsScheduledAndItsCsvListsTheDevices() throws Exception {
        String device = "10.78." + (System.nanoTime() % 250 + 1) + ".9";
        // Added as a syslog device; the CSV later must list it with the type Unix.
        String[] device1 = WebClientSession.post("/emberAPI/DeviceOperationServlet", "request", new JSONObject().put("OPERATION", "ADDDEVICE")
                .put("DEVICE_NAME", device).put("DEVICE_CATEGORY", "syslog").put("DEVICE_SOURCE_ID", 10).toString());
        assertEquals(device1[1], 0, new JSONObject(device1[1]).getInt("STATUS_CODE"));
        String name = "Daily device list " + SUFFIX;
        // With FORMAT 1 the run produces the CSV read below, and the same object reused with
        // FORMAT 0 produces the PDF. The run time is 06:30.
        JSONObject schedule = new JSONObject().put("SCHEDULE_DISPLAY_NAME", name).put("FREQUENCY", 2).put("FORMAT", 1)
                .put("EMAIL_ADDRESS", "ops@example.test").put("TIME", new JSONObject().put("TYPE", 1).put("HOURS", 6).put("MINUTES", 30))
                .put("ADDITIONAL_PARAMS_STR", new JSONObject());
        // The schedule nests SCHEDULE_REQUEST_PARAMS and SCHEDULE_REPORT_PARAMS under data. The
        // host and group selections are empty, yet the export must still list the added device.
        String[] added = WebClientSession.post("/emberAPI/DeviceExportScheduleServlet", "request", new JSONObject().put("OPERATION", "ADD_SCHEDULE")
                .put("data", new JSONObject().put("SCHEDULE_REQUEST_PARAMS", schedule).put("SCHEDULE_REPORT_PARAMS",
                        new JSONObject().put("SELECTED_HOSTS", new JSONArray()).put("SELECTED_HOSTGROUPS", new JSONArray()))).toString());
        assertEquals(added[1], 0, new JSONObject(added[1]).getInt("STATUS_CODE"));
        // Finds the saved schedule by its unique display name; exactly one row must match. Its
        // SCHEDULE_ID drives the run and its EXPORT_ID the history lookup.
        DataObject saved = DataAccess.get("ELATableExportSchedules", new Criteria(Column.getColumn("ELATableExportSchedules",
                "SCHEDULE_DISPLAY_NAME"), name, QueryConstants.EQUAL));
        assertEquals(1, saved.size("ELATableExportSchedules"));
        Long scheduleId = (Long) saved.getFirstValue("ELATableExportSchedules", "SCHEDULE_ID");
        Object exportId = saved.getFirstValue("ELATableExportSchedules", "EXPORT_ID");
        // Runs the schedule's task at once instead of waiting for 06:30; the context carries only
        // the schedule id and the current time.
        new TableBaseExportSchedule().executeTask(new TaskContext(null, scheduleId, null, System.currentTimeMillis(), null, null, null, null));
        Criteria ofExport = new Criteria(Column.getColumn("ELATableExportScheduleHistory", "EXPORT_ID"), exportId, QueryConstants.EQUAL);
        // History is polled every 500 ms, up to 60 times (about 30 seconds), until a row for this
        // export appears.
        for (int i = 0; i < 60 && DataAccess.get("ELATableExportScheduleHistory", ofExport).isEmpty(); i++) {
            Thread.sleep(500);
        }
        // The history row's DOWNLOAD_PATH names the written file. The CSV must start with its
        // header and hold a line with the device as both name and IP address and the type Unix.
        String file = (String) DataAccess.get("ELATableExportScheduleHistory", ofExport).getFirstValue("ELATableExportScheduleHistory", "DOWNLOAD_PATH");
        String csv = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("Device,IP address,Type") && csv.contains(device + "," + device + ",Unix"));
        // The same schedule as PDF prints the rows on the packaged row report.
        schedule.put("SCHEDULE_DISPLAY_NAME", name + " pdf").put("FORMAT", 0);
        // Posts a second schedule built from the edited object; the first schedule is left as it
        // was.
        WebClientSession.post("/emberAPI/DeviceExportScheduleServlet", "request", new JSONObject().put("OPERATION", "ADD_SCHEDULE")
                .put("data", new JSONObject().put("SCHEDULE_REQUEST_PARAMS", schedule).put("SCHEDULE_REPORT_PARAMS",
                        new JSONObject().put("SELECTED_HOSTS", new JSONArray()).put("SELECTED_HOSTGROUPS", new JSONArray()))).toString());
        // Finds and runs the PDF schedule the same way, then polls for its own export id.
        saved = DataAccess.get("ELATableExportSchedules", new Criteria(Column.getColumn("ELATableExportSchedules",
                "SCHEDULE_DISPLAY_NAME"), name + " pdf", QueryConstants.EQUAL));
        new TableBaseExportSchedule().executeTask(new TaskContext(null, (Long) saved.getFirstValue("ELATableExportSchedules", "SCHEDULE_ID"),
                null, System.currentTimeMillis(), null, null, null, null));
        ofExport = new Criteria(Column.getColumn("ELATableExportScheduleHistory", "EXPORT_ID"), saved.getFirstValue("ELATableExportSchedules", "EXPORT_ID"), QueryConstants.EQUAL);
        for (int i = 0; i < 60 && DataAccess.get("ELATableExportScheduleHistory", ofExport).isEmpty(); i++) {
            Thread.sleep(500);
        }
        file = (String) DataAccess.get("ELATableExportScheduleHistory", ofExport).getFirstValue("ELATableExportScheduleHistory", "DOWNLOAD_PATH");
        // PDFBox extracts the text, in which the device must follow "Device: "; try-with-resources
        // closes the document.
        try (PDDocument pdf = PDDocument.load(new File(file))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("Device: " + device));
        }

        // GET_SCHEDULE_DETAILS without a schedule id is refused with 7427.
        String[] noId = WebClientSession.post("/emberAPI/DeviceExportScheduleServlet", "request", "{\"OPERATION\":\"GET_SCHEDULE_DETAILS\"}");
        assertEquals(7427, new JSONObject(noId[1]).getInt("STATUS_CODE"));
    }

    @Test
    public void deviceGridListsTheAddedDevicesToTheirManager() throws Exception {
        // Uses a second octet of 79, unlike the other device tests, so addresses from separate
        // tests cannot be the same.
        String device = "10.79." + (System.nanoTime() % 250 + 1) + ".7";
        WebClientSession.post("/emberAPI/DeviceOperationServlet", "request", new JSONObject().put("OPERATION", "ADDDEVICE")
                .put("DEVICE_NAME", device).put("DEVICE_CATEGORY", "syslog").put("DEVICE_SOURCE_ID", 10).toString());
        // Asks grid 8000 for a 1000-row page from row 1, so the device is found only if it falls
        // among those rows. The check searches the raw row JSON for its name.
        String[] grid = WebClientSession.post("/emberAPI/getTableData", "request", "{\"TABLE_ID\":8000,\"LIMIT\":1000,\"STARTFROM\":1}");
        JSONObject answer = new JSONObject(grid[1]);
        assertEquals(grid[1], 0, answer.getInt("STATUS_CODE"));
        assertTrue(grid[1], answer.getJSONArray("response").toString().contains("\"Hosts_HOST_NAME\":\"" + device + "\""));
    }

    @Test
    public void gridsAnswerTheirRowsAndColumnsAndAnUnknownGridIsRefused() throws Exception {
        // The unique technician name makes the search below return a single row.
        String name = "grid" + SUFFIX;
        WebClientSession.post("/emberAPI/TechnicianOperationServlet", "request", new JSONObject().put("OPERATION", "ADDUSER").put("SUB_TYPE", "LOCAL_DOMAIN")
                .put("TECHNICIAN_NAME", name).put("PASSWORD", "Tech#Pass1").put("TECHNICIAN_EMAILID", name + "@example.test")
                .put("SELECTED_ROLES", new JSONArray().put(2)).put("SELECTED_GROUPS", new JSONArray()).toString());
        // Searches grid 101 on AaaLogin NAME. TOTAL_COUNT must be 1, and the row's email must be
        // the one given at add time.
        JSONObject technicians = new JSONObject(WebClientSession.post("/emberAPI/getTableData", "request", "{\"TABLE_ID\":101,\"LIMIT\":25,\"STARTFROM\":1,"
                + "\"SEARCH_VALUE\":\"" + name + "\",\"SEARCHBY\":\"NAME\",\"SEARCH_TABLE\":\"AaaLogin\"}")[1]);
        assertEquals(technicians.toString(), 1, technicians.getInt("TOTAL_COUNT"));
        assertEquals(name + "@example.test", technicians.getJSONArray("response").getJSONObject(0).get("AaaContactInfo_EMAILID"));
        // the listener ports that the log service's first start adds, which this class's start (the web service alone) does not run
        if (DataAccess.get("SysLogListenerPorts", (Criteria) null).isEmpty()) {
            LogCollectorUtil.handleListenerPortConfig();
        }
        // INCLUDE_STRUCTURE adds TABLE_STRUCTURE beside the rows. A row for port 514 must exist,
        // and PORT must be the first column definition.
        JSONObject ports = new JSONObject(WebClientSession.post("/emberAPI/getTableData", "request", "{\"TABLE_ID\":10,\"LIMIT\":25,\"STARTFROM\":1,\"INCLUDE_STRUCTURE\":true}")[1]);
        assertTrue(ports.toString(), ports.getJSONArray("response").toString().contains("\"SysLogListenerPorts_PORT\":514"));
        assertEquals("PORT", ports.getJSONObject("TABLE_STRUCTURE").getJSONObject("structure").getJSONArray("COLUMNDEFINITION").getJSONObject(0).get("COLUMNNAME"));
        // The group list is asked for by TABLE_NAME through another endpoint and must include
        // UnixGroup.
        JSONObject groups = new JSONObject(WebClientSession.post("/RestAPI/WC/GetTableData?mTCall=getTableData", "request", "{\"TABLE_NAME\":\"DEVICE_GROUPS_LIST\",\"LIMIT\":25,\"STARTFROM\":1}")[1]);
        assertTrue(groups.toString(), groups.getJSONArray("response").toString().contains("\"HostGroup_NAME\":\"UnixGroup\""));
        // An unknown TABLE_ID is refused with 7427 instead of returning an empty grid.
        assertEquals(7427, new JSONObject(WebClientSession.post("/emberAPI/getTableData", "request", "{\"TABLE_ID\":9999,\"LIMIT\":25}")[1]).getInt("STATUS_CODE"));
    }

    @Test
    public void correlationRuleSchedulesAreListedWithTheirStateAndFilteredByRuleType() throws Exception {
        String action = "Probe " + SUFFIX;
        // CRITERIA is sent as JSON text nested inside the request, not as an object.
        WebClientSession.post("/emberAPI/CorrCustomActionConfigServlet", "request", new JSONObject().put("ACTION", "CREATEACTION").put("ACTION_NAME", action)
                .put("CRITERIA", "{\"isArr\":false,\"key\":\"MESSAGE\",\"value\":\"port probe\",\"condi\":4,\"type\":102}").toString());
        // The action id is read from CorrActionInfo by its unique display name; the rule and
        // export ids below are found the same way.
        Object actionId = DataAccess.get("CorrActionInfo", new Criteria(Column.getColumn("CorrActionInfo", "DISPLAY_NAME"), action, QueryConstants.EQUAL))
                .getFirstValue("CorrActionInfo", "ACTION_ID");
        String rule = "Probes " + SUFFIX;
        // Creates a rule whose ACTIONS list holds the new action with no groups.
        String[] added = WebClientSession.post("/emberAPI/CorrelationConfigServlet", "request", new JSONObject().put("OPERATION", "MANAGERULE").put("ACTION", "CREATERULE")
                .put("RULE", new JSONObject().put("RULE_NAME", rule).put("ACTIONS", new JSONArray().put(new JSONObject().put("ACTION_ID", actionId)
                        .put("GROUPS", new JSONArray())))).toString());
        assertEquals(added[1], 0, new JSONObject(added[1]).getInt("STATUS_CODE"));
        Object ruleId = DataAccess.get("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME"), rule, QueryConstants.EQUAL))
                .getFirstValue("CorrRuleInfo", "RULE_ID");
        String schedule = "Digest " + SUFFIX;
        // Adds a CSV schedule for the rule at 07:15.
        WebClientSession.post("/emberAPI/CorrelationScheduleServlet", "request", new JSONObject().put("OPERATION", "MANAGERULE").put("ACTION", "ADD_UPDATE_SCHEDULE")
                .put("SCHEDULE_REQUEST_PARAMS", new JSONObject().put("OPERATION", "CREATE").put("RULE_ID", ruleId).put("SCHEDULE_DISPLAY_NAME", schedule)
                        .put("FREQUENCY", 1).put("FORMAT", "CSV").put("TIME", new JSONObject().put("HOURS", 7).put("MINUTES", 15))).toString());
        Object exportId = DataAccess.get("ExportScheduleConfigurations", new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"),
                schedule, QueryConstants.EQUAL)).getFirstValue("ExportScheduleConfigurations", "EXPORT_ID");
        // Disables the schedule by its export id before listing, so the grid row must be marked
        // disabledRow.
        WebClientSession.post("/emberAPI/CorrelationScheduleServlet", "request", new JSONObject().put("OPERATION", "MANAGERULE").put("ACTION", "ENABLEDISABLE_SCHEDULE")
                .put("STATUS", "DISABLE").put("EXPORT_IDS", new JSONArray().put(exportId)).toString());
        // Prefix of the grid request ending in "TYPE":. Appending a number and the closing brace
        // completes it; for example, grid + "1}" ends in "TYPE":1}.
        String grid = "{\"TABLE_ID\":550,\"LIMIT\":25,\"STARTFROM\":1,\"SEARCH_VALUE\":\"" + schedule + "\",\"SEARCHBY\":\"SCHEDULE_DISPLAY_NAME\",\"SEARCH_TABLE\":\"ExportScheduleConfigurations\",\"TYPE\":";
        JSONObject listed = new JSONObject(WebClientSession.post("/emberAPI/getTableData", "request", grid + "1}")[1]);
        // With TYPE 1 the schedule is listed once, under its rule name, disabled and without
        // filter support. With TYPE 2 the same search finds nothing.
        assertEquals(listed.toString(), 1, listed.getInt("TOTAL_COUNT"));
        JSONObject row = listed.getJSONArray("response").getJSONObject(0);
        assertEquals(rule, row.get("CorrRuleInfo_RULE_DISPLAY_NAME"));
        assertTrue(row.toString(), row.getBoolean("disabledRow") && !row.getBoolean("IS_FILTER_SUPPORTED"));
        assertEquals(0, new JSONObject(WebClientSession.post("/emberAPI/getTableData", "request", grid + "2}")[1]).getInt("TOTAL_COUNT"));
    }

    @Test
    public void signInGridIsExportedToCsv() throws Exception {
        long now = System.currentTimeMillis();
        // Exports grid 103 as CSV for the last 86,400,000 ms, that is, 24 hours.
        String[] started = WebClientSession.post("/emberAPI/UserAuditExportActionServlet", "request", new JSONObject().put("OPERATION", "EXPORT").put("FORMAT", "CSV")
                .put("EXPORT_REQUEST_PARAMS", new JSONObject().put("TABLE_ID", 103).put("DATE", new JSONObject().put("startTime", now - 86400000L).put("endTime", now))).toString());
        assertEquals(started[1], 0, new JSONObject(started[1]).getInt("STATUS_CODE"));
        String file = null;
        // Polls every 500 ms, up to 60 times, for a completed entry whose path contains
        // "useraudit". A later match in the same list overwrites an earlier one.
        for (int i = 0; i < 60 && file == null; i++) {
            Thread.sleep(500);
            JSONArray status = new JSONObject(WebClientSession.post("/emberAPI/getTableExportStatus", "request", "{\"OPERATION\":\"GET_STATUS\",\"LIMIT\":10}")[1])
                    .getJSONArray("REPORT_STATUS");
            for (int j = 0; j < status.length(); j++) {
                if (status.getJSONObject(j).optBoolean("IS_COMPLETED") && status.getJSONObject(j).getString("FILE_PATH").contains("useraudit")) {
                    file = status.getJSONObject(j).getString("FILE_PATH");
                }
            }
        }
        String csv = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("admin,127.0.0.1,"));
    }

    @Test
    public void deviceSummaryTabShowsTheMachineSummaryOfTheDevice() throws Exception {
        String device = "10.80." + (System.nanoTime() % 250 + 1) + ".5";
        String[] added = WebClientSession.post("/emberAPI/DeviceOperationServlet", "request", new JSONObject().put("OPERATION", "ADDDEVICE")
                .put("DEVICE_NAME", device).put("DEVICE_CATEGORY", "syslog").put("DEVICE_SOURCE_ID", 10).toString());
        // The add response gives DEVICE_ID as an array; its first element is this device's host
        // id.
        int hostId = new JSONObject(added[1]).getJSONArray("DEVICE_ID").getInt(0);
        String[] tabs = WebClientSession.post("/RestAPI/WC/DeviceSummaryAPI?mTCall=getLayoutTabDetails", "request", "{\"HOST_ID\":" + hostId + "}");
        // Takes the first tab of the device summary layout for this host.
        Object tabId = new JSONObject(tabs[1]).getJSONObject("response").getJSONArray("TAB_DETAILS").getJSONObject(0).get("TAB_ID");
        JSONObject layout = new JSONObject().put("layoutName", "ads.home.layout.name.devicesummary").put("tabId", tabId);
        // Loads the layout's containers and takes the first container of the first row.
        String[] containers = WebClientSession.post("/servletAPI/deviceSummary/loadContainers", "params", layout.toString());
        Object containerId = new JSONObject(containers[1]).getJSONArray("DATA").getJSONArray(0).getJSONObject(0).get("CONTAINER_ID");
        // layout.put adds containerId and CRITERIA to the same object, selecting only this host.
        // The second cell of the first row must hold the device name, and some value must read
        // Unix.
        String[] summary = WebClientSession.post("/servletAPI/deviceSummary/loadComponent", "params", layout.put("containerId", containerId.toString()).put("CRITERIA", new JSONObject()
                        .put("deviceCriteria", new JSONObject().put("selectedElements", new JSONArray().put(hostId)))).toString());
        JSONArray rows = new JSONObject(summary[1]).getJSONObject("DATA").getJSONObject("DATA").getJSONArray("ROWS");
        assertEquals(rows.toString(), device, rows.getJSONArray(0).getJSONObject(1).get("VALUE"));
        assertTrue(rows.toString(), rows.toString().contains("\"VALUE\":\"Unix\""));
    }

    @Test
    public void reportPinnedToTheDashboardIsShownWithItsData() throws Exception {
        String widget = "Pinned " + SUFFIX;
        String[] added = WebClientSession.post("/RestAPI/WC/CustomReportsServletAPI?mTCall=addCustomReport", "request", new JSONObject()
                .put("OPERATION", "ADD_REPORT").put("CUSTOM_REPORT_DETAILS", new JSONObject().put("REPORTNAME", widget).put("REPORTTYPE", "normal")
                        .put("REPORTGROUP", "Security")).toString());
        long reportId = new JSONObject(added[1]).getJSONObject("response").getLong("REPORT_ID");
        // The pin needs a view id, read from FwReportsViews by the report id.
        Object viewId = DataAccess.get("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId,
                QueryConstants.EQUAL)).getFirstValue("FwReportsViews", "VIEW_ID");
        // Takes the first tab row from the whole table, with no criteria.
        long tabId = (Long) DataAccess.get("ADSLayoutTabs", (Criteria) null).getFirstValue("ADSLayoutTabs", "TAB_ID");
        JSONObject pin = new JSONObject().put("OPERATION", "PIN_TO_DASHBOARD").put("WIDGET_NAME", widget)
                .put("SELECTED_VIEW", new JSONObject().put("VIEW_TYPE", "SUMMARY").put("VIEW_ID", viewId).put("REPORTID", reportId));
        // Without TAB_ID the pin is refused with 7427. pin.put then adds the tab to the same
        // object, and the second post must return 0.
        String[] noTab = WebClientSession.post("/RestAPI/WC/DashboardActionServlet?mTCall=addDashboardWidget", "request", pin.toString());
        assertEquals(7427, new JSONObject(noTab[1]).getInt("STATUS_CODE"));
        String[] pinned = WebClientSession.post("/RestAPI/WC/DashboardActionServlet?mTCall=addDashboardWidget", "request", pin.put("TAB_ID", tabId).toString());
        assertEquals(pinned[1], 0, new JSONObject(pinned[1]).getInt("STATUS_CODE"));

        // The user is passed as query parameters; the dashboard's containers must include one
        // named after the widget.
        String[] containers = WebClientSession.post("/RestAPI/GetDashboard?mTCall=loadContainers&userName=admin&isProductUser=true",
                "params", "{\"isEmber\":true}");
        assertTrue(containers[1], containers[1].contains(widget));
        // The component is looked up by the widget's display name and sent as MAPPING_KEY, with
        // container id 0 and duration "4".
        Object componentId = DataAccess.get("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"),
                widget, QueryConstants.EQUAL)).getFirstValue("ADSModuleVsComponent", "COMPONENT_ID");
        String[] data = WebClientSession.post("/RestAPI/GetDashboard?mTCall=loadComponent&userName=admin&isProductUser=true&PRODUCT_NAME=Server",
                "params", new JSONObject().put("isEmber", true).put("isFwDashboardRequest", true).put("MAPPING_KEY", componentId.toString())
                        .put("containerDataModel", new JSONObject().put("CONTAINER_ID", 0)).put("duration", "4").toString());
        // Only the presence of COLUMNS in RAW_DATA is checked, since the new report may hold no
        // rows.
        assertTrue(data[1], new JSONObject(data[1]).getJSONObject("RAW_DATA").has("COLUMNS"));
    }

    @Test
    public void widgetSharedByItsLinkIsAnsweredWithoutSignInAndAnUnknownLinkRefused() throws Exception {
        String widget = "Shared " + SUFFIX;
        String[] added = WebClientSession.post("/RestAPI/WC/CustomReportsServletAPI?mTCall=addCustomReport", "request", new JSONObject()
                .put("OPERATION", "ADD_REPORT").put("CUSTOM_REPORT_DETAILS", new JSONObject().put("REPORTNAME", widget).put("REPORTTYPE", "normal")
                        .put("REPORTGROUP", "Security")).toString());
        long reportId = new JSONObject(added[1]).getJSONObject("response").getLong("REPORT_ID");
        Object viewId = DataAccess.get("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId,
                QueryConstants.EQUAL)).getFirstValue("FwReportsViews", "VIEW_ID");
        // The layout row found by name supplies the tab to pin to and the USER_ID the link is made
        // for.
        Row dashboard = DataAccess.get("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), "log360ElaDashboard", QueryConstants.EQUAL))
                .getFirstRow("ADSLayout");
        WebClientSession.post("/RestAPI/WC/DashboardActionServlet?mTCall=addDashboardWidget", "request", new JSONObject().put("OPERATION", "PIN_TO_DASHBOARD")
                .put("WIDGET_NAME", widget).put("TAB_ID", DataAccess.get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"),
                        dashboard.get("LAYOUT_ID"), QueryConstants.EQUAL)).getFirstValue("ADSLayoutTabs", "TAB_ID"))
                .put("SELECTED_VIEW", new JSONObject().put("VIEW_TYPE", "SUMMARY").put("VIEW_ID", viewId).put("REPORTID", reportId)).toString());
        // The share link is written directly as an ADSEmbedWidgetDetails row: the owner, a unique
        // access token and the container that pinning created under the widget's name.
        DataObject rows = DataAccess.constructDataObject();
        Row link = new Row("ADSEmbedWidgetDetails");
        link.set("USER_ID", dashboard.get("USER_ID"));
        link.set("ACCESS_TOKEN", "w" + SUFFIX);
        link.set("CONTAINER_ID", DataAccess.get("ADSLayoutContainers", new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), widget,
                QueryConstants.EQUAL)).getFirstValue("ADSLayoutContainers", "CONTAINER_ID"));
        rows.addRow(link);
        DataAccess.add(rows);

        // Sends only the token in the query, with no handshake key. The answer must carry the
        // pinned report's id, and an unknown token, x plus the suffix, must get HTTP 403.
        String[] data = WebClientSession.call("/RestAPI/EmbedGraph?mTCall=loadComponent&accessToken=w" + SUFFIX, Collections.<String, String>emptyMap());
        assertEquals(data[1], reportId, new JSONObject(data[1]).getJSONObject("DATA").getLong("REPORT_ID"));
        assertEquals("403", WebClientSession.call("/RestAPI/EmbedGraph?mTCall=loadComponent&accessToken=x" + SUFFIX, Collections.<String, String>emptyMap())[0]);
    }

    @Test
    public void globalSearchListsTheUsersTabsWithTheirReportsAndCountsItsUse() throws Exception {
        String report = "Searched " + SUFFIX;
        WebClientSession.post("/RestAPI/WC/CustomReportsServletAPI?mTCall=addCustomReport", "request", new JSONObject()
                .put("OPERATION", "ADD_REPORT").put("CUSTOM_REPORT_DETAILS", new JSONObject().put("REPORTNAME", report).put("REPORTTYPE", "normal")
                        .put("REPORTGROUP", "Security")).toString());
        // A unique EVENT_TYPE gives this search its own usage row, whose COUNT must read 1 after
        // one search.
        String params = new JSONObject().put("TAB_NAME", "REPORTS").put("EVENT_TYPE", "SEARCH " + SUFFIX).toString();
        // The first tab must be REPORTS and must list the new report, and no HOME tab may appear
        // anywhere in the tree.
        JSONArray tabs = new JSONObject(WebClientSession.post("/RestAPI/WC/search?mTCall=getGlobalSearchData", "params", params)[1]).getJSONArray("treeList");
        assertEquals("REPORTS", tabs.getJSONObject(0).getString("NAME"));
        assertTrue(tabs.toString(), tabs.getJSONObject(0).getJSONArray("LIST").toString().contains(report));
        assertTrue(tabs.toString(), !tabs.toString().contains("\"HOME\""));
        assertEquals(1L, DataAccess.get("MetrackerGlobalSearchUsage", new Criteria(Column.getColumn("MetrackerGlobalSearchUsage", "EVENT_TYPE"),
                "SEARCH " + SUFFIX, QueryConstants.EQUAL)).getFirstValue("MetrackerGlobalSearchUsage", "COUNT"));
        // TAB_BASED_RESULT narrows the answer to the reports tab, so the report appears but no
        // "REPORTS ACTIONS" text does.
        String[] oneTab = WebClientSession.post("/RestAPI/WC/search?mTCall=getGlobalSearchData", "params", "{\"TAB_BASED_RESULT\":\"REPORTS\"}");
        assertTrue(oneTab[1], oneTab[1].contains(report) && !oneTab[1].contains("REPORTS ACTIONS"));
        // A params value that is not JSON gets an empty treeList instead of an error.
        String[] notJson = WebClientSession.post("/RestAPI/WC/search?mTCall=getGlobalSearchData", "params", "not json");
        assertEquals("[]", new JSONObject(notJson[1]).getJSONArray("treeList").toString());
    }
}
