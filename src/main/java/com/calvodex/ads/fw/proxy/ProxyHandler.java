/*
 * Reads, writes and probes the single proxy row of ADSProxySettings through DBHandler's
 * persistence object. getProxySettings turns every column into a string. testConnection only opens
 * a TCP socket to SERVER_NAME and PORT and sends no request through the proxy.
 */
package com.calvodex.ads.fw.proxy;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The HTTP proxy the server reaches the internet through: one row of ADSProxySettings
 * (SERVER_NAME, PORT, USER_NAME, PASSWORD).
 */
public class ProxyHandler {

    private static final Logger LOGGER = Logger.getLogger(ProxyHandler.class.getName());

    private static final String TABLE = "ADSProxySettings";
    private static final String[] PROXY_PARAMS = { "SERVER_NAME", "PORT", "USER_NAME", "PASSWORD" };
    /**
     * Connect timeout of the probe: ten seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * The stored settings, empty when no proxy is set.
     */
    public static JSONObject getProxySettings() {
        JSONObject settings = new JSONObject();
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
            // With no row the answer stays an empty object; with a row all four keys are present,
            // and a null column becomes "".
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(TABLE);
                for (String param : PROXY_PARAMS) {
                    Object value = row.get(param);
                    settings.put(param, value == null ? "" : String.valueOf(value));
                }
            }
        } catch (Exception e) {
            // A read failure is logged and answered the same way as an unset proxy, as an empty
            // object.
            LOGGER.log(Level.SEVERE, "Proxy settings could not be read", e);
        }
        return settings;
    }

    /**
     * Stores the settings; settings without a SERVER_NAME remove the proxy.
     */
    public static void setProxySettings(JSONObject proxySettings) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
        String serverName = proxySettings.optString("SERVER_NAME", "");
        // A blank or missing SERVER_NAME deletes every stored row, or does nothing when none is
        // stored.
        if (serverName.trim().isEmpty()) {
            if (!dataObject.isEmpty()) {
                dataObject.deleteRows(TABLE, (Criteria) null);
                DBHandler.getPersistenceObject().update(dataObject);
            }
            return;
        }
        Row row = dataObject.isEmpty() ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
        for (String param : PROXY_PARAMS) {
            // A key absent from the input clears that column rather than keeping the stored value;
            // present values are stored in their string form.
            row.set(param, proxySettings.has(param) ? String.valueOf(proxySettings.get(param)) : null);
        }
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        DBHandler.getPersistenceObject().update(dataObject);
    }

    /**
     * Checks that the proxy of the settings accepts connections; does nothing when the settings
     * name no proxy. An unknown host gives an UnknownHostException.
     */
    public static void testConnection(JSONObject proxySettings) throws Exception {
        String serverName = proxySettings == null ? "" : proxySettings.optString("SERVER_NAME", "");
        if (serverName.trim().isEmpty()) {
            return;
        }
        try (Socket socket = new Socket()) {
            // PORT must parse as an int, so a missing or non-numeric port gives
            // NumberFormatException. A refused or timed-out connection throws from connect, and
            // try-with-resources closes the socket either way.
            socket.connect(new InetSocketAddress(serverName.trim(), Integer.parseInt(proxySettings.optString("PORT", "").trim())), TIMEOUT_MILLIS);
        }
    }
}
