/*
 * Implements the file-client contract over FTP using Apache Commons Net. The constructor copies
 * the host, user and password from the credential and prepares a client. connect then opens the
 * connection and logs in with those values. listFiles returns one directory's entries in listing
 * order, minus the excluded names. disconnect closes the connection.
 */
package com.calvodex.ela.server.common.ftp;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.fileobject.FileObjectInterface;
import com.calvodex.ela.server.importlog.ImportConstants;
import com.calvodex.itsf.common.credential.HostCredential;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPObject implements FileObjectInterface {
    private String userName;
    private String host;
    private String password;
    private Integer port;
    private FTPClient ftpClient;
    private static Logger logger = Logger.getLogger(FTPObject.class.getName());

    /**
     * If the credential cannot be read (for example, because it is null), the exception is logged
     * and rethrown as status code 7426.
     */
    public FTPObject(HostCredential credential, Integer port) throws BaseStatusCode {
        try {
            this.host = credential.getMachineName();
            this.userName = credential.getUserName();
            this.password = credential.getPassword();
            this.port = port;
            this.ftpClient = new FTPClient();
            // Commons Net takes this timeout in milliseconds, so a connection attempt waits at
            // most 60 seconds.
            ftpClient.setConnectTimeout(60000);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred in FTPObject : ",e);
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

    }

    @Override
    public boolean connect() throws BaseStatusCode, IOException {
        // The Integer port is unboxed here, so a null port throws NullPointerException.
        ftpClient.connect(host,Math.toIntExact(port));
        ftpClient.login(userName, password);
        // The result reports whether the control connection is open, and the login outcome does
        // not change it.
        return ftpClient.isConnected();
    }

    @Override
    public LinkedHashMap<String, Boolean> listFiles(String path) {
        LinkedHashMap<String, Boolean> fileList = new LinkedHashMap<String, Boolean>();
        try {
            // If listing throws IOException, the catch below leaves the map empty, so a failure
            // looks the same as an empty directory.
            FTPFile[] ftpFiles = ftpClient.listFiles(path);
            for (FTPFile file : ftpFiles) {
                // When a name repeats, the later value replaces the earlier one, but the entry
                // keeps its first position.
                fileList.put(file.getName(), file.isDirectory());
            }
            // Removing keys from the keySet view also removes the matching map entries, which
            // drops every name found in the exclusion list.
            fileList.keySet().removeAll(ImportConstants.FILE_EXCLUSION_LIST);
        } catch (IOException e) {
        }
        return fileList;
    }

    @Override
    public void disconnect() {
        if (ftpClient != null) {
            try {
                // A failure while closing is only logged, so callers can always go on after
                // disconnect.
                ftpClient.disconnect();
            } catch (IOException e) {
                logger.log(Level.SEVERE,"Exception occured during connection close",e);
            }
        }
    }
}
