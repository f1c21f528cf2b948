/*
 * Starts a complete web server in a temporary home and checks the table-data endpoint end to end.
 * The one-time setup copies three config files and writes a server.xml with a single connector on
 * a free local port. It links the webapp sources in as the "event" application, then brings up the
 * database and the search node, indexes one alert and logs in. The session cookie it keeps is sent
 * on every later request. Each test posts a JSON table request through tableData and post and
 * reads the parsed JSON reply; tearDown stops the servers and restores server.home.
 */
package com.calvodex.ads.fw.common.table.servlet;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.service.WebService;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.TestNode;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The signed-in administrator reads a UI table (the alert list, Table035) through
 * /event/RestAPI/WC/GetTableData; an unknown table is answered with the models' status 7427.
 * Runs against the database of home/conf/database_params.conf and the tests' search node.
 */
public class GetTableDataTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Fixed once per class run, so the alert's indexed time and the request window built in
     * tableData stay consistent with each other.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * Yields an id from 900000 to 999999 that varies with the clock, e.g. NOW ending in 12345
     * gives "912345"; the alert test matches rows on this id.
     */
    private static final String NOTIF_ID = String.valueOf(900000L + NOW % 100000L);
    private static final WebService WEB = new WebService();
    /**
     * Value of server.home before setUp changed it, or null if it was unset; tearDown uses it to
     * put the property back.
     */
    private static String oldHome;
    private static int port;
    /**
     * Only the name=value part of the login's Set-Cookie header, sent as the Cookie header by
     * tableData.
     */
    private static String session;

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 lets the operating system choose a free port; the socket is closed at once so the
        // server can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File conf = home.newFolder("conf");
        for (String name : new String[] {"database_params.conf", "product.conf", "jaas.conf"}) {
            Files.copy(Paths.get("home", "conf", name), conf.toPath().resolve(name));
        }
        // Port -1 on the Server element turns off the shutdown-command listener, and the connector
        // binds to the loopback address only.
        Files.write(new File(conf, "server.xml").toPath(), ("<Server port=\"-1\" shutdown=\"SHUTDOWN\">"
                + "<Service name=\"Catalina\"><Connector port=\"" + port + "\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"/>"
                + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\"/></Engine>"
                + "</Service></Server>").getBytes(StandardCharsets.UTF_8));
        File webapps = home.newFolder("webapps");
        // The link makes the application run directly from src/main/webapp under the context name
        // "event", which every request path starts with.
        Files.createSymbolicLink(webapps.toPath().resolve("event"), Paths.get("src", "main", "webapp").toAbsolutePath());
        // Opening and closing one connection makes an unreachable database fail setup before the
        // server is started.
        RelationalAPI.getInstance().getConnection().close();
        // The returned instance is discarded; only its creation happens here.
        ServerDetailsBean.getInstance();
        TestNode.start();
        // setProperty returns the earlier value, kept in oldHome for tearDown.
        oldHome = System.setProperty("server.home", home.getRoot().getPath());
        WEB.create(null);
        WEB.start();

        // An alert as NotificationHandler indexes it.
        JSONObject alert = new JSONObject().put("TIME", NOW - 1000).put("NF_ID", NOTIF_ID).put("NF_NAME", "Failed logons")
                .put("NF_TYPE", -1).put("STATE", 1).put("STATUS", 1).put("ALERTSEVERITY", "Critical").put("HOSTID", -1)
                .put("MESSAGE", "Details:sshd failed password for alice").put("UUID", UUID.randomUUID().toString());
        // ESID is the alert's UUID and notification id joined by "$".
        alert.put("ESID", alert.getString("UUID") + "$" + NOTIF_ID);
        // The index name is derived from the alert time, NOW - 1000, which lies inside the
        // one-minute window that tableData asks for.
        LogIndexer.indexRecord(LogIndexer.getIndexName(DAEUtils.IndexType.ALERTINDEX, "alerts_", NOW - 1000), alert.toString());
        // Refreshing makes the new record visible to searches before any test runs.
        TestNode.refresh();

        // No cookie is sent yet. post turns off redirect following, so the 302 answer and its
        // Set-Cookie header are seen here.
        HttpURLConnection login = post("/event/j_security_check", null, "j_username=admin&j_password=admin&domainName="
                + URLEncoder.encode("EventLog Authentication", "UTF-8") + "&AUTHRULE_NAME=Authenticator");
        assertEquals(302, login.getResponseCode());
        String cookie = login.getHeaderField("Set-Cookie");
        // Cuts the header at the first ';', dropping attributes such as Path; a header with no ';'
        // would make substring throw.
        session = cookie.substring(0, cookie.indexOf(';'));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The web server is stopped and destroyed before the search node it reads from is stopped.
        WEB.stop();
        WEB.destroy();
        TestNode.stop();
        // Clears the property when it had no earlier value, since setProperty does not accept
        // null.
        if (oldHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", oldHome);
        }
    }

    @Test
    public void adminReadsTheAlertList() throws Exception {
        // Status 0 is the success code this test expects.
        JSONObject list = tableData("Table035");
        assertEquals(0, list.getInt("STATUS_CODE"));
        JSONArray rows = list.getJSONArray("response");
        JSONObject found = null;
        // Scans every row and keeps the last one whose NF_ID column matches the indexed alert.
        for (int i = 0; i < rows.length(); i++) {
            if (NOTIF_ID.equals(rows.getJSONObject(i).optString("AlertTable_NF_ID"))) {
                found = rows.getJSONObject(i);
            }
        }
        assertEquals("Failed logons", found.get("AlertTable_NF_NAME"));
    }

    @Test
    public void unknownTableIsAnsweredWith7427() throws Exception {
        assertEquals(7427, tableData("NoSuchTable").getInt("STATUS_CODE"));
    }

    private static JSONObject tableData(String table) throws Exception {
        // The window from NOW - 60000 to NOW + 60000 contains the alert time NOW - 1000. The
        // request asks for one page of 25 rows from position 1 with an empty widget list.
        JSONObject request = new JSONObject().put("TABLE_NAME", table).put("PAGE_LENGTH", 25).put("STARTFROM", 1)
                .put("DATE", new JSONObject().put("startTime", NOW - 60000).put("endTime", NOW + 60000)).put("widgetData", new JSONArray());
        // The JSON request travels URL-encoded in the single form field "request", with the
        // session cookie attached.
        HttpURLConnection api = post("/event/RestAPI/WC/GetTableData?mTCall=getTableData", session,
                "request=" + URLEncoder.encode(request.toString(), "UTF-8"));
        assertEquals(200, api.getResponseCode());
        // With the \A delimiter, next() returns the whole body as one token; an empty body would
        // throw instead.
        try (Scanner scanner = new Scanner(api.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }

    private static HttpURLConnection post(String path, String cookie, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Keeps redirects visible to callers, which the login check relies on.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        // getOutputStream below opens the connection and sends the headers; callers read the
        // response code and body afterwards.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }
}
