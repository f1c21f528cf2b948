/* Stand-in for the platform's validating zip reader: java.util.zip entries checked against a ZipSanitizerRule, content types detected by Tika. */
package com.zoho.security.api.wrapper;

import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeTypes;

/**
 * Reads a zip stream entry by entry. A gzip-compressed source is unpacked first, and before the
 * first getNextEntry() getStream() gives the (unpacked) source itself. Without a rule no entry is
 * checked.
 */
public class ZipInputStreamWrapper extends InputStream {

    private static final Logger LOGGER = Logger.getLogger(ZipInputStreamWrapper.class.getName());

    private static final List<String> ARCHIVE_TYPES = Arrays.asList("application/zip", "application/gzip", "application/x-gzip",
            "application/x-tar", "application/x-7z-compressed", "application/x-rar-compressed", "application/x-bzip2", "application/java-archive");

    private final ZipSanitizerRule rule;
    private final InputStream source;
    private ZipInputStream zipStream;
    private InputStream entryStream;
    private int entryCount;
    private long totalSize;
    private boolean finished;

    public ZipInputStreamWrapper(InputStream inputStream) throws IOException {
        this(inputStream, null);
    }

    public ZipInputStreamWrapper(InputStream inputStream, ZipSanitizerRule rule) throws IOException {
        this.rule = rule;
        BufferedInputStream buffered = new BufferedInputStream(inputStream);
        buffered.mark(2);
        boolean gzip = buffered.read() == 0x1f && buffered.read() == 0x8b;
        buffered.reset();
        this.source = gzip ? new GZIPInputStream(buffered) : buffered;
    }

    /**
     * Moves to the next entry that keeps the rule. Returns null at the end of the archive; throws
     * when an entry breaks a rule whose action is "error".
     */
    public ZSecZipEntry getNextEntry() throws IOException {
        if (zipStream == null) {
            zipStream = new ZipInputStream(source);
        }
        while (true) {
            ZipEntry zipEntry = zipStream.getNextEntry();
            if (zipEntry == null) {
                finished = true;
                entryStream = null;
                return null;
            }
            entryStream = new BufferedInputStream(new EntryStream());
            String violation = check(zipEntry);
            if (violation == null) {
                return new ZSecZipEntry(zipEntry);
            }
            String message = "Zip entry " + zipEntry.getName() + " breaks the rule " + rule.getName() + ": " + violation;
            if (rule.failsOnViolation()) {
                throw new IOException(message);
            }
            LOGGER.log(Level.WARNING, "{0}; entry skipped", message);
        }
    }

    /** The current entry's data, or the source stream when no entry has been read. */
    public InputStream getStream() {
        if (entryStream != null) {
            return entryStream;
        }
        return zipStream != null ? zipStream : source;
    }

    @Override
    public int read() throws IOException {
        return getStream().read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return getStream().read(buffer, offset, length);
    }

    /** 0 once the archive has no more entries, 1 before. */
    @Override
    public int available() {
        return finished ? 0 : 1;
    }

    @Override
    public void close() throws IOException {
        if (zipStream != null) {
            zipStream.close();
        } else {
            source.close();
        }
    }

    private String check(ZipEntry zipEntry) throws IOException {
        if (rule == null) {
            return null;
        }
        entryCount++;
        if (rule.getMaxEntries() > 0 && entryCount > rule.getMaxEntries()) {
            return "more than " + rule.getMaxEntries() + " entries";
        }
        if (rule.getMaxSize() > 0 && zipEntry.getSize() > rule.getMaxSize()) {
            return "larger than " + rule.getMaxSize() + " bytes";
        }
        String violation = rule.checkName(zipEntry.getName());
        if (violation != null || zipEntry.isDirectory()) {
            return violation;
        }
        String contentType = MimeTypes.getDefaultMimeTypes().detect(entryStream, new Metadata()).getBaseType().toString();
        if (rule.getMaxDepth() <= 1 && ARCHIVE_TYPES.contains(contentType)) {
            return "nested archive";
        }
        return rule.hasContentTypeRule() ? rule.checkContentType(contentType) : null;
    }

    /** The current entry's bytes, counted against the rule's size limit; closing it leaves the archive open. */
    private class EntryStream extends InputStream {

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = zipStream.read(buffer, offset, length);
            if (read > 0 && rule != null && rule.getMaxSize() > 0 && (totalSize += read) > rule.getMaxSize()) {
                throw new IOException("Zip content exceeds " + rule.getMaxSize() + " bytes allowed by the rule " + rule.getName());
            }
            return read;
        }

        @Override
        public void close() {
        }
    }
}
