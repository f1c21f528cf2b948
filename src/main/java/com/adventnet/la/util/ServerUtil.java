package com.adventnet.la.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File helpers of the server.
 */
public class ServerUtil {

    private static final Logger LOGGER = Logger.getLogger(ServerUtil.class.getName());

    /**
     * Copies the file to the destination file, or into the destination folder when destIsDir is
     * set. An existing destination file is replaced. False when the copy failed (the failure is
     * logged).
     */
    public static boolean copyFile(File source, File destination, boolean destIsDir) {
        File target = destIsDir ? new File(destination, source.getName()) : destination;
        try {
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not copy " + source + " to " + target, e);
            return false;
        }
    }

    /**
     * Deletes everything inside the folder, keeping the folder.
     */
    public static void emptyFile(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                emptyFile(file);
            }
            if (!file.delete()) {
                LOGGER.log(Level.INFO, "Could not delete {0}", file);
            }
        }
    }
}
