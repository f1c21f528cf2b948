package com.adventnet.la;

import com.calvodex.ela.server.settings.util.SupportFileZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The support file of the log server: a zip of its logs and settings, as SupportFileZipUtil
 * builds it, when the logs are not too large to send.
 */
public class SupportZipUtil extends SupportFileZipUtil {

    static final long ALLOWED_FILE_SIZE = 2L * 1024 * 1024 * 1024;
    public static String strAllowedFileSize = "2 GB";

    /**
     * True when the folder holds no more than the allowed size.
     */
    public static boolean checkForSize(String folder) {
        return size(new File(folder)) <= ALLOWED_FILE_SIZE;
    }

    /**
     * Zips the server's logs and settings into the support folder under destDir.
     */
    public static String createSupportZip(String fileName, String productHome, String destDir, List licenseDetails) throws Exception {
        return createSupportZip(fileName, productHome, destDir, licenseDetails, new ArrayList<String>(Arrays.asList("server")));
    }

    private static long size(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                total += size(child);
            }
        }
        return total;
    }
}
