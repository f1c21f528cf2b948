/*
 * Wraps one JSch SSH session that logs in with a user name and password. Through it, the class
 * runs remote commands and uploads files over SFTP. connect must be called before executeCommand
 * or copyToRemoteHost, because both open channels on the session that connect creates. Each
 * operation opens its own channel and closes it when done, while the session stays open until
 * disconnect. A 60-second limit applies to the session socket and to every connect.
 */
package com.calvodex.ads.fw.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One SSH session to a remote host with a password login: runs commands and copies files over
 * SFTP.
 */
public class SSHConnectionProvider {

    private static final Logger LOGGER = Logger.getLogger(SSHConnectionProvider.class.getName());
    /**
     * This value, in milliseconds, serves as both the socket read timeout and the connect timeout
     * for the session and its channels.
     */
    private static final int TIMEOUT = 60000;

    private final String host;
    private final String userName;
    private final String password;
    private final int port;
    /**
     * Null until connect; disconnect sets it back to null.
     */
    private Session session = null;

    /** The exit status, standard output and standard error of a command. */
    public static class SSHCommandOutput {

        /**
         * The remote exit status; JSch reports -1 while the channel is still open.
         */
        private final int executionStatusCode;
        private final String output;
        private final String errorMessage;

        public SSHCommandOutput(int executionStatusCode, String output, String errorMessage) {
            this.executionStatusCode = executionStatusCode;
            this.output = output;
            this.errorMessage = errorMessage;
        }

        public int getExecutionStatusCode() {
            return executionStatusCode;
        }

        public String getOutput() {
            return output;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public SSHConnectionProvider(String host, String userName, String password, int port) {
        this.host = host;
        this.userName = userName;
        this.password = password;
        this.port = port;
    }

    public void connect() throws Exception {
        // Each call builds a fresh session without disconnecting one already held, so call
        // disconnect first when reconnecting.
        session = new JSch().getSession(userName, host, port);
        session.setPassword(password);
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        // Only password and keyboard-interactive logins are tried, matching the password given.
        config.put("PreferredAuthentications", "password,keyboard-interactive");
        session.setConfig(config);
        session.setTimeout(TIMEOUT);
        session.connect(TIMEOUT);
    }

    public void disconnect() {
        if (session != null) {
            session.disconnect();
            // Clearing the field makes repeated disconnect calls harmless.
            session = null;
        }
    }

    public SSHCommandOutput executeCommand(String command) throws Exception {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        ByteArrayOutputStream error = new ByteArrayOutputStream();
        try {
            channel.setCommand(command);
            // Standard error goes into a separate buffer, so getOutput holds standard output only.
            channel.setErrStream(error);
            // The stream is taken before connect so that output the command writes at once is
            // captured.
            InputStream in = channel.getInputStream();
            channel.connect(TIMEOUT);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // The exit status is set only after the channel closes, so the method polls every 50
            // ms after output ends.
            while (!channel.isClosed()) {
                Thread.sleep(50);
            }
            // Both streams are decoded as UTF-8 and trimmed, so a trailing newline does not appear
            // in the result.
            return new SSHCommandOutput(channel.getExitStatus(), output.toString(StandardCharsets.UTF_8.name()).trim(),
                    error.toString(StandardCharsets.UTF_8.name()).trim());
        } finally {
            // Only the channel closes here; the session stays usable for further commands.
            channel.disconnect();
        }
    }

    public boolean copyToRemoteHost(String localFile, String remoteDirectory) {
        // Uploads under the local file's own name and overwrites any existing file.
        return copyToRemoteHost(localFile, remoteDirectory, null, false);
    }

    /**
     * Copies the file into the remote folder, under remoteFileName or its own name, appending to an
     * existing file when append is set; false when the copy fails.
     */
    public boolean copyToRemoteHost(String localFile, String remoteDirectory, String remoteFileName, boolean append) {
        ChannelSftp channel = null;
        try {
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(TIMEOUT);
            String name = remoteFileName != null ? remoteFileName : new File(localFile).getName();
            // Joins with exactly one slash: "/tmp" and "/tmp/" both give "/tmp/a.txt" for a.txt.
            String target = remoteDirectory.endsWith("/") ? remoteDirectory + name : remoteDirectory + "/" + name;
            channel.put(localFile, target, append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Copy of " + localFile + " to " + host + " failed", e);
            // Failures are logged and turned into false, not thrown, unlike executeCommand.
            return false;
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }
}
