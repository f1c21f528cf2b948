/* Stand-in for the Maverick SSH client: an SSH connection handed on to jsch, authenticated by password. */
package com.maverick.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.maverick.ssh.components.SshPublicKey;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SshClient {

    private static final Logger LOGGER = Logger.getLogger(SshClient.class.getName());

    /** authenticate() results. */
    private static final int COMPLETE = 1;
    private static final int FAILED = 2;

    private static final int CONNECT_TIMEOUT = 30000;

    private final String host;
    private final int port;
    private final String username;
    private final HostKeyVerification hostKeyVerification;
    private Session session;

    SshClient(String host, int port, String username, HostKeyVerification hostKeyVerification) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.hostKeyVerification = hostKeyVerification;
    }

    /**
     * Connects and signs in with the password. Returns COMPLETE, or FAILED when the server
     * cannot be reached, its host key is not trusted or the password is refused; the client is
     * then not connected.
     */
    public int authenticate(PasswordAuthentication authentication) {
        disconnect();
        try {
            JSch jsch = new JSch();
            if (hostKeyVerification != null) {
                jsch.setHostKeyRepository(new VerifyingRepository());
            }
            Session newSession = jsch.getSession(username, host, port);
            newSession.setPassword(authentication.getPassword());
            newSession.setConfig("StrictHostKeyChecking", hostKeyVerification != null ? "yes" : "no");
            newSession.setConfig("PreferredAuthentications", "password");
            newSession.connect(CONNECT_TIMEOUT);
            session = newSession;
            return COMPLETE;
        } catch (JSchException e) {
            LOGGER.log(Level.INFO, "SSH authentication to " + host + ":" + port + " failed", e);
            return FAILED;
        }
    }

    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    public boolean isAuthenticated() {
        return isConnected();
    }

    /** A session channel; it opens on the server when a command or shell is started. */
    public SshSession openSessionChannel() {
        return new SshSession(session);
    }

    public SshSession openSessionChannel(ChannelAdapter listener) {
        SshSession sshSession = openSessionChannel();
        sshSession.addChannelEventListener(listener);
        return sshSession;
    }

    /** An open SFTP channel on this connection. */
    public ChannelSftp openSftpChannel() throws JSchException {
        if (!isConnected()) {
            throw new JSchException("Not connected to " + host);
        }
        ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect(CONNECT_TIMEOUT);
        return channel;
    }

    public void disconnect() {
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }

    /** Trusts a host key only when the HostKeyVerification accepts it. */
    private class VerifyingRepository implements HostKeyRepository {

        @Override
        public int check(String hostName, byte[] key) {
            SshPublicKey publicKey = new SshPublicKey() {
            };
            return hostKeyVerification.verifyHost(hostName, publicKey) ? OK : NOT_INCLUDED;
        }

        @Override
        public void add(HostKey hostkey, UserInfo ui) {
        }

        @Override
        public void remove(String hostName, String type) {
        }

        @Override
        public void remove(String hostName, String type, byte[] key) {
        }

        @Override
        public String getKnownHostsRepositoryID() {
            return "HostKeyVerification";
        }

        @Override
        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        @Override
        public HostKey[] getHostKey(String hostName, String type) {
            return new HostKey[0];
        }
    }
}
