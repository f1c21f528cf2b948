/* Stand-in for the platform's server liveness check: probes the server's shutdown listener port on this machine. */
package com.zoho.net.handshake;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HandShakeUtil {

    /** System property holding the port the running server listens on for shutdown requests. */
    public static final String SHUTDOWN_PORT_PROPERTY = "shutdown.listener.port";

    /** True when something accepts connections on the shutdown listener port; false when no port is set. */
    public static boolean isServerListening() {
        Integer port = Integer.getInteger(SHUTDOWN_PORT_PROPERTY);
        if (port == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
