/*
 * Runs one command on a Linux host over an SSH connection that is opened for this call only, and
 * turns the command's output, error text and status into a ProcessResponse.
 */
package com.calvodex.ads.fw.agent.installation;

import com.calvodex.ads.fw.ssh.SSHConnectionProvider;

/**
 * Runs commands on Linux machines over SSH (port 22).
 */
public class LinuxHandler {

    static final int SSH_PORT = 22;

    public static ProcessResponse executeCommand(String host, String userName, String password, String command) throws Exception {
        SSHConnectionProvider connection = new SSHConnectionProvider(host, userName, password, SSH_PORT);
        connection.connect();
        try {
            SSHConnectionProvider.SSHCommandOutput output = connection.executeCommand(command);
            // Null output becomes empty and other output is trimmed; the error text is passed on
            // as given.
            return new ProcessResponse(output.getOutput() == null ? "" : output.getOutput().trim(), output.getErrorMessage(), output.getExecutionStatusCode());
        } finally {
            connection.disconnect();
        }
    }
}
