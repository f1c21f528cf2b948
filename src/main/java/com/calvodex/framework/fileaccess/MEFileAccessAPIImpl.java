/*
 * Carries out the framework's file access with java.io and java.nio on local paths; writing and
 * copying first create the target's missing parent folders and replace any existing target.
 */
package com.calvodex.framework.fileaccess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * File access on the server's own disk.
 */
public class MEFileAccessAPIImpl implements MEFileAccessAPI {

    @Override
    public void writeFile(String filePath, byte[] content) throws Exception {
        File file = new File(filePath);
        // A bare file name has no parent folder to create.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), content);
    }

    @Override
    public void copyFile(String sourceFilePath, String targetFilePath) throws Exception {
        File target = new File(targetFilePath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        Files.copy(new File(sourceFilePath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public boolean deleteDirectory(String folderPath) throws Exception {
        File folder = new File(folderPath);
        FileUtils.deleteDirectory(folder);
        // Success is judged by checking the folder afterwards, so a folder that was already absent
        // also gives true.
        return !folder.exists();
    }
}
