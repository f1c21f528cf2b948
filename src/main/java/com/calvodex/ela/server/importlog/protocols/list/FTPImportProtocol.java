/*
 * Imports a log file over FTP with the Apache Commons Net FTPClient. ftpLogin connects with a
 * 10-second timeout, sets binary mode and passive mode, and logs in with the configured user or
 * anonymously. checkFileExistence normalizes the path, logs in, opens the retrieve stream, skips
 * bytes already read and keeps the stream in inputStream, and downloadFile then wraps that stream
 * into a FileSource. getFileSize prefers the FileSource size and otherwise sends SIZE, listFiles
 * returns one directory's entries sorted, and close closes the stream and the FileSource.
 */
package com.calvodex.ela.server.importlog.protocols.list;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.ela.server.common.io.file.pattern.filter.DynamicFileNameFilter;
import com.calvodex.ela.server.importlog.ImportFileProperties;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FileSource;
import com.calvodex.ela.server.importlog.protocols.BaseProtocolHandler;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONObject;

public class FTPImportProtocol extends BaseProtocolHandler {

    /**
     * One client serves the whole handler; each ftpLogin call connects it again.
     */
    private final FTPClient ftpClient = new FTPClient();
    /**
     * Opened by checkFileExistence, consumed by downloadFile and closed in close.
     */
    private InputStream inputStream = null;

    public FTPImportProtocol(String filePath, ImportProtocolBean importProtocolBean, LogProperties logProperties) {
        super(filePath, importProtocolBean, logProperties);
    }

    private void ftpLogin() throws BaseStatusCode {
        try {
            ftpClient.setConnectTimeout(10*1000);
            ftpClient.connect(importProtocolBean.getDeviceName(), Math.toIntExact(importProtocolBean.getPort().intValue()));
            // Binary mode keeps the bytes unchanged, and passive mode has the client open the data
            // connection.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();

            boolean validCredential;

            if (importProtocolBean.getUsername() != null) {
                validCredential = ftpClient.login(importProtocolBean.getUsername(), importProtocolBean.getPassword());
            } else {
                // Without a username the login is anonymous with a null password.
                validCredential = ftpClient.login("anonymous", null);
            }

            if (!validCredential) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }

        } catch (UnknownHostException e) {
            // An unknown host gets its own status code, distinct from the 7426 used for other
            // failures.
            throw BaseStatusCode.getBaseStatusCode(7945);
        } catch (IOException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }

    @Override
    public boolean checkFileExistence() throws BaseStatusCode {
        // Paths become absolute with forward slashes, e.g. "logs\a.log" becomes "/logs/a.log".
        filePath = filePath.replaceAll("\\\\", "/");
        if (!filePath.startsWith("/")) {
            filePath = "/" + filePath;
        }
        try {
            ftpLogin();
            inputStream = ftpClient.retrieveFileStream(filePath);
            // The already-read bytes are skipped here, so downloadFile receives a stream that is
            // already at the resume point.
            if (inputStream != null && logProperties.getAlreadyReadSize() != null && logProperties.getAlreadyReadSize() != 0) {
                ((FilterInputStream) inputStream).skip(logProperties.getAlreadyReadSize());
            }
            // Reply 550 is the FTP code for an unavailable file, so it counts as missing even if a
            // stream came back.
            isFileExists = inputStream != null && ftpClient.getReplyCode() != 550;
        } catch (IOException e) {
            e.printStackTrace();
            isFileExists = false;
        }
        return isFileExists;
    }

    @Override
    public FileSource downloadFile(String location) throws IOException, BaseStatusCode {
        // Without an open stream the existence check runs first, which also logs in.
        if (inputStream == null) {
            checkFileExistence();
        }
        if (inputStream != null && isFileExists) {
            // "/logs/app%20x.log" gives "app%20x.log", which decodes to "app x.log"; a name that
            // decodes to "a/b.log" is then cut to "b.log".
            String fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
            String decodedName = URLDecoder.decode(fileName, "UTF8");
            decodedName = decodedName.substring(Math.max(decodedName.lastIndexOf('/'), decodedName.lastIndexOf('\\')) + 1);
            ImportFileProperties fileProperties = new ImportFileProperties(false, location + File.separator + "IMP_" + logProperties.getSourceId() + "_" + decodedName, logProperties);
            fileSource = FileUtils.getBufferReaderList(inputStream, fileProperties, logProperties);
            return fileSource;
        }
        return null;
    }

    @Override
    public long getFileSize() throws BaseStatusCode {
        try {
            // A size already known to the FileSource avoids a new login.
            if(fileSource.getFileSize()>0)
                return fileSource.getFileSize();
            ftpLogin();
            ftpClient.sendCommand("SIZE", filePath);
            // A reply such as "213 1024" splits on whitespace into "1024", and a non-numeric
            // result gives 0.
            String sizeAsString = ftpClient.getReplyString().split("\\s")[1].replaceAll("[\r\n\\s]", "");
            if (Strings.isNullOrEmpty(sizeAsString) || !NumberUtils.isNumber(sizeAsString)) {
                return 0L;
            }
            return NumberUtils.toLong(sizeAsString);
        } catch (IOException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }

    @Override
    public ArrayList<ImportFileNameBean> listFiles(String deviceName, String location, JSONObject returnObject, DynamicFileNameFilter dynamicFileNameFilter) throws Exception {
        ftpLogin();
        // An empty location falls back to the working directory, and then to the root.
        if (Strings.isNullOrEmpty(location)) {
            location = ftpClient.printWorkingDirectory();
        }

        FTPFile[] ftpFiles;
        if (Strings.isNullOrEmpty(location)) {
            location = "/";
            ftpFiles = ftpClient.listFiles("/");
        } else {
            location = location.replaceAll("\\\\", "/");
            if (!location.startsWith("/")) {
                location = "/" + location;
            }
            ftpFiles = ftpClient.listFiles(location);
        }

        // The URL returned to the caller always ends with a slash.
        returnObject.put("URL", location.endsWith("/") ? location : location + "/");

        ArrayList<ImportFileNameBean> fileList = new ArrayList<>();
        for (FTPFile ftpFile : ftpFiles) {
            String fileName = ftpFile.getName();
            if (ftpFile.isDirectory()) {
                // Folders get a trailing slash before filtering, as in the Ethernet listing.
                fileName += "/";
            }
            if (dynamicFileNameFilter == null || dynamicFileNameFilter.accept(fileName)) {
                fileList.add(new ImportFileNameBean(fileName, location, ftpFile.isDirectory()));
            }
        }
        // The list is sorted by ImportFileNameBean's natural order.
        Collections.sort(fileList);
        return fileList;
    }

    @Override
    public void close() throws BaseStatusCode {
        // Errors while closing the stream are printed and not thrown, so the FileSource is still
        // closed.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fileSource != null) {
            fileSource.close();
        }
    }
}
