/*
 * Each test writes a minimal server.xml under a temporary home, with one HTTP/1.1 connector on a
 * free loopback port. It copies src/main/webapp into webapps/event, points server.home at that
 * home and starts a WebService. Requests then reach the KeepMeSignedIn servlet under the /event
 * path. tearDown stops and destroys the service and restores the previous server.home.
 */
package com.adventnet.mfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.service.WebService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServiceTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final WebService web = new WebService();
    private String oldHome;
    private int port;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port. The socket is closed so that the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File conf = home.newFolder("conf");
        // The shutdown port is -1, so no shutdown socket is opened, and only the test's connector
        // listens.
        Files.write(new File(conf, "server.xml").toPath(), ("<Server port=\"-1\" shutdown=\"SHUTDOWN\">"
                + "<Service name=\"Catalina\"><Connector port=\"" + port + "\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"/>"
                + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\"/></Engine>"
                + "</Service></Server>").getBytes(StandardCharsets.UTF_8));
        // The path is relative, so the test must run from the project root.
        Path webapp = Paths.get("src", "main", "webapp");
        Path target = home.getRoot().toPath().resolve("webapps").resolve("event");
        Files.createDirectories(target.getParent());
        try (Stream<Path> files = Files.walk(webapp)) {
            // Files.walk lists a directory before its contents, so each folder is created before
            // files are copied into it. The first path is webapp itself, which maps to target.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, target.resolve(webapp.relativize(file).toString()));
            }
        }
        // setProperty returns the previous value, which tearDown puts back or clears.
        oldHome = System.setProperty("server.home", home.getRoot().getPath());
        // create is called with a null DataObject, and then start.
        web.create(null);
        web.start();
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
        web.destroy();
        if (oldHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", oldHome);
        }
    }

    @Test
    public void requestReachesTheServletThroughTheFilter() throws Exception {
        HttpURLConnection signIn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/event/servlet/KeepMeSignedIn?KEEPME_SIGNEDIN_CREATE=true").openConnection();
        assertEquals(200, signIn.getResponseCode());
        // String.valueOf turns a missing header into "null", so the check fails with an assertion
        // rather than a NullPointerException.
        assertTrue(String.valueOf(signIn.getHeaderField("Set-Cookie")).startsWith("JSESSIONID="));

        // The same servlet path with a ";x=1" path parameter must answer 404.
        HttpURLConnection blocked = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/event/servlet/KeepMeSignedIn;x=1").openConnection();
        assertEquals(404, blocked.getResponseCode());
    }
}
