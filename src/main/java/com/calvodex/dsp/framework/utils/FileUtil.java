package com.calvodex.dsp.framework.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Sizes and counts of the files under the server's folders.
 */
public final class FileUtil {

    private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private FileUtil() {
    }

    /** The size in bytes of the file, or of every file under the folder; 0 when it is missing. */
    public static Long getFileOrFolderSize(String path) {
        return (Long) getFilesCountAndSize(path, null, Integer.MAX_VALUE).get("size");
    }

    /**
     * The number of files under the location, down to maxDepth folder levels, and their size in
     * bytes: {fileCount, size}. With a name list, only the files whose name contains one of its
     * entries are counted. Files that cannot be read are skipped.
     */
    public static HashMap<String, Object> getFilesCountAndSize(String location, List<String> fileNameContainsList, int maxDepth) {
        final AtomicLong count = new AtomicLong();
        final AtomicLong size = new AtomicLong();
        Path root = Paths.get(location);
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root, maxDepth)) {
                paths.filter(Files::isRegularFile).forEach(path -> {
                    if (fileNameContainsList != null && !nameContainsAny(path.getFileName().toString(), fileNameContainsList)) {
                        return;
                    }
                    try {
                        size.addAndGet(Files.size(path));
                        count.incrementAndGet();
                    } catch (IOException e) {
                        LOGGER.log(Level.FINE, "Size unknown for " + path, e);
                    }
                });
            } catch (IOException | RuntimeException e) {
                LOGGER.log(Level.WARNING, "Could not walk " + location, e);
            }
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("fileCount", count.get());
        result.put("size", size.get());
        return result;
    }

    private static boolean nameContainsAny(String name, List<String> parts) {
        for (String part : parts) {
            if (name.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** True when the folder holds at least one folder. */
    public static boolean hasSubFolder(String path) {
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The size in the largest unit that keeps it at or above 1, e.g. "1.5 MB". */
    public static String getReadableSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        int unit = Math.min((int) (Math.log10(size) / Math.log10(1024)), SIZE_UNITS.length - 1);
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, unit)) + " " + SIZE_UNITS[unit];
    }

    public static String getReadableSize(Long size) {
        return getReadableSize(size == null ? 0L : size.longValue());
    }
}
