/* Stand-in for the Maverick SSH host key check: decides whether the server's key is trusted. */
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

public interface HostKeyVerification {

    boolean verifyHost(String hostname, SshPublicKey key);
}
