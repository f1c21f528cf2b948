/*
 * Holds an entry's name, parent location and directory flag, and orders entries by
 * String.compareTo on the name. That ordering is case-sensitive and goes by character code, unlike
 * the natural ordering of NaturalComparator. Null names sort before any other name.
 */
package com.calvodex.ela.server.importlog.protocols;

/**
 * A file or directory found at an import location. Beans sort by file name (directories carry a
 * trailing "/"); a null name sorts first.
 */
public class ImportFileNameBean implements Comparable<ImportFileNameBean> {

    private final String fileName;
    private final String parentDirectoryLocation;
    private final boolean directory;

    public ImportFileNameBean(String fileName, String parentDirectoryLocation, boolean directory) {
        this.fileName = fileName;
        this.parentDirectoryLocation = parentDirectoryLocation;
        this.directory = directory;
    }

    public String getFileName() {
        return fileName;
    }

    public String getParentDirectoryLocation() {
        return parentDirectoryLocation;
    }

    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return parentDirectoryLocation + " : " + fileName;
    }

    @Override
    public int compareTo(ImportFileNameBean other) {
        String mine = fileName;
        // A null other bean counts as having a null name, so a bean with a name compares greater
        // than null.
        String theirs = other == null ? null : other.getFileName();
        if (mine == null || theirs == null) {
            // The == test can only be true here when both names are null, which makes them equal.
            return mine == theirs ? 0 : (mine == null ? -1 : 1);
        }
        return mine.compareTo(theirs);
    }
}
