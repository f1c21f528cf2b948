/*
 * Formats one log entry, a map of field names to values, as a syslog line and sends it to the
 * profile's host by UDP or TCP. sendMessage drops entries less severe than the threshold and
 * builds the line through formatMessage, which writes the header and then calls formatFields or
 * formatCEF. It then hands the line to tcpSend or udpSend. TCP connections are kept per host and
 * port in the instance and shared by callers under one lock, while UDP opens a socket per line.
 * Exceptions are logged and reported as false.
 */
package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Forwards log entries to a syslog server (the FORWARDER_CLASS of a syslog log-forwarding
 * profile). The profile gives HOST, PORT and the params protocol (udp, default, or tcp), version
 * (RFC3164, default, RFC5424 or CEF), severity (the least severe level sent, 0-7; all when
 * absent), keyPrefix, keyValueSeparator (default "="), valueSuffix and hostNameSeparator, and the
 * cef* header values. An entry's SEVERITY may be a syslog number or name.
 */
public class SyslogForwarder {

    private static final Logger LOGGER = Logger.getLogger(SyslogForwarder.class.getName());

    /**
     * The array is indexed by syslog severity code, so position 3 is error, and parseSeverity
     * returns the index of the first name that matches.
     */
    static final String[] SEVERITY_NAMES = { "emergency", "alert", "critical", "error", "warning", "notice", "information", "debug" };

    /** The user-level facility. */
    static final int DEFAULT_FACILITY = 1;

    /**
     * Used as both the TCP connect timeout and the socket read timeout, in milliseconds.
     */
    static final int TIMEOUT_MILLIS = 10000;

    /**
     * Open TCP connections keyed by "host:port"; every access holds this map's lock, which also
     * makes all TCP sends of one forwarder run one at a time.
     */
    private final Map<String, Socket> tcpSockets = new HashMap<>();

    /**
     * Sends the entry when its severity passes the profile's; false when sending failed.
     */
    public boolean sendMessage(HashMap log, HashMap config) {
        try {
            int severity = getSeverity(log);
            String threshold = opt(config, "severity");
            // A higher number is less severe: with threshold "warning" (4), an entry of severity 6
            // is skipped. A skipped entry counts as handled and returns true, and a threshold that
            // parses to nothing known falls back to 7, which lets everything through.
            if (threshold != null && !threshold.isEmpty() && severity > parseSeverity(threshold, 7)) {
                return true;
            }
            String message = formatMessage(log, config);
            // Any protocol value other than tcp in some letter case, including no value, goes over
            // UDP.
            if ("tcp".equalsIgnoreCase(opt(config, "protocol"))) {
                return tcpSend(message, config);
            }
            return udpSend(message, config);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Log entry not forwarded", e);
            return false;
        }
    }

    /**
     * The syslog line of the entry in the profile's version.
     */
    public String formatMessage(HashMap log, HashMap config) {
        String version = opt(config, "version");
        int severity = getSeverity(log);
        // With facility 1 the priority is 8 plus the severity, so an error (3) gives "<11>".
        int priority = DEFAULT_FACILITY * 8 + severity;
        Date time = getTime(log);
        // The entry's HOSTNAME wins over the local host name, and the application name falls back
        // from SOURCE to PRODUCT_NAME to "ADS".
        String host = opt(log, "HOSTNAME") != null ? opt(log, "HOSTNAME") : getLocalHostName();
        String app = opt(log, "SOURCE") != null ? opt(log, "SOURCE") : opt(log, "PRODUCT_NAME") != null ? opt(log, "PRODUCT_NAME") : "ADS";
        // Versions are matched by prefix regardless of case, so "cef" also counts; any other
        // value, or none, gives the RFC3164 layout. A new SimpleDateFormat per call means no
        // formatter is shared between threads, and times are in the JVM's default time zone.
        if (version != null && version.toUpperCase(Locale.ENGLISH).startsWith("CEF")) {
            return "<" + priority + ">" + new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH).format(time) + " " + host + " " + formatCEF(log, config, severity);
        }
        StringBuilder line = new StringBuilder("<").append(priority).append(">");
        // RFC5424 header: version 1, an ISO timestamp with milliseconds and offset, host and app,
        // then "-" for process id, message id and structured data.
        if (version != null && version.toUpperCase(Locale.ENGLISH).startsWith("RFC5424")) {
            line.append("1 ").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH).format(time)).append(' ').append(host).append(' ').append(app)
                    .append(" - - - ");
        } else {
            // RFC3164 header: "<pri>Mmm dd HH:mm:ss host", then hostNameSeparator (a space by
            // default), the app and ": ".
            line.append(new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH).format(time)).append(' ').append(host)
                    .append(optDefault(config, "hostNameSeparator", " ")).append(app).append(": ");
        }
        line.append(formatFields(log, config));
        return line.toString();
    }

    /**
     * The entry's fields as key-value pairs in key order, without the header fields.
     */
    protected String formatFields(HashMap log, HashMap config) {
        String prefix = optDefault(config, "keyPrefix", "");
        String separator = optDefault(config, "keyValueSeparator", "=");
        String suffix = optDefault(config, "valueSuffix", "");
        StringBuilder fields = new StringBuilder();
        // Keys are made strings first so the TreeMap can sort keys of mixed types; two keys with
        // the same string form keep only one value. The sorted order makes the same entry give the
        // same line on every call.
        for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(stringKeys(log)).entrySet()) {
            String key = String.valueOf(entry.getKey());
            // HOSTNAME and TIME are already in the header, and null values are dropped rather than
            // written as "null". With the defaults, {USER=bob, SEVERITY=3, TIME=...} gives
            // "SEVERITY=3 USER=bob".
            if ("HOSTNAME".equals(key) || "TIME".equals(key) || entry.getValue() == null) {
                continue;
            }
            if (fields.length() > 0) {
                fields.append(' ');
            }
            fields.append(prefix).append(key).append(separator).append(clean(String.valueOf(entry.getValue()))).append(suffix);
        }
        return fields.toString();
    }

    protected String formatCEF(HashMap log, HashMap config, int severity) {
        StringBuilder cef = new StringBuilder("CEF:0|");
        cef.append(cefHeader(optDefault(config, "cefDeviceVendor", "Calvodex"))).append('|');
        cef.append(cefHeader(optDefault(config, "cefDeviceProduct", opt(log, "PRODUCT_NAME") != null ? opt(log, "PRODUCT_NAME") : "ADS"))).append('|');
        cef.append(cefHeader(optDefault(config, "cefDeviceVersion", "1.0"))).append('|');
        cef.append(cefHeader(optDefault(config, "cefDeviceEventClassId", opt(log, "EVENTID") != null ? opt(log, "EVENTID") : "0"))).append('|');
        cef.append(cefHeader(optDefault(config, "cefEventDescription", opt(log, "MESSAGE") != null ? opt(log, "MESSAGE") : "log"))).append('|');
        // Maps syslog severity 0-7 onto CEF 7-0: 0 gives 10-3=7, 3 gives 4 and 7 gives 0. A
        // cefSeverity in the profile replaces the computed value.
        cef.append(optDefault(config, "cefSeverity", String.valueOf(10 - Math.min(10, severity + 3)))).append('|');
        StringBuilder extension = new StringBuilder();
        for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(stringKeys(log)).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (extension.length() > 0) {
                extension.append(' ');
            }
            // Unlike formatFields, this loop writes every non-null key, HOSTNAME and TIME
            // included. Key characters outside letters, digits and underscore become "_", so "user
            // name" becomes "user_name". In values, backslash is escaped before "=" so that the
            // added escapes are not doubled.
            extension.append(String.valueOf(entry.getKey()).replaceAll("[^A-Za-z0-9_]", "_")).append('=')
                    .append(clean(String.valueOf(entry.getValue())).replace("\\", "\\\\").replace("=", "\\="));
        }
        return cef.append(extension).toString();
    }

    /**
     * Sends the line over TCP (newline framed), reusing the connection to the host and port.
     */
    protected boolean tcpSend(String message, HashMap config) throws IOException {
        String host = opt(config, "HOST");
        int port = Integer.parseInt(optDefault(config, "PORT", "514"));
        String key = host + ":" + port;
        byte[] bytes = (message + "\n").getBytes(StandardCharsets.UTF_8);
        // A send may reuse a socket left by an earlier call that the server has since closed,
        // which isClosed does not show because it reflects only a local close. The loop therefore
        // gives a failed write one retry on a new connection.
        synchronized (tcpSockets) {
            for (int attempt = 0; attempt < 2; attempt++) {
                Socket socket = tcpSockets.get(key);
                // A connect failure leaves the method straight away without the retry; only write
                // failures are retried.
                if (socket == null || socket.isClosed()) {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), TIMEOUT_MILLIS);
                    socket.setSoTimeout(TIMEOUT_MILLIS);
                    tcpSockets.put(key, socket);
                }
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(bytes);
                    out.flush();
                    return true;
                } catch (IOException e) {
                    // The broken socket is removed from the map before it is closed, so the next
                    // attempt connects anew.
                    tcpSockets.remove(key);
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        LOGGER.log(Level.FINEST, "Socket close failed", ignored);
                    }
                    // The second write failure goes up to sendMessage, which logs it and returns
                    // false.
                    if (attempt == 1) {
                        throw e;
                    }
                }
            }
        }
        return false;
    }

    protected boolean udpSend(String message, HashMap config) throws IOException {
        String host = opt(config, "HOST");
        int port = Integer.parseInt(optDefault(config, "PORT", "514"));
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // Each line is sent as one datagram without a newline; the socket is closed after the send
        // and no reply is awaited.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));
        }
        return true;
    }

    /**
     * The entry's syslog severity, 0 (emergency) to 7 (debug); 6 when absent or unknown.
     */
    static int getSeverity(Map<?, ?> log) {
        Object value = log.get("SEVERITY");
        return value == null ? 6 : parseSeverity(String.valueOf(value), 6);
    }

    static int parseSeverity(String value, int unknown) {
        String text = value.trim().toLowerCase(Locale.ENGLISH);
        try {
            int number = Integer.parseInt(text);
            // Numbers are clamped to 0-7, so -2 gives 0 and 12 gives 7.
            return number < 0 ? 0 : Math.min(number, 7);
        } catch (NumberFormatException e) {
            for (int i = 0; i < SEVERITY_NAMES.length; i++) {
                // A name matches when the text is a prefix of it, or when the text starts with the
                // name's first three letters; the first match in array order wins. For example,
                // "err", "error" and "errors" all give 3, "info" gives 6 and "warn" gives 4.
                if (SEVERITY_NAMES[i].startsWith(text) || text.startsWith(SEVERITY_NAMES[i].substring(0, 3))) {
                    return i;
                }
            }
            return unknown;
        }
    }

    static Date getTime(Map<?, ?> log) {
        Object time = log.get("TIME");
        if (time != null) {
            try {
                // TIME must be milliseconds since the epoch; any other text, or no TIME, gives the
                // current time.
                return new Date(Long.parseLong(String.valueOf(time)));
            } catch (NumberFormatException e) {
                LOGGER.log(Level.FINEST, "TIME is no epoch", e);
            }
        }
        return new Date();
    }

    static String getLocalHostName() {
        try {
            // Any failure to resolve the local host gives "localhost".
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> stringKeys(Map<?, ?> log) {
        // Builds a fresh map, so the caller's entry is never changed.
        Map<Object, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : log.entrySet()) {
            copy.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return copy;
    }

    private static String clean(String value) {
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    private static String cefHeader(String value) {
        // In CEF header fields, line breaks become spaces, then backslash and "|" are escaped,
        // backslash first.
        return clean(value).replace("\\", "\\\\").replace("|", "\\|");
    }

    static String opt(Map<?, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    static String optDefault(Map<?, ?> map, String key, String defaultValue) {
        String value = opt(map, key);
        // An empty value counts as absent, so an empty PORT becomes 514 and an empty
        // keyValueSeparator becomes "=".
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
