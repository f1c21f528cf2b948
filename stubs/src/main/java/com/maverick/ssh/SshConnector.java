/* Stand-in for the Maverick SSH connector: creates SSH clients that hand on to jsch. */
package com.maverick.ssh;

import com.sshtools.net.SocketTransport;

public class SshConnector {

    private final SshContext context = new SshContext();

    public static SshConnector createInstance() {
        return new SshConnector();
    }

    /** The context used for SSH2, the only version spoken. */
    public SshContext getContext(int version) {
        return context;
    }

    /** The connection is made when the client authenticates. */
    public SshClient connect(SocketTransport transport, String username, boolean buffered) {
        return new SshClient(transport.getHost(), transport.getPort(), username, context.getHostKeyVerification());
    }
}
