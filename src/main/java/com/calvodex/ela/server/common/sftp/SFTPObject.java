/*
 * Lists a remote directory over SFTP through an SSHConnectionProvider, behind FileObjectInterface.
 * The constructor only copies host, user, password and port from the credential. connect() builds
 * the provider and logs in, and listFiles and disconnect then use that provider. listFiles
 * therefore needs connect() to have run first, or it fails on the null provider.
 */
package com.calvodex.ela.server.common.sftp;

import com.adventnet.sym.linaccess.SSHConnectionProvider;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.fileobject.FileObjectInterface;
import com.calvodex.ela.server.common.ftp.FTPObject;
import com.calvodex.ela.server.importlog.ImportConstants;
import com.calvodex.itsf.common.credential.HostCredential;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;

public class SFTPObject implements FileObjectInterface {
    private String userName;
    private String host;
    private String password;
    private Integer port;
    private boolean checkForRootUser;
    private ChannelSftp channelSftp = null;
    private static long loginTimeOut = 15l;

    private SSHConnectionProvider sshConnectionProvider = null;
    private static Logger logger = Logger.getLogger(FTPObject.class.getName());

    /**
     * Reading the credential happens inside the try, so a failing or null credential is logged and
     * turned into BaseStatusCode 7426.
     */
    public SFTPObject(HostCredential credential, Integer port, boolean checkForRootUser) throws BaseStatusCode {
        try {
            this.host = credential.getMachineName();
            this.userName = credential.getUserName();
            this.password = credential.getPassword();
            this.port = port;
            this.checkForRootUser = checkForRootUser;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured during Login", e);
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }

    /**
     * Leaves every connection field unset, so connect() would pass nulls to the provider.
     */
    public SFTPObject() {
    }

    @Override
    public boolean connect() throws BaseStatusCode, JSchException, SftpException, IOException {
        // Builds a new provider on each call. checkForRootUser is passed to its connect, and the
        // result is the provider's own connected state.
        sshConnectionProvider = new SSHConnectionProvider(host, userName, password, port);
        sshConnectionProvider.connect(checkForRootUser);
        return sshConnectionProvider.isConnected();
    }

    @Override
    public LinkedHashMap<String, Boolean> listFiles(String location) throws SftpException, JSchException, IOException {
        // Backslashes become forward slashes before the empty check, so "logs\\app" is listed as
        // "logs/app" and an empty string becomes the root "/".
        location = location.replaceAll("\\\\", "/");
        if(Strings.isNullOrEmpty(location)){
            location = "/";
        }
        Vector<ChannelSftp.LsEntry> fileListVector =  sshConnectionProvider.listFiles(location);
        LinkedHashMap<String,Boolean> folderList = new LinkedHashMap();
        // A null listing yields an empty map rather than an error.
        if (fileListVector != null) {
            for (ChannelSftp.LsEntry file : fileListVector) {
                // Drops the "." and ".." self and parent entries that a directory listing returns.
                if(!file.getFilename().equalsIgnoreCase(".") && !file.getFilename().equalsIgnoreCase("..")){
                    SftpATTRS attrs = file.getAttrs();
                    // Maps each name to true for a directory and false otherwise. LinkedHashMap
                    // keeps the server's listing order.
                    folderList.put(file.getFilename(), attrs.isDir());
                }
            }
            // Excluded names are removed after the map is built, so they never reach the caller.
            folderList.keySet().removeAll(ImportConstants.FILE_EXCLUSION_LIST);
        }
        return folderList;
    }

    @Override
    public void disconnect() {
        // Does nothing if connect() never ran. Close errors are logged, not thrown, so callers can
        // always call this in cleanup.
        if (sshConnectionProvider != null) {
            try {
                sshConnectionProvider.disconnect();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured during connection close", e);
            }
        }
    }
}
