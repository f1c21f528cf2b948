package com.calvodex.ela.server.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Reads archives the way ArchiveLoader does: a gzip-wrapped zip checked against the archive rule
 * built from ArchiveConstants.
 */
public class ArchiveZipRuleTest {

    private static final long MODIFIED = 1_600_000_000_000L;

    private static ZipSanitizerRule archiveRule() {
        return new ZipSanitizerRule("archive_safezip_validator", "error", ArchiveConstants.MAX_ARCHIVE_SIZE.longValue(), 1, 10000, null,
                ArchiveConstants.BLOCKED_EXTENSIONS, ArchiveConstants.ALLOWED_CONTENT_TYPES, null);
    }

    @Test
    public void archiveEntriesAreReadInOrder() throws Exception {
        byte[] encrypted = new byte[300];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) (i * 7 + 1);
        }
        byte[] archive = gzip(zip("archivedesc.properties", "UNCOMPRESSED_SIZE=42\n".getBytes(StandardCharsets.UTF_8),
                "host1_v2.txt", "Jan 1 10:00:00 host1 sshd: accepted\n".getBytes(StandardCharsets.UTF_8), "host1_v2_256_enc", encrypted));
        ZipInputStreamWrapper zis = new ZipInputStreamWrapper(new GZIPInputStream(new ByteArrayInputStream(archive)), archiveRule());
        ZSecZipEntry entry = zis.getNextEntry();
        assertEquals("archivedesc.properties", entry.getName());
        assertEquals(MODIFIED, entry.getLocalZipEntry().getLastModifiedTimeEpoch());
        assertEquals("UNCOMPRESSED_SIZE=42\n", IOUtils.toString(zis.getStream(), StandardCharsets.UTF_8));
        assertEquals("host1_v2.txt", zis.getNextEntry().getName());
        assertEquals("host1_v2_256_enc", zis.getNextEntry().getName());
        assertEquals(300, IOUtils.toByteArray(zis).length);
        assertEquals(1, zis.available());
        assertNull(zis.getNextEntry());
        assertEquals(0, zis.available());
        zis.close();
    }

    @Test
    public void entriesBreakingTheRuleAreRefused() throws Exception {
        assertRefused(zip("../outside.txt", "x".getBytes(StandardCharsets.UTF_8)));
        assertRefused(zip("run.exe", "x".getBytes(StandardCharsets.UTF_8)));
        assertRefused(zip("inner.dat", zip("a.txt", "x".getBytes(StandardCharsets.UTF_8))));
        assertRefused(zip("page.txt", "%PDF-1.4\n%binary\n".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void gzipLogWithoutZipIsUnpacked() throws Exception {
        ZipInputStreamWrapper zis = new ZipInputStreamWrapper(new ByteArrayInputStream(gzip("line one\n".getBytes(StandardCharsets.UTF_8))));
        assertEquals("line one\n", IOUtils.toString(zis.getStream(), StandardCharsets.UTF_8));
    }

    private static void assertRefused(byte[] zip) throws IOException {
        ZipInputStreamWrapper zis = new ZipInputStreamWrapper(new ByteArrayInputStream(zip), archiveRule());
        try {
            zis.getNextEntry();
            fail("entry accepted");
        } catch (IOException expected) {
            // refused by the rule
        }
    }

    private static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                ZipEntry entry = new ZipEntry((String) namesAndContents[i]);
                entry.setTime(MODIFIED);
                zip.putNextEntry(entry);
                zip.write((byte[]) namesAndContents[i + 1]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }
}
