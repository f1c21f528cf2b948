/* Stand-in for the platform's 7-Zip wrapper: zip archives (optionally password protected) through zip4j. */
package com.zoho.framework.utils.archive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Results follow the 7-Zip exit code convention: 0 on success, -1 on failure. A password turns on
 * ZipCrypto encryption, or AES-256 when encAlgo names AES.
 */
public class SevenZipUtils {

    private static final Logger LOGGER = Logger.getLogger(SevenZipUtils.class.getName());

    /**
     * Writes destFolder/zipFileName.zip from the files of sourceFolder. A non-empty include list
     * (full paths) names the files to add instead; the exclude list holds full paths or names.
     */
    public static int zip(File destFolder, String zipFileName, File sourceFolder, boolean recursive, boolean includeBaseFolder,
            List includeFileList, List excludeFileList, String password, String encAlgo) {
        File zipFile = new File(destFolder, zipFileName + ".zip");
        try {
            List<File> files = new ArrayList<>();
            if (includeFileList != null && !includeFileList.isEmpty()) {
                for (Object name : includeFileList) {
                    files.add(new File(String.valueOf(name)));
                }
            } else {
                File[] children = sourceFolder.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if ((recursive || child.isFile()) && !child.equals(zipFile)) {
                            files.add(child);
                        }
                    }
                }
            }
            ZipParameters parameters = getParameters(password, encAlgo);
            if (includeBaseFolder) {
                parameters.setRootFolderNameInZip(sourceFolder.getName());
            }
            try (ZipFile zip = new ZipFile(zipFile, toChars(password))) {
                for (File file : files) {
                    if (isListed(excludeFileList, file)) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        zip.addFolder(file, parameters);
                    } else {
                        zip.addFile(file, parameters);
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to create the zip file " + zipFile, e);
            return -1;
        }
    }

    /**
     * Extracts the entries of zipFile into destinationFolder. A non-empty include list limits the
     * entries to those named (entry name or file name); the exclude list leaves entries out.
     */
    public static int unZip(File zipFile, File destinationFolder, List<String> includeFileList, List<String> excludeFileList, String password) {
        try {
            try (ZipFile zip = new ZipFile(zipFile, toChars(password))) {
                for (FileHeader header : zip.getFileHeaders()) {
                    String entryName = header.getFileName();
                    boolean included = includeFileList == null || includeFileList.isEmpty() || isListed(includeFileList, entryName);
                    if (included && !isListed(excludeFileList, entryName)) {
                        zip.extractFile(header, destinationFolder.getAbsolutePath());
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to extract the zip file " + zipFile, e);
            return -1;
        }
    }

    /** Adds the given files (full paths) to the root of an existing or new zip file. */
    public static int appendInZip(String zipFile, List<String> fileList, String password, String encAlgo) {
        try {
            List<File> files = new ArrayList<>();
            for (String fileName : fileList) {
                files.add(new File(fileName));
            }
            try (ZipFile zip = new ZipFile(new File(zipFile), toChars(password))) {
                zip.addFiles(files, getParameters(password, encAlgo));
            }
            return 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to add files to the zip file " + zipFile, e);
            return -1;
        }
    }

    private static ZipParameters getParameters(String password, String encAlgo) {
        ZipParameters parameters = new ZipParameters();
        if (password != null && !password.isEmpty()) {
            parameters.setEncryptFiles(true);
            if (encAlgo != null && encAlgo.toUpperCase().startsWith("AES")) {
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            } else {
                parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            }
        }
        return parameters;
    }

    private static char[] toChars(String password) {
        return password == null || password.isEmpty() ? null : password.toCharArray();
    }

    private static boolean isListed(List list, File file) {
        return list != null && (list.contains(file.getPath()) || list.contains(file.getAbsolutePath()) || list.contains(file.getName()));
    }

    private static boolean isListed(List list, String entryName) {
        return list != null && (list.contains(entryName) || list.contains(new File(entryName).getName()));
    }
}
