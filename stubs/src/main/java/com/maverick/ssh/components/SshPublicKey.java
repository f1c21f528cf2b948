/* Stand-in for the Maverick SSH host public key handed to HostKeyVerification. */
package com.maverick.ssh.components;

public interface SshPublicKey {
}
