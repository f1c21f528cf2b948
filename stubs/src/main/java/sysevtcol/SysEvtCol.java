/* Stand-in for the native syslog collector (SysEvtCol) that runSEC.sh starts: it registers with the server as its local collector, takes its listener ports from the collector sync, receives syslog on them (UDP and TCP; TLS ports are not opened), has each sending device added through the sync and hands each message to the server's local listener as a serialized record. */
package sysevtcol;

import com.calvodex.ela.server.serialize.Serializer;
import com.calvodex.itsf.common.security.EnDecryptionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Options as LogCollectorProcess passes them: -fwport "sysPort evtPort orclPort", -webservername,
 * -webserverport and -webserversecure; the others are accepted and not used.
 */
public class SysEvtCol {

    private static final Logger LOGGER = Logger.getLogger(SysEvtCol.class.getName());
    private static final int FETCHALL = 3;
    private static final int FETCH = 4;
    private static final int AUTO_ADD_DEVICE = 9;
    private static final Pattern RFC3164 = Pattern.compile("^([A-Z][a-z]{2} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d) (\\S+) (.*)$", Pattern.DOTALL);
    private static final Pattern RFC5424 = Pattern.compile("^1 (\\S+) (\\S+) (\\S+) \\S+ \\S+ (?:-|\\[.*?\\]) ?(.*)$", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("^([^:\\[\\s]+)(?:\\[\\d+\\])?: ?(.*)$", Pattern.DOTALL);

    private final String server;
    private final int sysPort;
    private final KeyPair keys;
    private String sessionKey;
    private long markerId;
    private boolean tcpToServer;
    private final Map<String, Closeable> listeners = new HashMap<String, Closeable>();
    private final Map<String, Long> deviceIds = new ConcurrentHashMap<String, Long>();

    private interface Closeable {
        void close();
    }

    SysEvtCol(String server, int sysPort) throws Exception {
        this.server = server;
        this.sysPort = sysPort;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keys = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                options.put(args[i].substring(1), i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "true");
            }
        }
        String scheme = options.containsKey("webserversecure") ? "https" : "http";
        String server = scheme + "://" + options.getOrDefault("webservername", "localhost") + ":" + options.getOrDefault("webserverport", "8400") + "/event";
        int sysPort = Integer.parseInt(options.getOrDefault("fwport", "5000").trim().split("\\s+")[0]);
        // the server holds this process's input open: when the server ends, so does the collector
        Thread parent = new Thread(() -> {
            try {
                while (System.in.read() != -1) {
                }
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Input closed", e);
            }
            LOGGER.info("Server gone, collector stopping");
            System.exit(0);
        });
        parent.setDaemon(true);
        parent.start();
        CookieHandler.setDefault(new CookieManager());
        new SysEvtCol(server, sysPort).run();
    }

    void run() throws InterruptedException {
        while (true) {
            try {
                if (sessionKey == null) {
                    connect();
                    applyConfiguration(sync(new JSONObject().put("TYPE", FETCHALL).put("VERSION", "1")));
                }
                JSONObject changes = sync(new JSONObject().put("TYPE", FETCH).put("MARKER_ID", markerId));
                markerId = changes.optLong("MARKER_ID", markerId);
                Object data = changes.opt("DATA");
                if (data instanceof JSONArray && ((JSONArray) data).length() > 0) {
                    applyConfiguration(sync(new JSONObject().put("TYPE", FETCHALL).put("VERSION", "1")));
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Server not reached: {0}", e.toString());
                sessionKey = null;
            }
            Thread.sleep(10000);
        }
    }

    /** Registration as the server's local collector, then a session. */
    private void connect() throws Exception {
        String agentKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        String name = InetAddress.getLocalHost().getHostName();
        JSONObject device = new JSONObject().put("NAME", name).put("FQDN", InetAddress.getLocalHost().getCanonicalHostName())
                .put("IS_LOCAL_COLLECTOR", 1).put("PRE_DNS_VERIFICATION", false).put("PLATFORM", "Linux");
        JSONObject registered = post("LCRegistrationServlet", new JSONObject().put("DEVICE_INFO", device).put("PUBLICKEYAGENT", agentKey).toString());
        JSONObject params = check(registered).getJSONObject("RESPONSE_PARAMS");
        String key1 = EnDecryptionHandler.decrypt(params.getString("ENCRYPTEDKEY"), privateKey, EnDecryptionHandler.TYPE_RSA);
        String uuid = EnDecryptionHandler.decrypt(params.getString("UUID"), key1);
        String serverKey = EnDecryptionHandler.decrypt(params.getString("PUBLICKEYSERVER"), key1);
        String key2 = UUID.randomUUID().toString();
        JSONObject request = new JSONObject().put("UUID", EnDecryptionHandler.encrypt(uuid, key2))
                .put("ENCRYPTEDKEY", EnDecryptionHandler.encrypt(key2, serverKey, EnDecryptionHandler.TYPE_RSA))
                .put("PUBLICKEYAGENT", EnDecryptionHandler.encrypt(agentKey, key2));
        JSONObject session = check(post("LCCreateSessionServlet", new JSONObject().put("REQUEST_PARAMS", request).toString()));
        sessionKey = EnDecryptionHandler.decrypt(session.getJSONObject("RESPONSE_PARAMS").getString("SESSION_TOKEN"), privateKey, EnDecryptionHandler.TYPE_RSA);
        LOGGER.log(Level.INFO, "Registered as local collector {0}", name);
    }

    /** One command of the collector sync; the answer's RESPONSE_PARAMS. */
    private synchronized JSONObject sync(JSONObject command) throws Exception {
        String answer = postRaw("LCDataSyncServlet", EnDecryptionHandler.encrypt(new JSONArray().put(command).toString(), sessionKey));
        if (!answer.trim().startsWith("{")) {
            answer = EnDecryptionHandler.decrypt(answer.trim(), sessionKey);
        }
        JSONObject params = check(new JSONObject(answer)).optJSONObject("RESPONSE_PARAMS");
        return params == null ? new JSONObject() : params;
    }

    private static JSONObject check(JSONObject answer) throws IOException {
        if (answer.optInt("STATUS_CODE", 0) != 0) {
            throw new IOException("Status " + answer.optInt("STATUS_CODE") + " " + answer.optString("STATUS_MSG"));
        }
        return answer;
    }

    private JSONObject post(String servlet, String request) throws IOException {
        return new JSONObject(postRaw(servlet, request));
    }

    private String postRaw(String servlet, String request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/servlet/" + servlet).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("request=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    /** Opens the enabled UDP and TCP ports of the sync and closes the others. */
    private void applyConfiguration(JSONObject all) {
        markerId = all.optLong("MARKER_ID", markerId);
        JSONObject common = all.optJSONObject("DATA") == null ? null : all.getJSONObject("DATA").optJSONObject("LOGCOLLECTIONINFO");
        common = common == null ? new JSONObject() : common.optJSONObject("COMMON_DATA") == null ? new JSONObject() : common.getJSONObject("COMMON_DATA");
        JSONArray configs = common.optJSONArray("LC_CONFIG");
        for (int i = 0; configs != null && i < configs.length(); i++) {
            if ("SYSLOGSERVER_LOGTOJAVA".equals(configs.getJSONObject(i).optString("CONF_NAME"))) {
                tcpToServer = "TCP".equalsIgnoreCase(configs.getJSONObject(i).optString("CONF_VALUE"));
            }
        }
        Map<String, JSONObject> wanted = new LinkedHashMap<String, JSONObject>();
        JSONArray ports = common.optJSONArray("SYSLOGPORT");
        for (int i = 0; ports != null && i < ports.length(); i++) {
            JSONObject port = ports.getJSONObject(i);
            String protocol = port.optString("PROTOCOL");
            if (port.optBoolean("ENABLED") && ("UDP".equalsIgnoreCase(protocol) || "TCP".equalsIgnoreCase(protocol))
                    && "SYSLOG".equalsIgnoreCase(port.optString("APPLICATION_PROTOCOL", "SYSLOG"))) {
                wanted.put(protocol.toUpperCase(Locale.ENGLISH) + "/" + port.getInt("PORT"), port);
            }
        }
        for (String open : listeners.keySet().toArray(new String[0])) {
            if (!wanted.containsKey(open)) {
                listeners.remove(open).close();
                LOGGER.log(Level.INFO, "Stopped listening on {0}", open);
            }
        }
        for (Map.Entry<String, JSONObject> port : wanted.entrySet()) {
            if (!listeners.containsKey(port.getKey())) {
                try {
                    listeners.put(port.getKey(), listen(port.getValue().optString("PROTOCOL").toUpperCase(Locale.ENGLISH), port.getValue().getInt("PORT")));
                    LOGGER.log(Level.INFO, "Listening for syslog on {0}", port.getKey());
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Cannot listen on {0}: {1}", new Object[]{port.getKey(), e.toString()});
                }
            }
        }
    }

    private Closeable listen(final String protocol, final int port) throws IOException {
        if ("UDP".equals(protocol)) {
            final DatagramSocket socket = new DatagramSocket(port);
            start(() -> {
                byte[] buffer = new byte[65535];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        receive(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet.getAddress(), protocol, port);
                    } catch (IOException e) {
                        LOGGER.log(Level.FINE, "UDP receive ended", e);
                    }
                }
            });
            return socket::close;
        }
        final ServerSocket server = new ServerSocket(port);
        start(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    start(() -> {
                        try (BufferedReader lines = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                            for (String line; (line = lines.readLine()) != null;) {
                                receive(line, client.getInetAddress(), protocol, port);
                            }
                        } catch (IOException e) {
                            LOGGER.log(Level.FINE, "TCP connection ended", e);
                        }
                    });
                } catch (IOException e) {
                    LOGGER.log(Level.FINE, "TCP accept ended", e);
                }
            }
        });
        return () -> {
            try {
                server.close();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Close failed", e);
            }
        };
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** Splits one syslog message (RFC 3164 or 5424) and hands it to the local listener. */
    void receive(String message, InetAddress sender, String protocol, int port) {
        message = message.trim();
        int facility = 1;
        int severity = 5;
        Matcher pri = Pattern.compile("^<(\\d{1,3})>(.*)$", Pattern.DOTALL).matcher(message);
        if (pri.matches()) {
            facility = Integer.parseInt(pri.group(1)) / 8;
            severity = Integer.parseInt(pri.group(1)) % 8;
            message = pri.group(2);
        }
        long time = System.currentTimeMillis();
        String host = sender.getHostAddress();
        Matcher header = RFC5424.matcher(message);
        if (header.matches()) {
            time = parseTime(header.group(1), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", time);
            host = "-".equals(header.group(2)) ? host : header.group(2);
            message = ("-".equals(header.group(3)) ? "" : header.group(3) + ": ") + header.group(4);
        } else if ((header = RFC3164.matcher(message)).matches()) {
            time = parseTime(header.group(1), "MMM d HH:mm:ss", null, time);
            host = header.group(2);
            message = header.group(3);
        }
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("HOSTNAME", host);
        Long hostId = deviceId(host, protocol, port);
        if (hostId != null) {
            fields.put("HOSTID", hostId);
        }
        fields.put("TIME", time);
        fields.put("SEVERITY", severity);
        fields.put("FACILITY", facility);
        Matcher tag = TAG.matcher(message);
        if (tag.matches()) {
            fields.put("SOURCE", tag.group(1));
            message = tag.group(2);
        }
        fields.put("MESSAGE", message);
        Serializer record = new Serializer();
        record.packParsedData("Unix", fields);
        try {
            byte[] data = record.getData();
            InetAddress local = InetAddress.getByName("localhost");
            if (tcpToServer) {
                try (Socket socket = new Socket(local, sysPort)) {
                    socket.getOutputStream().write(data);
                }
            } else {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(new DatagramPacket(data, data.length, local, sysPort));
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Record not handed on: {0}", e.toString());
        }
    }

    /** The id of the sending device, which the server adds on its first message. */
    private Long deviceId(String host, String protocol, int port) {
        Long id = deviceIds.get(host);
        if (id == null && sessionKey != null) {
            try {
                JSONObject identity = new JSONObject().put("FQDN", host).put("DNSNAME", host).put("TYPE", "Unix")
                        .put("SYSLOGPORT", String.valueOf(port)).put("SYSLOGPROTOCOL", protocol);
                JSONObject added = sync(new JSONObject().put("TYPE", AUTO_ADD_DEVICE)
                        .put("DATA", new JSONObject().put("LOGCOLLECTIONINFO", new JSONObject().put("DEVICE", new JSONObject().put("DEVICEIDENTITY", identity)))));
                if (added.has("DEVICE_ID")) {
                    id = added.getLong("DEVICE_ID");
                    deviceIds.put(host, id);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Device {0} not added: {1}", new Object[]{host, e.toString()});
            }
        }
        return id;
    }

    private static long parseTime(String text, String format, String otherFormat, long fallback) {
        for (String pattern : new String[]{format, otherFormat}) {
            if (pattern == null) {
                continue;
            }
            try {
                Date date = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text.replaceAll("\\s+", " "));
                if (!pattern.startsWith("yyyy")) {
                    Calendar parsed = Calendar.getInstance();
                    parsed.setTime(date);
                    parsed.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                    return parsed.getTimeInMillis();
                }
                return date.getTime();
            } catch (java.text.ParseException e) {
                LOGGER.log(Level.FINE, "Time not read", e);
            }
        }
        return fallback;
    }
}
