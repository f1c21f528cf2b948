/*
 * Builds the file-access client for a remote host based on a protocol name, and keeps one shared
 * factory instance. Callers receive a FileObjectInterface, so the SMB, FTP and SFTP clients can be
 * used through the same methods.
 */
package com.calvodex.ela.server.common.fileobject;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.ftp.FTPObject;
import com.calvodex.ela.server.common.sftp.SFTPObject;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.itsf.common.credential.HostCredential;

public class FileObjectFactory {

    private static FileObjectFactory instance = null;

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static FileObjectFactory getInstance(){
        if(instance==null){
            instance = new FileObjectFactory();
        }
        return instance;
    }
    
    
    /**
     * The protocol name must match "SMB", "FTP" or "SFTP" exactly, including case, or the method
     * returns null. A null protocol makes the switch throw NullPointerException. The port is
     * ignored for SMB, and checkForRootUser is used only for SFTP.
     */
    public FileObjectInterface getFileObject(String protocol, HostCredential credential, Integer port, boolean checkForRootUser) throws BaseStatusCode {
        switch(protocol){
            case "SMB":
                return new SMBObject(credential);
            case "FTP":
                return new FTPObject(credential, port);
            case "SFTP":
                return new SFTPObject(credential, port, checkForRootUser);
            default:
                return null;
        }
    }

}
