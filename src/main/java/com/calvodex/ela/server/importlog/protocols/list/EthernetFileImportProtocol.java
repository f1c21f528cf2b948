/*
 * Imports a log file from a Windows-style network location, reading it either over SMB through
 * SMBObject or as a local or UNC path through java.io.File, and lists drives, shares and folders
 * for browsing. checkFileExistence must run first: it sets isRemote, smbObject or localFile and
 * isFileExists, which downloadFile and getFileSize then read. downloadFile turns the chosen stream
 * into a FileSource that resumes at the already-read offset and owns closing the stream. listFiles
 * has its own modes: SMB when a username is given (drives, a dynamic path walk or one folder),
 * native share listing on Windows without a username, or plain File listing. close releases the
 * FileSource and any SMB connection.
 */
package com.calvodex.ela.server.importlog.protocols.list;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.future.FutureCloseStream;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.ela.server.common.io.file.pattern.filter.DynamicFileNameFilter;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.ela.server.importlog.ImportFileProperties;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FileSource;
import com.calvodex.ela.server.importlog.protocols.BaseProtocolHandler;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.FutureTask;

import org.elasticsearch.common.Strings;
import org.json.JSONException;
import org.json.JSONObject;

public class EthernetFileImportProtocol extends BaseProtocolHandler {
    /**
     * Created by checkFileExistence or listFiles when SMB is used, and released in close.
     */
    private SMBObject smbObject;
    /**
     * Set only by the local or UNC branch of checkFileExistence, then read by downloadFile and
     * getFileSize.
     */
    private File localFile = null;
    /**
     * Stays true until checkFileExistence has tested whether the device address is local.
     */
    private boolean isRemote = true;

    public EthernetFileImportProtocol(String filePath, ImportProtocolBean importProtocolBean, LogProperties logProperties) {
        super(filePath, importProtocolBean, logProperties);
    }

    @Override
    public boolean checkFileExistence() throws BaseStatusCode {
        // The credential is built on every call but used only by the SMB branch.
        HostCredential credential = HostCredentialHandler.getCustomCredential(importProtocolBean.getDeviceName(), importProtocolBean.getUsername(), importProtocolBean.getPassword());
        isRemote = !ImportProtocolUtils.isIpAddressLocal(importProtocolBean.getDeviceName());
        // SMB is used only when the device is not local, a username is set and the import is not
        // marked local; otherwise the file is opened by path.
        if(isRemote && !Strings.isNullOrEmpty(importProtocolBean.getUsername()) && !logProperties.isLocalImport()) {
            smbObject = new SMBObject(credential);
            isFileExists = smbObject.isFileExists(filePath);
        } else {
            String tempLoc = logProperties.getCompleteFilePath();
            if (ServerDetailsBean.getInstance().isWindows()) {
                if (!logProperties.isLocalImport()) {
                    // Builds a UNC path to the drive's administrative share, e.g. device "host1"
                    // and path "C:/logs/a.log" give \\host1\C$\logs\a.log.
                    tempLoc = "\\\\" + logProperties.getLinkedDeviceName() + "\\" + logProperties.getCompleteFilePath().replaceAll("/", "\\\\").replace(':', '$');
                }
            } else {
                // On non-Windows servers backslashes become slashes, so "logs\a.log" becomes
                // "logs/a.log".
                tempLoc = tempLoc.replaceAll("\\\\", "/");
            }
            localFile = new File(tempLoc);
            // A directory at the path counts as not existing.
            isFileExists = localFile.exists() && localFile.isFile();
        }
        return isFileExists;
    }

    @Override
    public FileSource downloadFile(String location, boolean skipSize) throws IOException, BaseStatusCode {
        if (filePath == null) {
            checkFileExistence();
        }
        // Returns null when the file is missing, so callers must handle a null FileSource.
        if (!isFileExists) {
            return null;
        }
        String fileName = FileUtils.getFileName(filePath);
        FutureCloseStream streamCloser = new FutureCloseStream();
        InputStream stream;
        ImportFileProperties fileProperties;
        if (isRemote && !logProperties.isLocalImport()) {
            stream = smbObject.getInputStream(filePath);
            // Remote data is copied under the target location as IMP_<sourceId>_<fileName>, e.g.
            // source 5 and "a.log" give location/IMP_5_a.log.
            fileProperties = new ImportFileProperties(false, location + File.separator + "IMP_" + logProperties.getSourceId() + "_" + fileName, logProperties);
            // A null or zero already-read size means reading from the start, and skipSize forces a
            // read from the start.
            if (logProperties.getAlreadyReadSize() != null && logProperties.getAlreadyReadSize() != 0 && !skipSize) {
                stream.skip(logProperties.getAlreadyReadSize());
            }
        } else {
            // Local files are read in place, so the file's own path is passed instead of a copy
            // path.
            fileProperties = new ImportFileProperties(true, localFile.getPath(), logProperties);
            stream = new FileInputStream(localFile.getPath());
            // Seeking the file channel moves straight to the resume offset without reading the
            // skipped bytes.
            if (logProperties.getAlreadyReadSize() != null && logProperties.getAlreadyReadSize() != 0 && !skipSize) {
                ((FileInputStream) stream).getChannel().position(logProperties.getAlreadyReadSize());
            }
        }
        fileSource = FileUtils.getBufferReaderList(stream, fileProperties, logProperties, streamCloser);
        // The FileSource runs this task to close the stream, so the stream is not closed here.
        fileSource.addFutureTasks(new FutureTask<>(() -> {
            if (stream != null) {
                stream.close();
            }
            return null;
        }));
        return fileSource;
    };

    @Override
    public FileSource downloadFile(String location) throws BaseStatusCode, IOException {
        return downloadFile(location, false);
    };

    @Override
    public long getFileSize() {
        Long fileSize = 0l;
        // For SMB the size is asked from the server on each call.
        if (isRemote && !logProperties.isLocalImport()) {
            fileSize = smbObject.getFileSize(filePath);
            return fileSize;
        }
        // A size already known to the FileSource wins; otherwise the local file's length is used,
        // which File.length reports as 0 for a missing file.
        if(fileSource.getFileSize()>0)
            return fileSource.getFileSize();
        return localFile.length();
    };

    @Override
    public ArrayList<ImportFileNameBean> listFiles(String deviceName, String location, JSONObject returnObject, DynamicFileNameFilter baseFileNameFilter) throws BaseStatusCode, JSONException, IOException {
        ArrayList<ImportFileNameBean> importFiles = new ArrayList<>();
        HostCredential credential = HostCredentialHandler.getCustomCredential(deviceName, importProtocolBean.getUsername(), importProtocolBean.getPassword());

        // A credential without a domain uses its machine name as the domain.
        if(credential.getDomain()==null) {
            credential.setDomain(credential.getMachineName());
        }
        if (!Strings.isNullOrEmpty(importProtocolBean.getUsername())) {
            try {
                // An empty location lists the drives of the machine, and the returned URL stays
                // empty.
                if (location.isEmpty()) {
                    smbObject = new SMBObject(credential);
                    LinkedHashMap<String, Boolean> drives = smbObject.listDrives();
                    for (Map.Entry<String, Boolean> drive : drives.entrySet()) {
                        ImportFileNameBean importFileNameBean = new ImportFileNameBean(drive.getKey(), location, drive.getValue());
                        importFiles.add(importFileNameBean);
                    }
                    returnObject.put("URL", location);
                } else {
                    smbObject = new SMBObject(credential);
                    if (baseFileNameFilter != null && baseFileNameFilter.isDynamicPathFilter()) {
                        // Walk the dynamic path level by level, matching each directory against its path token
                        String[] oldLocationTokens = baseFileNameFilter.getOldFileLocation().replace(baseFileNameFilter.getFixedRealTimePathLocation(), "").split("\\\\");
                        // Both locations, with the fixed prefix removed, are split on backslashes
                        // into one token per path level, e.g. fixed "D:\logs\" and old
                        // "D:\logs\dirA\app.log" give ["dirA", "app.log"], so level 0 matches
                        // folders against "dirA" and level 1 matches files against "app.log".
                        String[] newLocationTokens = baseFileNameFilter.getNewFileLocation().replace(baseFileNameFilter.getFixedRealTimePathLocation(), "").split("\\\\");
                        Queue<String> queue = new LinkedList<String>();
                        queue.offer(baseFileNameFilter.getFixedRealTimePathLocation());
                        // Counts the breadth-first levels and indexes both token arrays.
                        int currLevel = 0;
                        while(!queue.isEmpty()) {
                            // The queue size is taken first so that only entries of the current
                            // level are listed before currLevel advances.
                            int size = queue.size();
                            for(int i =0; i<size; i++) {
                                String currentLocation = queue.poll();
                                LinkedHashMap<String, Boolean> fileList = smbObject.listFiles(currentLocation);
                                for (Map.Entry<String, Boolean> fileEntry : fileList.entrySet()) {
                                    if (baseFileNameFilter.accept(oldLocationTokens[currLevel], fileEntry.getKey(), newLocationTokens[currLevel])) {
                                        // A match on the last token is a file result; a match on
                                        // an earlier level is queued as a folder with a trailing
                                        // backslash.
                                        if (currLevel == oldLocationTokens.length-1) {
                                            ImportFileNameBean importFileNameBean = new ImportFileNameBean(fileEntry.getKey(), currentLocation, false);
                                            importFiles.add(importFileNameBean);
                                        } else {
                                            queue.offer(currentLocation+fileEntry.getKey()+"\\");
                                        }
                                    }
                                }
                            }
                            currLevel++;
                        }
                    } else {
                        LinkedHashMap<String, Boolean> fileList = smbObject.listFiles(location);
                        for (Map.Entry<String, Boolean> fileEntry : fileList.entrySet()) {
                            if (baseFileNameFilter == null || baseFileNameFilter.accept(fileEntry.getKey())) {
                                ImportFileNameBean importFileNameBean = new ImportFileNameBean(fileEntry.getKey(), location, fileEntry.getValue());
                                importFiles.add(importFileNameBean);
                            }
                        }
                        // The URL returned to the caller always ends with a backslash.
                        returnObject.put("URL", location.endsWith("\\") ? location : location + "\\");
                    }
                }
            } catch (BaseStatusCode e) {
                // A positive ERROR_CODE from the SMB error is rethrown as it is; anything else
                // becomes status code 7426.
                int errorCode = e.getErrorJson(Locale.getDefault()).optInt("ERROR_CODE");
                if (errorCode > 0) {
                    throw BaseStatusCode.getBaseStatusCode(errorCode);
                }
                throw BaseStatusCode.getBaseStatusCode(7426);
            } catch (Exception e) {
                throw e;
            }
        } else if (ServerDetailsBean.getInstance().isWindows() && Strings.isNullOrEmpty(location)) {
            // Without a username on Windows an empty location lists the device's shares natively,
            // and each share is probed through its UNC path.
            ArrayList<String> paths = ELANativeHandler.listDeviceShares(deviceName);
            for (String path : paths) {
                File file = new File("\\\\" + deviceName + "\\" + path);
                boolean isDirectory = file.isDirectory();
                boolean canRead = file.canRead();
                // A slash is appended to every share name after the File is built, so the probe
                // uses the bare name.
                path = path + "/";
                // Unreadable shares are left out, and an empty result throws status code 7426.
                if (canRead) {
                    ImportFileNameBean importFileNameBean = new ImportFileNameBean(path, location, isDirectory);
                    importFiles.add(importFileNameBean);
                }
            }
            if(importFiles.size() == 0){
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
        } else {
            String tempLoc = location;
            if (ServerDetailsBean.getInstance().isWindows()) {
                // Same UNC conversion as in checkFileExistence, using the device name given to
                // this method.
                tempLoc = "\\\\" + deviceName + "\\" + location.replaceAll("/", "\\\\").replace(':', '$');
            } else {
                tempLoc = location.replaceAll("\\\\", "/");
            }
            File folder = new File(tempLoc);
            if (!folder.exists()) {
                throw BaseStatusCode.getBaseStatusCode(Long.valueOf(12161));
            } else {
                File[] files = folder.listFiles();
                // File.listFiles returns null when the path is not a directory or cannot be read;
                // an empty list is returned then.
                if (files == null) {
                    return importFiles;
                }
                for (File fileEntry : files) {
                    String fileName = fileEntry.getName();
                    // Folders get a trailing slash before filtering, so the filter sees which
                    // entries are folders.
                    fileName = fileEntry.isDirectory() ? fileName + "/" : fileName;
                    if (baseFileNameFilter == null || baseFileNameFilter.accept(fileName)) {
                        ImportFileNameBean importFileNameBean = new ImportFileNameBean(fileName, location, fileEntry.isDirectory());
                        importFiles.add(importFileNameBean);
                    }
                }
            }
        }
        return importFiles;
    };

    @Override
    public void close() throws IOException {
        // Closing the FileSource runs its registered tasks, including the stream close added in
        // downloadFile.
        if (fileSource != null) {
            fileSource.close();
        }
        if (smbObject != null) {
            smbObject.close();
        }
    }
}
