/*
 * Builds a zip of every regular file under homeDir/logs in zipDir, named by the current time to
 * the second, and returns that name. Entries keep their paths relative to the logs folder. When
 * logs is missing or not a folder, an empty zip is still written.
 */
package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the server's logs for the support team.
 */
public class CompressLogFiles {

    /**
     * Zips the logs folder of the home folder into the zip folder and returns the zip's name.
     */
    public static String compress(String homeDir, String zipDir) throws IOException {
        File logs = new File(homeDir, "logs");
        File target = new File(zipDir);
        target.mkdirs();
        String zipName = "logs_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
        final Path base = logs.toPath();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(target, zipName)))) {
            if (logs.isDirectory()) {
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        // Zip entry names use '/' on every platform, so a Windows path
                        // app\server.log inside logs is stored as app/server.log.
                        zip.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
                        Files.copy(file, zip);
                        zip.closeEntry();
                    }
                }
            }
        }
        return zipName;
    }
}
