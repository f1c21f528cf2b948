/*
 * Guards file access by folder. The getters, streams, writers and the list-taking delete methods
 * first pass the file through checked, which canonicalizes it and asks filePathCheck.
 * filePathCheck asks isFilePathMatched about the whitelist and then the blacklist. A refused file
 * is never opened or deleted by these methods; deleteFile(File) alone does no check. The class
 * keeps no state beyond its logger.
 */
package com.calvodex.ads.fw.common.security;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File access limited to allowed folders. A path is allowed when its canonical form (with
 * "..", links and the like resolved) lies in one of the whitelisted folders, or, when no
 * whitelist is given, in none of the blacklisted ones. A path that is not allowed gives the
 * status 7434.
 */
public class SecurityFileUtil {

    private static final Logger LOGGER = Logger.getLogger(SecurityFileUtil.class.getName());
    /**
     * Status looked up through BaseStatusCode when checked refuses a path.
     */
    private static final long PATH_NOT_ALLOWED = 7434;

    /**
     * Whether the path lies in one of the folders.
     */
    public static boolean isFilePathMatched(String path, List<String> folders) {
        // A null path or null list matches nothing; filePathCheck only calls this with lists that
        // are not null.
        if (path == null || folders == null) {
            return false;
        }
        try {
            // Both sides are canonicalized so that "/data/app/../etc" or a symbolic link is
            // compared by where it really points.
            String canonicalPath = new File(path).getCanonicalPath();
            for (String folder : folders) {
                if (folder == null) {
                    // Null entries are skipped, and an empty list matches nothing, so an empty
                    // whitelist refuses every path.
                    continue;
                }
                String canonicalFolder = new File(folder).getCanonicalPath();
                // The separator is appended before the prefix test so that folder /data/app
                // matches /data/app and /data/app/x.txt but not /data/application; a folder
                // already ending in a separator, such as "/", is used as it is.
                if (canonicalPath.equals(canonicalFolder) || canonicalPath.startsWith(canonicalFolder.endsWith(File.separator) ? canonicalFolder : canonicalFolder + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A path or folder that cannot be canonicalized ends the loop and counts as no match,
            // for whitelist and blacklist alike.
            LOGGER.log(Level.WARNING, "Path " + path + " could not be resolved", e);
        }
        return false;
    }

    public static boolean isFilePathMatched(String path, String[] folders) {
        return isFilePathMatched(path, Arrays.asList(folders));
    }

    /**
     * Whether the folder lies in one of the listed folders.
     */
    public static boolean isListedDirectory(String directory, List<String> folders) {
        return isFilePathMatched(directory, folders);
    }

    /**
     * Whether the file may be used: in a whitelisted folder when a whitelist is given, and in no
     * blacklisted folder when a blacklist is given.
     */
    public static boolean filePathCheck(File file, List<String> whitelist, List<String> blacklist) {
        // Both lists apply when both are given, and a null list is skipped. Example: whitelist
        // [/data] and blacklist [/data/keys] allow /data/a.txt but refuse /data/keys/k.
        if (whitelist != null && !isFilePathMatched(file.getPath(), whitelist)) {
            return false;
        }
        return blacklist == null || !isFilePathMatched(file.getPath(), blacklist);
    }

    /**
     * Canonicalizes once before the check, and an IOException from that reaches the caller. The
     * caller's File is returned unchanged, so streams open the path as given.
     */
    private static File checked(File file, List<String> whitelist, List<String> blacklist) throws IOException, BaseStatusCode {
        if (!filePathCheck(file.getCanonicalFile(), whitelist, blacklist)) {
            LOGGER.log(Level.WARNING, "Access to {0} is not allowed", file.getPath());
            throw BaseStatusCode.getBaseStatusCode(PATH_NOT_ALLOWED);
        }
        return file;
    }

    public static File getFile(String path, List<String> whitelist) throws IOException, BaseStatusCode {
        return checked(new File(path), whitelist, null);
    }

    public static File getFile(String path, List<String> whitelist, List<String> blacklist) throws IOException, BaseStatusCode {
        return checked(new File(path), whitelist, blacklist);
    }

    public static File getFile(String path, String[] whitelist) throws IOException, BaseStatusCode {
        return getFile(path, Arrays.asList(whitelist));
    }

    /**
     * The canonical path of an allowed path.
     */
    public static String getPath(String path, List<String> whitelist, List<String> blacklist) throws IOException, BaseStatusCode {
        // Returns the resolved path that was checked rather than the one passed in.
        return getFile(path, whitelist, blacklist).getCanonicalPath();
    }

    public static FileInputStream getFileInputStream(String path, List<String> whitelist) throws IOException, BaseStatusCode {
        return new FileInputStream(getFile(path, whitelist));
    }

    public static FileInputStream getFileInputStream(String path, List<String> whitelist, List<String> blacklist) throws IOException, BaseStatusCode {
        return new FileInputStream(getFile(path, whitelist, blacklist));
    }

    public static FileInputStream getFileInputStream(File file, List<String> whitelist) throws IOException, BaseStatusCode {
        return new FileInputStream(checked(file, whitelist, null));
    }

    public static FileInputStream getFileInputStream(File file, List<String> whitelist, List<String> blacklist) throws IOException, BaseStatusCode {
        return new FileInputStream(checked(file, whitelist, blacklist));
    }

    public static FileOutputStream getFileOutputStream(String path, List<String> whitelist) throws IOException, BaseStatusCode {
        // FileOutputStream creates the checked file or truncates it.
        return new FileOutputStream(getFile(path, whitelist));
    }

    public static FileOutputStream getFileOutputStream(File file, List<String> whitelist) throws IOException, BaseStatusCode {
        return new FileOutputStream(checked(file, whitelist, null));
    }

    public static FileWriter getFileWriter(String path, List<String> whitelist) throws IOException, BaseStatusCode {
        // Without the append flag the writer overwrites the file.
        return new FileWriter(getFile(path, whitelist));
    }

    public static FileWriter getFileWriter(String path, List<String> whitelist, List<String> blacklist, boolean append) throws IOException, BaseStatusCode {
        return new FileWriter(getFile(path, whitelist, blacklist), append);
    }

    /**
     * Deletes the file (or empty folder); false when there is none.
     */
    public static boolean deleteFile(File file) throws IOException {
        // Files.deleteIfExists throws DirectoryNotEmptyException for a folder with content; no
        // folder check is made here.
        return Files.deleteIfExists(file.toPath());
    }

    public static boolean deleteFile(File file, List<String> whitelist) throws IOException, BaseStatusCode {
        return deleteFile(checked(file, whitelist, null));
    }

    public static boolean deleteIfExists(String path, List<String> whitelist) throws IOException, BaseStatusCode {
        File file = getFile(path, whitelist);
        // For a missing file the exists test returns false without calling delete.
        return file.exists() && deleteFile(file);
    }
}
