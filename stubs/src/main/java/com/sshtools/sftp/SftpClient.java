/* Stand-in for the Maverick SFTP client: an SFTP channel on the SSH connection, handed on to jsch. */
package com.sshtools.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.maverick.sftp.SftpFile;
import com.maverick.ssh.SshClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SftpClient {

    private final ChannelSftp channel;

    public SftpClient(SshClient client) throws IOException {
        try {
            this.channel = client.openSftpChannel();
        } catch (JSchException e) {
            throw new IOException("Unable to open the SFTP channel", e);
        }
    }

    /** The content of a remote file. */
    public InputStream getInputStream(String path) throws IOException {
        try {
            return channel.get(path);
        } catch (SftpException e) {
            throw new IOException("Unable to read " + path, e);
        }
    }

    /** The entries of a remote directory, "." and ".." included. */
    public SftpFile[] ls(String path) throws IOException {
        try {
            String directory = channel.realpath(path);
            List<?> entries = channel.ls(directory);
            SftpFile[] files = new SftpFile[entries.size()];
            for (int i = 0; i < files.length; i++) {
                String name = ((ChannelSftp.LsEntry) entries.get(i)).getFilename();
                // Each entry gets only its path and name, the path being the resolved directory
                // joined to the name (/home/u with a.txt gives /home/u/a.txt, / with a gives /a),
                // unlike Maverick, whose ls entries also carry the listed file attributes.
                files[i] = new SftpFile(directory.endsWith("/") ? directory + name : directory + "/" + name, name);
            }
            return files;
        } catch (SftpException e) {
            throw new IOException("Unable to list " + path, e);
        }
    }

    /** The remote file at path, which must exist. */
    public SftpFile openFile(String path) throws IOException {
        try {
            String absolutePath = channel.realpath(path);
            channel.stat(absolutePath);
            return new SftpFile(absolutePath, absolutePath.substring(absolutePath.lastIndexOf('/') + 1));
        } catch (SftpException e) {
            throw new IOException("Unable to open " + path, e);
        }
    }
}
