package com.adventnet.sa.server.imp;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.net.SocketTransport;
import com.sshtools.sftp.SftpClient;

import java.io.IOException;

/**
 * Opens SFTP sessions to the devices logs are read from (SSH port 22, password login). Devices
 * are reached by the names the administrator configured, so their host keys are accepted.
 */
public class SFTPUtil {

    static final int SSH_PORT = 22;

    public static SftpClient getSFTPClient(String host, String userName, String password, boolean buffered) throws Exception {
        SshConnector connector = SshConnector.createInstance();
        connector.getContext(2).setHostKeyVerification(new HostKeyVerification() {
            @Override
            public boolean verifyHost(String hostname, SshPublicKey key) {
                return true;
            }
        });
        SshClient client = connector.connect(new SocketTransport(host, SSH_PORT), userName, buffered);
        PasswordAuthentication authentication = new PasswordAuthentication();
        authentication.setPassword(password);
        if (client.authenticate(authentication) != 1 || !client.isAuthenticated()) {
            client.disconnect();
            throw new IOException("Login of " + userName + " to " + host + " failed");
        }
        return new SftpClient(client);
    }
}
