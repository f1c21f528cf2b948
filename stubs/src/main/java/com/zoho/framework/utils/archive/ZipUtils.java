/* Stand-in for the platform's zip helper: reading and extracting zip files through zip4j. */
package com.zoho.framework.utils.archive;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;

public class ZipUtils {

    private static final Logger LOGGER = Logger.getLogger(ZipUtils.class.getName());

    /** False also when the file cannot be read as a zip file; reading it fails later, with the cause. */
    public static boolean isZipFileEncrypted(String zipFileName) {
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            return zipFile.isEncrypted();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, zipFileName + " could not be read as a zip file", e);
            return false;
        }
    }

    /** Extracts every entry of an unencrypted zip file into destinationFolder. */
    public static void unZip(String zipFileName, String destinationFolder) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            zipFile.extractAll(destinationFolder);
        }
    }
}
