/*
 * Integration tests of the configuration endpoints, run through WebClientSession in the admin's
 * session. setUp starts the web application and sets READ_AHEAD_LIMIT. It then copies
 * directory.ldif into the temporary home, writes a free port into directory.properties and starts
 * the DirectoryService; tearDown stops the directory and then the web application. Most tests post
 * a JSON "request" field, read STATUS_CODE or other fields from the answer body, and check the
 * outcome in the answer or directly in tables through DataAccess. Names carry SUFFIX, so those
 * added by one run differ from earlier runs' names.
 */
package com.calvodex.ela.webclient.ember.servlet.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ela.server.logcollection.logcollector.jdk.esxi.VCenterLogCollector;
import com.calvodex.ela.server.logcollection.logcollector.jdk.worker.JDKLCollectionScheduler;
import com.calvodex.ela.webclient.ember.servlet.common.WebClientSession;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.directory.DirectoryService;

/**
 * The log-source configuration screens in the signed-in admin's session: devices, device login
 * checks, device groups, domains (against the directory stand-in), log-collection filters, MySQL
 * servers, log forwarders and archive settings.
 */
public class LogSourceScreensTest {

    /**
     * nanoTime written in base 36 gives a short string that changes between runs; it is appended
     * to the names the tests add.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    private static final DirectoryService DIRECTORY = new DirectoryService();
    /**
     * Chosen in setUp and written to directory.properties before the directory starts; the domain
     * test also gives it as the controller's port.
     */
    private static int directoryPort;

    @BeforeClass
    public static void setUp() throws Exception {
        Path home = WebClientSession.start();
        // the read-ahead limit of log files, which the log service sets at its start
        System.setProperty("READ_AHEAD_LIMIT", "1048576");
        try (ServerSocket free = new ServerSocket(0)) {
            directoryPort = free.getLocalPort();
        }
        // Both the LDIF copy and the port file are written into the temporary home before
        // DIRECTORY.start, so they are in place when it starts.
        Files.copy(Paths.get("home-ssp", "conf", "directory.ldif"), home.resolve("conf").resolve("directory.ldif"));
        Files.write(home.resolve("conf").resolve("directory.properties"), ("port=" + directoryPort + "\n").getBytes(StandardCharsets.UTF_8));
        DIRECTORY.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        DIRECTORY.stop();
        WebClientSession.stop();
    }

    private static int status(String[] answer) {
        // Parses the body (element 1 of the answer) as JSON and reads STATUS_CODE; a body that is
        // not JSON makes this throw.
        return new JSONObject(answer[1]).getInt("STATUS_CODE");
    }

    /** Job 57: a device is added once; the same name again is reported as a duplicate. */
    @Test
    public void deviceIsAddedOnceByName() throws Exception {
        Random random = new Random();
        // A random address 10.77.x.y with x and y in 1 to 250, so the device name is unlikely to
        // match one left by an earlier run.
        String name = "10.77." + (1 + random.nextInt(250)) + "." + (1 + random.nextInt(250));
        String request = new JSONObject().put("OPERATION", "ADDDEVICE").put("DEVICE_NAME", name).put("DEVICE_CATEGORY", "syslog")
                .put("DEVICE_SOURCE_ID", 10).toString();
        String[] added = WebClientSession.post("/emberAPI/DeviceOperationServlet", "request", request);
        assertEquals(added[1], 0, status(added));
        // The new device's id is the first element of the DEVICE_ID array, and deletion needs it.
        long id = new JSONObject(added[1]).getJSONArray("DEVICE_ID").getLong(0);
        String[] again = WebClientSession.post("/emberAPI/DeviceOperationServlet", "request", request);
        // The identical request again must answer 7942 instead of 0.
        assertEquals(7942, status(again));
        // Removes the device by its id, giving the same category as OS_TYPE.
        String[] deleted = WebClientSession.post("/emberAPI/DeviceOperationServlet", "request", new JSONObject().put("OPERATION", "DELETEDEVICE")
                .put("DEVICE_ID", String.valueOf(id)).put("OS_TYPE", "syslog").toString());
        assertEquals(deleted[1], 0, status(deleted));
    }

    /** Job 58: the login check takes one device that resolves; a list, an unknown host and a missing name are refused. */
    @Test
    public void deviceLoginCheckRefusesWhatItCannotTry() throws Exception {
        // Base request without COMPUTER_NAME; each case copies it through new
        // JSONObject(linux.toString()) and adds its own name, leaving the base unchanged.
        JSONObject linux = new JSONObject().put("USERNAME", "root").put("PASSWORD", "x").put("PORT", "").put("PLATFORM", "linux")
                .put("deviceType", "linux");
        // Two names separated by a comma, given as one COMPUTER_NAME.
        assertEquals(7948, status(WebClientSession.post("/emberAPI/VerifyDeviceLoginServlet", "request",
                new JSONObject(linux.toString()).put("COMPUTER_NAME", "web01,web02").toString())));
        // Names under .invalid are reserved never to resolve (RFC 6761), so the lookup fails on
        // any machine.
        assertEquals(6914, status(WebClientSession.post("/emberAPI/VerifyDeviceLoginServlet", "request",
                new JSONObject(linux.toString()).put("COMPUTER_NAME", "no-such-host.invalid").toString())));
        // The base request, with no COMPUTER_NAME at all.
        assertEquals(7427, status(WebClientSession.post("/emberAPI/VerifyDeviceLoginServlet", "request", linux.toString())));
    }

    /** Job 58: the login check signs in over SSH to a server of this machine (which runs its user check there); a wrong password is refused. */
    @Test
    public void deviceLoginCheckSignsInOverSsh() throws Exception {
        // Embedded SSH server on the loopback address with a generated host key; the check uses
        // the port it reports after start.
        SshServer ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only this one user and password pair is accepted.
        ssh.setPasswordAuthenticator((user, password, session) -> "logs".equals(user) && "Logs#Pass1".equals(password));
        // Commands sent over the session run as processes of this machine.
        ssh.setCommandFactory(new ProcessShellCommandFactory());
        ssh.start();
        try {
            JSONObject check = new JSONObject().put("COMPUTER_NAME", "127.0.0.1").put("USERNAME", "logs").put("PASSWORD", "Logs#Pass1")
                    .put("PORT", String.valueOf(ssh.getPort())).put("PLATFORM", "linux").put("deviceType", "linux");
            String[] signedIn = WebClientSession.post("/emberAPI/VerifyDeviceLoginServlet", "request", check.toString());
            assertEquals(signedIn[1], 0, status(signedIn));
            // put changes the password in the same object, so this request differs from the first
            // only in PASSWORD.
            assertTrue(0 != status(WebClientSession.post("/emberAPI/VerifyDeviceLoginServlet", "request", check.put("PASSWORD", "wrong").toString())));
        } finally {
            ssh.stop();
        }
    }

    /** Job 59: a device group is added once by name and its details are answered. */
    @Test
    public void deviceGroupIsAddedOnceByName() throws Exception {
        String name = "lab " + SUFFIX;
        // The group is added with an empty device list.
        String request = new JSONObject().put("OPERATION", "ADD").put("GROUP_NAME", name).put("DEVICE_ID", new JSONArray())
                .put("MAX_DEVICE_COUNT", true).toString();
        String[] added = WebClientSession.post("/emberAPI/DeviceGroupActionServlet", "request", request);
        assertEquals(added[1], 0, status(added));
        assertTrue(added[1], new JSONObject(added[1]).getJSONObject("GROUP_DETAILS").toString().contains(name));
        // The same request again must answer 7938.
        assertEquals(7938, status(WebClientSession.post("/emberAPI/DeviceGroupActionServlet", "request", request)));
    }

    /** Job 60: a domain is added with its controller (the directory stand-in), listed, its OU tree synced and shown, and deleted. */
    @Test
    public void domainIsAddedFromItsControllerAndDeleted() throws Exception {
        String[] added = WebClientSession.post("/emberAPI/DomainOperationServlet", "request", new JSONObject().put("OPERATION", "ADD")
                .put("DOMAIN_NAME", "corp.test").put("USERNAME", "svc-ssp").put("PASSWORD", "Svc#Pass1")
                .put("DC_LIST", new JSONArray().put("127.0.0.1:" + directoryPort)).toString());
        // The domain answer is checked through its "response" object, whose STATUS must be true.
        assertTrue(added[1], new JSONObject(added[1]).has("response"));
        JSONObject domain = new JSONObject(added[1]).getJSONObject("response");
        assertTrue(added[1], domain.getBoolean("STATUS"));
        String[] listed = WebClientSession.post("/emberAPI/getAllDomains", "request", "{\"REQUEST_TYPE\":\"GET_ALLDOMAINS\"}");
        // The listing must show CORP as the domain's flat name.
        assertTrue(listed[1], listed[1].contains("\"DOMAIN_FLAT_NAME\":\"CORP\""));
        String tree = "{\"DOMAIN_ID\":" + domain.getLong("DOMAIN_ID") + "}";
        String[] ous = WebClientSession.post("/emberAPI/getOUFilterTree", "request", tree);
        // The OU tree is polled up to 20 more times, 500 ms apart (about 10 seconds), until the
        // Staff OU appears.
        for (int i = 0; i < 20 && !ous[1].contains("OU=Staff,DC=corp,DC=test"); i++) {
            Thread.sleep(500);
            ous = WebClientSession.post("/emberAPI/getOUFilterTree", "request", tree);
        }
        assertTrue(ous[1], ous[1].contains("\"OU_NAME\":\"Staff\""));
        String[] deleted = WebClientSession.post("/emberAPI/DomainOperationServlet", "request", new JSONObject().put("OPERATION", "DELETE")
                .put("DOMAIN_ID", domain.getLong("DOMAIN_ID")).toString());
        assertEquals(deleted[1], 0, status(deleted));
        // Updating a workgroup named NOWG plus the suffix, which no run adds, must answer 7430.
        String[] unknown = WebClientSession.post("/emberAPI/WorkgroupOperationServlet", "request",
                "{\"OPERATION\":\"UPDATE\",\"WORKGROUP_NAME\":\"NOWG" + SUFFIX + "\",\"IS_AUTH_REQUIRED\":\"false\"}");
        assertEquals(7430, status(unknown));
    }

    /** Job 64: a log-collection filter is saved once by name and disabled. */
    @Test
    public void logCollectionFilterIsSavedOnceByNameAndDisabled() throws Exception {
        String name = "drop debug " + SUFFIX;
        // dbFilterCriteria is a JSON object written as a string inside the JSON, not a nested
        // object.
        String request = new JSONObject().put("FILTER_DETAILS", new JSONObject().put("dbFilterName", name).put("dbFilterLogType", "Syslog")
                .put("isExcludeSelected", true).put("dbFilterCriteria", "{\"isArr\":false,\"key\":\"MESSAGE\",\"value\":\"debug\",\"condi\":4,\"type\":102}")
                .put("dbFilterDeviceGroups", new JSONArray()).put("dbFilterDevices", new JSONArray())).toString();
        // The operation is picked by the mTCall query parameter, appended to this path for each
        // call.
        String path = "/RestAPI/WC/LogFilterActionAPI?mTCall=";
        String[] saved = WebClientSession.post(path + "SaveFilterProfile", "request", request);
        assertEquals(saved[1], 0, status(saved));
        // A second save with the same name must answer 1004002.
        assertEquals(1004002, status(WebClientSession.post(path + "SaveFilterProfile", "request", request)));
        Criteria byName = new Criteria(Column.getColumn("ITSLCFilterLogFilter", "NAME"), name, QueryConstants.EQUAL);
        // The saved row is read back by NAME; isExcludeSelected true must be stored as TYPE
        // "exclude".
        Row filter = DataAccess.get("ITSLCFilterLogFilter", byName).getFirstRow("ITSLCFilterLogFilter");
        assertEquals("exclude", filter.get("TYPE"));
        String[] disabled = WebClientSession.post(path + "DisableFilterProfile", "request", new JSONObject().put("OPERATION", "DISABLE_PROFILE")
                .put("dbFilterIDs", new JSONArray().put(filter.get("ID"))).toString());
        assertEquals(disabled[1], 0, status(disabled));
        // After disabling, the same row's STATUS must be 0.
        assertEquals(0, ((Number) DataAccess.get("ITSLCFilterLogFilter", byName).getFirstValue("ITSLCFilterLogFilter", "STATUS")).intValue());
    }

    /** Job 74: an SNMP credential is saved with its community and version (the trap listener's restart that follows needs
     * the local collector's SNMP port); the same name again is refused. */
    @Test
    public void snmpCredentialIsSavedOnceByName() throws Exception {
        String name = "snmp " + SUFFIX;
        String request = new JSONObject().put("TYPE", "SNMP").put("AUTH_CREDENTIAL_NAME", name).put("VERSION", 2)
                .put("USERNAME_OR_COMMUNITY", "comm" + SUFFIX).put("PORT", 161).toString();
        String path = "/RestAPI/WC/SnmpConfigAPI?mTCall=SnmpAddCredentialConfig";
        // The first save's answer is not checked; the test relies on the duplicate answer and the
        // stored row instead.
        WebClientSession.post(path, "request", request);
        // Saving the same request a second time must answer 2000.
        assertEquals(2000, status(WebClientSession.post(path, "request", request)));
        Row row = DataAccess.get("ADSSNMPAuthCredentials", new Criteria(Column.getColumn("ADSSNMPAuthCredentials", "USERNAME_OR_COMMUNITY"),
                "comm" + SUFFIX, QueryConstants.EQUAL)).getFirstRow("ADSSNMPAuthCredentials");
        // The row is found by its community value, and its VERSION must be the 2 that was sent.
        assertEquals(2, ((Number) row.get("VERSION")).intValue());
    }

    /** Job 70: a MySQL server is configured from a readable error log, read back and deleted; a missing log file is refused. */
    @Test
    public void mySQLServerIsConfiguredFromItsLogFile() throws Exception {
        Path log = Files.createTempFile("mysql-error", ".log");
        Files.write(log, "2026-12-18T10:00:00.000000Z 0 [Note] mysqld: ready for connections.\n".getBytes(StandardCharsets.UTF_8));
        // A random port from 20000 to 28999 serves as the key for finding the new MySQLServers row
        // afterwards.
        int port = 20000 + new Random().nextInt(9000);
        // Base request naming this machine by host name; each case copies it and sets its own
        // ERROR_LOG_FILE_PATH.
        JSONObject server = new JSONObject().put("OPERATION", 4).put("SERVER_NAME", InetAddress.getLocalHost().getHostName()).put("PORT", port)
                .put("TIMEZONE_KEY", "UTC").put("ENCODING_KEY", "UTF-8").put("PROTOCOL_ID", 1).put("PROTOCOL_PORT", 445)
                .put("IS_DEFAULT_AUTH", true).put("IS_GENERAL_LOG_ENABLED", false).put("IS_ERROR_LOG_ENABLED", true);
        // Appending ".none" to the log path gives a file that does not exist.
        String[] missing = WebClientSession.post("/emberAPI/MySQLConfigServlet", "request",
                new JSONObject(server.toString()).put("ERROR_LOG_FILE_PATH", log + ".none").toString());
        assertTrue(missing[1], new JSONObject(missing[1]).getBoolean("IS_ERROR_LOG_INVALID"));

        String[] added = WebClientSession.post("/emberAPI/MySQLConfigServlet", "request",
                new JSONObject(server.toString()).put("ERROR_LOG_FILE_PATH", log.toString()).toString());
        assertEquals(added[1], 0, status(added));
        // The row is found by the random port, and its SERVER_ID and APP_ID feed the read and the
        // delete.
        Row row = DataAccess.get("MySQLServers", new Criteria(Column.getColumn("MySQLServers", "PORT"), port, QueryConstants.EQUAL))
                .getFirstRow("MySQLServers");
        // The casts require these columns to come back as Long.
        long serverId = (Long) row.get("SERVER_ID");
        long appId = (Long) row.get("APP_ID");
        String[] read = WebClientSession.post("/emberAPI/GetMySQLServerInfo", "request", new JSONObject().put("OPERATION", 10)
                .put("APP_ID", appId).put("SERVER_ID", serverId).toString());
        JSONObject details = new JSONObject(read[1]).getJSONObject("response");
        assertEquals(port, details.getInt("PORT"));
        assertEquals(log.toString(), details.getString("ERROR_LOG_FILE_PATH"));
        // Deletion takes SERVER_ID and APP_ID as arrays of ids.
        String[] deleted = WebClientSession.post("/emberAPI/MySQLConfigServlet", "request", new JSONObject().put("OPERATION", 6)
                .put("SERVER_ID", new JSONArray().put(serverId)).put("APP_ID", new JSONArray().put(appId)).toString());
        assertEquals(deleted[1], 0, status(deleted));
    }

    /** Job 75: a file-integrity template is saved with its locations, listed for its platform, merged when saved again and deleted. */
    @Test
    public void fimTemplateIsSavedListedAndDeleted() throws Exception {
        String name = "web " + SUFFIX;
        JSONObject template = new JSONObject().put("OPERATION", "ADD").put("NAME", name).put("PLATFORM", "linux").put("DATA", new JSONObject()
                .put("locations", new JSONArray().put(new JSONObject().put("include", "/var/www/").put("username", false)
                        .put("includetypes", new JSONArray().put("php")))));
        String path = "/emberAPI/FIMTemplateConfigurationServlet";
        String[] added = WebClientSession.post(path, "request", template.toString());
        assertEquals(added[1], 0, status(added));
        // Replaces the first location in place, so the second save sends the same name with a
        // different location.
        template.getJSONObject("DATA").getJSONArray("locations").put(0, new JSONObject().put("include", "/etc/nginx/").put("username", false));
        String[] again = WebClientSession.post(path, "request", template.toString());
        assertTrue(again[1], again[1].contains("itsf.statuscode.fim.duplicatetemplate"));
        // The listing must then show two locations under this name: the first save's and the
        // replacement.
        JSONArray groups = new JSONObject(WebClientSession.post(path, "request", "{\"OPERATION\":\"GETDATA\",\"PLATFORM\":\"linux\"}")[1])
                .getJSONObject("response").getJSONArray("LOCATION_GROUPS");
        JSONObject group = null;
        // Keeps the last group whose title equals the name; if none matches, group stays null and
        // the next step fails with a NullPointerException.
        for (int i = 0; i < groups.length(); i++) {
            group = name.equals(groups.getJSONObject(i).getString("title")) ? groups.getJSONObject(i) : group;
        }
        assertEquals(groups.toString(), 2, group.getJSONArray("locations").length());
        // The group's "value" field is the id the delete takes.
        String[] deleted = WebClientSession.post(path, "request", new JSONObject().put("OPERATION", "DELETE")
                .put("IDS", new JSONArray().put(group.getLong("value"))).toString());
        assertTrue(deleted[1], deleted[1].contains("itsf.statuscode.fim.deletefimtemplatesuccess"));
    }

    /**
     * Job 30: a vCenter saved through its screen gets its collection schedule; the scheduled task stops at the premium
     * licence, and behind it the collection reaches the vim25 service of its host (a listener of this machine, which
     * takes the call and closes), whose failure is recorded as the host's collection status.
     */
    @Test
    public void vCenterCollectionReachesItsServiceBehindTheLicence() throws Exception {
        // on every address of this machine, as the device is kept under the machine's name
        try (ServerSocket vCenter = new ServerSocket(0)) {
            // accept waits at most 60 seconds; after that a SocketTimeoutException fails the test.
            vCenter.setSoTimeout(60000);
            JSONObject details = new JSONObject().put("VCENTER_DEVICE", "localhost").put("VCENTER_PROTOCOL", "http")
                    .put("VCENTER_PORT", vCenter.getLocalPort()).put("VCENTER_MONITOR_INTERVAL", 15)
                    .put("VCENTER_LOGIN_NAME", "reader").put("VCENTER_PASSWORD", "Vc#Pass1");
            String[] added = WebClientSession.post("/RestAPI/WC/VCenterServlet?mTCall=addVCenter", "request",
                    new JSONObject().put("VCENTER_DETAILS", details).toString());
            assertEquals(added[1], 0, status(added));
            // AddOnHostDetails is matched by port, stored as a string; its HOST_ID leads to the
            // AddOnHosts row.
            Criteria host = new Criteria(Column.getColumn("AddOnHostDetails", "PORT"), String.valueOf(vCenter.getLocalPort()), QueryConstants.EQUAL);
            Row addOn = DataAccess.get("AddOnHosts", new Criteria(Column.getColumn("AddOnHosts", "HOST_ID"),
                    DataAccess.get("AddOnHostDetails", host).getFirstValue("AddOnHostDetails", "HOST_ID"), QueryConstants.EQUAL)).getFirstRow("AddOnHosts");
            // The schedule row comes from a three-table read filtered by the device's HOSTID and
            // the vCenter format id.
            Row store = DataAccess.get(Arrays.asList("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", "ELACommonJDKAPIstoreConfig"),
                    new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), addOn.get("HOSTID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.VCENTER.getFormatID(),
                    QueryConstants.EQUAL))).getFirstRow("ELACommonJDKAPIstoreConfig");

            VCenterLogCollector collector = new VCenterLogCollector();
            // Runs the task for the stored SCHEDULE_ID, with the current time and every other
            // context field null.
            collector.executeTask(new TaskContext(null, (Long) store.get("SCHEDULE_ID"), null, System.currentTimeMillis(), null, null, null, null));
            // The task must leave the collector invalid, so the test hands it to the scheduler
            // itself on the next line.
            assertFalse(collector.isValid());
            // The scheduler runs the collector's collection, which must connect to the listener
            // above.
            JDKLCollectionScheduler.getInstence().add(collector);
            try (Socket call = vCenter.accept()) {
                // Only the first line, the HTTP request line, is read; it must be a POST to /sdk.
                String request = new BufferedReader(new InputStreamReader(call.getInputStream(), StandardCharsets.UTF_8)).readLine();
                assertTrue(request, request.startsWith("POST /sdk "));
            }
            // the service answers nothing: the call and its retry fail
            vCenter.close();
            // Polls up to 60 times, 500 ms apart (about 30 seconds), until NEXT_SCAN_TIME is set;
            // the status is then read from the same row.
            for (int i = 0; i < 60 && DataAccess.get("AddOnHostDetails", host).getFirstValue("AddOnHostDetails", "NEXT_SCAN_TIME") == null; i++) {
                Thread.sleep(500);
            }
            assertEquals(2, ((Number) DataAccess.get("AddOnHostDetails", host).getFirstValue("AddOnHostDetails", "LOG_COLLECTION_STATUS")).intValue());
            // The vCenter is deleted by the AddOnHosts HOST_ID, and the answer must be 0.
            assertEquals(0, status(WebClientSession.post("/RestAPI/WC/VCenterServlet?mTCall=deleteVCenter", "request",
                    new JSONObject().put("VCENTER_IDS", new JSONArray().put(addOn.get("HOST_ID"))).toString())));
        }
    }

    /** Job 79: a log forwarder profile is saved once by name, read back, disabled and deleted. */
    @Test
    public void logForwarderProfileIsSavedOnceByName() throws Exception {
        String name = "fwd " + SUFFIX;
        // The profile fields go inside CONFIGJSON, with empty lists of source devices and groups.
        String request = new JSONObject().put("CONFIGJSON", new JSONObject().put("FORWARDER_NAME", name).put("HOST", "10.9.8.8").put("PORT", "514")
                .put("protocol", "UDP").put("version", "RFC5424").put("filterType", "all"))
                .put("SOURCE_DEVICE", new JSONArray()).put("SOURCE_GROUPS", new JSONArray()).toString();
        String path = "/RestAPI/WC/LogForwarderOperationHandler?mTCall=";
        String[] added = WebClientSession.post(path + "addProfile", "request", request);
        // The first add's CONFIG_ID is kept for the later calls; the same request again must
        // answer 604.
        long id = new JSONObject(added[1]).getJSONObject("response").getLong("CONFIG_ID");
        assertEquals(604, status(WebClientSession.post(path + "addProfile", "request", request)));

        String[] read = WebClientSession.post(path + "getProfileDetails", "request", new JSONObject().put("CONFIG_ID_LIST", id).toString());
        JSONObject profile = new JSONObject(read[1]).getJSONObject("response").getJSONObject("PROFILE");
        assertEquals(name, profile.getString("FORWARDER_NAME"));
        assertEquals("UDP", profile.getString("protocol"));
        // CONFIG_ID_LIST is sent as a string holding a JSON array: JSONObject.quote turns ["123"]
        // into "[\"123\"]".
        String ids = new JSONArray().put(String.valueOf(id)).toString();
        // The disable answer is not checked; the read that follows must show ISENABLED false.
        WebClientSession.post(path + "enableDisableProfiles", "request", "{\"ISENABLED\":false,\"CONFIG_ID_LIST\":" + JSONObject.quote(ids) + "}");
        read = WebClientSession.post(path + "getProfileDetails", "request", new JSONObject().put("CONFIG_ID_LIST", id).toString());
        assertEquals(read[1], false, new JSONObject(read[1]).getJSONObject("response").getJSONObject("PROFILE").getBoolean("ISENABLED"));
        assertEquals(0, status(WebClientSession.post(path + "deleteProfile", "request", "{\"CONFIG_ID_LIST\":" + JSONObject.quote(ids) + "}")));
    }

    /** Job 80: the archive settings are saved as the screen sends them and read back. */
    @Test
    public void archiveSettingsAreSavedAndReadBack() throws Exception {
        String[] view = WebClientSession.post("/emberAPI/ArchiveConfigurationServlet", "request", "{\"OPERATION\":\"VIEW_SETTINGS\",\"ID\":1}");
        JSONObject settings = new JSONObject(view[1]).getJSONObject("response");
        // The current interval is kept so the saved value can be made to differ from it.
        int interval = settings.getInt("ZIP_CREATION_INTERVAL_TIME");
        // interval % 3 + 1 never equals interval (3 becomes 1, 1 becomes 2, and larger values fall
        // into 1 to 3), so the read-back shows the save took effect.
        settings.put("OPERATION", "SAVE_SETTINGS").put("ID", 1).put("IS_AUTH_REQUIRED", false).put("ZIP_CREATION_INTERVAL_TIME", interval % 3 + 1)
                .put("SELECTED_DEVICE_LIST", new JSONObject().put("selectedDevices", new JSONArray()).put("selectedGroups", new JSONArray()));
        String[] saved = WebClientSession.post("/emberAPI/ArchiveConfigurationServlet", "request", settings.toString());
        // A successful save answers 11081, not 0.
        assertEquals(saved[1], 11081, status(saved));
        view = WebClientSession.post("/emberAPI/ArchiveConfigurationServlet", "request", "{\"OPERATION\":\"VIEW_SETTINGS\",\"ID\":1}");
        assertEquals(interval % 3 + 1, new JSONObject(view[1]).getJSONObject("response").getInt("ZIP_CREATION_INTERVAL_TIME"));
        // An unknown OPERATION must answer 7427.
        assertEquals(7427, status(WebClientSession.post("/emberAPI/ArchiveConfigurationServlet", "request", "{\"OPERATION\":\"NONE\"}")));
    }
}
