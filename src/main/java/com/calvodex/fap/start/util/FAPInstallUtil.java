package com.calvodex.fap.start.util;

import com.calvodex.ads.fw.util.XMLHandler;

/**
 * The web server's ports as its conf/server.xml gives them: the HTTP connector is named
 * "WebServer", the HTTPS one "SSL" and the agents' HTTPS one "agentSSL".
 */
public final class FAPInstallUtil {

    static final String SERVER_XML = "server.xml";

    private FAPInstallUtil() {
    }

    /** The port of the named connector in the file (conf/server.xml when null); -1 when there is none. */
    static int getConnectorPort(String serverXml, String connectorName) {
        String port = new XMLHandler(serverXml == null ? SERVER_XML : serverXml).getConnectionSettings("name", connectorName, "port");
        return port == null ? -1 : Integer.parseInt(port.trim());
    }

    /**
     * The HTTP port of the file (conf/server.xml when null): the "WebServer" connector's, else the
     * first HTTP/1.1 connector's; 0 when there is none.
     */
    public static int getWebServerPort(String serverXml) {
        int port = getConnectorPort(serverXml, "WebServer");
        if (port == -1) {
            String first = new XMLHandler(serverXml == null ? SERVER_XML : serverXml).getConnectionSettings("protocol", "HTTP/1.1", "port");
            port = first == null ? 0 : Integer.parseInt(first.trim());
        }
        return port;
    }

    public static int getWebServerPort() {
        return getWebServerPort(null);
    }

    /** The HTTPS port, -1 when there is no "SSL" connector. */
    public static int getSSLPort() {
        return getConnectorPort(null, "SSL");
    }
}
