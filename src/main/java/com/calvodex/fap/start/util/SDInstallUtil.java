package com.calvodex.fap.start.util;

import com.calvodex.ads.fw.util.XMLHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * The web server's ports: those conf/server.xml gives (see {@link FAPInstallUtil}), those the
 * running server was started with, and changing them. A port change takes effect at the next
 * start. Port checks answer 0 when the port can be used, 1 when it is in use and 3 when it is out
 * of range.
 */
public final class SDInstallUtil {

    public static final int PORT_USABLE = 0;
    public static final int PORT_IN_USE = 1;
    public static final int PORT_OUT_OF_RANGE = 3;

    private static Integer startHttpPort;
    private static Integer startHttpsPort;

    private SDInstallUtil() {
    }

    public static int getWebServerPort() {
        return FAPInstallUtil.getWebServerPort();
    }

    public static int getSSLPort() {
        return FAPInstallUtil.getSSLPort();
    }

    /** The port of the agents' HTTPS connector ("agentSSL"), -1 when there is none. */
    public static int getAgentSSLPort() {
        return FAPInstallUtil.getConnectorPort(null, "agentSSL");
    }

    private static synchronized void readStartPorts() {
        if (startHttpPort == null) {
            startHttpPort = getWebServerPort();
            startHttpsPort = getSSLPort();
        }
    }

    /** The HTTP port the running server was started with. */
    public static int getCurrentHTTPPort() {
        readStartPorts();
        return startHttpPort;
    }

    /** The HTTPS port the running server was started with, -1 when it runs without HTTPS. */
    public static int getCurrentHTTPSPort() {
        readStartPorts();
        return startHttpsPort;
    }

    /** True when the running server serves HTTPS. */
    public static boolean runningSSLCheck() {
        return getCurrentHTTPSPort() > 0;
    }

    /** The port the running server is reached on: its HTTPS port when it serves HTTPS, else its HTTP port. */
    public static int getRunningPort() {
        return runningSSLCheck() ? getCurrentHTTPSPort() : getCurrentHTTPPort();
    }

    /** 0 when the port is free to listen on, 1 when something uses it, 3 when it is not a port number. */
    public static int isPortUsable(String port) {
        int portNumber;
        try {
            portNumber = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return PORT_OUT_OF_RANGE;
        }
        if (portNumber < 1 || portNumber > 65535) {
            return PORT_OUT_OF_RANGE;
        }
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(portNumber));
            return PORT_USABLE;
        } catch (IOException e) {
            return PORT_IN_USE;
        }
    }

    /** The HTTPS port that goes with the HTTP port when none is configured: the next one. */
    public static int getSSLPortForWebServerPort(int webServerPort) {
        return webServerPort + 1;
    }

    /** The first usable port from the one that goes with the HTTP port upward; 0 when none is. */
    public static int getAvailableSSLPort(int webServerPort) {
        for (int port = getSSLPortForWebServerPort(webServerPort); port <= 65535; port++) {
            if (port != webServerPort && isPortUsable(String.valueOf(port)) == PORT_USABLE) {
                return port;
            }
        }
        return 0;
    }

    /** Sets the HTTP connector's port in server.xml when the port is usable; gives the port check's answer. */
    public static int changeWebServerPort(int port) {
        return changeConnectorPort("WebServer", port);
    }

    /** Sets the HTTPS connector's port in server.xml when the port is usable; gives the port check's answer. */
    public static int changeSSLPort(int port) {
        return changeConnectorPort("SSL", port);
    }

    private static int changeConnectorPort(String connectorName, int port) {
        int usable = isPortUsable(String.valueOf(port));
        if (usable == PORT_USABLE) {
            XMLHandler serverXml = new XMLHandler(FAPInstallUtil.SERVER_XML);
            if (serverXml.updateConnectionSettings("name", connectorName, "port", String.valueOf(port))) {
                serverXml.writeToFile();
            }
        }
        return usable;
    }
}
