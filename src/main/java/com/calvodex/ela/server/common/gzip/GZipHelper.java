/*
 * Packs files into a ZIP stream that is itself gzip-compressed, and writes the result as a .gz
 * file under a base directory. Both the source and output paths are checked against that directory
 * using canonical paths. Each source file is deleted after it is copied in, as long as no failure
 * has happened yet. If anything fails, the partial archive is removed and null is returned.
 */
package com.calvodex.ela.server.common.gzip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class GZipHelper {

    private static final Logger LOGGER = Logger.getLogger(GZipHelper.class.getName());

    /**
     * Accepts the file if its canonical path starts with the base path as given or with the base
     * path's canonical form. The second check covers a base that is relative or goes through
     * links. If canonicalizing fails, the file is rejected.
     */
    private static boolean isWhiteListed(String whitelistPath, File fileToCheck) {
        try {
            return fileToCheck.getCanonicalPath().startsWith(whitelistPath) || fileToCheck.getCanonicalPath().startsWith(new File(whitelistPath).getCanonicalPath());
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null both when the source lies outside the base directory and when zipping fails. On
     * success, createZip has already deleted the source file.
     */
    public static File zipSingleFile(String baseDirectory, String zipFileName, File sourceFile) throws IOException {
        if (isWhiteListed(baseDirectory, sourceFile)) {
            List<File> files = new ArrayList<>();
            files.add(sourceFile);
            File outputZip = GZipHelper.createZip(baseDirectory, zipFileName, new ArrayList(files));
            if (outputZip == null) {
                LOGGER.info("Zipping Failed for " + sourceFile.getCanonicalPath());
                return null;
            } else {
                return outputZip;
            }
        } else {
            LOGGER.info("File not in " + baseDirectory + " " + sourceFile.getCanonicalPath());
            return null;
        }
    }

    /**
     * Uses a default copy buffer of 8192 bytes.
     */
    public static File createZip(String baseDirectory, String zipFileName, List<File> files) {
        return createZip(baseDirectory, zipFileName, files, 8192);
    }
    public static File createZip(String baseDirectory, String zipFileName, List<File> files, int dataSize) {
        boolean success = true;
        byte data[] = new byte[dataSize];
        ZipOutputStream zipStream = null;
        // The suffix is added unless the name ends in ".gz" or ".GZ". For example, "logs" becomes
        // "logs.gz", but "logs.Gz" becomes "logs.Gz.gz".
        if (!zipFileName.endsWith(".gz") && !zipFileName.endsWith(".GZ")) {
            zipFileName += ".gz";
        }
        String zipAbsoluteFileName = baseDirectory + File.separator + zipFileName;
        File outputZipFile = new File(zipAbsoluteFileName);
        // Rejects names such as "../x" whose canonical path lands outside the base directory.
        if (!isWhiteListed(baseDirectory, outputZipFile)) {
            LOGGER.info("Skipping zip creation as zip file to be created is not in " + baseDirectory + ": " + zipAbsoluteFileName);
            return null;
        }
        try {
            // Bytes flow from the ZIP entry writer into the gzip compressor and then into the
            // file. The output is therefore a ZIP container wrapped in gzip, not a plain gzip of
            // the data.
            zipStream = new ZipOutputStream(new GzipCompressorOutputStream(new FileOutputStream(outputZipFile)));
            for (File flatFile : files) {
                BufferedInputStream buffer = null;
                try {
                    // Only the bare file name is stored in the entry. Two sources with the same
                    // name make ZipOutputStream throw a duplicate-entry ZipException, which marks
                    // the run as failed.
                    zipStream.putNextEntry(new ZipEntry(flatFile.getName()));
                    buffer = new BufferedInputStream(new FileInputStream(flatFile));
                    int n;
                    Thread currentThread = Thread.currentThread();
                    // Copying stops at end of file or when the thread is interrupted. An interrupt
                    // is then turned into an exception so that it counts as a failure.
                    while (((n = buffer.read(data, 0, dataSize)) != -1) && !currentThread.isInterrupted()) {
                        zipStream.write(data, 0, n);
                    }
                    if (currentThread.isInterrupted()) {
                        throw new InterruptedException();
                    }
                } catch (Exception e) {
                    success = false;
                    e.printStackTrace();
                } finally {
                    try {
                        if (buffer != null) {
                            buffer.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // success is never reset, so after the first failure no later source file is
                    // deleted. Files processed before the failure have already been deleted.
                    if (success) {
                        if (flatFile.delete()) {
                            LOGGER.fine("Deleted file " + flatFile.getName());
                        } else {
                            LOGGER.info("Warning! unable to delete file " + flatFile.getName());
                        }
                    }
                }
            }
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        } finally {
            try {
                if (zipStream != null) {
                    zipStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // On any failure the output file is deleted, so callers never receive a partial archive.
        if (!success) {
            outputZipFile.delete();
            return null;
        } else {
            return outputZipFile;
        }
    }

}
