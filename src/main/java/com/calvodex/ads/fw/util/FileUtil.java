package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writing and deleting files.
 */
public class FileUtil {

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    /**
     * Deletes the folder with all it holds; links are deleted, not followed.
     */
    public static boolean deleteDir(File directory) {
        if (directory == null || !directory.exists()) {
            return false;
        }
        if (directory.isDirectory() && !Files.isSymbolicLink(directory.toPath())) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        }
        return directory.delete();
    }

    /**
     * Writes the bytes to the file, replacing its content and making its folders.
     */
    public static void writeToFile(String fileName, byte[] content) throws IOException {
        File file = new File(fileName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), content);
    }
}
