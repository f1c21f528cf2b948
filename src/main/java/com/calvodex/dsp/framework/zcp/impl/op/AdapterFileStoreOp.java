/*
 * Implements file-store operations on the local file system. Copying and retrieving stream one
 * path into another; retrieval is a logged copy. Deletion goes through the base class's local
 * delete. Existence is checked directly, and names in a folder are listed by prefix. Streams are
 * opened only for paths whose canonical form starts with a given allowed prefix.
 */
package com.calvodex.dsp.framework.zcp.impl.op;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterFileStoreBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class AdapterFileStoreOp extends AdapterFileStoreBase {

    private static final Logger LOGGER = Logger.getLogger(AdapterFileStoreOp.class.getName());

    @Override
    public void copyFile(String fromFilePath, String toFilePath) throws Exception {

        LOGGER.info("Casb_Op - copyFile - From :: " + fromFilePath + " To :: " + toFilePath);

        // The source is opened before the destination, so a missing source throws before the
        // target file is created or truncated.
        InputStream inputStream = new FileInputStream(fromFilePath);
        OutputStream outputStream = new FileOutputStream(toFilePath);
        // IOUtils.copy moves all remaining bytes, then the output is closed before the input with
        // closeQuietly, which swallows errors on close.
        IOUtils.copy(inputStream, outputStream);
        IOUtils.closeQuietly(outputStream);
        IOUtils.closeQuietly(inputStream);

    }

    @Override
    public void retreiveFile(String fromFilePath, String toFilePath) throws Exception {
        LOGGER.info("Casb_Op - retreiveFile - From :: " + fromFilePath + " To :: " + toFilePath);
        copyFile(fromFilePath, toFilePath);
    }

    @Override
    public void deleteFile(String filePath, String prefixPath) {
        LOGGER.info("Casb_Op - deleteFile - in :: " + filePath);
        deleteFileInLocal(filePath, prefixPath);
    }

    @Override
    public Boolean isFileExists(String filePath) {

        File file = new File(filePath);

        return file.exists();
    }

    @Override
    public ArrayList<String> getFiles(String filePath, String prefix) {
        ArrayList<String> fileLists = new ArrayList<>();
        File folder = new File(filePath);
        // Collects bare names, not full paths, of direct children only. Subfolders are listed if
        // their names match the prefix but are not entered.
        for (File file : folder.listFiles()) {
            if (file.getName().startsWith(prefix)) {
                fileLists.add(file.getName());
            }
        }
        return fileLists;
    }

    @Override
    public OutputStream getOutputStream(String whiteListPath, String filePath) throws Exception {
        File file = new File(filePath);
        // The path is made canonical, which makes it absolute and resolves dot segments and
        // symlinks, before the prefix test. For example, with whiteListPath /data, filePath
        // /data/../etc/x resolves to /etc/x and is rejected.
        if (file.getCanonicalPath().startsWith(whiteListPath)) {
            return new FileOutputStream(file);
        } else {
            throw new Exception("Casb - Invalid Path - " + filePath);
        }

    }

    @Override
    public InputStream getInputStream(String whiteListPath, String filePath) throws Exception {

        File file = new File(filePath);
        // Uses the same canonical-prefix check as getOutputStream, but opens the file for reading.
        if (file.getCanonicalPath().startsWith(whiteListPath)) {
            return new FileInputStream(file);
        } else {
            throw new Exception("Casb - Invalid Path - " + filePath);
        }
    }

}
