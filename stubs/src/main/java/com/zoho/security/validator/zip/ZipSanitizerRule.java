/* Stand-in for the platform's zip validation rule: limits on size, nesting, entry count, extensions and content types. */
package com.zoho.security.validator.zip;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Null lists and patterns place no condition; a size or entry limit of 0 or less means no limit.
 * The action "error" makes a violation fail the read; any other action skips the entry.
 */
public class ZipSanitizerRule {

    private static final List<String> DEFAULT_BLOCKED_EXTENSIONS = Arrays.asList("exe", "dll", "com", "bat", "cmd", "msi", "scr",
            "vbs", "js", "jar", "ps1", "sh");

    private final String name;
    private final String action;
    private final long maxSize;
    private final int maxDepth;
    private final int maxEntries;
    private final List<String> allowedExtensions;
    private final List<String> blockedExtensions;
    private final Pattern allowedContentTypes;
    private final Pattern blockedContentTypes;

    public ZipSanitizerRule() {
        this("default", "error", 0, 1, 0, null, DEFAULT_BLOCKED_EXTENSIONS, null, null);
    }

    /**
     * @param maxSize total uncompressed bytes of all entries
     * @param maxDepth 1 allows no archive inside the archive
     * @param allowedContentTypes, blockedContentTypes matched against the whole detected type
     */
    public ZipSanitizerRule(String name, String action, long maxSize, int maxDepth, int maxEntries, List<String> allowedExtensions,
            List<String> blockedExtensions, Pattern allowedContentTypes, Pattern blockedContentTypes) {
        this.name = name;
        this.action = action;
        this.maxSize = maxSize;
        this.maxDepth = maxDepth;
        this.maxEntries = maxEntries;
        this.allowedExtensions = allowedExtensions;
        this.blockedExtensions = blockedExtensions;
        this.allowedContentTypes = allowedContentTypes;
        this.blockedContentTypes = blockedContentTypes;
    }

    public List<String> getBlockedExtensions() {
        return blockedExtensions;
    }

    public String getName() {
        return name;
    }

    public boolean failsOnViolation() {
        return "error".equalsIgnoreCase(action);
    }

    public long getMaxSize() {
        return maxSize;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public boolean hasContentTypeRule() {
        return allowedContentTypes != null || blockedContentTypes != null;
    }

    /** Returns the reason the name breaks the rule, or null. */
    public String checkName(String entryName) {
        String path = entryName.replace('\\', '/');
        if (path.startsWith("/") || path.matches("^[A-Za-z]:.*") || ("/" + path + "/").contains("/../")) {
            return "path leaves the extraction folder";
        }
        int dot = path.lastIndexOf('.');
        String extension = dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
        if (blockedExtensions != null && blockedExtensions.contains(extension)) {
            return "blocked extension " + extension;
        }
        if (allowedExtensions != null && !path.endsWith("/") && !allowedExtensions.contains(extension)) {
            return "extension not allowed " + extension;
        }
        return null;
    }

    /** Returns the reason the detected content type breaks the rule, or null. */
    public String checkContentType(String contentType) {
        if (allowedContentTypes != null && !allowedContentTypes.matcher(contentType).matches()) {
            return "content type not allowed " + contentType;
        }
        if (blockedContentTypes != null && blockedContentTypes.matcher(contentType).matches()) {
            return "blocked content type " + contentType;
        }
        return null;
    }
}
