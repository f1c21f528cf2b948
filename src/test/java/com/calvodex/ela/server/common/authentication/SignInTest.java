package com.calvodex.ela.server.common.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.service.WebService;
import com.zoho.za.dae.elastic.Node;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web client signs in at /event/j_security_check as the product's built-in admin; the session
 * then reaches an emberAPI servlet, which refuses a request whose session nobody signed in.
 * Runs against the database of home/conf/database_params.conf.
 */
public class SignInTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final WebService WEB = new WebService();
    private static String oldHome;
    private static int port;

    @BeforeClass
    public static void setUp() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File conf = home.newFolder("conf");
        for (String name : new String[] {"database_params.conf", "product.conf", "jaas.conf"}) {
            Files.copy(Paths.get("home", "conf", name), conf.toPath().resolve(name));
        }
        Files.write(new File(conf, "server.xml").toPath(), ("<Server port=\"-1\" shutdown=\"SHUTDOWN\">"
                + "<Service name=\"Catalina\"><Connector port=\"" + port + "\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"/>"
                + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\"/></Engine>"
                + "</Service></Server>").getBytes(StandardCharsets.UTF_8));
        File webapps = home.newFolder("webapps");
        Files.createSymbolicLink(webapps.toPath().resolve("event"), Paths.get("src", "main", "webapp").toAbsolutePath());
        oldHome = System.setProperty("server.home", home.getRoot().getPath());
        WEB.create(null);
        WEB.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        WEB.stop();
        WEB.destroy();
        // the audit of a refused sign-in starts the search node under this home
        Node.stopNode();
        if (oldHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", oldHome);
        }
    }

    @Test
    public void signedInSessionGetsServerInfo() throws Exception {
        HttpURLConnection login = signIn("admin");
        assertEquals(302, login.getResponseCode());
        String session = login.getHeaderField("Set-Cookie");
        assertNotNull(session);

        HttpURLConnection info = serverInfo(session.substring(0, session.indexOf(';')));
        assertEquals(200, info.getResponseCode());
        assertTrue(read(info.getInputStream()).contains("JVM_INFORMATION"));
    }

    @Test
    public void sessionWithAWrongPasswordIsRefused() throws Exception {
        HttpURLConnection login = signIn("wrong-password");
        assertEquals(401, login.getResponseCode());
        String session = login.getHeaderField("Set-Cookie");

        HttpURLConnection info = serverInfo(session == null ? null : session.substring(0, session.indexOf(';')));
        assertEquals("true", info.getHeaderField("isLoginPage"));
        assertFalse(read(info.getInputStream()).contains("JVM_INFORMATION"));
    }

    private HttpURLConnection signIn(String password) throws Exception {
        return post("/event/j_security_check", null, "j_username=admin&j_password=" + password
                + "&domainName=" + URLEncoder.encode("EventLog Authentication", "UTF-8") + "&AUTHRULE_NAME=Authenticator");
    }

    private HttpURLConnection serverInfo(String cookie) throws Exception {
        return post("/event/emberAPI/GetServerInfo", cookie, "request=" + URLEncoder.encode("{\"OPERATION\":\"GET_JVM_DETAILS\"}", "UTF-8"));
    }

    private HttpURLConnection post(String path, String cookie, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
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

    private static String read(InputStream in) {
        if (in == null) {
            return "";
        }
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
