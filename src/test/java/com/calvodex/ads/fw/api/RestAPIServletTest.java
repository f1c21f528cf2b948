/*
 * Starts the web service on a free loopback port, with a temporary server.home that holds copied
 * configs and a generated server.xml. The webapp is linked in from the source tree. Tests post
 * forms with HttpURLConnection: a form login, then an API call with the session cookie, and an
 * unknown API call without one. Set-up order matters: the port must be known before server.xml is
 * written, and server.home must point at the new home before the service is created.
 */
package com.calvodex.ads.fw.api;

import static org.junit.Assert.assertEquals;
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
 * The web client's /event/RestAPI/WC/&lt;Api&gt;?mTCall=&lt;method&gt; reaches the API class through
 * the product's API table and authorization; an unknown API is answered with its error code.
 * Runs against the database of home/conf/database_params.conf.
 */
public class RestAPIServletTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final WebService WEB = new WebService();
    private static String oldHome;
    private static int port;

    @BeforeClass
    public static void setUp() throws Exception {
        // Opening a socket on port 0 picks a free port, which is released again before the
        // connector binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File conf = home.newFolder("conf");
        // The copied configs are read from the repository's home/conf, relative to the working
        // directory.
        for (String name : new String[] {"database_params.conf", "product.conf", "jaas.conf"}) {
            Files.copy(Paths.get("home", "conf", name), conf.toPath().resolve(name));
        }
        Files.write(new File(conf, "server.xml").toPath(), ("<Server port=\"-1\" shutdown=\"SHUTDOWN\">"
                + "<Service name=\"Catalina\"><Connector port=\"" + port + "\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"/>"
                + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\"/></Engine>"
                + "</Service></Server>").getBytes(StandardCharsets.UTF_8));
        File webapps = home.newFolder("webapps");
        // The source webapp folder is linked in as webapps/event, so it is served under /event.
        Files.createSymbolicLink(webapps.toPath().resolve("event"), Paths.get("src", "main", "webapp").toAbsolutePath());
        // setProperty returns the previous value, which tearDown puts back.
        oldHome = System.setProperty("server.home", home.getRoot().getPath());
        WEB.create(null);
        WEB.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        WEB.stop();
        WEB.destroy();
        // The Node is stopped as well, so the class leaves nothing running.
        Node.stopNode();
        if (oldHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", oldHome);
        }
    }

    @Test
    public void signedInAdminGetsTheAnswerOfTheAPI() throws Exception {
        HttpURLConnection login = post("/event/j_security_check", null, "j_username=admin&j_password=admin&domainName="
                + URLEncoder.encode("EventLog Authentication", "UTF-8") + "&AUTHRULE_NAME=Authenticator");
        // A successful login answers with a 302 redirect, which is seen only because redirects are
        // not followed.
        assertEquals(302, login.getResponseCode());
        String session = login.getHeaderField("Set-Cookie");

        // Only the part before the first ';' is kept, which drops the cookie attributes and leaves
        // name=value.
        HttpURLConnection api = post("/event/RestAPI/WC/AnalysisDetailsAPI?mTCall=isAnalysisDataAvailable", session.substring(0, session.indexOf(';')), "");
        assertEquals(200, api.getResponseCode());
        assertTrue(read(api.getInputStream()).contains("ANALYSIS_DATA"));
    }

    @Test
    public void unknownAPIIsAnsweredWithItsErrorCode() throws Exception {
        // No cookie is sent, and the answer must still be the unknown-API error, not a login
        // redirect.
        HttpURLConnection api = post("/event/RestAPI/WC/NoSuchAPI?mTCall=get", null, "");
        assertEquals(404, api.getResponseCode());
        // A 4xx answer's body is on the error stream, not the input stream.
        assertTrue(read(api.getErrorStream()).contains(RestAPIErrorHandlerImpl.API_NOT_FOUND));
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
        // The body is written here, and reading the response code afterwards completes the
        // request.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String read(InputStream in) {
        // The \A delimiter makes the whole stream one token, and an empty stream gives "".
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
