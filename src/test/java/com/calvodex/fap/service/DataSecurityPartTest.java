/*
 * Boots the server once from the home-dsp directory: setup points server.home at it, loads system
 * properties, reads the HTTP port from the first Connector in conf/server.xml, starts the services
 * listed in conf/services.conf and signs in as admin, and teardown stops the services and restores
 * server.home. Tests then call the running server over HTTP through get, post and body, using the
 * admin cookie, a technician's cookie or agent headers from agentHeaders and registerAgent.
 * Several also write rows through the persistence layer or plain JDBC and then poll until
 * background work shows up. All tests share one server and database, so names carry nanoTime
 * suffixes or fixed GUIDs.
 */
package com.calvodex.fap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;
import com.calvodex.dsp.framework.component.agent.AgentManagerUtil;
import com.calvodex.dsp.framework.utils.commandline.CmdUtil;
import com.calvodex.dsp.framework.zcp.impl.op.AdapterScheduleOp;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The data-security part started once from its own home (home-dsp) with the services of its
 * conf/services.conf: sign-in with the built-in administrator, the web client's REST calls, the
 * agents' handshake and the secure gateway's status servlet.
 */
public class DataSecurityPartTest {

    /**
     * Authentication domain sent with every sign-in form and used for the account lookups of the
     * unlock test.
     */
    private static final String DOMAIN = "DataSecurityPlus Authentication";
    /**
     * The server.home in force before start; stop restores it only when there was one.
     */
    private static String oldHome;
    /**
     * Scheme, loopback host and port, set once in start; every path is appended to it.
     */
    private static String base;
    /**
     * The name=value part of the admin's Set-Cookie header, sent by every test that calls as the
     * signed-in administrator.
     */
    private static String session;

    @BeforeClass
    public static void start() throws Exception {
        oldHome = System.getProperty("server.home");
        // Canonical path, so server.home is absolute whatever the working directory.
        File home = new File("home-dsp").getCanonicalFile();
        // The logs directory is made up front; mkdirs simply returns false when it already exists.
        new File(home, "logs").mkdirs();
        System.setProperty("server.home", home.getPath());
        // Runs only after server.home points at home-dsp.
        Starter.loadSystemProperties();
        // item(0) takes the first Connector; if server.xml has none, item returns null and
        // getAttribute throws.
        Element connector = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(home, "conf/server.xml")).getElementsByTagName("Connector").item(0);
        base = "http://127.0.0.1:" + connector.getAttribute("port");
        // The service list is read as UTF-8, and the stream is closed once startServices returns.
        try (InputStream list = new FileInputStream(new File(home, "conf/services.conf"))) {
            Starter.startServices(new InputStreamReader(list, StandardCharsets.UTF_8));
        }
        // signIn asserts the 302 redirect, so a failed sign-in fails the whole class setup.
        session = signIn("admin", "admin");
    }

    @AfterClass
    public static void stop() {
        Starter.stopServices();
        // With no earlier value, the home-dsp path stays set after the tests.
        if (oldHome != null) {
            System.setProperty("server.home", oldHome);
        }
    }

    @Test
    public void webServerAndDataEngineStartFromTheHome() {
        assertNotNull(Starter.getService("WebService"));
        assertNotNull(Starter.getService("DataEngineService"));
        assertEquals("GREEN", DataEngineService.getServiceState(true));
    }

    @Test
    public void defaultAdministratorSignsInAndAWrongPasswordIsRefused() throws Exception {
        assertNotNull(session);
        // Correct credentials give a 302 (see signIn); a wrong password gives 401 with no session.
        HttpURLConnection wrong = post("/j_security_check", form("admin", "wrong"), null);
        assertEquals(401, wrong.getResponseCode());
    }

    @Test
    public void licenceInfoReachesTheSignedInAdministratorOnly() throws Exception {
        HttpURLConnection signedIn = get("/api/json/tabs/licenseInfo", session, null);
        assertEquals(200, signedIn.getResponseCode());
        JSONObject licence = new JSONObject(body(signedIn));
        // A home with no licence installed reports the free edition.
        assertEquals("fap.license.free_edition", licence.getString("licenseType"));
        assertTrue(licence.getBoolean("isFreeOrTrailVersion"));

        // Without a cookie the body is this plain text; body reads the error stream for codes of
        // 400 and up, so the check holds whatever the status.
        assertEquals("Invalid Params called", body(get("/api/json/tabs/licenseInfo", null, null)));
        // An unmapped call gets 404 even with a valid session.
        assertEquals(404, get("/api/json/tabs/noSuchCall", session, null).getResponseCode());
    }

    @Test
    public void agentHandshakeChecksTheInstallationKey() throws Exception {
        // With no agent headers at all, the answer still carries DspErrorCode 600.
        HttpURLConnection alive = get("/api/agent/configuration/isCommunicationAlive", null, null);
        assertEquals("600", alive.getHeaderField("DspErrorCode"));

        String key = AgentServerAuthentication.getInstance().getAgentInstallationKey();
        assertNotNull(key);
        // The right installation key passes with 600, yet the body holds an error: these headers
        // name fs01 and send no ObjectGuid, unlike registerAgent, which adds the computer first
        // and sends its GUID.
        HttpURLConnection known = get("/api/agent/configuration/getAgentServerInfo", null,
                agentHeaders(key));
        assertEquals("600", known.getHeaderField("DspErrorCode"));
        assertTrue(new JSONObject(body(known)).has("error"));

        HttpURLConnection refused = get("/api/agent/configuration/getAgentServerInfo", null,
                agentHeaders("not-the-key"));
        // A wrong installation key changes the code to 605.
        assertEquals("605", refused.getHeaderField("DspErrorCode"));
    }

    @Test
    public void signedInAdministratorGetsTheTabsOfItsRole() throws Exception {
        JSONObject tabs = new JSONObject(body(get("/api/json/tabs/listTabs", session, null)));
        org.json.JSONArray list = tabs.getJSONArray("tabsList");
        // The role's tabs arrive in order, home first and fileaudit second, with default tab id 2.
        assertEquals("home", list.getJSONObject(0).getString("TAB_NAME"));
        assertEquals("fileaudit", list.getJSONObject(1).getString("TAB_NAME"));
        assertEquals(2L, tabs.getLong("defaultTabId"));
        assertEquals("admin", new JSONObject(body(get("/api/json/tabs/getLoggedinUserInfo", session, null)))
                .getString("loggedInUserName"));
    }

    @Test
    public void agentOfAKnownComputerRegistersAndItsAgentBasedUidAuthenticatesItsData() throws Exception {
        // Returns AGENT_ID, UID and AgentBasedUID, which every later agent call sends back as
        // headers.
        JSONObject info = registerAgent("fs02", "A1B2C3D4-0000-4000-8000-0000000000F2");
        assertTrue(info.has("AGENT_ID"));

        Map<String, String> agent = new java.util.HashMap<String, String>();
        agent.put("AgentId", String.valueOf(info.getLong("AGENT_ID")));
        agent.put("UID", String.valueOf(info.getLong("UID")));
        agent.put("AgentName", "fs02");
        agent.put("DomainName", "corp.test");
        agent.put("Ishttp", "true");
        agent.put("AgentBasedUID", info.getString("AgentBasedUID"));
        assertEquals("600", get("/api/agent/configuration/updateHttpCommunication", null, agent).getHeaderField("DspErrorCode"));
        // Changing only UID while keeping AgentBasedUID turns 600 into 602.
        agent.put("UID", "1");
        assertEquals("602", get("/api/agent/configuration/updateHttpCommunication", null, agent).getHeaderField("DspErrorCode"));
    }

    @Test
    public void agentListShowsTheRegisteredAgentsAndFindsOneByName() throws Exception {
        // The fixed GUIDs make reruns reuse the same computer rows, because addComputer skips a
        // GUID that already exists.
        registerAgent("fs03", "A1B2C3D4-0000-4000-8000-0000000000F3");
        registerAgent("fs04", "A1B2C3D4-0000-4000-8000-0000000000F4");
        JSONObject list = new JSONObject(body(post("/api/json/manageAgent/getAllagentList",
                tag("{\"SEARCH_DATA\":{\"AGENT_NAME\":\"fs04\"}}"), session)));
        // Each row is an array of cell objects; cell 1 holds the AGENT_NAME column, and the search
        // narrows the list to fs04 alone.
        org.json.JSONArray rows = list.getJSONArray("tableDataList");
        assertEquals(1, rows.length());
        assertEquals("fs04", rows.getJSONArray(0).getJSONObject(1).getString("column_value"));
        assertEquals("AGENT_NAME", rows.getJSONArray(0).getJSONObject(1).getString("table_column_name"));
    }

    @Test
    public void endpointEventsThatAnAgentSendsAreStoredInTheDataEngineAndFoundByTheQueryConsole() throws Exception {
        JSONObject info = registerAgent("ws05", "A1B2C3D4-0000-4000-8000-0000000000F5");
        // A profile type unique to this run keeps events from earlier runs out of the query.
        String profile = "USB" + System.nanoTime();
        long now = System.currentTimeMillis();
        // get only opens the connection; nothing is sent until output or the response is touched,
        // so the headers can still be set.
        HttpURLConnection send = get("/api/agent/configuration/endpointAgentDataHandler", null, null);
        send.setRequestProperty("AgentId", String.valueOf(info.getLong("AGENT_ID")));
        send.setRequestProperty("UID", String.valueOf(info.getLong("UID")));
        send.setRequestProperty("AgentBasedUID", info.getString("AgentBasedUID"));
        send.setRequestProperty("AgentName", "ws05");
        send.setRequestProperty("DomainName", "corp.test");
        send.setRequestProperty("Ishttp", "true");
        // With output enabled, getOutputStream makes HttpURLConnection send the body as a POST,
        // although the connection was opened by get.
        send.setDoOutput(true);
        try (OutputStream out = send.getOutputStream()) {
            out.write(("{\"Report_Data\":{\"ProfileType\":\"" + profile + "\",\"Data\":[{\"TIME_GENERATED\":" + now
                    + "},{\"TIME_GENERATED\":" + (now + 1000) + "}]}}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading a header sends the request and waits for the response.
        assertEquals("600", send.getHeaderField("DspErrorCode"));
        // The inner query object is serialized into the string value of the outer "query" key, and
        // the whole is then wrapped as the DATA_OBJECT field.
        String query = tag(new JSONObject().put("query", new JSONObject().put("action", "dr:/dr_search")
                .put("query", "PROFILE_TYPE:" + profile).put("dr_name_list", new org.json.JSONArray().put("DspEndpointAuditReport")).toString()).toString());
        org.json.JSONArray rows = new org.json.JSONArray();
        // Polls once a second for up to 60 seconds until both events are found; a missing
        // dataArray counts as empty.
        for (int i = 0; i < 60 && rows.length() < 2; i++) {
            Thread.sleep(1000);
            rows = new JSONObject(body(post("/api/json/runQuery/executeQuery", query, session))).optJSONArray("dataArray");
            rows = rows == null ? new org.json.JSONArray() : rows;
        }
        assertEquals(2, rows.length());
    }

    @Test
    public void diskSpaceCheckResumesEventCollectionAboveTheConfiguredFreeSpace() throws Exception {
        com.calvodex.dsp.framework.component.eventcollection.EventCollectionStatus status =
                com.calvodex.dsp.framework.component.eventcollection.EventCollectionStatus.getInstance();
        // Stops collection first, so the check below must turn it back on; that takes more free
        // disk space than the home's configured limit.
        status.stopEventCollection();
        // The task is called with a null argument.
        new com.calvodex.fileauditplus.modules.scheduled_task.CheckServerDiskSpaceTask().executeTask(null);
        assertTrue(!status.isEventCollectionStopped());
    }

    @Test
    public void riskAnalysisScheduleOfAServerShareIsSavedAndItsScanTaskStartsAnExecution() throws Exception {
        // getResponseCode sends the request and waits for the server to finish; its value is
        // ignored, but the share row read next exists only after that.
        post("/api/json/rAFileServerConfiguration/addServer", tag("{\"SHARE_ACTION\":\"ALL\",\"SOURCE_NAME\":\"WORKGROUP\",\"SERVER_NAME\":\"ra01\","
                + "\"IS_WORKGROUP\":true,\"OBJECT_ARRAY\":[{\"Object_Type\":\"Share\",\"Local_Path\":\"/srv/ra01\",\"Name\":\"ra01\"}]}"), session).getResponseCode();
        Row share = CommonUtil.getPersistence().get("DspShareGeneralDetails", new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), "ra01", 0)).getFirstRow("DspShareGeneralDetails");
        // body is called for the same wait; the rule's answer is discarded and its row is read
        // back by name.
        body(post("/api/json/dLPRules/addRule", tag("{\"RULE_NAME\":\"RA scan rule\",\"RULE_TYPE\":\"RegularExpression\",\"DESCRIPTION\":\"\",\"OCCURRENCE_FROM\":1,"
                + "\"REG_EX_LIST\":[{\"regExValue\":\"[0-9]{16}\"}]}"), session));
        Row rule = CommonUtil.getPersistence().get("RARules", new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("RARules", "RULE_NAME"), "RA scan rule", 0)).getFirstRow("RARules");
        body(post("/api/json/policy/addPolicy", tag("{\"POLICY_NAME\":\"RA scan policy\",\"DESCRIPTION\":\"\",\"INCLUSION_RULES_LIST\":[" + rule.get("RULE_ID") + "]}"), session));
        Row policy = CommonUtil.getPersistence().get("RAPolicies", new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("RAPolicies", "POLICY_NAME"), "RA scan policy", 0)).getFirstRow("RAPolicies");
        // A one-time schedule starting two seconds from now, tying the new policy to the share
        // found above.
        String schedule = "{\"schedule_name\":\"RA scan\",\"description\":\"\",\"schedule_incrementalScan\":false,\"policy_list\":[" + policy.get("POLICY_ID")
                + "],\"share_ids\":[" + share.get("SHARE_ID") + "],\"EXCLUDE_TIME_DETAILS\":[],\"selectedFrequency\":\"Onetime\",\"StartTime\":" + (System.currentTimeMillis() + 2000) + "}";
        assertEquals("SUCCESS", new JSONObject(body(post("/api/json/dLPSchedule/saveSchedule", tag(schedule), session))).getString("ExecutionStatus"));
        Object scheduleId = CommonUtil.getPersistence().get("Schedule", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(
                "Schedule", "SCHEDULE_NAME"), "RA scan", 0)).getFirstRow("Schedule").get("SCHEDULE_ID");
        com.adventnet.ds.query.Criteria scan = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(
                "RAScanScheduleDetails", "SCAN_SCHEDULE_ID"), scheduleId, 0);
        // Polls every half second for up to 20 seconds until the started scan leaves a
        // RAScanScheduleDetails row for this schedule.
        for (int i = 0; i < 40 && CommonUtil.getPersistence().get("RAScanScheduleDetails", scan).isEmpty(); i++) {
            Thread.sleep(500);
        }
        assertTrue(!CommonUtil.getPersistence().get("RAScanScheduleDetails", scan).isEmpty());
    }

    @Test
    public void fileServerAddedPastItsLicenceCheckIsKeptDisabledAndListsItsShare() throws Exception {
        // The REST path refuses the server with LICENSE_EXCEEDED, so the helper below adds it
        // directly.
        assertTrue(body(post("/api/json/serverConfiguration/addServer", tag("{\"SHARE_ACTION\":\"ALL\",\"DOMAIN_NAME\":\"corp.test\",\"SERVER_NAME\":\"fs10\","
                + "\"SERVER_GUID\":\"A1B2C3D4-0000-4000-8000-0000000000A0\",\"DOMAIN_ID\":1}"), session)).contains("LICENSE_EXCEEDED"));
        Long serverId = addFileServerPastTheLicenceCheck("fs10", "A1B2C3D4-0000-4000-8000-0000000000A0");
        com.calvodex.dsp.fileaudit.objects.server.AuditServerObject server =
                com.calvodex.dsp.fileaudit.component.server.FileServerManager.getInstance().getAuditComputerObject(serverId);
        // A server added past the check is kept but flagged as disabled by licensing.
        assertTrue(server.isDisabledDueToLicensing());
        JSONObject shares = new JSONObject(body(post("/api/json/serverConfiguration/getServerMonitorObjects", tag("{\"SERVER_ID\":" + serverId
                + ",\"CONFIG_TYPE\":\"configured\"}"), session)));
        assertEquals("fs10", shares.getString("SERVER_NAME"));
        // The helper's single share, named data, is the one configured object, shown in cell 1.
        assertEquals(1, shares.getJSONArray("TABLE_DATA_LIST").length());
        assertEquals("data", shares.getJSONArray("TABLE_DATA_LIST").getJSONArray(0).getJSONObject(1).getString("column_value"));
        assertTrue(new JSONObject(body(post("/api/json/excludeConfiguration/getExcludeConfiguration", tag("{\"SERVER_ID\":" + serverId + "}"), session)))
                .has("globalExcludeList"));
    }

    @Test
    public void webGatewayAddedPastItsLicenceCheckRegistersPingsSyncsSendsTrafficAndIsListed() throws Exception {
        // Gson fills the gateway object from JSON; initialize runs before it is handed to the
        // manager.
        com.calvodex.dsp.casb.component.config.src.objects.GatewayTson gateway = new com.google.gson.Gson().fromJson(
                "{\"SOURCE_NAME\":\"corp.test\",\"ALIAS\":\"wg01\",\"PROXY_PORT\":22090,\"HOST_OS\":\"Linux\",\"TLSV1_2\":true,\"TLSV1_3\":true,"
                + "\"MITM_TYPE_OBJ\":{\"value\":1},\"PROXY_TYPE_OBJ\":{\"value\":\"no_proxy\"},\"CERT_EXPIRY_DATE_MONTH\":0,\"CERT_EXPIRY_DATE_YEAR\":1,"
                + "\"TRUST_CA_OBJ\":{\"value\":1},\"TRUST_CERT_EXPIRY_OBJ\":{\"value\":1},\"TRUST_HOSTNAME_OBJ\":{\"value\":1}}",
                com.calvodex.dsp.casb.component.config.src.objects.GatewayTson.class);
        gateway.initialize();
        // CasbListServersRest.saveGatewayServer past canAddOrEnabledOneMoreGatewayServer
        Long sourceId = com.calvodex.dsp.casb.component.config.src.WebGatewayManager.createGatewayServer(gateway).getLong("server_id");
        // The encrypted API key of the new gateway; agents send it URL-encoded as encapiKey.
        String key = com.calvodex.dsp.casb.component.config.src.WebGatewayManager.getWebGatewayObject(sourceId).config().encApiKey();
        // A wrong key is answered with IS_ENC_API_KEY_VALID false, not with an error status.
        assertTrue(!new JSONObject(body(post("/api/agent/webgateway/encApiCheck", "encapiKey=wrong", null))).getBoolean("IS_ENC_API_KEY_VALID"));
        // the gateway version this server expects: none is set in its settings
        String agent = "encapiKey=" + URLEncoder.encode(key, "UTF-8") + "&AGENT_VERSION=0.0.0.0";
        JSONObject registered = new JSONObject(body(post("/api/agent/webgateway/register", agent, null)));
        assertEquals("wg01", registered.getString("AGENT_ALIAS"));
        // Every later gateway call carries the key, version, alias and the AGENT_UID that register
        // returned.
        agent += "&AGENT_ALIAS=wg01&AGENT_UID=" + registered.getLong("AGENT_UID");
        assertEquals("Ping Received", body(post("/api/agent/webgateway/httpPing", agent + "&HTTP_PING=" + System.currentTimeMillis()
                + "&IS_TCP_PING_NEEDED=true&PING_KEY=p1", null)).trim());
        // The sync answer carries the PROXY_PORT of the gateway created above, 22090.
        assertEquals(22090, new JSONObject(body(post("/api/agent/webgateway/sync", agent + "&SYNC_TYPE=GENERAL", null))).getInt("PROXY_PORT"));
        assertEquals("Data recieved", body(post("/api/agent/webgateway/proxyData", agent + "&REPORT_DATA="
                + URLEncoder.encode("[{\"TIME_GENERATED\":" + System.currentTimeMillis() + "}]", "UTF-8"), null)).trim());
        // Each gateway's traffic lands in a table named after its source id.
        String table = "DspWgAuditData_" + sourceId;
        com.adventnet.ds.query.Criteria stored = new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("DspMetaTable", "LOOKUP_TABLENAME"), table, 0);
        // Polls for up to 10 seconds until the table is recorded in DspMetaTable; reading it
        // before that could fail.
        for (int i = 0; i < 20 && CommonUtil.getPersistence().get("DspMetaTable", stored).isEmpty(); i++) {
            Thread.sleep(500);
        }
        // The null Criteria is cast to choose the get overload and reads all rows; the single
        // proxyData event gives 1.
        assertEquals(1, CommonUtil.getPersistence().get(table, (com.adventnet.ds.query.Criteria) null).size(table));
        org.json.JSONArray listed = new JSONObject(body(post("/api/json/casbListServers/getList", tag("{}"), session))).getJSONArray("tableDataList");
        // Assumes this is the only gateway in the database.
        assertEquals(1, listed.length());
        assertEquals("wg01", listed.getJSONArray(0).getJSONObject(1).getString("column_value"));
    }

    /** FileServerManager.configureWindowsFileServer from the point past its licence check. */
    private static Long addFileServerPastTheLicenceCheck(String name, String guid) throws Exception {
        com.calvodex.dsp.fileaudit.component.server.FileServerManager manager =
                com.calvodex.dsp.fileaudit.component.server.FileServerManager.getInstance();
        // The computer row must exist before the file-server row refers to its GUID.
        addComputer(name, guid);
        // One share at D:\data named data, which the share listing of the caller checks.
        JSONObject server = new JSONObject().put("SERVER_GUID", guid).put("SERVER_NAME", name).put("DOMAIN_ID", 1)
                .put("INSTALL_AGENT", false).put("OBJECT_ARRAY", new org.json.JSONArray().put(new JSONObject()
                .put("Object_Type", "Share").put("Local_Path", "D:\\data").put("Name", "data")
                .put("currentLevel", new JSONObject().put("OBJECT_ID", 1))));
        // getFileServerRow is private, so it is called through reflection; it returns the Row
        // holding the new FILE_SERVER_ID.
        java.lang.reflect.Method serverRow = manager.getClass().getDeclaredMethod("getFileServerRow", JSONObject.class);
        serverRow.setAccessible(true);
        Long serverId = (Long) ((Row) serverRow.invoke(manager, server)).get("FILE_SERVER_ID");
        // initialize runs after the row is written and before getAuditComputerObject looks the
        // server up.
        manager.initialize();
        server.put("SERVER_ID", serverId).put("isDomainServer", true);
        // initializeServer must answer with the same SERVER_ID, or the helper fails its caller.
        assertEquals(serverId, manager.getAuditComputerObject(serverId).initializeServer(server, 2).get("SERVER_ID"));
        return serverId;
    }

    /**
     * Sends the installation key with the computer's name and GUID; callers read AGENT_ID, UID and
     * AgentBasedUID from the answer.
     */
    private static JSONObject registerAgent(String name, String guid) throws Exception {
        addComputer(name, guid);
        Map<String, String> headers = agentHeaders(AgentServerAuthentication.getInstance().getAgentInstallationKey());
        headers.put("AgentName", name);
        headers.put("ObjectGuid", guid);
        return new JSONObject(body(get("/api/agent/configuration/getAgentServerInfo", null, headers)));
    }

    private static void addComputer(String name, String guid) throws Exception {
        // Adds a computer only when its GUID is new, so repeated registrations with the same GUID
        // add nothing; SOURCE_ID 1 and a corp.test DNS name match the DomainName of agentHeaders.
        if (!AgentManagerUtil.checkGUIDExist(guid)) {
            Row computer = new Row("DspComputerGeneralDetails");
            computer.set("NAME", name);
            computer.set("OBJECT_GUID", guid);
            computer.set("SOURCE_ID", 1L);
            computer.set("IS_DELETED", Boolean.FALSE);
            computer.set("DNS_NAME", name + ".corp.test");
            WritableDataObject computers = new WritableDataObject();
            computers.addRow(computer);
            CommonUtil.getPersistence().add(computers);
        }
    }

    @Test
    public void siemForwardingSettingIsSavedAndReadBack() throws Exception {
        // Saves one UDP syslog forwarder aimed at the loopback address.
        JSONObject saved = new JSONObject(body(post("/api/json/sIEM/setData", "DATA_OBJECT=" + URLEncoder.encode(
                "{\"config_array\":[{\"HOST\":\"127.0.0.1\",\"PORT\":25066,\"class\":\"com.calvodex.ads.fw.logforward.SyslogForwarder\",\"type\":\"Syslog\",\"protocol\":\"UDP\"}]}",
                "UTF-8"), session)));
        assertTrue(saved.getBoolean("success"));
        JSONObject unknown = new JSONObject(body(post("/api/json/sIEM/getConfigurationData",
                "DATA_OBJECT=" + URLEncoder.encode("{\"CONFIG_ID\":99999}", "UTF-8"), session)));
        // An unknown CONFIG_ID gives an empty SIEMConfig object, not an error.
        assertEquals(0, unknown.getJSONObject("SIEMConfig").length());
    }

    @Test
    public void customTagsAreAddedRenamedAndRefusedWhenRepeatedOrEmpty() throws Exception {
        // A nanoTime suffix makes the tag new on every run, so the first add succeeds.
        String name = "Tag" + System.nanoTime();
        JSONObject added = new JSONObject(body(post("/api/json/dspTag/addTag", tag("{\"TAG_NAME\":\"" + name + "\"}"), session)));
        assertEquals("dsp.tag.added_successfully", added.getString("message"));
        // The same name again is refused, and so is an empty name.
        assertEquals("dsp.tag.already_exists", new JSONObject(body(post("/api/json/dspTag/addTag",
                tag("{\"TAG_NAME\":\"" + name + "\"}"), session))).getString("message"));
        assertEquals("dsp.tag.name.empty", new JSONObject(body(post("/api/json/dspTag/addTag",
                tag("{\"TAG_NAME\":\"\"}"), session))).getString("message"));
        JSONObject renamed = new JSONObject(body(post("/api/json/dspTag/editTag",
                tag("{\"TAG_ID\":" + added.getLong("TAG_ID") + ",\"TAG_NAME\":\"" + name + "x\"}"), session)));
        // The renamed tag is found in the answer's filter data under group 4, keyed by its TAG_ID.
        assertEquals(name + "x", renamed.getJSONObject("TAG_FILTER_DATA").getJSONObject("TAG_GROUP_DETAILS").getJSONObject("4")
                .getJSONObject("tagListMap").getJSONObject(String.valueOf(added.getLong("TAG_ID"))).getString("TAG_NAME"));
    }

    @Test
    public void alertRetentionIsSetOnTheClearAlertsScheduleAndRemoved() throws Exception {
        assertEquals(3, new JSONObject(body(get("/api/json/admin/getAlertConfiguration", session, null))).getInt("adminStatus"));
        // getResponseCode waits for each change to finish before the next one; 30 and then 7 show
        // that the later life replaces the earlier.
        post("/api/json/admin/modifyAlertConfiguration", tag("{\"isAlertSelected\":true,\"alertLife\":30}"), session).getResponseCode();
        post("/api/json/admin/modifyAlertConfiguration", tag("{\"isAlertSelected\":true,\"alertLife\":7}"), session).getResponseCode();
        assertEquals(7, new JSONObject(body(get("/api/json/admin/getAlertConfiguration", session, null))).getInt("alertLife"));
        // Turning alerts off removes alertLife from the configuration altogether.
        post("/api/json/admin/modifyAlertConfiguration", tag("{\"isAlertSelected\":false}"), session).getResponseCode();
        assertTrue(!new JSONObject(body(get("/api/json/admin/getAlertConfiguration", session, null))).has("alertLife"));
    }

    @Test
    public void centralConsoleWithTheHandshakeKeyAddsATechnicianOnce() throws Exception {
        // PASSWORD is written already percent-encoded, while roles and userDetails go through
        // URLEncoder; the nanoTime suffix makes the technician new on each run.
        String call = "mTCall=createTechnician&userName=admin&isProductUser=true&PASSWORD=Tech%401234&roles="
                + URLEncoder.encode("[\"Admin\"]", "UTF-8") + "&userDetails=" + URLEncoder.encode(
                "[{\"domainName\":\"PRODUCT_AUTHENTICATION\",\"userList\":[\"tech" + System.nanoTime() + "\"]}]", "UTF-8");
        // A wrong HANDSHAKE_KEY gets 403 before anything is created.
        assertEquals(403, post("/RestAPI/CentralisedTechnicianAPI", call + "&HANDSHAKE_KEY=wrong", null).getResponseCode());
        String keyed = call + "&HANDSHAKE_KEY=" + RestAPIKey.getKey();
        assertEquals("SUCCESS", new JSONObject(body(post("/RestAPI/CentralisedTechnicianAPI", keyed, null))).getString("STATUS"));
        // Repeating the same call for the same technician is refused with HDT001, nested two
        // MESSAGE arrays deep.
        JSONObject again = new JSONObject(body(post("/RestAPI/CentralisedTechnicianAPI", keyed, null)));
        assertEquals("HDT001", again.getJSONArray("MESSAGE").getJSONObject(0).getJSONArray("MESSAGE").getJSONObject(0).getString("ERROR_CODE"));
    }

    @Test
    public void technicianAddedAsAdminReachesTheAdminHandlersAndAnOperatorIsRefusedThere() throws Exception {
        assertTrue(new JSONObject(body(get("/api/json/tabs/getLoggedinUserInfo", session, null))).getBoolean("isAdminUser"));
        // Six digits at most, shared by both technicians' names.
        String id = Long.toString(System.nanoTime() % 1000000);
        String admin = addTechnician("adm" + id, "admin"), operator = addTechnician("op" + id, "operator");
        assertTrue(new JSONObject(body(get("/api/json/admin/getAlertConfiguration", admin, null))).has("adminStatus"));
        // The operator is refused admin handlers with a message in the body, yet still gets
        // licenseInfo with 200.
        assertEquals("fap.common.user_not_allowed", new JSONObject(body(get("/api/json/admin/getAlertConfiguration", operator, null))).getString("message"));
        assertEquals(200, get("/api/json/tabs/licenseInfo", operator, null).getResponseCode());
        assertFalse(new JSONObject(body(get("/api/json/tabs/getLoggedinUserInfo", operator, null))).getBoolean("isAdminUser"));
    }

    private static String addTechnician(String name, String role) throws Exception {
        // The raw password goes into the JSON; the sign-in below passes it percent-encoded,
        // because form inserts the password without encoding and a plain # would break the form.
        String json = "{\"object_class\":\"user\",\"selectedUser\":\"" + name + "\",\"domain_name\":\"" + DOMAIN
                + "\",\"roleName\":\"fap.admin.technician.role." + role + "\",\"password\":\"Tech#Pass123\"}";
        assertEquals("fap.admin.technician.User_created", new JSONObject(body(post("/api/json/admin/updateTechnicianConfig",
                tag(json), session))).getString("MESSAGE"));
        return signIn(name, "Tech%23Pass123");
    }

    /**
     * Wraps JSON as the URL-encoded DATA_OBJECT form field that the REST handlers read.
     */
    private static String tag(String json) throws Exception {
        return "DATA_OBJECT=" + URLEncoder.encode(json, "UTF-8");
    }

    @Test
    public void natStatusServletAnswers() throws Exception {
        assertEquals("NATServerRunning", body(get("/servlet/NATServerStatus", null, null)).trim());
    }

    @Test
    public void adminConsoleReadFromStandardInputUnlocksTheLockedAdministrator() throws Exception {
        // Locks the administrator by writing a BADLOGIN status stamped with the current time.
        DataObject account = AuthDBUtil.getAccountDO("admin", "System", DOMAIN);
        Row status = account.getRow("AaaPasswordStatus");
        status.set("STATUS", "BADLOGIN");
        status.set("UPDATEDTIME", System.currentTimeMillis());
        account.updateRow(status);
        DataAccess.update(account);
        assertTrue(AuthUtil.isAccountLocked("admin", "System", DOMAIN));
        InputStream in = System.in;
        // The scripted lines end with an account unlock and exit; the test depends on startServer
        // returning after reading them, and the finally block restores the real standard input.
        System.setIn(new ByteArrayInputStream("dsp\ndsp\naccount unlock\nexit\n".getBytes(StandardCharsets.UTF_8)));
        try {
            new CmdUtil().startServer();
        } finally {
            System.setIn(in);
        }
        assertFalse(AuthUtil.isAccountLocked("admin", "System", DOMAIN));
    }

    @Test
    public void alertClearingScheduleRemovesAlertsOlderThanTheirLifeAtItsTime() throws Exception {
        // Sets a 30-day alert life before the schedule runs.
        body(post("/api/json/admin/modifyAlertConfiguration", "DATA_OBJECT=" + URLEncoder.encode("{\"isAlertSelected\":true,\"alertLife\":30}", "UTF-8"), session));
        // Seconds, matching the TIME_GENERATED values inserted below.
        long now = System.currentTimeMillis() / 1000;
        // A disabled server row with id 9101 makes its alert table FapAlertReport_9101 one the
        // schedule handles.
        sql("INSERT INTO DspServerConfig (FILE_SERVER_ID, SERVER_NAME, MACHINE_TYPE, IS_ENABLED) VALUES (?, ?, 1, FALSE)", 9101L, "fs91");
        try {
            sql("CREATE TABLE FapAlertReport_9101 (TIME_GENERATED BIGINT, FILE_NAME TEXT)");
            // Rows 40 days and 1 day old: with a 30-day life, only old.docx is past it.
            sql("INSERT INTO FapAlertReport_9101 VALUES (?, 'old.docx'), (?, 'new.docx')", now - 40 * 86400, now - 86400);
            // runNow makes the clear-alerts schedule due now; the loop then waits up to 30 seconds
            // for old.docx to go.
            runNow("dsp.Schedule.schedule_name.Clear_Alerts");
            for (int i = 0; i < 30 && count("SELECT COUNT(*) FROM FapAlertReport_9101 WHERE FILE_NAME = ?", "old.docx") > 0; i++) {
                Thread.sleep(1000);
            }
            assertEquals(0, count("SELECT COUNT(*) FROM FapAlertReport_9101 WHERE FILE_NAME = ?", "old.docx"));
            assertEquals(1, count("SELECT COUNT(*) FROM FapAlertReport_9101 WHERE FILE_NAME = ?", "new.docx"));
        } finally {
            // Runs even when an assertion fails, so no server row or table is left behind.
            sql("DELETE FROM DspServerConfig WHERE FILE_SERVER_ID = ?", 9101L);
            sql("DROP TABLE IF EXISTS FapAlertReport_9101");
        }
    }

    @Test
    public void webGatewayDashboardCrunchRunsAtItsScheduleAndReportsItsLastRun() throws Exception {
        runNow("CasbDashboardTaskDaily");
        // Polls up to 30 seconds until the task records a last run time.
        for (int i = 0; i < 30 && new AdapterScheduleOp().getTaskLastRunTime("CasbDashboardTaskDaily") == null; i++) {
            Thread.sleep(1000);
        }
        Long lastRun = new AdapterScheduleOp().getTaskLastRunTime("CasbDashboardTaskDaily");
        assertNotNull(lastRun);
        JSONObject dashboard = new JSONObject(body(post("/api/json/casbDashboard/getDashBoardGraph", tag("{\"DASH_PAGE_ID\":1}"), session)));
        // The dashboard reports exactly the last run time the schedule stored.
        assertEquals(lastRun.longValue(), dashboard.getLong("dashtaskRunTime"));
    }

    @Test
    public void fileAnalysisAlertsReportListsTheAlertsOfTheChosenServer() throws Exception {
        org.json.JSONArray alerts = new org.json.JSONArray();
        alerts.put(alert(9201, "Large files", 9201, "budget.xlsx", "1797000000000"));
        alerts.put(alert(9202, "Stale files", 9201, "old.zip", "1797000100000"));
        alerts.put(alert(9203, "Large files", 9202, "video.mp4", "1797000200000"));
        // Deleting both servers' alerts first keeps reruns from doubling the rows.
        DE.DR().nodeActions().deleteData(DE.DR().getDataRepository("DspFileAnalysisAlerts"), "SERVER_ID:(9201 OR 9202)");
        DE.DR().nodeActions().addData(DE.DR().getDataRepository("DspFileAnalysisAlerts"), alerts);
        JSONObject report = new JSONObject(body(post("/api/json/fileAnalysisReports/getFileAnalysisReports",
                "DATA_OBJECT=" + URLEncoder.encode("{\"SERVER_ID\":9201,\"VIEW_ID\":3030}", "UTF-8"), session)));
        org.json.JSONArray rows = report.getJSONArray("tableDataList");
        assertEquals(2, rows.length());
        // Two of the three alerts belong to server 9201; old.zip, the later of their two times,
        // comes first.
        assertEquals("old.zip", rows.getJSONArray(0).getJSONObject(4).getString("column_value"));
        assertTrue(new JSONObject(body(post("/api/json/fileAnalysisReports/getFileAnalysisReports",
                "DATA_OBJECT=" + URLEncoder.encode("{\"SERVER_ID\":9209,\"VIEW_ID\":3030}", "UTF-8"), session))).getBoolean("tableNoData"));
    }

    @Test
    public void fileAuditEventsThatAnAgentSendsAreStoredInTheAuditTableOfTheirServer() throws Exception {
        String guid = "A1B2C3D4-0000-4000-8000-0000000000A1";
        // The agent registers with the server's own GUID.
        Long serverId = addFileServerPastTheLicenceCheck("fs11", guid);
        JSONObject info = registerAgent("fs11", guid);
        long now = System.currentTimeMillis() / 1000;
        // OriginatingTime is in seconds; the doubled escapes in the Java text become D:\\data in
        // the JSON, which parses to D:\data. Two events carry ProfileType 1, and the third carries
        // ProfileType 2 with AlertDisplay and SEVERITY 3.
        String events = "[{\"ProfileType\":1,\"ProfileID\":1,\"OriginatingTime\":" + now + ",\"LOCATION\":\"D:\\\\data\\\\budget.xlsx\","
                + "\"USERNAME\":\"alice\",\"ACTION_ID\":2,\"FILETYPE_EXTENSION\":\"XLSX\"},{\"ProfileType\":1,\"ProfileID\":1,\"OriginatingTime\":"
                + (now + 1) + ",\"LOCATION\":\"D:\\\\data\\\\plan.docx\",\"USERNAME\":\"bob\",\"ACTION_ID\":5},{\"ProfileType\":2,\"ProfileID\":7,"
                + "\"AlertDisplay\":true,\"OriginatingTime\":" + now + ",\"LOCATION\":\"D:\\\\data\\\\plan.docx\",\"USERNAME\":\"bob\",\"SEVERITY\":3}]";
        // The same packet goes out twice, once for the real server and once for id 9999; both get
        // 600.
        for (long server : new long[]{serverId, 9999L}) {
            HttpURLConnection send = get("/api/agent/configuration/receiveData", null, null);
            send.setRequestProperty("AgentId", String.valueOf(info.getLong("AGENT_ID")));
            send.setRequestProperty("UID", String.valueOf(info.getLong("UID")));
            send.setRequestProperty("AgentBasedUID", info.getString("AgentBasedUID"));
            send.setRequestProperty("AgentName", "fs11");
            send.setRequestProperty("DomainName", "corp.test");
            send.setRequestProperty("Ishttp", "true");
            send.setDoOutput(true);
            try (OutputStream out = send.getOutputStream()) {
                out.write(("{\"Meta_Data\":{\"SERVER_ID\":" + server + "},\"Report_Data\":" + events + "}").getBytes(StandardCharsets.UTF_8));
            }
            assertEquals("600", send.getHeaderField("DspErrorCode"));
        }
        String stored = "SELECT COUNT(*) FROM FapAuditReport_" + serverId + " WHERE SERVER_ID = ? AND USERNAME IN ('alice', 'bob')";
        String alerted = "SELECT COUNT(*) FROM FapAlertReport_" + serverId + " WHERE SEVERITY = ? AND ALERT_DISPLAY";
        // Polls up to 60 seconds until two stored events and one alert are there.
        for (int i = 0; i < 60 && count(stored, serverId) + count(alerted, 3L) < 3; i++) {
            Thread.sleep(1000);
        }
        assertEquals(2, count(stored, serverId));
        // One alert, not two, shows the 9999 packet added nothing to this server's alert table.
        assertEquals(1, count(alerted, 3L));
        // The XLSX extension sent is stored in lower case.
        assertEquals(1, count("SELECT COUNT(*) FROM FapAuditReport_" + serverId + " WHERE FILETYPE_EXTENSION = ?", "xlsx"));
        String period = ",\"VIEW_ID\":3001,\"RETURN_TYPE\":1,\"REPORT_INPUT\":{\"TIME_PERIOD\":{\"CUSTOM_TIME_PERIOD\":true,\"FROM\":";
        // A custom period of one minute either side of now holds both events.
        JSONObject report = new JSONObject(body(post("/api/json/serverReport/getReports", "DATA_OBJECT=" + URLEncoder.encode("{\"SERVER_ID\":" + serverId
                + period + (now - 60) + ",\"TO\":" + (now + 60) + "}}}", "UTF-8"), session)));
        org.json.JSONArray rows = report.getJSONArray("tableDataList");
        assertEquals(2, rows.length());
        // plan.docx, the later of the two events, comes first, in cell 3.
        assertEquals("D:\\data\\plan.docx", rows.getJSONArray(0).getJSONObject(3).getString("column_value"));
        // A window from two hours to one hour ago holds neither event.
        assertTrue(new JSONObject(body(post("/api/json/serverReport/getReports", "DATA_OBJECT=" + URLEncoder.encode("{\"SERVER_ID\":" + serverId
                + period + (now - 7200) + ",\"TO\":" + (now - 3600) + "}}}", "UTF-8"), session))).getBoolean("tableNoData"));
        // the dashboard graph crunches each server's audit table into counts by action and time
        assertTrue(new JSONObject(body(post("/api/json/homeDashBoard/getDashBoardGraph", tag("{\"DASHBOARD_ID\":1}"), session))).has("highChart"));
        // Actions 2 and 5 each had one event, so the crunched counts sum to 2.
        assertEquals(2, count("SELECT SUM(COUNT) FROM DspFileAuditMainTableCrunchedData WHERE SERVER_ID = ? AND ACTION_ID IN (2, 5)", serverId));
    }

    /**
     * Builds one DspFileAnalysisAlerts record with its time as a millisecond string and a server
     * name of fs plus the id.
     */
    private static JSONObject alert(long id, String profile, long serverId, String file, String time) {
        return new JSONObject().put("INCIDENT_ID", id).put("VIOLATED_PROFILE", profile).put("SERVER_ID", serverId)
                .put("SERVERNAME", "fs" + serverId).put("DRIVE_LETTER", "D").put("LOCAL_PATH", "D:\\Shares").put("FILE_FOLDER_NAME", file)
                .put("TIME_GENERATED", time).put("REPORT_GENERATION_ID", 1L);
    }

    private static void runNow(String scheduleName) throws Exception {
        // Sets the schedule's task time to the database's now(); the subquery must match one
        // schedule name only, since PostgreSQL rejects a scalar subquery that returns more than
        // one row.
        sql("UPDATE Task_Input SET SCHEDULE_TIME = now() WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?)", scheduleName);
    }

    /**
     * Binds values to the placeholders in order from index 1 and runs any statement, DDL included,
     * on a fresh connection closed afterwards.
     */
    private static void sql(String statement, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * Takes exactly one bound value and reads the first column of the first row; a SUM over no
     * rows is SQL NULL, which getInt returns as 0.
     */
    private static int count(String query, Object value) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Returns a mutable map, since callers add identity headers or remove the key; AgentName
     * defaults to fs01.
     */
    private static Map<String, String> agentHeaders(String key) {
        java.util.HashMap<String, String> headers = new java.util.HashMap<String, String>();
        headers.put("AgentInstallationKey", key);
        headers.put("AgentName", "fs01");
        headers.put("DomainName", "corp.test");
        return headers;
    }

    /**
     * Redirects are not followed, so a good sign-in shows as 302 with Set-Cookie; only the part
     * before the first semicolon is kept.
     */
    private static String signIn(String user, String password) throws Exception {
        HttpURLConnection login = post("/j_security_check", form(user, password), null);
        assertEquals(302, login.getResponseCode());
        String cookie = login.getHeaderField("Set-Cookie");
        return cookie.substring(0, cookie.indexOf(';'));
    }

    private static String form(String user, String password) throws Exception {
        // Only domainName is URL-encoded; user and password go in as given.
        return "j_username=" + user + "&j_password=" + password + "&domainName=" + URLEncoder.encode(DOMAIN, "UTF-8")
                + "&AUTHRULE_NAME=Authenticator";
    }

    /**
     * Opens but does not send; callers may still set headers or write a body, and redirects are
     * returned, not followed.
     */
    private static HttpURLConnection get(String path, String cookie, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static HttpURLConnection post(String path, String form, String cookie) throws Exception {
        HttpURLConnection connection = get(path, cookie, null);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writes and closes the form body; the response is read only when a caller asks for it.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        // getResponseCode sends the request if needed; codes under 400 are read from the input
        // stream and others from the error stream, which can be null and then gives an empty
        // string.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void diskUsageScanThatAnAgentSendsRaisesItsAlertInTheFileAnalysisAlertsReport() throws Exception {
        JSONObject info = registerAgent("fa11", "A1B2C3D4-0000-4000-8000-0000000000B1");
        // FileAnalysisServerManager.configureWindowsFileServer past FileAnalysisLicenseNotifier.checkFileServerLicense
        com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager manager =
                com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager.getInstance();
        // getFileServerRow of this manager is private too and is reached by reflection, leaving
        // out the licence check.
        java.lang.reflect.Method serverRow = manager.getClass().getDeclaredMethod("getFileServerRow", JSONObject.class);
        serverRow.setAccessible(true);
        Long serverId = (Long) ((Row) serverRow.invoke(manager, new JSONObject().put("SERVER_GUID", "A1B2C3D4-0000-4000-8000-0000000000B1")
                .put("SERVER_NAME", "fa11").put("DOMAIN_ID", 1))).get("FILE_SERVER_ID");
        manager.initialize();
        // Clears earlier alerts of this server so the report below holds only this run's row.
        DE.DR().nodeActions().deleteData(DE.DR().getDataRepository("DspFileAnalysisAlerts"), "SERVER_ID:" + serverId);
        // %d takes the ProfileTypeId: 99 is refused with status false, while 2 is saved and gives
        // incidentId.
        String profile = "{\"isNew\":true,\"ProfileTypeId\":%d,\"incidentName\":\"Low disk space\",\"incidentDescription\":\"\",\"SeverityId\":1,\"hasResponse\":false}";
        assertFalse(new JSONObject(body(post("/api/json/fileAnalyisConfiguration/saveIncidentConfiguration", tag(String.format(profile, 99)), session))).getBoolean("status"));
        long incident = new JSONObject(body(post("/api/json/fileAnalyisConfiguration/saveIncidentConfiguration", tag(String.format(profile, 2)), session))).getLong("incidentId");
        org.json.JSONArray listed = new JSONObject(body(post("/api/json/fileAnalyisConfiguration/getIncidentsList", tag("{\"moduleId\":2}"), session)))
                .getJSONArray("CONFIGURED_INCIDENT_LIST");
        String ids = "";
        for (int i = 0; i < listed.length(); i++) {
            // Each id is followed by a space, so "listed 12 " is not matched by id 123; on failure
            // the message shows every id listed and sent.
            ids += "listed " + listed.getJSONArray(i).getJSONObject(0).getLong("column_value") + " ";
        }
        // The installation key is removed, so this call authenticates by AgentId, UID and
        // AgentBasedUID alone.
        Map<String, String> agent = agentHeaders(null);
        agent.remove("AgentInstallationKey");
        agent.put("AgentName", "fa11");
        agent.put("AgentId", info.get("AGENT_ID").toString());
        agent.put("UID", info.get("UID").toString());
        agent.put("AgentBasedUID", info.get("AgentBasedUID").toString());
        agent.put("Ishttp", "true");
        org.json.JSONArray sent = new JSONObject(body(get("/api/agent/configuration/getFileAnalysisConfigurations", null, agent)))
                .getJSONObject("IncidentsValue").getJSONArray("incidentProfiles");
        for (int i = 0; i < sent.length(); i++) {
            ids += "sent " + sent.getJSONObject(i).getLong("REPORTPROFILE_ID") + " ";
        }
        assertTrue(ids, ids.contains("listed " + incident + " ") && ids.contains("sent " + incident + " "));
        HttpURLConnection send = get("/api/agent/configuration/receiveData", null, null);
        for (String header : new String[] {"AgentId", "UID", "AgentBasedUID"}) {
            // The AgentId header takes the AGENT_ID value; UID and AgentBasedUID use keys of the
            // same name.
            send.setRequestProperty(header, info.get(header.equals("AgentId") ? "AGENT_ID" : header).toString());
        }
        send.setRequestProperty("AgentName", "fa11");
        send.setRequestProperty("DomainName", "corp.test");
        send.setRequestProperty("Ishttp", "true");
        send.setDoOutput(true);
        try (OutputStream out = send.getOutputStream()) {
            // Only drive D: is flagged as an incident and names the new incident; E: is not, so
            // exactly one report row is expected.
            out.write(("{\"Meta_Data\":{\"CollectorId\":2,\"ReportGenerationID\":701,\"status\":1,\"start_time\":1,\"end_time\":0,\"schedule_id\":2,"
                    + "\"packet_count\":1,\"driveSpecific\":false,\"SERVER_ID\":" + serverId + "},\"Report_Data\":[{\"DriveLetter\":\"D:\",\"OriginatingTime\":\"1797000000000\","
                    + "\"IsIncident\":true,\"IncidentResults\":[" + incident + "]},{\"DriveLetter\":\"E:\",\"IsIncident\":false}]}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("600", send.getHeaderField("DspErrorCode"));
        org.json.JSONArray rows = new org.json.JSONArray();
        // Polls up to 60 seconds until the report has a row; a missing tableDataList counts as
        // empty.
        for (int i = 0; i < 60 && rows.length() == 0; i++) {
            Thread.sleep(1000);
            rows = new JSONObject(body(post("/api/json/fileAnalysisReports/getFileAnalysisReports", tag("{\"SERVER_ID\":" + serverId
                    + ",\"VIEW_ID\":3030}"), session))).optJSONArray("tableDataList");
            rows = rows == null ? new org.json.JSONArray() : rows;
        }
        assertEquals(1, rows.length());
        // Cell 0 holds the incident name, and cell 2 the drive.
        assertEquals("Low disk space", rows.getJSONArray(0).getJSONObject(0).getString("column_value"));
        assertEquals("D:", rows.getJSONArray(0).getJSONObject(2).getString("column_value"));
    }

    @Test
    public void incidentProfileSavedWithAMailResponseRunsTheMailResponseForItsIncident() throws Exception {
        // A profile of type 2 with a mail response; the saved answer gives the incident id.
        long incident = new JSONObject(body(post("/api/json/fileAnalyisConfiguration/saveIncidentConfiguration", tag("{\"isNew\":true,\"ProfileTypeId\":2,"
                + "\"incidentName\":\"Drive almost full\",\"incidentDescription\":\"\",\"SeverityId\":1,\"hasResponse\":true,\"email\":{\"to\":\"storage@corp.test\","
                + "\"subject\":\"Drive alert\",\"message\":\"Almost full\",\"priorityId\":2,\"isLimitEnabled\":false}}"), session))).getLong("incidentId");
        JSONObject saved = new JSONObject(body(post("/api/json/fileAnalyisConfiguration/getIncidentConfiguration", tag("{\"isNew\":false,\"incident_Id\":" + incident + "}"), session)));
        assertEquals("storage@corp.test", saved.getJSONObject("DspEmailResponse").getString("to"));
        // Takes the first response attached to the incident.
        Long response = com.calvodex.dsp.framework.component.incidents.DspIncidentUtilities.getInstance().getResponsesForIncident(incident)[0];
        assertTrue(com.calvodex.dsp.framework.component.incidents.response.DspIncidentResponseManager.getInstance().getResponseObject(incident, response,
                new JSONObject().put("SERVER_ID", 1)) instanceof com.calvodex.dsp.framework.component.incidents.response.MailResponse);
    }

    @Test
    public void riskAnalysisAlertProfileIsSavedForItsDataSourceAndKeptApartFromTheOtherModules() throws Exception {
        // The same save call, here under the raAlertProfiles path with profile type 10.
        long incident = new JSONObject(body(post("/api/json/raAlertProfiles/saveIncidentConfiguration", tag("{\"isNew\":true,\"ProfileTypeId\":10,"
                + "\"incidentName\":\"Card numbers on shares\",\"incidentDescription\":\"\",\"SeverityId\":1,\"hasResponse\":false}"), session))).getLong("incidentId");
        com.calvodex.dsp.framework.component.incidents.DspIncidentsHandler incidents = com.calvodex.dsp.framework.component.incidents.DspIncidentsHandler.getInstance();
        // what RAIncidentProfileValidator reads for a share's file: the enabled profiles of module 3 with their type's rules
        org.json.JSONArray profiles = incidents.getIncidentDetailsForModule(3L, true).getJSONArray("incidentProfiles");
        JSONObject profile = null;
        for (int i = 0; i < profiles.length(); i++) {
            // Keeps the last profile whose incidentId matches; with no match profile stays null
            // and the next line throws.
            profile = profiles.getJSONObject(i).getLong("incidentId") == incident ? profiles.getJSONObject(i) : profile;
        }
        assertNotNull(profile.getJSONObject("PROF_TYPE_MAP").getJSONObject("10").getJSONObject("PROFILE_INFO").getJSONObject("includeRuleVariables"));
        // Module 2's profiles must not include the new one.
        assertFalse(incidents.getIncidentDetailsForModule(2L, true).toString().contains("Card numbers on shares"));
    }
}
