/*
 * Drives the managed-server side of the distributed setup. setUp starts a fake admin server on a
 * system-chosen port, builds a temporary server home whose enterprise.txt points at that fake and
 * at this server's own web port, and starts the web application. Tests call managed-server classes
 * directly or request the application over HTTP, then check enterprise.txt, the database, response
 * headers or what the fake recorded. The fake keeps each call on its excluded path in CALLS under
 * the process value, and while answering an announce it calls back into the application and
 * appends the fetched changes to FETCHED. tearDown stops both servers, deletes the rows the tests
 * made and resets the sync pointers.
 */
package com.calvodex.ela.server.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.service.WebService;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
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
import java.util.Properties;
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
 * This JVM is a managed server (enterprise.txt of its home says DS), with its web application;
 * its admin server is an HTTP server of the test that answers as the admin server does and calls
 * back as it does. Runs against the database of home/conf/database_params.conf and removes the
 * rows it made.
 */
public class ManagedServerTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final WebService WEB = new WebService();
    private static final long START_ID = 8000000000L;
    /**
     * Fresh for each run; the fake accepts only this key at HSKeyAuthenticator and sends it with
     * its fetch call back.
     */
    private static final String AS_KEY = UUID.randomUUID().toString();
    /**
     * Keyed by the process parameter rather than the path, and filled only by calls on the
     * excluded distributed path; a later call with the same process replaces the earlier entry.
     */
    private static final Map<String, Map<String, String>> CALLS = new ConcurrentHashMap<String, Map<String, String>>();
    /**
     * A StringBuffer because handler threads append while the test thread reads; it gathers every
     * body fetched during the run.
     */
    private static final StringBuffer FETCHED = new StringBuffer();
    /**
     * Volatile because the test thread sets it and the fake's pool threads read it.
     */
    private static volatile boolean refuseRegistration;
    private static HttpServer adminServer;
    private static String oldHome;
    private static int port;
    private static String build;

    @BeforeClass
    public static void setUp() throws Exception {
        port = freePort();
        // Started first, because its port goes into enterprise.txt below.
        startAdminServer();
        File conf = home.newFolder("conf");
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
        Files.write(home.getRoot().toPath().resolve("troubleshooting/build.properties"), "buildnumber=12500\n".getBytes(StandardCharsets.UTF_8));
        // enterprise.txt marks this home as a managed server's and records the start ID range, the
        // fake admin server's address and port, and this server's own web port.
        Files.write(new File(home.getRoot(), "enterprise.txt").toPath(), ("server.type=DS\nserver.startidrange=" + START_ID
                + "\nadminserver.hostname=127.0.0.1\nadminserver.webserver.port=" + adminServer.getAddress().getPort()
                + "\nadminserver.webserver.protocol=http\ncontext=event\nCollectorIP=127.0.0.1\nwebserver.port=" + port
                + "\nwebserver.protocol=http\n").getBytes(StandardCharsets.UTF_8));
        Files.createSymbolicLink(home.newFolder("webapps").toPath().resolve("event"), Paths.get("src", "main", "webapp").toAbsolutePath());
        oldHome = System.setProperty("server.home", home.getRoot().getPath());
        System.setProperty("Context", "event");
        System.setProperty("server.type", "DS");
        build = DistributedSystemUtil.getBuildNumber();
        WEB.create(null);
        WEB.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The web application is stopped before the fake; then the rows are deleted by the names
        // the tests gave them.
        WEB.stop();
        WEB.destroy();
        adminServer.stop(0);
        DataAccess.delete(new Criteria(Column.getColumn("HostGroup", "NAME"), "MSGroup8", 0));
        DataAccess.delete(new Criteria(Column.getColumn("Hosts", "HOST_NAME"), "ms-lab-8", 0));
        DataAccess.delete(new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), "ms-lab-8", 0));
        // Also removes the sequence state stored under server.startidrange.
        DataAccess.delete(new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), "server.startidrange", 0));
        // CRUNCHER_POINTER is set to 0 with no criteria on the update, undoing the pointer advance
        // that pushesChangesToAdminServer checks.
        UpdateQuery pointers = new UpdateQueryImpl("ASTableSyncInfo");
        pointers.setUpdateColumn("CRUNCHER_POINTER", 0L);
        DataAccess.update(pointers);
        if (oldHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", oldHome);
        }
    }

    /** Job 48: the managed server registers with its admin server, which may also refuse it with a reason, and is let go by it. */
    @Test
    public void registersWithAdminServer() throws Exception {
        // Refusal comes first: the fake answers REGISTER_RESPONSE 0 and an error line, and the
        // test expects that line to appear as the error property of enterprise.txt.
        refuseRegistration = true;
        assertFalse(DistributedStartUpUtil.registerWithAdminServer(String.valueOf(START_ID), false, null));
        assertEquals("Duplicate start ID", enterprise().getProperty("error"));

        refuseRegistration = false;
        // Accepted: the fake answers with the start ID range and isCentralArchiveEnabled=false,
        // and the error left by the refusal is expected to be gone afterwards.
        assertTrue(DistributedStartUpUtil.registerWithAdminServer(String.valueOf(START_ID), false, null));
        // Registration arrives as process 6; the entry holds the later of the two attempts.
        Map<String, String> register = CALLS.get("6");
        assertEquals(build, register.get("buildNumber"));
        assertEquals(String.valueOf(port), register.get("webServer.port"));
        assertEquals("false", enterprise().getProperty("isCentralArchiveEnabled"));
        assertEquals(null, enterprise().getProperty("error"));

        // The empty form still makes this a POST to the application's own servlet; process 7 is
        // expected to set RESET_RESPONSE 1 and mark enterprise.txt as deleted.
        HttpURLConnection dispose = request("/event/servlet/distributed?process=7", null, "");
        assertEquals("1", dispose.getHeaderField("RESET_RESPONSE"));
        assertEquals("true", enterprise().getProperty("isDeleted"));
    }

    /** Job 49: the admin server's pull is answered when the builds agree and refused otherwise. */
    @Test
    public void answersAdminServerPull() throws Exception {
        // The admin build sent equals this server's own, so the pull is expected to be answered
        // with BCResult NC and the no-data body.
        HttpURLConnection pull = request("/event/servlet/distributed/sendData?process=sData&adminBuild=" + build, null, null);
        assertEquals("NC", pull.getHeaderField("BCResult"));
        assertTrue(read(pull.getInputStream()).contains("No sData response"));

        // A build one lower, e.g. 12499 against 12500, is expected to give DOWN and no no-data
        // body.
        HttpURLConnection older = request("/event/servlet/distributed/sendData?process=sData&adminBuild=" + (Long.parseLong(build) - 1), null, null);
        assertEquals("DOWN", older.getHeaderField("BCResult"));
        assertFalse(read(older.getInputStream()).contains("No sData response"));
    }

    /** Job 50: a new row is announced to the admin server, which fetches it, and the sync pointer moves on. */
    @Test
    public void pushesChangesToAdminServer() throws Exception {
        // No ID is set; the row is found again only by its NAME.
        DataObject group = new WritableDataObject();
        Row row = new Row("HostGroup");
        row.set("NAME", "MSGroup8");
        group.addRow(row);
        DataAccess.add(group);

        // The fake fetches from the application while it answers the announce, so the fetched body
        // is in FETCHED before the announce gets its answer.
        new ManagedServerSyncRunner().run();

        assertTrue(FETCHED.toString(), FETCHED.toString().contains("MSGroup8"));
        // The HostGroup pointer row must have moved past 0 after the push.
        Row pointer = DataAccess.get("ASTableSyncInfo", new Criteria(Column.getColumn("ASTableSyncInfo", "TABLE_NAME"), "HostGroup", 0)).getFirstRow("ASTableSyncInfo");
        assertTrue(((Number) pointer.get("CRUNCHER_POINTER")).longValue() > 0);
    }

    /** Job 51: a device the admin server allocates is added on the managed server. */
    @Test
    public void addsDeviceAllocatedByAdminServer() throws Exception {
        // syncDeviceToMS needs a session, which a fresh sign-in provides here.
        String session = signIn();
        JSONObject answer = new JSONObject(read(request("/event/syncDeviceToMS", session, "operation=addDevice&request=" + URLEncoder.encode(
                "{\"CATEGORY_TYPE\":\"WORKGROUP\",\"CATEGORY_DETAILS\":{\"WORKGROUP_NAME\":\"WORKGROUP\"},\"DEVICE_LIST\":[{\"NAME\":\"ms-lab-8\",\"DNS_NAME\":\"ms-lab-8.lab.local\",\"DEVICE_TYPE\":\"Windows\",\"DEVICE_STATUS\":0,\"STATUS_ID\":1}]}",
                "UTF-8")).getInputStream()));
        // The answer is keyed by the STATUS_ID that was sent, 1, and that entry must carry status
        // code 0.
        assertEquals(0, answer.getJSONObject("response").getJSONObject("DEVICE_SYNC_RESPONSE").getJSONObject("1").getInt("STATUS_CODE"));
        assertNotNull(DataAccess.get("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_NAME"), "ms-lab-8", 0)).getFirstRow("Hosts"));
    }

    /** Job 56: the offline controller tells the admin server of a failed update; the start-up tool takes no argument. */
    @Test
    public void offlineControllerReportsFailedUpdate() throws Exception {
        // Runs in-process; the fake records its report under process 12.
        DistributedOfflineController.main(new String[] {"AUTO_UPDATE", "UNABLE_TO_UPDATE"});
        Map<String, String> report = CALLS.get("12");
        assertEquals("2", report.get("ERROR_TYPE"));
        // startID may arrive as a request header; the fake copies it into the recorded parameters,
        // where this assertion reads it.
        assertEquals(String.valueOf(START_ID), report.get("startID"));
    }

    /** The admin server's side of each call the managed server makes, and its call back for the changes. */
    private static void startAdminServer() throws Exception {
        // Port 0 lets the system choose a free port, which setUp reads back for enterprise.txt.
        adminServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        adminServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Query and form body are joined; with no query, the literal null segment has no '='
            // and is skipped, and a body value replaces a query value of the same name.
            Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery() + "&" + read(exchange.getRequestBody()));
            String answer = "";
            if (path.endsWith("/servlet/HSKeyAuthenticator")) {
                answer = AS_KEY.equals(params.get("HANDSHAKE_KEY")) ? "SUCCESS" : "FAILURE";
            } else if (path.endsWith("/servlet/excluded/distributed")) {
                String process = params.get("process");
                // A startID header is copied into the parameters so tests can read it like any
                // other parameter, and it overrides a parameter of the same name.
                if (exchange.getRequestHeaders().getFirst("startID") != null) {
                    params.put("startID", exchange.getRequestHeaders().getFirst("startID"));
                }
                CALLS.put(process, params);
                if ("6".equals(process)) {
                    // The header and the body both follow refuseRegistration as it stands at the
                    // moment of the call.
                    exchange.getResponseHeaders().add("REGISTER_RESPONSE", refuseRegistration ? "0" : "1");
                    answer = refuseRegistration ? "error=Duplicate start ID\n" : "server.startidrange=" + START_ID + "\nisCentralArchiveEnabled=false\n";
                } else if ("1".equals(process)) {
                    // The call back goes through request(), which targets port, this server's own
                    // web application, with the fake's key; its body is appended to FETCHED before
                    // STATUS_CODE 1 is returned.
                    HttpURLConnection fetch = request("/event/servlet/excluded/distributed?process=11&HANDSHAKE_KEY=" + AS_KEY, null, null);
                    FETCHED.append(read(fetch.getInputStream()));
                    exchange.getResponseHeaders().add("STATUS_CODE", "1");
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("SERVER_TYPE", "2");
            // A length of -1 tells HttpServer there is no body, which is the case for announces
            // and for paths matched by no case.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // A cached pool lets other calls be served while a handler is still waiting on its call
        // back.
        adminServer.setExecutor(Executors.newCachedThreadPool());
        adminServer.start();
    }

    /**
     * Reads the enterprise properties from the path that the managed-server code itself uses, so
     * the tests inspect the file as that code left it.
     */
    private static Properties enterprise() throws Exception {
        return DistributedSystemUtil.getPropertiesFromFile(DistributedSystemConstants.Files.Enterprise.PATH);
    }

    /**
     * Throws only an IOException subtype so the handler lambda can call it. Pairs without '=' or
     * with an empty name are skipped, and a value keeps everything after the first '='.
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
     * Form login as admin; only the name=value part before the first ';' of Set-Cookie is kept for
     * the Cookie header.
     */
    private static String signIn() throws Exception {
        HttpURLConnection login = request("/event/j_security_check", null, "j_username=admin&j_password=admin&domainName="
                + URLEncoder.encode("EventLog Authentication", "UTF-8") + "&AUTHRULE_NAME=Authenticator");
        String cookie = login.getHeaderField("Set-Cookie");
        assertNotNull(cookie);
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /**
     * Declares only IOException so the handler lambda can call it for the fetch. A null form makes
     * a GET and any other form a POST, redirects are not followed, and getResponseCode sends the
     * request before the connection is returned.
     */
    private static HttpURLConnection request(String path, String cookie, String form) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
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
