package com.calvodex.ads.startup.util;

import java.io.IOException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the start-up code.
 */
public class FileUtil {

    /** Copies the file over the destination. */
    public static void copy(String source, String destination) throws IOException {
        java.nio.file.Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    }
}
