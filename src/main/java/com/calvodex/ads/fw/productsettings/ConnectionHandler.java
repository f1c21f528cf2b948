package com.calvodex.ads.fw.productsettings;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The connection settings of the web server: the address it binds to (the address attribute of
 * the connectors in conf/server.xml, 0.0.0.0 for all) and the URL users reach it at (the product
 * parameter ACCESS_URL, else the server's own URL).
 */
public class ConnectionHandler {

    public static final String DEFAULT_BIND_ADDRESS = "0.0.0.0";

    /**
     * The address the web server's connector binds to (conf/server.xml), else 0.0.0.0 (all
     * addresses), which is also answered when server.xml cannot be read.
     */
    public static String getBindAddress() {
        File serverXml = new File(System.getProperty("server.home", "."), "conf" + File.separator + "server.xml");
        if (serverXml.isFile()) {
            try {
                Matcher connector = Pattern.compile("<Connector\\b[^>]*\\baddress\\s*=\\s*\"([^\"]+)\"").matcher(new String(Files.readAllBytes(serverXml.toPath()), "UTF-8"));
                if (connector.find()) {
                    return connector.group(1);
                }
            } catch (java.io.IOException e) {
                java.util.logging.Logger.getLogger(ConnectionHandler.class.getName()).log(java.util.logging.Level.WARNING, "Unable to read " + serverXml, e);
            }
        }
        return DEFAULT_BIND_ADDRESS;
    }

    /**
     * @throws IllegalStateException when no access URL is set and the server's details cannot be
     *                               read
     */
    public static String getAccessURL() {
        String accessUrl = CommonUtil.getProductParamValue("ACCESS_URL");
        if (accessUrl != null && !accessUrl.isEmpty()) {
            return accessUrl;
        }
        try {
            JSONObject server = CommonUtil.getServerDetails();
            return server.optString("PROTOCOL", "http") + "://" + server.getString("HOST_NAME") + (server.has("PORT") ? ":" + server.getString("PORT") : "");
        } catch (Exception e) {
            throw new IllegalStateException("The server's URL could not be read: " + e.getMessage(), e);
        }
    }

    /**
     * The IPv4 addresses of the interfaces that are up, loopback last, each as {SERVER_VALUE}.
     */
    public static JSONArray getIPAddresses() {
        JSONArray addresses = new JSONArray();
        JSONArray loopback = new JSONArray();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        (address.isLoopbackAddress() ? loopback : addresses).put(new JSONObject().put("SERVER_VALUE", address.getHostAddress()));
                    }
                }
            }
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(ConnectionHandler.class.getName()).log(java.util.logging.Level.WARNING, "Addresses could not be read", e);
        }
        for (int i = 0; i < loopback.length(); i++) {
            addresses.put(loopback.get(i));
        }
        return addresses;
    }
}
