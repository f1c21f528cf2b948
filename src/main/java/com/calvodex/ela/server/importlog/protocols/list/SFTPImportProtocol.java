/*
 * Imports log files over SFTP through an SSHConnectionProvider and a JSch ChannelSftp, with login
 * limited by a timeout read once from the system configuration table. The constructor normalises
 * filePath; checkFileExistence logs in, records the remote size, opens the file as a stream and
 * skips bytes already read. downloadFile reuses that stream when it is already open and wraps it
 * in a FileSource, while getFileSize falls back to the size recorded during the check. listFiles
 * browses a remote directory, and close tears down the stream, FileSource, channel and SSH
 * session.
 */
package com.calvodex.ela.server.importlog.protocols.list;

import com.adventnet.sym.linaccess.SSHConnectionProvider;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.ela.server.common.io.file.pattern.filter.DynamicFileNameFilter;
import com.calvodex.ela.server.importlog.ImportFileProperties;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FileSource;
import com.calvodex.ela.server.importlog.protocols.BaseProtocolHandler;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.itsf.common.executors.processor.extended.CommonTimerTask;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import org.elasticsearch.common.Strings;
import org.json.JSONObject;

public class SFTPImportProtocol extends BaseProtocolHandler {

    private InputStream inputStream = null;
    /**
     * Full remote size from stat, recorded before any bytes are skipped, and returned by
     * getFileSize when the FileSource has no positive size.
     */
    private long fileSize = 0l;
    /**
     * Default passed to CommonTimerTask.execute when the configuration table has no value.
     */
    private static long loginTimeOut = 15;
    private SSHConnectionProvider sshConnectionProvider = null;
    private ChannelSftp channelSftp = null;

    static {
        try {
            Object timeout = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "IMPORT_SFTP_PROTOCOL_LOGIN_TIMEOUT");
            if (timeout != null) {
                // Any failure, including a stored value that is not a Long, is printed and leaves
                // the default of 15 in place.
                loginTimeOut = (Long)timeout;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SFTPImportProtocol(String filePath, ImportProtocolBean importProtocolBean, LogProperties logProperties) {
        super(filePath, importProtocolBean, logProperties);
        // Backslashes become "/" and one trailing slash is dropped, e.g. "C:\\logs\\app\\" becomes
        // "C:/logs/app/" and then "C:/logs/app".
        this.filePath = this.filePath.replaceAll("\\\\", "/");
        if (this.filePath.endsWith("/"))
            this.filePath = this.filePath.substring(0, this.filePath.lastIndexOf("/"));
    }

    private void sftpLogin() throws BaseStatusCode {
        try {
            // The whole connect sequence runs as one task bounded by loginTimeOut; a non-empty
            // private key selects key authentication with its passphrase, otherwise the password
            // is used.
            CommonTimerTask.execute(() -> {
                if (!Strings.isNullOrEmpty(this.importProtocolBean.getSshPrivateKey())) {
                    this.sshConnectionProvider = new SSHConnectionProvider(this.importProtocolBean.getDeviceName(), this.importProtocolBean.getUsername(), this.importProtocolBean.getSshPrivateKey(), this.importProtocolBean.getSshPrivateKeyPassphrase(), this.importProtocolBean.getPort().intValue());
                } else {
                    this.sshConnectionProvider = new SSHConnectionProvider(this.importProtocolBean.getDeviceName(), this.importProtocolBean.getUsername(), this.importProtocolBean.getPassword(), this.importProtocolBean.getPort().intValue());
                }
                this.sshConnectionProvider.connect(false);
                this.channelSftp = this.sshConnectionProvider.getChannelSftpConnection();
                this.channelSftp.connect();
                return 0;
            }, loginTimeOut);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }

    @Override
    public boolean checkFileExistence() throws BaseStatusCode {
        try {
            sftpLogin();
            // stat runs before get, so fileSize holds the whole file's size even when the stream
            // later skips already-read bytes.
            fileSize = channelSftp.stat(filePath).getSize();
            inputStream = channelSftp.get(filePath);
            if (logProperties.getAlreadyReadSize() != null && logProperties.getAlreadyReadSize() != 0) {
                inputStream.skip(logProperties.getAlreadyReadSize());
            }
            isFileExists = inputStream != null;
        } catch (Exception e) {
            e.printStackTrace();
            isFileExists = false;
        }
        return isFileExists;
    }

    @Override
    public FileSource downloadFile(String location) throws IOException, BaseStatusCode {
        // Calls checkFileExistence only when no stream is open yet, so a stream the caller opened
        // by checking first is not replaced by a second login.
        if(inputStream == null)
            checkFileExistence();
        if (inputStream != null && isFileExists) {
            String fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
            fileName = URLDecoder.decode(fileName, "UTF8");
            fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
            ImportFileProperties importFileProperties = new ImportFileProperties(false, location + File.separator + "IMP_" + logProperties.getSourceId() + "_" + fileName, logProperties);
            fileSource = FileUtils.getBufferReaderList(inputStream, importFileProperties, logProperties);
            // Hands the FileSource a task that closes the remote stream, so the stream can be
            // released together with the FileSource rather than only through close.
            fileSource.addFutureTasks(new FutureTask<>(() -> {
                if (inputStream != null)
                    inputStream.close();
                return null;
            }));
            return fileSource;
        }
        return null;
    }

    @Override
    public long getFileSize() throws BaseStatusCode {

        if(fileSource.getFileSize()>0)
            return fileSource.getFileSize();
        return fileSize;
    }

    @Override
    public ArrayList<ImportFileNameBean> listFiles(String deviceName, String location, JSONObject returnObject, DynamicFileNameFilter dynamicFileNameFilter) throws Exception {

        sftpLogin();
        location = location.replaceAll("\\\\", "/");
        // An empty location becomes null, which both selects listing the login's current directory
        // and is what the ImportFileNameBean entries receive as their location.
        if (Strings.isNullOrEmpty(location))
            location = null;
        Vector<ChannelSftp.LsEntry> fileListVector;
        if(Strings.isNullOrEmpty(location))
            fileListVector = channelSftp.ls(channelSftp.pwd());
        else {
            // cd moves into the directory so that pwd below reports it; a path that is missing or
            // not a directory makes cd throw out of this method.
            channelSftp.cd(location);
            // The path is listed from the root, e.g. "logs/app" and "/logs/app" both list
            // "/logs/app", while the beans get "logs/app" without the leading slash.
            location = location.startsWith("/") ? location.substring(1, location.length()) : location;
            fileListVector = channelSftp.ls("/" + location);
        }
        // The reported URL always ends with "/", e.g. "/logs/app" becomes "/logs/app/".
        returnObject.put("URL", channelSftp.pwd().endsWith("/") ? channelSftp.pwd() : channelSftp.pwd() + "/");
        ArrayList<ImportFileNameBean> fileList = new ArrayList<>();
        if (fileListVector != null) {
            for (ChannelSftp.LsEntry file : fileListVector) {
                // The "." and ".." entries that ls returns are skipped; directories get a trailing
                // "/", and that suffixed name is what dynamicFileNameFilter sees.
                if (!file.getFilename().equalsIgnoreCase(".") && !file.getFilename().equalsIgnoreCase("..")) {
                    SftpATTRS attrs = file.getAttrs();
                    String fileName;
                    if (attrs.isDir())
                        fileName = file.getFilename() + "/";
                    else
                        fileName = file.getFilename();
                    if(dynamicFileNameFilter != null && !dynamicFileNameFilter.accept(fileName))
                        continue;
                    fileList.add(new ImportFileNameBean(fileName, location, attrs.isDir()));
                }
            }
        }
        Collections.sort(fileList);
        return fileList;
    }

    @Override
    public void close() throws BaseStatusCode {

        // Releases in order stream, FileSource, channel and session; each channel and session
        // failure is printed so the later steps still run.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fileSource != null)
            fileSource.close();
        if (channelSftp != null) {
            try {
                channelSftp.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sshConnectionProvider != null) {
            try {
                sshConnectionProvider.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
