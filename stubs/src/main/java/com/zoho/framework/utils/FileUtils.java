/* Stand-in for the platform's file helper: deletion handed on to commons-io. */
package com.zoho.framework.utils;

import java.io.File;

public class FileUtils {

    /** Deletes a file, or a directory with its contents. Returns false when nothing was deleted. */
    public static boolean deleteFile(File file) {
        return file != null && org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    public static boolean deleteFile(String fileName) {
        return fileName != null && deleteFile(new File(fileName));
    }
}
