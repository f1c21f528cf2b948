/*
 * Drives the admin-server side of the distributed setup end to end. setUp builds a temporary
 * server home with a web connector on a free local port, starts a fake managed server on its own
 * port, starts the web application, registers the fake through the application's servlet and signs
 * in as admin. Each test either calls the application over HTTP or invokes admin-server classes
 * directly. It then checks the database, the response headers or CALLS, where the fake records the
 * decoded parameters of the latest request on each path. The registration, collector ID and
 * session made in setUp are shared by all tests, and tearDown deletes the rows tied to that
 * collector and restores server.home.
 */
package com.calvodex.ela.server.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.service.WebService;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ela.server.distributed.device.DeviceManagementSynchronizer;
import com.calvodex.ela.server.enterprise.SUMServer;
import com.calvodex.ela.server.enterprise.dc.DCManager;
import com.calvodex.ela.server.logsource.datasource.config.CloudSourceLicenseHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * This JVM is the admin server of a distributed setup (enterprise.txt of its home says AS), with
 * its web application; a managed server registers with it and is answered by an HTTP server of
 * the test, which holds the managed server's side of each call. Runs against the database of
 * home/conf/database_params.conf and removes the rows it made.
 */
public class AdminServerTest {

    /**
     * JUnit creates this folder before setUp and deletes it after tearDown; setUp makes it the
     * server.home of the web application.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final WebService WEB = new WebService();
    /**
     * Start ID sent in the registration; it exceeds the int range, hence long. IDs the tests plant
     * or expect are offsets from it: + 1 for the workgroup, + 50 for the device ID the fake
     * returns, + 101 for the synced HostGroup row, e.g. 7000000101.
     */
    private static final long START_ID = 7000000000L;
    /**
     * Fresh for each run; the fake managed server accepts only this key at HSKeyAuthenticator, and
     * the tests send it as HANDSHAKE_KEY wherever they expect acceptance.
     */
    private static final String MS_KEY = UUID.randomUUID().toString();
    /**
     * Maps a request path to the decoded parameters of the latest request the fake received on it.
     * It is a concurrent map because the fake writes from its pool threads while the test thread
     * reads, and a later call to the same path replaces the earlier entry.
     */
    private static final Map<String, Map<String, String>> CALLS = new ConcurrentHashMap<String, Map<String, String>>();
    private static HttpServer managedServer;
    private static String oldHome;
    /**
     * Port of the web application's connector, written into server.xml; the fake managed server
     * listens on a different, system-chosen port.
     */
    private static int port;
    private static String build;
    /**
     * The registration is made once in setUp, and its connection and body are kept here for the
     * first test to check.
     */
    private static HttpURLConnection registration;
    private static String registrationBody;
    private static long collectorID;
    /**
     * Session cookie in name=value form, sent by post() on every authenticated call.
     */
    private static String session;

    @BeforeClass
    public static void setUp() throws Exception {
        // The port must be known before server.xml is written, because the connector is bound to
        // it.
        port = freePort();
        File conf = home.newFolder("conf");
        // These three configuration files come from the project's home/conf directory; the copied
        // product.conf is rewritten below.
        for (String name : new String[] {"database_params.conf", "product.conf", "jaas.conf"}) {
            Files.copy(Paths.get("home", "conf", name), conf.toPath().resolve(name));
        }
        Files.write(new File(conf, "server.xml").toPath(), ("<Server port=\"-1\" shutdown=\"SHUTDOWN\">"
                + "<Service name=\"Catalina\"><Connector name=\"WebServer\" port=\"" + port + "\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"/>"
                + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\"/></Engine>"
                + "</Service></Server>").getBytes(StandardCharsets.UTF_8));
        home.newFolder("troubleshooting");
        // a build of the distributed servers' protocol (ManagedServerRegistration takes builds before 12461 for old ones)
        Files.write(conf.toPath().resolve("product.conf"), new String(Files.readAllBytes(conf.toPath().resolve("product.conf")), StandardCharsets.UTF_8)
                .replaceAll("(?m)^product.build_number=.*$", "product.build_number=12500").getBytes(StandardCharsets.UTF_8));
        // build.properties carries the same build number that product.conf is given above.
        Files.write(home.getRoot().toPath().resolve("troubleshooting/build.properties"), "buildnumber=12500\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(home.getRoot(), "enterprise.txt").toPath(), "server.type=AS\n".getBytes(StandardCharsets.UTF_8));
        // The event web application is served from the project's source webapp directory through a
        // symbolic link, so no packaged copy is needed.
        Files.createSymbolicLink(home.newFolder("webapps").toPath().resolve("event"), Paths.get("src", "main", "webapp").toAbsolutePath());
        // setProperty returns the previous value, which is kept so tearDown can restore it or
        // clear it.
        oldHome = System.setProperty("server.home", home.getRoot().getPath());
        System.setProperty("Context", "event");
        // Read only after the files above are written, so it reflects the build they set; the
        // registration request and the fake's version answer are both built from it.
        build = DistributedSystemUtil.getBuildNumber();
        // The fake must be listening before registration, because its port is sent as
        // webServer.port and is checked later as the collector's WEBSERVERPORT.
        startManagedServer();
        WEB.create(null);
        WEB.start();

        // Registration goes to the excluded servlet path without a session cookie, and the
        // sequenceID is fresh on each run.
        registration = get("/event/servlet/excluded/distributed?process=6&startID=" + START_ID + "&buildNumber=" + build
                + "&webServer.port=" + managedServer.getAddress().getPort() + "&useHttps=false&isConverted=false&hostName=127.0.0.1&sequenceID="
                + UUID.randomUUID(), null);
        registrationBody = read(registration.getInputStream());
        // The collector ID is derived from the start ID, and it keys every row that tearDown
        // deletes.
        collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(START_ID);
        // Sign-in comes last, once the web application is running and the collector exists.
        session = signIn();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Rows holding the collector's CID are deleted table by table in this order, with
        // Collectors last.
        for (String table : new String[] {"DeviceStatus", "ELAWorkgroupConfiguration", "DataCollectionStatus", "CollectorToURVMapping", "Collectors"}) {
            DataAccess.delete(new Criteria(Column.getColumn(table, "CID"), collectorID, 0));
        }
        // The HostGroup row that managedServerChangesAreStored stores has the fixed ID START_ID +
        // 101.
        DataAccess.delete(new Criteria(Column.getColumn("HostGroup", "ID"), START_ID + 101, 0));
        DataAccess.delete(new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), "IS_COLLECTOR_AUTO_UPDATE", 0));
        WEB.stop();
        WEB.destroy();
        managedServer.stop(0);
        // A null oldHome means server.home was unset before the run, so it is cleared rather than
        // set.
        if (oldHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", oldHome);
        }
    }

    /** Job 48: a managed server registers and gets its ID range; a call with a foreign handshake key is refused. */
    @Test
    public void managedServerRegistersAndForeignKeyIsRefused() throws Exception {
        // The header and body were captured in setUp; the body must carry back the start ID range
        // that was sent.
        assertEquals("1", registration.getHeaderField("REGISTER_RESPONSE"));
        assertTrue(registrationBody, registrationBody.contains("server.startidrange=" + START_ID));
        Row collector = DistributedSystemUtil.AdminServerUtil.getCollectorRowFromId(collectorID);
        // The stored port must be the fake's port, which shows that the registration parameter
        // reached the collector row.
        assertEquals(managedServer.getAddress().getPort(), ((Integer) collector.get("WEBSERVERPORT")).intValue());

        // Uses a key that the fake's HSKeyAuthenticator answers FAILURE to; the test expects the
        // header value 9.
        HttpURLConnection refused = get("/event/servlet/distributed?process=2&startID=" + START_ID + "&HANDSHAKE_KEY=not-the-key", null);
        assertEquals("9", refused.getHeaderField("STATUS_CODE"));
    }

    /** Job 49: the admin server pulls from the managed server and records a successful collection. */
    @Test
    public void adminServerPullsFromManagedServer() throws Exception {
        // The status is set to IN_PROGRESS and the old sendData entry removed first, so neither a
        // status nor a call left by an earlier run can satisfy the checks below.
        DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS, "");
        CALLS.remove("/event/servlet/distributed/sendData");
        DCManager.getInstance().restartCollectorTask(collectorID, true);
        // The outcome is awaited by polling the stored status rather than checked at once.
        waitForCollectionStatus(DistributedSystemConstants.DataCollectionStatus.SUCCESS);
        // The fake answers sendData with BCResult NC and a no-data body; the recorded process
        // parameter shows that the admin server asked for sData.
        assertEquals("sData", CALLS.get("/event/servlet/distributed/sendData").get("process"));
    }

    /** Job 50: the managed server announces changes; the admin server fetches and stores them, and refuses another build. */
    @Test
    public void managedServerChangesAreStored() throws Exception {
        // The fake answers the admin server's fetch on the excluded path with one HostGroup record
        // between processing markers, and the next line expects that record in the database.
        HttpURLConnection sync = get("/event/servlet/distributed?process=1&syncType=1&startID=" + START_ID + "&buildNumber=" + build
                + "&HANDSHAKE_KEY=" + MS_KEY, null);
        assertEquals("1", sync.getHeaderField("STATUS_CODE"));
        assertEquals("TestGroup7", DBUtil.getRowFromTable("HostGroup", new Criteria(Column.getColumn("HostGroup", "ID"), START_ID + 101, 0)).get("NAME"));

        // The same announce with buildNumber=1 is expected to be refused with the header value 8.
        HttpURLConnection mismatch = get("/event/servlet/distributed?process=1&syncType=1&startID=" + START_ID + "&buildNumber=1&HANDSHAKE_KEY=" + MS_KEY, null);
        assertEquals("8", mismatch.getHeaderField("STATUS_CODE"));
    }

    /** Job 51: a device allocated to the managed server is sent to it and marked synced with its ID there. */
    @Test
    public void allocatedDeviceIsSentToManagedServer() throws Exception {
        // A workgroup owned by the collector and one unsynced device in it are added in a single
        // DataAccess.add; the device refers to the workgroup through CATEGORY_ID START_ID + 1.
        DataObject rows = new WritableDataObject();
        Row workgroup = new Row("ELAWorkgroupConfiguration");
        workgroup.set("WORKGROUP_ID", START_ID + 1);
        workgroup.set("CID", collectorID);
        workgroup.set("WORKGROUP_NAME", "LABGROUP");
        rows.addRow(workgroup);
        Row device = new Row("DeviceStatus");
        device.set("NAME", "lab-ws-7");
        device.set("CATEGORY_TYPE", "WORKGROUP");
        device.set("CATEGORY_ID", START_ID + 1);
        device.set("CATEGORY_NAME", "LABGROUP");
        device.set("CID", collectorID);
        device.set("LAST_SYNC_OPERATION", 4);
        device.set("MS_SYNCED_STATUS", 0);
        device.set("DEVICE_STATUS", 0);
        rows.addRow(device);
        DataAccess.add(rows);

        // run() is called on the test thread, so the sync has finished before the assertions.
        new DeviceManagementSynchronizer().run();

        // The fake answered with DEVICE_ID START_ID + 50 under the device's STATUS_ID, so the row
        // should be marked synced and carry 7000000050.
        assertEquals("addDevice", CALLS.get("/event/syncDeviceToMS").get("operation"));
        Row synced = DBUtil.getRowFromTable("DeviceStatus", new Criteria(Column.getColumn("DeviceStatus", "NAME"), "lab-ws-7", 0));
        assertEquals(1, ((Number) synced.get("MS_SYNCED_STATUS")).intValue());
        assertEquals(START_ID + 50, ((Number) synced.get("DEVICE_ID")).longValue());
    }

    /** Job 52: a managed server of an older build is upgraded; without a service pack the admin server says so. */
    @Test
    public void olderManagedServerWaitsForServicePack() throws Exception {
        // The fake answers GetVersionNumber with a build one below this server's, e.g. 12499
        // against 12500, which makes the managed server the older one.
        DistributedSystemUtil.AdminServerUtil.upgrade(collectorID);
        assertEquals("getBuildDetails", CALLS.get("/event/servlet/GetVersionNumber").get("operation"));

        // SUMServer runs on the test thread against the collector's base URL; with no service pack
        // present, the status is expected to become PPM_NOT_AVAILABLE.
        new SUMServer(ManagedServerProperties.getManagedServerProperties(collectorID).getBaseURL(), collectorID, "UP", "1.0").run();
        assertEquals(DistributedSystemConstants.DataCollectionStatus.PPM_NOT_AVAILABLE, DistributedSystemUtil.AdminServerUtil.getDataCollectionStatus(collectorID));
    }

    /** Job 53: the collector screen shows the managed server's logon data and names an unknown one. */
    @Test
    public void collectorScreenShowsLogonData() throws Exception {
        // The request JSON is URL-encoded into the form field request, and post() adds the session
        // cookie.
        JSONObject logon = new JSONObject(read(post("/event/emberAPI/collectorHomePage",
                "request=" + URLEncoder.encode("{\"OPERATION\":\"GET_EDIT_LOGON_DATA\",\"CID\":" + collectorID + "}", "UTF-8")).getInputStream()));
        assertEquals(0, logon.getInt("STATUS_CODE"));
        assertEquals(managedServer.getAddress().getPort(), logon.getJSONObject("response").getInt("WEBSERVERPORT"));

        // CID -5 matches no collector, and the answer is expected to carry the status 60005.
        JSONObject unknown = new JSONObject(read(post("/event/emberAPI/collectorHomePage",
                "request=" + URLEncoder.encode("{\"OPERATION\":\"GET_EDIT_LOGON_DATA\",\"CID\":-5}", "UTF-8")).getInputStream()));
        assertEquals(60005, unknown.getInt("STATUS_CODE"));
    }

    /** Job 54: a web-client call for the selected managed server is answered by that server. */
    @Test
    public void webClientCallIsRoutedToManagedServer() throws Exception {
        // selectedProdComp names the collector; only the fake's GetServerInfo handler returns
        // FROM_MANAGED_SERVER, so finding it in the answer shows the call was forwarded.
        String answer = read(post("/event/emberAPI/GetServerInfo?selectedProdComp=" + collectorID,
                "request=" + URLEncoder.encode("{\"OPERATION\":\"GET_JVM_DETAILS\"}", "UTF-8")).getInputStream());
        assertTrue(answer, answer.contains("FROM_MANAGED_SERVER"));
    }

    /** Job 55: excess cloud sources are handed to the managed servers, which report what is left. */
    @Test
    public void cloudSourceExcessIsHandedToManagedServers() throws Exception {
        // Three sources are to be disabled. The fake reports dataSourceCount 1, and that is the
        // count the call is expected to return, while the recorded request shows that 3 was passed
        // on.
        assertEquals(1L, CloudSourceLicenseHandler.disableDataSources(3, new String[] {"S3 Server Access Log"}));
        assertEquals(3, new JSONObject(CALLS.get("/event/distributed/disableDataSources").get("request")).getInt("dataSourceCount"));
    }

    /** The managed server's side of each call the admin server makes. */
    private static void startManagedServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back later through
        // getAddress().
        managedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        managedServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Query and form body are joined into one string. With no query, getRawQuery returns
            // null, and the resulting null segment has no '=', so parameters skips it. A body
            // value replaces a query value of the same name.
            Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery() + "&" + read(exchange.getRequestBody()));
            // Every call is recorded before its answer is built, including calls to paths handled
            // by none of the cases below.
            CALLS.put(path, params);
            String answer = "";
            // Only MS_KEY authenticates; any other key, or no key at all, gets FAILURE.
            if (path.endsWith("/servlet/HSKeyAuthenticator")) {
                answer = MS_KEY.equals(params.get("HANDSHAKE_KEY")) ? "SUCCESS" : "FAILURE";
            } else if (path.endsWith("/servlet/excluded/distributed")) {
                // The answer lists the delete, insert and update phases, with one HostGroup JSON
                // record between the start and end markers inside the insert phase.
                answer = "deleteSQLsProcessing=Start\ndeleteSQLsProcessing=Completed\ninsertSQLsProcessing=Start\n"
                        + "StartedProcessingFor=HostGroup\n{\"ID\":" + (START_ID + 101) + ",\"NAME\":\"TestGroup7\"}\nCompletedProcessingFor=HostGroup\n"
                        + "insertSQLsProcessing=Completed\nupdateSQLsProcessing=Start\nupdateSQLsProcessing=Completed\n";
            } else if (path.endsWith("/servlet/distributed/sendData")) {
                exchange.getResponseHeaders().add("BCResult", "NC");
                answer = "No sData response\n";
            } else if (path.endsWith("/servlet/GetVersionNumber")) {
                // Built from build at request time, so it is always exactly one below this
                // server's own build.
                answer = "{\"BUILD_NUMBER\":\"" + (Long.parseLong(build) - 1) + "\",\"PRODUCT_VERSION\":\"1.0\"}";
            } else if (path.endsWith("/syncDeviceToMS")) {
                // The answer is keyed by the STATUS_ID of the first device in DEVICE_LIST and
                // carries DEVICE_ID START_ID + 50.
                Object statusId = new JSONObject(params.get("request")).getJSONArray("DEVICE_LIST").getJSONObject(0).get("STATUS_ID");
                answer = "{\"response\":{\"DEVICE_SYNC_RESPONSE\":{\"" + statusId + "\":{\"STATUS_CODE\":0,\"DEVICE_ID\":" + (START_ID + 50) + "}}},\"STATUS_CODE\":0}";
            } else if (path.endsWith("/distributed/disableDataSources")) {
                answer = "{\"response\":{\"dataSourceCount\":1},\"STATUS_CODE\":0}";
            } else if (path.endsWith("/emberAPI/GetServerInfo")) {
                answer = "{\"FROM_MANAGED_SERVER\":true}";
            }
            // Paths matched by no case above get an empty body.
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("SERVER_TYPE", "3");
            // A length of -1 tells HttpServer there is no body; a positive length sends exactly
            // that many bytes.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // A cached pool lets the fake serve several calls at once instead of handling them one by
        // one on its dispatcher thread.
        managedServer.setExecutor(Executors.newCachedThreadPool());
        managedServer.start();
    }

    /**
     * Declares UnsupportedEncodingException, an IOException, so the handler lambda can call it.
     * Pairs without '=' or with an empty name are skipped, and the value is everything after the
     * first '=', so a=b=c gives a -> b=c.
     */
    private static Map<String, String> parameters(String encoded) throws java.io.UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * Polls every 200 ms for up to 30 s; if the status never arrives, the final assertEquals
     * reports the last status seen.
     */
    private static void waitForCollectionStatus(int status) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (DistributedSystemUtil.AdminServerUtil.getDataCollectionStatus(collectorID) != status && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(status, DistributedSystemUtil.AdminServerUtil.getDataCollectionStatus(collectorID));
    }

    /**
     * Form login as admin; only the name=value part before the first ';' of Set-Cookie is kept for
     * later Cookie headers.
     */
    private static String signIn() throws Exception {
        HttpURLConnection login = request("/event/j_security_check", null, "j_username=admin&j_password=admin&domainName="
                + URLEncoder.encode("EventLog Authentication", "UTF-8") + "&AUTHRULE_NAME=Authenticator");
        String cookie = login.getHeaderField("Set-Cookie");
        assertNotNull(cookie);
        return cookie.substring(0, cookie.indexOf(';'));
    }

    private static HttpURLConnection post(String path, String form) throws Exception {
        return request(path, session, form);
    }

    private static HttpURLConnection get(String path, String cookie) throws Exception {
        return request(path, cookie, null);
    }

    /**
     * A null form makes a GET; any non-null form, even an empty one, makes a form-encoded POST.
     */
    private static HttpURLConnection request(String path, String cookie, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so the caller sees the headers of this response itself, such
        // as Set-Cookie from the login.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the answer, so headers can be read once
        // the connection is returned; the body is left for the caller to read.
        connection.getResponseCode();
        return connection;
    }

    /**
     * Binds port 0 to learn a free port, then closes the socket so the web connector can bind that
     * port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /**
     * A null or empty stream gives an empty string; the \A delimiter makes the whole stream a
     * single token.
     */
    private static String read(InputStream in) {
        if (in == null) {
            return "";
        }
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
