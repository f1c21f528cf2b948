/*
 * Drives the web client's detection screens end to end in one signed-in admin session, sending the
 * JSON payloads the screens send and checking both the JSON replies and the database rows or
 * search documents they leave behind. The session is opened once before all tests and closed after
 * them, so the tests share server state. Each test appends SUFFIX to the names it creates so they
 * differ from any earlier run's. Several tests seed rows through DataAccess or documents through
 * the Elasticsearch client first, poll where the server finishes work later, and end with an
 * incomplete or unknown request whose status code they assert.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationProfile;
import com.adventnet.sa.server.nf.incident.IncidentNotifier;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ela.server.threat.analytics.WhitelistActionHandler;
import com.calvodex.itsf.common.threat.analytics.virustotal.action.VirusTotalActionHandler;
import com.calvodex.ela.webclient.ember.servlet.common.WebClientSession;
import com.zoho.za.dae.elastic.Node;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elasticsearch.action.support.WriteRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alert profiles, correlation actions and the incident workbench's user analysis, from the web
 * client's screens in the signed-in admin's session.
 */
public class DetectionScreensTest {

    /**
     * One custom criterion in the serialised form the screens send, matching "failed password" in
     * the MESSAGE field; both the alert profile tests and the correlation action test reuse it
     * unchanged.
     */
    private static final String CRITERIA = "{\"isArr\":false,\"key\":\"MESSAGE\",\"value\":\"failed password\",\"condi\":4,\"type\":102}";
    /**
     * Base-36 form of nanoTime, computed once when the class loads, so every test in a run shares
     * it. For example, 123456789 becomes "21i3v9".
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);

    /**
     * Every request in these tests goes through this one session, so it is started once for the
     * whole class rather than per test.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        WebClientSession.start();
    }

    /**
     * Closes the shared session after the last test.
     */
    @AfterClass
    public static void tearDown() throws Exception {
        WebClientSession.stop();
    }

    /**
     * Saves a profile, checks that exactly one row carries its name, resubmits the identical
     * request, then asks for the profile's alert count over all time.
     */
    @Test
    public void alertProfileIsSavedAndCountedOnceByName() throws Exception {
        String name = "Failed logons " + SUFFIX;
        // Mirrors the alert profile form: sendNotification "0" with isMail and isSMS false sets no
        // notification channel, and the profile matches on the shared CRITERIA.
        JSONObject details = new JSONObject().put("name", name).put("isDefaultThreat", false).put("isCorrelationProfile", false)
                .put("isDefaultAlertProfile", false).put("severity", "Critical").put("selectedDevice", "").put("selectedGroups", "")
                .put("selectedAlert", "3").put("customCriteria", CRITERIA).put("isThreshold", false).put("events", "1")
                .put("period", "1").put("isTimerange", false).put("sendNotification", "0").put("isMail", false).put("isSMS", false);
        String request = new JSONObject().put("ALERTDETAILS", details).toString();

        String[] saved = WebClientSession.post("/RestAPI/WC/AlertProfileAPI?mTCall=saveAlertProfile", "request", request);
        // The reply body is passed as the assertion message, so a failure prints what the server
        // answered.
        assertEquals(saved[1], 0, new JSONObject(saved[1]).getInt("STATUS_CODE"));
        DataObject profile = DataAccess.get("NotificationType",
                new Criteria(Column.getColumn("NotificationType", "NOTIFNAME"), name, QueryConstants.EQUAL));
        // A size of exactly 1 shows that the save wrote one NotificationType row under this name.
        assertEquals(1, profile.size("NotificationType"));

        String[] again = WebClientSession.post("/RestAPI/WC/AlertProfileAPI?mTCall=saveAlertProfile", "request", request);
        // The same request sent a second time must come back with 7938 instead of 0.
        assertEquals(7938, new JSONObject(again[1]).getInt("STATUS_CODE"));

        // The id comes from the stored row, not from the save reply. It is sent inside ALERT_LIST
        // as a JSON string.
        Object id = profile.getFirstRow("NotificationType").get("NOTIFID");
        // The range runs from epoch 0 to now, so it covers any alert the profile could have raised
        // since it was saved.
        String[] count = WebClientSession.get("/emberAPI/AlertCountDetails", "request", new JSONObject().put("OPERATION", "GET_COUNT")
                .put("ALERT_LIST", new JSONObject().put("a", id).toString())
                .put("DATE", new JSONObject().put("startTime", 0L).put("endTime", System.currentTimeMillis())).toString());
        JSONObject counted = new JSONObject(count[1]).getJSONArray("response").getJSONObject(0);
        // Row values come back as Object, so casting to Number and taking longValue compares
        // correctly whether the row holds an Integer or a Long.
        assertEquals(((Number) id).longValue(), counted.getLong("NOTIFID"));
        // No alert has been raised for a profile saved moments ago, so its count must be 0.
        assertEquals(0, counted.getInt("_ALERT_COUNT"));
    }

    /**
     * Saves a profile, then reads the profile grid and checks that the new name and the NOTIFNAME
     * column both appear.
     */
    @Test
    public void alertProfilesGridListsTheSavedProfiles() throws Exception {
        String name = "Grid " + SUFFIX;
        JSONObject details = new JSONObject().put("name", name).put("isDefaultThreat", false).put("isCorrelationProfile", false)
                .put("isDefaultAlertProfile", false).put("severity", "Trouble").put("selectedDevice", "").put("selectedGroups", "")
                .put("selectedAlert", "3").put("customCriteria", CRITERIA).put("isThreshold", false).put("events", "1")
                .put("period", "1").put("isTimerange", false).put("sendNotification", "0").put("isMail", false).put("isSMS", false);
        WebClientSession.post("/RestAPI/WC/AlertProfileAPI?mTCall=saveAlertProfile", "request", new JSONObject().put("ALERTDETAILS", details).toString());

        // LIMIT 1000 starting at row 1 returns one large page, so the assertion below finds the
        // new name only if it falls within that page.
        String[] grid = WebClientSession.post("/emberAPI/getTableData", "request", new JSONObject().put("TABLE_ID", 38).put("alertType", "ALL")
                .put("profileView", "all").put("INCLUDE_STRUCTURE", true).put("LIMIT", 1000).put("STARTFROM", 1).toString());
        JSONObject answer = new JSONObject(grid[1]);
        assertTrue(grid[1], answer.getLong("TOTAL_COUNT") > 0 && answer.getJSONArray("response").toString().contains(name));
        // TABLE_STRUCTURE is present only because INCLUDE_STRUCTURE was requested; NOTIFNAME must
        // be one of its columns.
        assertTrue(grid[1], answer.getJSONObject("TABLE_STRUCTURE").toString().contains("NOTIFNAME"));
        // A table id the server does not serve gives 7427, the same code as a save with no request
        // parameter.
        String[] unknown = WebClientSession.post("/emberAPI/getTableData", "request", "{\"TABLE_ID\":9999,\"LIMIT\":5}");
        assertEquals(7427, new JSONObject(unknown[1]).getInt("STATUS_CODE"));
    }

    @Test
    public void alertProfileWithoutRequestIsRefused() throws Exception {
        // The post carries no "request" parameter at all.
        String[] refused = WebClientSession.post("/RestAPI/WC/AlertProfileAPI?mTCall=saveAlertProfile");
        assertEquals(7427, new JSONObject(refused[1]).getInt("STATUS_CODE"));
    }

    /**
     * Checks whitelisting through the screen, then the provider setup both behind the servlet and
     * by calling the handler directly against an unreachable service.
     */
    @Test
    public void threatSourceIsWhitelistedAndRemovedWhileTheAnalyticsServerStaysBehindItsLicence() throws Exception {
        String api = "/RestAPI/WC/ThreatAnalyticsAPI?mTCall=";
        // The address lies in a documentation-only block (RFC 5737), so it cannot be real traffic.
        JSONObject whitelist = new JSONObject().put("OPERATION", "WHITELIST_SOURCE").put("THREAT_SOURCE", "198.51.100.23");
        assertEquals(0, new JSONObject(WebClientSession.post(api + "toggleWhitelistSource", "params", whitelist.toString())[1]).getInt("STATUS_CODE"));
        // Reads the whitelist through the handler itself, so the test checks the stored state and
        // not just the reply.
        assertTrue(WhitelistActionHandler.isWhiteListedSource("198.51.100.23"));
        whitelist.put("OPERATION", "REMOVE_FROM_WHITELISTED_SOURCES");
        assertEquals(0, new JSONObject(WebClientSession.post(api + "toggleWhitelistSource", "params", whitelist.toString())[1]).getInt("STATUS_CODE"));
        // After removal the same lookup must answer false.
        assertFalse(WhitelistActionHandler.isWhiteListedSource("198.51.100.23"));

        // The token is a placeholder. No request carrying it should ever reach the real service.
        JSONObject configure = new JSONObject().put("THREAT_PROVIDER", "VIRUSTOTAL").put("OPERATION", "CONFIGURE_SERVER").put("ACCESS_TOKEN", "abc123");
        // The servlet path must answer with exactly 1110001.
        assertEquals(1110001, new JSONObject(WebClientSession.post(api + "configureThreatAnalyticsServer", "params", configure.toString())[1]).getInt("STATUS_CODE"));
        // behind the licence check, which stays: the key is checked at the analytics service through the proxy setting, a closed port here
        int closed;
        // Port 0 makes the system pick a free port. Closing the socket on leaving the try block
        // leaves that port with no listener.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        // Routes outbound calls through the closed port, so the handler's call to the analytics
        // service fails locally.
        ProxyHandler.setProxySettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", String.valueOf(closed)));
        try {
            // Calling the handler directly skips the servlet path checked above and reaches the
            // key check.
            new VirusTotalActionHandler().configureThreatAnalyticsServer(configure);
            // Reaching this line means no exception was thrown, which fails the test.
            fail("configured without the service");
        } catch (BaseStatusCode unreachable) {
            // getOrgStatusCode is compared as a long, hence the L suffix.
            assertEquals(1112008L, unreachable.getOrgStatusCode());
        } finally {
            // Restores an empty proxy setting even when an assertion above fails, so later
            // requests in the shared server are not sent to the dead port.
            ProxyHandler.setProxySettings(new JSONObject());
        }
    }

    /**
     * Creates a correlation action, checks its LACriteria row, then sends the same request again.
     */
    @Test
    public void correlationActionIsCreatedOnceByName() throws Exception {
        String name = "Failed ssh " + SUFFIX;
        String request = new JSONObject().put("ACTION", "CREATEACTION").put("ACTION_NAME", name).put("ACTION_DESCRIPTION", "failed ssh")
                .put("CRITERIA", CRITERIA).toString();

        String[] created = WebClientSession.post("/emberAPI/CorrCustomActionConfigServlet", "request", request);
        assertEquals(created[1], 0, new JSONObject(created[1]).getInt("STATUS_CODE"));
        // containsTable is true only when at least one LACriteria row matched the name.
        assertTrue(DataAccess.get("LACriteria", new Criteria(Column.getColumn("LACriteria", "CRITERIA_NAME"), name, QueryConstants.EQUAL))
                .containsTable("LACriteria"));

        String[] again = WebClientSession.post("/emberAPI/CorrCustomActionConfigServlet", "request", request);
        // A second create with the same name gives 7938, the same code as the repeated alert
        // profile save.
        assertEquals(7938, new JSONObject(again[1]).getInt("STATUS_CODE"));
    }

    /**
     * Indexes a log, opens a user analysis from it, reads its first tab, then tries again with a
     * log id that does not exist.
     */
    @Test
    public void userAnalysisIsOpenedFromALogWithItsTabs() throws Exception {
        Map<String, Object> log = new HashMap<String, Object>();
        log.put("HOSTNAME", "web01");
        // Epoch milliseconds, so the log carries the current time.
        log.put("TIME", System.currentTimeMillis());
        log.put("MSGFIELD", "sshd failed password for mallory");
        String id = "wb-" + SUFFIX;
        // The index name is unique per run, and the IMMEDIATE refresh makes the document
        // searchable before createAnalysis looks it up.
        Node.getClient().prepareIndex("logs_" + SUFFIX, "logs", id).setSource(log).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get();
        String user = "mallory" + SUFFIX;
        // LOG_UUID joins index and document id with "###", for example "logs_21i3v9###wb-21i3v9".
        String[] created = WebClientSession.post("/RestAPI/WC/AnalysisDetailsAPI?mTCall=createAnalysis", "request", new JSONObject()
                .put("ANALYSIS_TYPE_NAME", "USER").put("ANALYSIS_NAME", user).put("ANALYSIS_CRITERIA", new JSONObject()
                        .put("ANALYSIS_CRITERIA", user).put("LOG_UUID", "logs_" + SUFFIX + "###" + id)).toString());
        JSONObject analysis = new JSONObject(created[1]).getJSONObject("response").getJSONArray("ANALYSIS_LIST").getJSONObject(0);
        // The stored name is the log's HOSTNAME, a backslash, then the user. With SUFFIX "21i3v9"
        // that gives web01\ followed by the user plus "21i3v9".
        assertEquals(created[1], "web01\\" + user, analysis.getString("ANALYSIS_NAME"));

        String[] tabs = WebClientSession.post("/RestAPI/WC/AnalysisDetailsAPI?mTCall=getAnalysisTabs", "request",
                new JSONObject().put("ANALYSIS_TYPE_ID", analysis.getLong("ANALYSIS_TYPE_ID")).toString());
        // The first tab in the list is the one whose data is read below.
        JSONObject overview = new JSONObject(tabs[1]).getJSONObject("response").getJSONArray("ANALYSIS_TAB_LIST").getJSONObject(0);
        String[] data = WebClientSession.post("/RestAPI/WC/AnalysisDetailsAPI?mTCall=getAnalysisTabData", "request", new JSONObject()
                .put("ANALYSIS_ID", analysis.getLong("ANALYSIS_ID")).put("ANALYSIS_TAB_ID", overview.getLong("id")).toString());
        // The surrounding quotes require the user as a whole JSON string value, so the
        // backslash-prefixed analysis name alone would not match.
        assertTrue(data[1], new JSONObject(data[1]).getJSONObject("response").getJSONObject("ANALYSIS_TAB_DATA").toString().contains("\"" + user + "\""));

        // Same request, but the document id "none" was never indexed, which must give 3001.
        String[] unknownLog = WebClientSession.post("/RestAPI/WC/AnalysisDetailsAPI?mTCall=createAnalysis", "request", new JSONObject()
                .put("ANALYSIS_TYPE_NAME", "USER").put("ANALYSIS_NAME", user).put("ANALYSIS_CRITERIA", new JSONObject()
                        .put("ANALYSIS_CRITERIA", user).put("LOG_UUID", "logs_" + SUFFIX + "###none")).toString());
        assertEquals(3001, new JSONObject(unknownLog[1]).getInt("STATUS_CODE"));
    }

    /**
     * Seeds a workflow template row, lists templates through the screen, links the template to a
     * new alert profile and reads the link back.
     */
    @Test
    public void incidentWorkflowScreenListsTemplatesAndLinksOneToAnAlertProfile() throws Exception {
        String template = "Block source " + SUFFIX;
        DataObject templateRow = DataAccess.constructDataObject();
        Row row = new Row("ADSIMDataTemplate");
        row.set("TEMPLATE_NAME", template);
        row.set("STATUS", 1);
        templateRow.addRow(row);
        // DataAccess.add returns the stored object, which carries the generated TEMPLATE_ID.
        long templateId = ((Number) DataAccess.add(templateRow).getFirstValue("ADSIMDataTemplate", "TEMPLATE_ID")).longValue();
        String[] list = WebClientSession.get("/RestAPI/WC/Incident/IMWorkflow?mTCall=getTemplates");
        assertTrue(list[1], new JSONObject(list[1]).getJSONArray("TEMPLATES").toString().contains(template));

        String name = "Workflow " + SUFFIX;
        JSONObject details = new JSONObject().put("name", name).put("isDefaultThreat", false).put("isCorrelationProfile", false)
                .put("isDefaultAlertProfile", false).put("severity", "Critical").put("selectedDevice", "").put("selectedGroups", "")
                .put("selectedAlert", "3").put("customCriteria", CRITERIA).put("isThreshold", false).put("events", "1")
                .put("period", "1").put("isTimerange", false).put("sendNotification", "0").put("isMail", false).put("isSMS", false);
        WebClientSession.post("/RestAPI/WC/AlertProfileAPI?mTCall=saveAlertProfile", "request", new JSONObject().put("ALERTDETAILS", details).toString());
        Object profileId = DataAccess.get("NotificationType", new Criteria(Column.getColumn("NotificationType", "NOTIFNAME"), name, QueryConstants.EQUAL))
                .getFirstValue("NotificationType", "NOTIFID");
        // Links the template to the profile. CUSTOM_INPUT is an empty JSON object sent as a
        // string.
        String[] linked = WebClientSession.post("/RestAPI/WC/Incident/IMWorkflow?mTCall=updateWorkflowDetailsInProfile", "request", new JSONObject()
                .put("PROFILE_ID", profileId).put("TEMPLATE_ID", templateId).put("CUSTOM_INPUT", "{}").toString());
        // This call answers with a boolean STATUS rather than a numeric STATUS_CODE.
        assertTrue(linked[1], new JSONObject(linked[1]).getBoolean("STATUS"));
        String[] configured = WebClientSession.post("/RestAPI/WC/Incident/IMWorkflow?mTCall=getConfiguredWorkFlow", "request",
                new JSONObject().put("PROFILE_ID", profileId).toString());
        // Reading back by profile id must give the linked template's name.
        assertEquals(configured[1], template, new JSONObject(configured[1]).getString("TEMPLATE_NAME"));

        String[] unknown = WebClientSession.get("/RestAPI/WC/Incident/IMWorkflow?mTCall=noSuchCall");
        // An unknown mTCall gives ERROR_CODE as a string, so the leading zeros are part of the
        // comparison.
        assertEquals("00000006", new JSONObject(unknown[1]).getString("ERROR_CODE"));
    }

    /**
     * Seeds one template and two finished runs of it, exports them to CSV, waits for the export to
     * complete and reads the file.
     */
    @Test
    public void incidentWorkflowRunsAreExportedToCsv() throws Exception {
        DataObject template = DataAccess.constructDataObject();
        Row row = new Row("ADSIMDataTemplate");
        row.set("TEMPLATE_NAME", "Isolate host " + SUFFIX);
        row.set("STATUS", 1);
        template.addRow(row);
        long templateId = ((Number) DataAccess.add(template).getFirstValue("ADSIMDataTemplate", "TEMPLATE_ID")).longValue();
        long now = System.currentTimeMillis();
        DataObject runs = DataAccess.constructDataObject();
        // Both runs start one second before now, inside the 60-second window the export asks for.
        for (String name : new String[] {"First run " + SUFFIX, "Second run " + SUFFIX}) {
            Row run = new Row("ADSIMExecution");
            run.set("TEMPLATE_ID", templateId);
            run.set("EXECUTION_NAME", name);
            run.set("STATUS", "SUCCESS");
            run.set("START_TIME", now - 1000);
            run.set("MODIFIED_TIME", now - 1000);
            runs.addRow(run);
        }
        // One add stores both rows.
        DataAccess.add(runs);

        String report = "Isolate host runs " + SUFFIX;
        // displayName is the name used below to find this export among the status entries.
        String[] export = WebClientSession.post("/RestAPI/WC/Incident/IMWorkflow?mTCall=exportAction", "request", new JSONObject().put("operation", "EXPORT")
                .put("templateId", templateId).put("startDate", now - 60000).put("endDate", now).put("format", "CSV").put("displayName", report)
                .put("filter", -1).toString());
        assertEquals(export[1], 0, new JSONObject(export[1]).getInt("STATUS_CODE"));
        JSONObject done = null;
        // Polls at most 60 times every 500 ms, about 30 seconds. If no completed entry appears,
        // done stays null and reading its FILE_PATH throws, failing the test.
        for (int i = 0; i < 60 && done == null; i++) {
            Thread.sleep(500);
            JSONArray status = new JSONObject(WebClientSession.post("/RestAPI/WC/Incident/IMWorkflow?mTCall=exportAction", "request",
                    "{\"operation\":\"SHOW_EXPORT_STATUS\",\"limit\":50}")[1]).getJSONArray("REPORT_STATUS");
            for (int j = 0; j < status.length(); j++) {
                // optBoolean gives false when IS_COMPLETED is absent, so unfinished entries are
                // skipped.
                if (report.equals(status.getJSONObject(j).getString("REPORT_NAME")) && status.getJSONObject(j).optBoolean("IS_COMPLETED")) {
                    done = status.getJSONObject(j);
                }
            }
        }
        // FILE_PATH is read from the local file system, so the export must land where this test
        // runs.
        String csv = new String(Files.readAllBytes(Paths.get(done.getString("FILE_PATH"))), StandardCharsets.UTF_8);
        // "First run …,SUCCESS" requires the run name and its status as adjacent CSV columns in
        // that order.
        assertTrue(csv, csv.contains("First run " + SUFFIX + ",SUCCESS") && csv.contains("Second run " + SUFFIX));

        // EXPORT without templateId or a date range gives 7427.
        String[] noTemplate = WebClientSession.post("/RestAPI/WC/Incident/IMWorkflow?mTCall=exportAction", "request", "{\"operation\":\"EXPORT\",\"format\":\"CSV\"}");
        assertEquals(7427, new JSONObject(noTemplate[1]).getInt("STATUS_CODE"));
    }

    /**
     * Starts a local ticketing endpoint, maps a new alert profile to it, sends an alert through
     * the notifier, then waits until the alert details show the ticket.
     */
    @Test
    public void alertOfAProfileMappedToTheTicketingToolRaisesATicketThatTheAlertDetailsShow() throws Exception {
        // The server thread appends to this list while the test thread reads it, hence a
        // concurrent list.
        final List<String> requests = new CopyOnWriteArrayList<String>();
        // Port 0 picks a free port. A backlog of 0 leaves the system default.
        HttpServer tool = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tool.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // The ticket number is 1000 plus the count after this request is added, so the first
            // request gets SD-1001, which the assertions below expect.
            byte[] ticket = ("{\"details\":[{\"name\":\"ID\",\"value\":\"SD-" + (1000 + requests.size()) + "\"}]}").getBytes(StandardCharsets.UTF_8);
            // Sends 201 with the exact body length before writing the body.
            exchange.sendResponseHeaders(201, ticket.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ticket);
            }
        });
        tool.start();
        try {
            DataObject config = DataAccess.constructDataObject();
            Row server = new Row("ADSIncidentToolConfiguration");
            server.set("SERVER_NAME", "127.0.0.1");
            // TICKET_URL points at the local server's port, so the notifier's ticket request lands
            // in the handler above.
            server.set("TICKET_URL", "http://127.0.0.1:" + tool.getAddress().getPort() + "/sdpapi/request/");
            server.set("CONNECTION_STATUS", true);
            config.addRow(server);
            long configId = ((Number) DataAccess.add(config).getFirstValue("ADSIncidentToolConfiguration", "CONFIG_ID")).longValue();
            DataObject link = DataAccess.constructDataObject();
            Row toolVsConfig = new Row("ADSIncidentToolVsConfig");
            // Links this configuration to TOOL_ID 1.
            toolVsConfig.set("TOOL_ID", 1L);
            toolVsConfig.set("CONFIG_ID", configId);
            link.addRow(toolVsConfig);
            DataAccess.add(link);

            String name = "Ticketed " + SUFFIX;
            JSONObject details = new JSONObject().put("name", name).put("isDefaultThreat", false).put("isCorrelationProfile", false)
                    .put("isDefaultAlertProfile", false).put("severity", "Critical").put("selectedDevice", "").put("selectedGroups", "")
                    .put("selectedAlert", "3").put("customCriteria", CRITERIA).put("isThreshold", false).put("events", "1")
                    .put("period", "1").put("isTimerange", false).put("sendNotification", "0").put("isMail", false).put("isSMS", false);
            WebClientSession.post("/RestAPI/WC/AlertProfileAPI?mTCall=saveAlertProfile", "request", new JSONObject().put("ALERTDETAILS", details).toString());
            long profileId = ((Number) DataAccess.get("NotificationType", new Criteria(Column.getColumn("NotificationType", "NOTIFNAME"), name, QueryConstants.EQUAL))
                    .getFirstValue("NotificationType", "NOTIFID")).longValue();
            String screen = "/emberAPI/IncidentManagementActionsHandler";
            // SAVE_PROFILES without a LIST gives 7426.
            String[] noList = WebClientSession.post(screen, "request", "{\"OPERATION\":\"SAVE_PROFILES\",\"INCIDENT_TOOL\":\"SERVICE_DESK_ONPREMISE\"}");
            assertEquals(7426, new JSONObject(noList[1]).getInt("STATUS_CODE"));
            WebClientSession.post(screen, "request", new JSONObject().put("OPERATION", "SAVE_PROFILES").put("INCIDENT_TOOL", "SERVICE_DESK_ONPREMISE")
                    .put("LIST", new JSONArray().put(profileId)).toString());
            String[] mapped = WebClientSession.post(screen, "request", "{\"OPERATION\":\"GET_PROFILES\",\"INCIDENT_TOOL\":\"SERVICE_DESK_ONPREMISE\"}");
            // The first selected profile for the tool must be the one just saved.
            assertEquals(mapped[1], profileId, new JSONObject(mapped[1]).getJSONObject("response").getJSONArray("SELECTED_PROFILE_LIST").getLong(0));

            // the alert as the alert engine indexes it, handed to the profile's ticketing notifier
            String index = "alerts_" + SUFFIX;
            // Document ids take the form "t" + SUFFIX + "$" + profile id, for example
            // "t21i3v9$42".
            String docId = "t" + SUFFIX + "$" + profileId;
            Map<String, Object> alert = new HashMap<String, Object>();
            alert.put("ESID", docId);
            alert.put("NF_ID", profileId);
            alert.put("MESSAGE", "sshd failed password for eve");
            // No id is given, so Elasticsearch generates the document's own id; the ESID field
            // carries docId.
            Node.getClient().prepareIndex(index, "logs").setSource(alert).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get();
            // alert_id joins index and docId with "###", the same form the GETALERT request uses
            // below.
            JSONObject log = new JSONObject().put("MESSAGE", "sshd failed password for eve").put("HOSTNAME", "web01").put("alert_id", index + "###" + docId);
            // The notifier is built for the configuration seeded above and must report STATUS_CODE
            // 0.
            assertEquals(0, new IncidentNotifier(configId).notify(new NotificationProfile(profileId, null, null), log).getInt("STATUS_CODE"));

            String request = new JSONObject().put("OPERATION", "GETALERT").put("ALERTID", index + "###" + docId).put("ESID", docId).toString();
            JSONObject ticket = null;
            // Polls at most 40 times every 250 ms, about 10 seconds. It refreshes the alert index
            // before each read so that recent writes are searchable; optJSONObject stays null
            // until TICKET_STATUS appears.
            for (int i = 0; i < 40 && ticket == null; i++) {
                Thread.sleep(250);
                Node.getClient().admin().indices().prepareRefresh(index).get();
                ticket = new JSONObject(WebClientSession.get("/servlet/GetAlertHomePageData", "request", request)[1]).getJSONObject("response").optJSONObject("TICKET_STATUS");
            }
            // Exactly one request reached the tool: a POST to the path taken from TICKET_URL.
            assertEquals("[POST /sdpapi/request/]", requests.toString());
            // integration_data is a JSON string whose details field is itself a string holding an
            // array, hence the two parses.
            assertEquals("SD-1001", new JSONArray(new JSONObject(ticket.getString("integration_data")).getString("details")).getJSONObject(0).getString("value"));
            assertEquals("SERVICE_DESK_ONPREMISE", ticket.getString("integration_tool"));
        } finally {
            // stop(0) does not wait for open exchanges, and sitting in finally releases the port
            // even when an assertion fails.
            tool.stop(0);
        }
    }
}
