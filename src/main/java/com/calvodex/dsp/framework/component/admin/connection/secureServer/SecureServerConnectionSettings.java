package com.calvodex.dsp.framework.component.admin.connection.secureServer;

import com.calvodex.dsp.framework.component.admin.connection.ConnectionConstants;
import com.calvodex.fap.start.util.SDInstallUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The connection to the secure gateway (the forwarding server in front of this server), whose
 * host and port are the stored NAT settings. Requests carry the gateway key (sgskey) and the
 * other parameters as request headers.
 */
public final class SecureServerConnectionSettings {

    private static final Logger LOGGER = Logger.getLogger("AdminLogger");
    private static final SecureServerConnectionSettings INSTANCE = new SecureServerConnectionSettings();
    private static final int TIMEOUT_MILLIS = 15000;

    private SecureServerConnectionSettings() {
    }

    public static SecureServerConnectionSettings getInstance() {
        return INSTANCE;
    }

    /**
     * The body of the gateway's answer to a request for the path at https://server:port, each
     * parameter sent as a request header; the body is read whatever the status.
     */
    public static String getResponseFromServer(String server, String port, String path, JSONObject parameters) throws Exception {
        URL url = new URL("https", server, Integer.parseInt(port.trim()), path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (parameters != null) {
            Iterator<String> keys = parameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                connection.setRequestProperty(key, String.valueOf(parameters.get(key)));
            }
        }
        try {
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return "";
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The headers that authenticate this server to the gateway: {sgskey}. */
    public JSONObject getAuthParamForRequestHeader() {
        JSONObject parameters = new JSONObject();
        String key = SecureServerConnectionUtil.getSGSkeyFromDB();
        if (key != null) {
            parameters.put(ConnectionConstants.SGS_KEY, key);
        }
        return parameters;
    }

    /**
     * Sends the gateway this server's name and HTTPS port, when a gateway is configured, and
     * records the time; false when none is configured or the gateway could not be reached.
     */
    public boolean syncSecureServerConfiguration() {
        if (!SecureServerConnectionUtil.isnatSaved()) {
            return false;
        }
        try {
            JSONObject parameters = getAuthParamForRequestHeader();
            int sslPort = SDInstallUtil.getSSLPort();
            if (sslPort == -1) {
                sslPort = SDInstallUtil.getAvailableSSLPort(SDInstallUtil.getWebServerPort());
            }
            parameters.put(ConnectionConstants.SERVERFQDN, InetAddress.getLocalHost().getHostName());
            parameters.put(ConnectionConstants.SSL_PORT_NO, Integer.toString(sslPort));
            String result = getResponseFromServer(SecureServerConnectionUtil.getNatServerFromDB(), SecureServerConnectionUtil.getNatPortFromDB(),
                    ConnectionConstants.SYNCSECURESERVERURL, parameters);
            LOGGER.log(Level.INFO, "Secure server sync result: {0}", result);
            SecureServerConnectionUtil.updateSecureServerSyncTime();
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not sync the secure server", ex);
            return false;
        }
    }

    /**
     * Asks the configured gateway for its status: {ERROR, MESSAGE, isForwardingServerRunning}.
     * The gateway answers JSON; its "status" tells whether it forwards.
     */
    public HashMap<Object, Object> checkStatusForSecureServer() {
        HashMap<Object, Object> result = new HashMap<Object, Object>();
        result.put(ConnectionConstants.ERROR, ConnectionConstants.FALSE);
        result.put(ConnectionConstants.IS_FORWARDINGSERVER_RUNNING, ConnectionConstants.FALSE);
        if (!SecureServerConnectionUtil.isnatSaved()) {
            result.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
            result.put(ConnectionConstants.MESSAGE, "dsp.admin.secure_server.not_configured");
            return result;
        }
        try {
            String answer = getResponseFromServer(SecureServerConnectionUtil.getNatServerFromDB(), SecureServerConnectionUtil.getNatPortFromDB(),
                    ConnectionConstants.GETSTATUSURL, getAuthParamForRequestHeader());
            JSONObject status = new JSONObject(answer.isEmpty() ? "{}" : answer);
            boolean running = status.optBoolean(ConnectionConstants.STATUS, false);
            result.put(ConnectionConstants.IS_FORWARDINGSERVER_RUNNING, running);
            result.put(ConnectionConstants.MESSAGE, running ? "dsp.admin.secure_server.running" : "dsp.admin.secure_server.not_running");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Secure server not reachable", ex);
            result.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
            result.put(ConnectionConstants.MESSAGE, ex.getMessage());
        }
        return result;
    }

    /** Stores whether the gateway serves the web console (isUIEnable) and syncs it: {ERROR, MESSAGE}. */
    public HashMap<Object, Object> saveSecureServerSettings(JSONObject settings) {
        HashMap<Object, Object> result = new HashMap<Object, Object>();
        try {
            SecureServerConnectionUtil.handleUIEnable(settings.optBoolean(ConnectionConstants.ISUIENABLE, false));
            syncSecureServerConfiguration();
            result.put(ConnectionConstants.ERROR, ConnectionConstants.FALSE);
            result.put(ConnectionConstants.MESSAGE, "dsp.admin.secure_server.settings_saved");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not save the secure server settings", ex);
            result.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
            result.put(ConnectionConstants.MESSAGE, ex.getMessage());
        }
        return result;
    }
}
