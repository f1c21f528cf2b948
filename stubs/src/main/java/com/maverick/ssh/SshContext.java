/* Stand-in for the Maverick SSH protocol context: carries the host key verification to use. */
package com.maverick.ssh;

public class SshContext {

    private HostKeyVerification hostKeyVerification;

    public void setHostKeyVerification(HostKeyVerification hostKeyVerification) {
        this.hostKeyVerification = hostKeyVerification;
    }

    HostKeyVerification getHostKeyVerification() {
        return hostKeyVerification;
    }
}
