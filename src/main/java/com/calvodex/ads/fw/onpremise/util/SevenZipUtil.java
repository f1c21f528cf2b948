package com.calvodex.ads.fw.onpremise.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;

/**
 * Extracts archives with the 7-Zip shipped under sevenZipHome, or, when it is not there, zip
 * archives with zip4j.
 */
public class SevenZipUtil {

    static final long TIMEOUT_MINUTES = 10;

    /**
     * Extracts the archive into the folder, overwriting. filesToExtract limits the entries (all when
     * null); password opens an encrypted archive; archiveType (7z, zip, ...) is passed to 7-Zip as
     * -t when set; keepPaths false flattens the entries (7-Zip "e" instead of "x").
     */
    public static void unZip(File archive, File outputDirectory, String[] filesToExtract, String archiveType, String password, Boolean keepPaths, String sevenZipHome)
            throws IOException, InterruptedException {
        if (!archive.isFile()) {
            throw new IOException("No archive " + archive);
        }
        outputDirectory.mkdirs();
        File executable = findExecutable(sevenZipHome);
        if (executable == null) {
            ZipFile zip = password == null ? new ZipFile(archive) : new ZipFile(archive, password.toCharArray());
            if (filesToExtract == null) {
                zip.extractAll(outputDirectory.getAbsolutePath());
            } else {
                for (String name : filesToExtract) {
                    zip.extractFile(name, outputDirectory.getAbsolutePath());
                }
            }
            return;
        }
        List<String> command = new ArrayList<>();
        command.add(executable.getAbsolutePath());
        command.add(Boolean.FALSE.equals(keepPaths) ? "e" : "x");
        command.add("-y");
        command.add("-o" + outputDirectory.getAbsolutePath());
        if (archiveType != null && !archiveType.isEmpty()) {
            command.add("-t" + archiveType);
        }
        if (password != null) {
            command.add("-p" + password);
        }
        command.add(archive.getAbsolutePath());
        if (filesToExtract != null) {
            for (String name : filesToExtract) {
                command.add(name);
            }
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.PIPE).start();
        process.getOutputStream().close();
        byte[] buffer = new byte[8192];
        while (process.getInputStream().read(buffer) >= 0) {
            // drain the output so the extraction never blocks
        }
        if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IOException("Extraction of " + archive + " timed out");
        }
        if (process.exitValue() != 0) {
            throw new IOException("Extraction of " + archive + " failed with exit code " + process.exitValue());
        }
    }

    static File findExecutable(String sevenZipHome) {
        if (sevenZipHome == null) {
            return null;
        }
        for (String name : new String[] { "7z.exe", "7za.exe", "7z", "7za" }) {
            File file = new File(sevenZipHome, name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }
}
