package com.calvodex.ela.webclient.ember.servlet.common;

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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Stream;

/**
 * The web application started once per test class in a home of its own (the settings of the
 * repository's home, a free web port), and the web client's session of the signed-in admin.
 */
public final class WebClientSession {

    /**
     * One WebService instance for the JVM; start creates and starts it, and stop stops and
     * destroys it.
     */
    private static final WebService WEB = new WebService();
    /**
     * Set by start and read by open to build every request URL.
     */
    private static int port;
    /**
     * The name=value part of the sign-in's Set-Cookie header, sent by post and get; null if the
     * admin sign-in was refused.
     */
    private static String cookie;
    private static Path home;

    private WebClientSession() {
    }

    /** Starts the web application and signs in as the product's admin. */
    public static Path start() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // generated connector can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        home = Files.createTempDirectory("webclient");
        File conf = Files.createDirectories(home.resolve("conf")).toFile();
        // Only the files present under home/conf are copied; dae/dae.properties needs its dae
        // directory created before the copy.
        for (String name : new String[] {"database_params.conf", "product.conf", "jaas.conf", "dae/dae.properties"}) {
            Path source = Paths.get("home", "conf", name);
            if (source.toFile().isFile()) {
                Files.createDirectories(conf.toPath().resolve(name).getParent());
                Files.copy(source, conf.toPath().resolve(name));
            }
        }
        // The connector listens on the chosen port on the loopback address only, and port -1 on
        // Server opens no shutdown port.
        Files.write(new File(conf, "server.xml").toPath(), ("<Server port=\"-1\" shutdown=\"SHUTDOWN\">"
                + "<Service name=\"Catalina\"><Connector port=\"" + port + "\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"/>"
                + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\"/></Engine>"
                + "</Service></Server>").getBytes(StandardCharsets.UTF_8));
        // a copy of the web application, as the support file is built under it
        Path webapp = Paths.get("src", "main", "webapp");
        // The copy goes to webapps/event, matching the /event prefix that open puts on every URL.
        Path event = home.resolve("webapps").resolve("event");
        try (Stream<Path> files = Files.walk(webapp)) {
            // Files.walk yields a directory before the entries under it, so each target directory
            // exists before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = event.resolve(webapp.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // Both properties are set before WEB.create, so they are in place when the service is
        // created and started.
        System.setProperty("server.home", home.toString());
        System.setProperty("server.dir", home.toString());
        WEB.create(null);
        WEB.start();
        // Sign-in needs the running server, and the cookie it returns is what the following get
        // sends.
        cookie = signIn("admin", "admin");
        // the main page keeps the signed-in user's id in the session, as the web client's first page does
        get("/servlet/ELAMainServlet", "");
        return home;
    }

    public static void stop() throws Exception {
        WEB.stop();
        WEB.destroy();
        Node.stopNode();
    }

    /** The session cookie of a form sign-in, or null when it is refused. */
    public static String signIn(String user, String password) throws Exception {
        // The form sign-in is posted without a cookie, and its redirect is not followed, so its
        // 302 status and Set-Cookie header stay readable.
        HttpURLConnection login = open("/j_security_check", null, "POST");
        send(login, "j_username=" + enc(user) + "&j_password=" + enc(password) + "&domainName=" + enc("EventLog Authentication")
                + "&AUTHRULE_NAME=Authenticator");
        String session = login.getHeaderField("Set-Cookie");
        // A refused sign-in is anything other than a 302 with a cookie; cookie attributes are cut
        // at the first ';', so "JSESSIONID=AB12; Path=/event" becomes "JSESSIONID=AB12".
        return login.getResponseCode() == 302 && session != null ? session.substring(0, session.indexOf(';')) : null;
    }

    /** POST of the form fields (name, value, ...) in the admin's session: the status, then the body. */
    public static String[] post(String path, String... fields) throws Exception {
        // The fields are sent as a form-encoded body under the admin's cookie.
        HttpURLConnection connection = open(path, cookie, "POST");
        send(connection, form(fields));
        return answer(connection);
    }

    public static String[] get(String path, String... fields) throws Exception {
        // The fields become a query string joined with '&' when the path already has '?':
        // get("/a?x=1", "y", "2") requests /a?x=1&y=2, while start's get with one empty field
        // gives "/servlet/ELAMainServlet?".
        return answer(open(path + (fields.length > 0 ? (path.contains("?") ? "&" : "?") + form(fields) : ""), cookie, "GET"));
    }

    /** A request of another program: no session, the given headers. */
    public static String[] call(String path, Map<String, String> headers) throws Exception {
        // A fresh connection without the session cookie, carrying only the headers given.
        HttpURLConnection connection = open(path, null, "GET");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return answer(connection);
    }

    private static String form(String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        // Fields are read in name, value pairs; the i + 1 bound drops a trailing name that has no
        // value.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.append(form.length() > 0 ? "&" : "").append(enc(fields[i])).append('=').append(enc(fields[i + 1]));
        }
        return form.toString();
    }

    private static HttpURLConnection open(String path, String session, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/event" + path).openConnection();
        // Redirects are left unfollowed, so 302 answers reach the caller as they are.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (session != null) {
            connection.setRequestProperty("Cookie", session);
        }
        return connection;
    }

    private static void send(HttpURLConnection connection, String form) throws Exception {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String[] answer(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        // From status 400 on, the body is in the error stream; getInputStream would throw an
        // IOException for such a status.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        // getErrorStream can be null when the answer has no body; the body is then the empty
        // string.
        if (in == null) {
            return new String[] {String.valueOf(code), ""};
        }
        // The \A delimiter (start of input) makes next return the whole stream as one token; an
        // empty stream has no token and gives "".
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new String[] {String.valueOf(code), scanner.hasNext() ? scanner.next() : ""};
        }
    }

    private static String enc(String value) throws Exception {
        // Form encoding of UTF-8 text, in which a space becomes '+'.
        return URLEncoder.encode(value, "UTF-8");
    }
}
