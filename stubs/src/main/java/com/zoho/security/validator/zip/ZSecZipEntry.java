/* Stand-in for the platform's validated zip entry: a java.util.zip entry that passed the sanitizer rule. */
package com.zoho.security.validator.zip;

import java.util.zip.ZipEntry;

public class ZSecZipEntry {

    private final LocalZipEntry localZipEntry;

    public ZSecZipEntry(ZipEntry zipEntry) {
        this.localZipEntry = new LocalZipEntry(zipEntry);
    }

    public String getName() {
        return localZipEntry.getName();
    }

    public boolean isDirectory() {
        return localZipEntry.isDirectory();
    }

    /** The uncompressed size, or -1 when the local header does not record it. */
    public long getSize() {
        return localZipEntry.getSize();
    }

    public LocalZipEntry getLocalZipEntry() {
        return localZipEntry;
    }

    /** The entry as its local file header describes it. */
    public static class LocalZipEntry extends ZipEntry {

        public LocalZipEntry(ZipEntry zipEntry) {
            super(zipEntry);
        }

        /** Last modification time in milliseconds since the epoch. */
        public long getLastModifiedTimeEpoch() {
            return getTime();
        }
    }
}
