/* Stand-in for the Maverick SSH socket transport: the address of the SSH server; the connection itself is made by jsch. */
package com.sshtools.net;

public class SocketTransport {

    private final String host;
    private final int port;

    public SocketTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
