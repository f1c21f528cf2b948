/*
 * Deletes single files and whole directories, logging each failure as a warning and returning
 * false instead of throwing.
 */
package com.zoho.za.commons.utils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File removal that logs instead of failing.
 */
public class FileUtils {

    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

    public static boolean deleteFile(File file) {
        // A null or missing file counts as deleted and gives true.
        if (file != null && file.exists() && !file.delete()) {
            LOGGER.log(Level.WARNING, "Could not delete {0}", file);
            return false;
        }
        return true;
    }

    public static boolean deleteDirectory(File directory) {
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(directory);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            // Both exception kinds from commons-io are caught, so a failed removal becomes false.
            LOGGER.log(Level.WARNING, "Could not delete " + directory, e);
            return false;
        }
    }
}
