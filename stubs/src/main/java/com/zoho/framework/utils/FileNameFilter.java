/* Stand-in for the platform's file name filter: prefix/suffix, include/exclude patterns, or directories only. */
package com.zoho.framework.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A null prefix, suffix or pattern list places no condition.
 */
public class FileNameFilter implements FilenameFilter {

    private String startsWith;
    private String endsWith;
    private List<Pattern> includePatterns;
    private List<Pattern> excludePatterns;
    private Boolean isDir;

    public FileNameFilter(String startsWith, String endsWith) {
        this.startsWith = startsWith;
        this.endsWith = endsWith;
    }

    public FileNameFilter(List<Pattern> includePatterns, List<Pattern> excludePatterns) {
        this.includePatterns = includePatterns;
        this.excludePatterns = excludePatterns;
    }

    /** Accepts only directories when isDir is true, only other files when it is false. */
    public FileNameFilter(boolean isDir) {
        this.isDir = isDir;
    }

    @Override
    public boolean accept(File directory, String fileName) {
        if (isDir != null && new File(directory, fileName).isDirectory() != isDir) {
            return false;
        }
        if ((startsWith != null && !fileName.startsWith(startsWith)) || (endsWith != null && !fileName.endsWith(endsWith))) {
            return false;
        }
        if (includePatterns != null && !includePatterns.isEmpty() && !matchesAny(includePatterns, fileName)) {
            return false;
        }
        return excludePatterns == null || !matchesAny(excludePatterns, fileName);
    }

    private static boolean matchesAny(List<Pattern> patterns, String fileName) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(fileName).matches()) {
                return true;
            }
        }
        return false;
    }
}
