package com.calvodex.ads.fw.onpremise.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.calvodex.ads.fw.common.file.FileAdapter;

/**
 * Files of an on-premise installation, which all lie on this server's disk. A relative path is
 * kept under ${server.home}/ADSFiles: in the user's folder (by user id) or, without a user, in
 * "common". An absolute path is used as it is.
 */
public class OnPremFileImpl implements FileAdapter {

    static final String ROOT_FOLDER = "ADSFiles";
    static final String COMMON_FOLDER = "common";

    public static File getRootDirectory() {
        return new File(System.getProperty("server.home", "."), ROOT_FOLDER);
    }

    /**
     * The full path of the file. A relative path may not leave its folder ("../" out of it is
     * refused).
     */
    public static String buildFilePath(Long userId, String filePath) {
        if (filePath == null) {
            throw new IllegalArgumentException("No file path");
        }
        File file = new File(filePath);
        if (file.isAbsolute()) {
            return file.toPath().normalize().toString();
        }
        File base = new File(getRootDirectory(), userId == null ? COMMON_FOLDER : String.valueOf(userId));
        java.nio.file.Path basePath = base.getAbsoluteFile().toPath().normalize();
        java.nio.file.Path resolved = basePath.resolve(filePath).normalize();
        if (!resolved.startsWith(basePath)) {
            throw new IllegalArgumentException("File path leaves its folder: " + filePath);
        }
        return resolved.toString();
    }

    @Override
    public InputStream readCommonFile(String path) throws Exception {
        return new FileInputStream(buildFilePath(null, path));
    }

    @Override
    public OutputStream writeCommonFile(String path) throws Exception {
        File file = new File(buildFilePath(null, path));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        return new FileOutputStream(file);
    }

    @Override
    public boolean isCommonFileExists(String path) throws Exception {
        return new File(buildFilePath(null, path)).exists();
    }
}
