/* Stand-in for the platform's uploaded file of a multipart request; wraps a commons-fileupload DiskFileItem. */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.tika.Tika;

public class UploadedFileItem {

    private static final Tika TIKA = new Tika();

    private final DiskFileItem item;
    private File writtenFile;

    public UploadedFileItem(DiskFileItem item) {
        this.item = item;
    }

    public DiskFileItem getDiskFileItem() {
        return item;
    }

    public String getFieldName() {
        return item.getFieldName();
    }

    /** Base name of the file as the client sent it, without any client path. */
    public String getFileName() {
        return FilenameUtils.getName(item.getName());
    }

    public long getFileSize() {
        return item.getSize();
    }

    public String getExtension() {
        return FilenameUtils.getExtension(getFileName());
    }

    /** The upload on disk; small uploads kept in memory are written to a temporary file first. */
    public synchronized File getUploadedFile() {
        if (!item.isInMemory()) {
            return item.getStoreLocation();
        }
        if (writtenFile == null) {
            try {
                writtenFile = File.createTempFile("upload_", "." + getExtension());
                Files.write(writtenFile.toPath(), item.get());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return writtenFile;
    }

    /** Media type detected from the file's content and name, e.g. "image/png". */
    public String getDetectedContentType() {
        try {
            return TIKA.detect(getUploadedFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void delete() {
        item.delete();
        if (writtenFile != null && !writtenFile.delete()) {
            writtenFile.deleteOnExit();
        }
    }
}
