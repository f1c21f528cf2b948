/*
 * Defines the common lifecycle for remote file clients: call connect, then listFiles as often as
 * needed, then disconnect. The declared exceptions cover the SFTP library as well as plain I/O
 * failures.
 */
package com.calvodex.ela.server.common.fileobject;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.IOException;
import java.util.LinkedHashMap;

public interface  FileObjectInterface {
    boolean connect() throws BaseStatusCode, IOException, JSchException, SftpException;
    /**
     * Each key is an entry name, and each value tells whether that entry is a directory.
     */
    LinkedHashMap<String, Boolean> listFiles(String path) throws SftpException, JSchException, IOException;
    void disconnect() throws IOException;
}
