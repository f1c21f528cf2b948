/*
 * Starts the web application, the search node and the record pipeline under a temporary copy of
 * the home's conf directory, then drives the agent endpoints over HTTP the way an agent would.
 * register() runs once during setup and leaves the static state every test relies on: the RSA key
 * pair, the zip password, the session key and the session cookies held in the CookieManager. A
 * request takes the path sync → post → open → read: the command is wrapped in a JSON array,
 * encrypted with the session key and form-posted as the request parameter, and the reply is
 * decrypted unless it is already plain JSON. agentDevice caches the agent's device id, which
 * record, upload and found build on to push a zip of records and poll the search node until they
 * are indexed. The last test goes through a separate JSON intake endpoint that needs no
 * registration.
 */
package com.adventnet.sa.server.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.service.WebService;
import com.adventnet.sa.server.lc.RecordStore;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.serialize.Serializer;
import com.calvodex.itsf.common.security.EnDecryptionHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A remote collector agent, made as an agent does it over HTTP: registration, key exchange, session,
 * sync, upload of its zip of records; the zip queue indexes the records and the agent reads its
 * devices back. Runs the web application, the search node and the record pipeline under a copy of
 * the home's settings, against the database of home/conf/database_params.conf.
 */
public class AgentIntakeTest {

    /**
     * One timestamp per run keeps the agent name and zip name unique across runs against the same
     * database, and records are stamped one second before it.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final String AGENT = "agent-" + NOW;
    /**
     * Created and started in start(), stopped and destroyed in stop(); the servlets under server
     * only answer between the two.
     */
    private static final WebService WEB = new WebService();
    private static Path home;
    private static String server;
    private static KeyPair keys;
    private static String privateKey;
    private static String publicKey;
    /**
     * Cookies are only stored when read is called with keepCookies true, and only sent when open
     * is called with withSession true.
     */
    private static CookieManager cookies = new CookieManager();
    private static String sessionKey;
    private static String zipPassword;
    /**
     * Zero means not looked up yet; agentDevice fills it on its first successful lookup.
     */
    private static long deviceId;

    @BeforeClass
    public static void start() throws Exception {
        // The conf tree is copied so that the server.xml and dae.properties written below change
        // only this temporary home.
        home = Files.createTempDirectory("intake-home");
        FileUtils.copyDirectory(new File("home", "conf"), home.resolve("conf").toFile());
        int port;
        // Binding to port 0 lets the system pick a free port; the socket is closed at once so the
        // connector written below can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The shutdown port of -1 turns off the shutdown listener; the one connector listens on
        // loopback only, at the chosen port, and serves applications from the webapps directory.
        Files.write(home.resolve("conf/server.xml"), ("<Server port=\"-1\" shutdown=\"SHUTDOWN\">"
                + "<Service name=\"Catalina\"><Connector port=\"" + port + "\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"/>"
                + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\"/></Engine>"
                + "</Service></Server>").getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(home.resolve("conf/dae"));
        // The nanoTime in the cluster name keeps this node out of the cluster of any other test
        // run, and the port ranges bound where the node's transport and HTTP ports can land.
        Files.write(home.resolve("conf/dae/dae.properties"), ("node.transport.local.port=19300-19400\n"
                + "node.http.local.port=19200-19300\nbulk.concurrent_requests=0\ncluster.name=test-" + System.nanoTime() + "\n").getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(home.resolve("data"));
        Files.createDirectories(home.resolve("webapps"));
        // The link makes the source web application the "event" context, which is the /event/
        // prefix of server.
        Files.createSymbolicLink(home.resolve("webapps/event"), Paths.get("src", "main", "webapp").toAbsolutePath());
        // Both properties point at the temporary home and have to be set before the singletons
        // started below first read them.
        System.setProperty("server.home", home.toString());
        System.setProperty("server.dir", home.toString());
        server = "http://127.0.0.1:" + port + "/event/servlet/";
        // set by the log service at its start: from the licence category, which no licence names, and
        // from SystemConfigurations
        System.setProperty("isPremium", "true");
        System.setProperty("READ_AHEAD_LIMIT", "8192");
        // The order matters: the server details and the reloaded search settings come from the new
        // home before the node starts, and the node and record pipeline are up before the web
        // service accepts requests.
        ServerDetailsBean.getInstance();
        DAEUtils.reloadVariables();
        Node.startNode();
        RecordStore.getInstance().processRecord();
        WEB.create(null);
        WEB.start();
        // Both halves are sent or kept as Base64 of their standard encodings: the public key goes
        // to the server at registration, the private key opens what the server encrypts back to
        // the agent.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // Runs last, as it needs both the started web service and the key pair.
        register();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Shuts down in the reverse order of start, then removes the temporary home.
        WEB.stop();
        WEB.destroy();
        Node.stopNode();
        FileUtils.deleteQuietly(home.toFile());
    }

    /** Registration, then a session, as the agent makes them. */
    private static void register() throws Exception {
        JSONObject device = new JSONObject().put("NAME", AGENT).put("FQDN", AGENT).put("IPADDRESS", "127.0.0.1")
                .put("MACHINE_UUID", "uuid-" + AGENT).put("IS_LOCAL_COLLECTOR", 0).put("PRE_DNS_VERIFICATION", false).put("PLATFORM", "Windows");
        // Posted with withSession true so the cookies of the reply are kept for the session
        // request.
        JSONObject registered = new JSONObject(post("LCRegistrationServlet", new JSONObject().put("DEVICE_INFO", device).put("PUBLICKEYAGENT", publicKey).toString(), true));
        assertEquals(registered.toString(), 0, registered.getInt("STATUS_CODE"));
        JSONObject params = registered.getJSONObject("RESPONSE_PARAMS");
        // The server's symmetric key arrives encrypted with the agent's public key; once opened
        // with the private key it decrypts the UUID, the zip password and the server's public key.
        String key = EnDecryptionHandler.decrypt(params.getString("ENCRYPTEDKEY"), privateKey, EnDecryptionHandler.TYPE_RSA);
        String uuid = EnDecryptionHandler.decrypt(params.getString("UUID"), key);
        zipPassword = EnDecryptionHandler.decrypt(params.getString("ZIP_PASS"), key);
        String serverKey = EnDecryptionHandler.decrypt(params.getString("PUBLICKEYSERVER"), key);

        // A fresh random key for this one request: sent to the server under its RSA key, and used
        // to encrypt the UUID and the agent's public key.
        String sessionRequestKey = UUID.randomUUID().toString();
        JSONObject request = new JSONObject().put("UUID", EnDecryptionHandler.encrypt(uuid, sessionRequestKey))
                .put("ENCRYPTEDKEY", EnDecryptionHandler.encrypt(sessionRequestKey, serverKey, EnDecryptionHandler.TYPE_RSA))
                .put("PUBLICKEYAGENT", EnDecryptionHandler.encrypt(publicKey, sessionRequestKey));
        JSONObject session = new JSONObject(post("LCCreateSessionServlet", new JSONObject().put("REQUEST_PARAMS", request).toString(), true));
        assertEquals(session.toString(), 0, session.getInt("STATUS_CODE"));
        // The token comes back RSA-encrypted to the agent and becomes the symmetric key of every
        // later sync and upload.
        sessionKey = EnDecryptionHandler.decrypt(session.getJSONObject("RESPONSE_PARAMS").getString("SESSION_TOKEN"), privateKey, EnDecryptionHandler.TYPE_RSA);
    }

    /**
     * Sends one command as a one-element array; with withSession false no cookie is sent but the
     * body is still encrypted with sessionKey, so only the missing session differs. A reply that
     * starts with "{" is taken as plain JSON, anything else is decrypted with sessionKey.
     */
    private static JSONObject sync(JSONObject command, boolean withSession) throws Exception {
        String answer = post("LCDataSyncServlet", EnDecryptionHandler.encrypt(new JSONArray().put(command).toString(), sessionKey), withSession).trim();
        return new JSONObject(answer.startsWith("{") ? answer : EnDecryptionHandler.decrypt(answer, sessionKey));
    }

    /**
     * The request travels URL-encoded as the single form field "request", which also escapes the
     * +, / and = of Base64 text.
     */
    private static String post(String servlet, String request, boolean withSession) throws Exception {
        HttpURLConnection connection = open(servlet, withSession);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("request=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return read(connection, withSession);
    }

    private static HttpURLConnection open(String servlet, boolean withSession) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + servlet).openConnection();
        connection.setRequestMethod("POST");
        StringBuilder cookie = new StringBuilder();
        // Without a session this loops over an empty list, so no Cookie header is set.
        for (HttpCookie stored : withSession ? cookies.getCookieStore().get(new URI(server)) : new java.util.ArrayList<HttpCookie>()) {
            // Joins the stored cookies as "name=value; name=value".
            cookie.append(cookie.length() == 0 ? "" : "; ").append(stored.getName()).append('=').append(stored.getValue());
        }
        if (cookie.length() > 0) {
            connection.setRequestProperty("Cookie", cookie.toString());
        }
        return connection;
    }

    private static String read(HttpURLConnection connection, boolean keepCookies) throws Exception {
        if (keepCookies) {
            // getHeaderFields sends the request and waits for the reply headers, so the Set-Cookie
            // values are stored before the body is read.
            cookies.put(new URI(server), connection.getHeaderFields());
        }
        // getInputStream throws on an HTTP error status, so a failed request fails the test
        // instead of returning an error body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static long agentDevice() throws Exception {
        // The lookup runs once; if no device matches, deviceId stays 0 and the next call asks
        // again.
        if (deviceId == 0) {
            JSONObject all = sync(new JSONObject().put("TYPE", 3).put("VERSION", "1"), true);
            assertEquals(all.toString(), 0, all.getInt("STATUS_CODE"));
            // Devices in the sync reply are keyed by their id as a string, which is parsed into
            // the cached id.
            JSONObject devices = all.getJSONObject("RESPONSE_PARAMS").getJSONObject("DATA").getJSONObject("LOGCOLLECTIONINFO").getJSONObject("DEVICE");
            for (String id : devices.keySet()) {
                // The agent's device is found by its DNSNAME, which the test expects to equal the
                // NAME and FQDN sent at registration.
                if (AGENT.equals(devices.getJSONObject(id).getJSONObject("DEVICEIDENTITY").optString("DNSNAME"))) {
                    deviceId = Long.parseLong(id);
                }
            }
        }
        return deviceId;
    }

    /**
     * Packs one record under the Windows type; HOSTID ties it to the agent's device, so
     * agentDevice runs first and needs the session.
     */
    private static byte[] record(String message) throws Exception {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("HOSTNAME", AGENT);
        fields.put("HOSTID", agentDevice());
        fields.put("TIME", NOW - 1000);
        fields.put("EVENTID", "4625");
        fields.put("MESSAGE", message);
        Serializer serializer = new Serializer();
        serializer.packParsedData("Windows", fields);
        return serializer.getData();
    }

    /**
     * Polls up to 60 times, 250 ms apart (about 15 s), flushing the indexer and refreshing the
     * indices each time so new documents become searchable; returns the first non-zero count, or
     * 0.
     */
    private static long found(String text) throws Exception {
        long hits = 0;
        for (int i = 0; i < 60 && hits == 0; i++) {
            LogIndexer.flush();
            Node.getClient().admin().indices().prepareRefresh().get();
            hits = Node.getClient().prepareSearch("logs_*").setQuery(QueryBuilders.matchPhraseQuery("MSGFIELD", text)).get().getHits().getTotalHits();
            if (hits == 0) {
                Thread.sleep(250);
            }
        }
        return hits;
    }

    @Test
    public void registeredAgentSyncsItsDevicesOnlyInItsSession() throws Exception {
        // Also proves a sync within the session works, since the device id comes from one.
        assertTrue(agentDevice() > 0);
        // The same command without the session cookie; the test expects this status code instead
        // of the device data.
        JSONObject withoutSession = sync(new JSONObject().put("TYPE", 3), false);
        assertEquals(12295, withoutSession.getInt("STATUS_CODE"));
    }

    @Test
    public void uploadedZipOfRecordsIsIndexed() throws Exception {
        // The rawlogs file holds the two packed records back to back, with nothing between them.
        File rawlogs = home.resolve("rawlogs").toFile();
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        records.write(record("An account failed to log on. Account Name: nadia"));
        records.write(record("An account failed to log on. Account Name: omar"));
        Files.write(rawlogs.toPath(), records.toByteArray());
        File zip = home.resolve("logdata_" + NOW + ".zip").toFile();
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        // The zip is encrypted with the standard zip method under the password handed out at
        // registration.
        new ZipFile(zip, zipPassword.toCharArray()).addFile(rawlogs, parameters);
        // The digest is turned into a positive BigInteger (signum 1) and printed as hex padded to
        // 64 digits, so leading zero bytes are kept.
        String sha = String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip.toPath()))));

        // The file must be announced by name, size and hash before it is uploaded, and the reply
        // must permit it.
        JSONObject allowed = sync(new JSONObject().put("TYPE", 5).put("FILE_LIST", new JSONArray().put(
                new JSONObject().put("NAME", zip.getName()).put("SIZE", zip.length()).put("SHA256", sha))), true);
        assertEquals("PERMITTED", allowed.getJSONObject("UPLOAD_REQ_STATUS").getString("REQ_STATUS"));

        // The same bytes under a name that was never announced are expected to be refused; upload
        // copies the zip to that name first.
        assertEquals("NOTPERMITTED", upload(home.resolve("logdata_other.zip"), zip).getString("logdata_other.zip"));
        // Under its announced name the same zip is accepted, and each of its two records is
        // expected in the index exactly once.
        assertEquals("SUCCESS", upload(zip.toPath(), zip).getString(zip.getName()));
        assertEquals(1, found("nadia"));
        assertEquals(1, found("omar"));
    }

    /** A multipart upload of the file under the given name. */
    private static JSONObject upload(Path name, File content) throws Exception {
        // Copies the content only when the name does not exist yet; for the announced zip name and
        // content are the same file, so nothing is copied.
        if (!name.toFile().exists()) {
            Files.copy(content.toPath(), name);
        }
        String boundary = "----" + UUID.randomUUID();
        HttpURLConnection connection = open("LCDataUploadServlet", true);
        connection.setDoOutput(true);
        // The random boundary separates two parts: the encrypted request field with an empty
        // FILE_LIST, then the file under the given file name.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"request\"\r\n\r\n"
                    + EnDecryptionHandler.encrypt("[{\"FILE_LIST\":{}}]", sessionKey) + "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name.getFileName() + "\"\r\n"
                    + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The bytes sent are those of the file at name, which after the copy above match
            // content.
            out.write(Files.readAllBytes(name));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Cookies from the reply are kept; UPLOAD_STATUS maps each uploaded file name to its
        // status.
        return new JSONObject(read(connection, true)).getJSONObject("UPLOAD_STATUS");
    }

    @Test
    public void agentReadsItsDeviceListByCollectorId() throws Exception {
        long collectorId;
        // The collector id is the SLID of the agent device's row in HostDetails.
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement query = con.prepareStatement("SELECT SLID FROM HostDetails WHERE HOST_ID = ?")) {
            query.setLong(1, agentDevice());
            try (ResultSet rs = query.executeQuery()) {
                rs.next();
                collectorId = rs.getLong(1);
            }
        }
        // A plain request with no session cookie; the body is decrypted with CryptoUtil and must
        // name the agent.
        String xml = CryptoUtil.decrypt(read((HttpURLConnection) new URL(server + "HostDataServlet?slid=" + collectorId).openConnection(), false));
        assertTrue(xml, xml.contains(AGENT));
        // An id 1000 past the agent's collector id is expected to give an empty body.
        assertEquals("", read((HttpURLConnection) new URL(server + "HostDataServlet?slid=" + (collectorId + 1000)).openConnection(), false));
    }

    /**
     * Posts a JSON body to the operation named in mTCall; for status 400 and above the error
     * stream is read, so error replies are still parsed as JSON.
     */
    private static JSONObject intake(String operation, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "MEAsyncHttpLogCollectorAPI?mTCall=" + operation).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream stream = in) {
            return new JSONObject(new String(org.apache.commons.io.IOUtils.toByteArray(stream), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void integratedProductPostsItsLogs() throws Exception {
        // Integration returns the application key that later process calls must carry.
        JSONObject integrated = intake("integrate", new JSONObject().put("productName", "Unified Endpoint Management").put("deviceName", "uem-" + NOW));
        assertEquals(integrated.toString(), 200, integrated.getInt("status"));
        String key = integrated.getString("applicationKey");
        JSONArray data = new JSONArray().put(new JSONObject().put("eventTime", NOW).put("module", "Patch").put("remarks", "Patch deployment started by paula")
                .put("username", "paula").put("eventId", "701").put("priority", "info"));
        // With the issued key the data is accepted with 202; with an unknown key the same body is
        // expected to be refused with 400.
        assertEquals(202, intake("process", new JSONObject().put("productName", "Unified Endpoint Management").put("applicationKey", key).put("data", data)).getInt("status"));
        assertEquals(400, intake("process", new JSONObject().put("productName", "Unified Endpoint Management").put("applicationKey", "NOSUCHKEY0").put("data", data)).getInt("status"));
        // The same polling as found, but on RAWLOG, and the sleep drops to 0 once a hit is found
        // so the loop ends without waiting.
        long hits = 0;
        for (int i = 0; i < 60 && hits == 0; i++) {
            LogIndexer.flush();
            Node.getClient().admin().indices().prepareRefresh().get();
            hits = Node.getClient().prepareSearch("logs_*").setQuery(QueryBuilders.matchPhraseQuery("RAWLOG", "started by paula")).get().getHits().getTotalHits();
            Thread.sleep(hits == 0 ? 250 : 0);
        }
        assertEquals(1, hits);
    }
}
