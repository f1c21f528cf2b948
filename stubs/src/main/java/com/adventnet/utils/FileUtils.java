/* Stand-in for the platform's file helpers; copies with the JDK. */
package com.adventnet.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /** Copies a file, replacing the destination and creating its folder. */
    public static void copyFile(String source, String destination) throws IOException {
        Path target = Paths.get(destination);
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.copy(Paths.get(source), target, StandardCopyOption.REPLACE_EXISTING);
    }
}
