package com.calvodex.fap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.Starter;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;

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

    private static final String DOMAIN = "DataSecurityPlus Authentication";
    private static String oldHome;
    private static String base;
    private static String session;

    @BeforeClass
    public static void start() throws Exception {
        oldHome = System.getProperty("server.home");
        File home = new File("home-dsp").getCanonicalFile();
        new File(home, "logs").mkdirs();
        System.setProperty("server.home", home.getPath());
        Starter.loadSystemProperties();
        Element connector = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(home, "conf/server.xml")).getElementsByTagName("Connector").item(0);
        base = "http://127.0.0.1:" + connector.getAttribute("port");
        try (InputStream list = new FileInputStream(new File(home, "conf/services.conf"))) {
            Starter.startServices(new InputStreamReader(list, StandardCharsets.UTF_8));
        }
        session = signIn("admin", "admin");
    }

    @AfterClass
    public static void stop() {
        Starter.stopServices();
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
        HttpURLConnection wrong = post("/j_security_check", form("admin", "wrong"), null);
        assertEquals(401, wrong.getResponseCode());
    }

    @Test
    public void licenceInfoReachesTheSignedInAdministratorOnly() throws Exception {
        HttpURLConnection signedIn = get("/api/json/tabs/licenseInfo", session, null);
        assertEquals(200, signedIn.getResponseCode());
        JSONObject licence = new JSONObject(body(signedIn));
        assertEquals("fap.license.free_edition", licence.getString("licenseType"));
        assertTrue(licence.getBoolean("isFreeOrTrailVersion"));

        assertEquals("Invalid Params called", body(get("/api/json/tabs/licenseInfo", null, null)));
        assertEquals(404, get("/api/json/tabs/noSuchCall", session, null).getResponseCode());
    }

    @Test
    public void agentHandshakeChecksTheInstallationKey() throws Exception {
        HttpURLConnection alive = get("/api/agent/configuration/isCommunicationAlive", null, null);
        assertEquals("600", alive.getHeaderField("DspErrorCode"));

        String key = AgentServerAuthentication.getInstance().getAgentInstallationKey();
        assertNotNull(key);
        HttpURLConnection known = get("/api/agent/configuration/getAgentServerInfo", null,
                agentHeaders(key));
        assertEquals("600", known.getHeaderField("DspErrorCode"));
        assertTrue(new JSONObject(body(known)).has("error"));

        HttpURLConnection refused = get("/api/agent/configuration/getAgentServerInfo", null,
                agentHeaders("not-the-key"));
        assertEquals("605", refused.getHeaderField("DspErrorCode"));
    }

    @Test
    public void natStatusServletAnswers() throws Exception {
        assertEquals("NATServerRunning", body(get("/servlet/NATServerStatus", null, null)).trim());
    }

    private static Map<String, String> agentHeaders(String key) {
        java.util.HashMap<String, String> headers = new java.util.HashMap<String, String>();
        headers.put("AgentInstallationKey", key);
        headers.put("AgentName", "fs01");
        headers.put("DomainName", "corp.test");
        return headers;
    }

    private static String signIn(String user, String password) throws Exception {
        HttpURLConnection login = post("/j_security_check", form(user, password), null);
        assertEquals(302, login.getResponseCode());
        String cookie = login.getHeaderField("Set-Cookie");
        return cookie.substring(0, cookie.indexOf(';'));
    }

    private static String form(String user, String password) throws Exception {
        return "j_username=" + user + "&j_password=" + password + "&domainName=" + URLEncoder.encode(DOMAIN, "UTF-8")
                + "&AUTHRULE_NAME=Authenticator";
    }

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
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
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
}
