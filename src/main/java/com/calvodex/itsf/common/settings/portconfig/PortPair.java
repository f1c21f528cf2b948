package com.calvodex.itsf.common.settings.portconfig;

/**
 * A listener port and its protocol (UDP, TCP or TLS).
 */
public class PortPair {

    private final int port;
    private final String protocol;

    public PortPair(int port, String protocol) {
        this.port = port;
        this.protocol = protocol;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }
}
