/* Stand-in for the platform's zip helper: reading and extracting zip files through zip4j. */
package com.zoho.framework.utils.archive;

import java.io.IOException;

import net.lingala.zip4j.ZipFile;

public class ZipUtils {

    public static boolean isZipFileEncrypted(String zipFileName) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            return zipFile.isEncrypted();
        }
    }

    /** Extracts every entry of an unencrypted zip file into destinationFolder. */
    public static void unZip(String zipFileName, String destinationFolder) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            zipFile.extractAll(destinationFolder);
        }
    }
}
