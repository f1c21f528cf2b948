/* Stand-in for the Maverick SSH channel: an open channel on an SSH connection. */
package com.maverick.ssh;

public interface SshChannel {

    boolean isClosed();

    void close();
}
