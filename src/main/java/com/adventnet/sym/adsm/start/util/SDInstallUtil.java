package com.adventnet.sym.adsm.start.util;

import com.calvodex.ads.fw.util.XMLHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;

/**
 * The web server's installation settings, read from its server.xml (the default one of the
 * product when no file is given).
 */
public class SDInstallUtil {

    /** The file named, or the product's server.xml when no XML file is named (a server name passed back in). */
    static XMLHandler getServerXml(String serverXml) {
        return new XMLHandler(serverXml == null || !serverXml.toLowerCase().endsWith(".xml") ? "server.xml" : serverXml.replace('\\', '/'));
    }

    /** The HTTP port; the HTTPS port when the server only listens over HTTPS; 0 when none. */
    public static int getWebServerPort(String serverXml) {
        JSONObject details = getServerXml(serverXml).getConnectionDetails();
        return details.has("HTTP_PORT") ? details.getInt("HTTP_PORT") : details.optInt("HTTPS_PORT", 0);
    }

    /** The HTTPS port, 0 when there is no HTTPS connector. */
    public static int getSSLPort() {
        return getServerXml(null).getConnectionDetails().optInt("HTTPS_PORT", 0);
    }

    public static String getContextPathName(String serverXml) {
        return getServerXml(serverXml).getContextPath();
    }

    /** The alias the Host element gives the server, null when it has none. */
    public static String getAliasName(String serverXml) {
        return getServerXml(serverXml).getConnectionSettings("name", "localhost", "alias");
    }

    /** The name the server is reached by: the connector's address, else this host's name. */
    public static String getWebServerAddr(String serverXml) {
        String address = getServerXml(serverXml).getConnectionSettings("protocol", "HTTP/1.1", "address");
        if (address != null && !address.isEmpty()) {
            return address;
        }
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
