/*
 * Builds zip archives whose first entry is signed buffer by buffer through TimeStampingAPI, then
 * checks that verify accepts the intact archive and rejects one whose content changed while the
 * earlier signature was reused. For the whole class, server.home names the rule's temporary
 * folder, and the previous value is put back afterwards. Both tests' archives go through writeZip
 * to be written and through verify to be checked.
 */
package com.adventnet.la.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Archive zips signed the way the archiver (ZipTask) signs them, then checked. */
public class TimeStampingAPITest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static String home;

    @BeforeClass
    public static void keysInTemporaryHome() {
        // The old value is saved here so that restoreHome can put it back once every test has run.
        home = System.getProperty("server.home");
        System.setProperty("server.home", folder.getRoot().getPath());
        // Called after the property is set, so the instance is first obtained while server.home
        // names the temporary folder.
        TimeStampingAPI.getInstance();
    }

    @AfterClass
    public static void restoreHome() {
        // A null saved value means the property was unset. System.setProperty would throw on a
        // null value, so the property is cleared instead.
        if (home == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", home);
        }
    }

    /** Writes the entry as ZipTask does: each read of the 8192-byte buffer is signed whole. */
    private static String writeZip(File zip, byte[] content, String signature) throws Exception {
        TimeStampingAPI api = TimeStampingAPI.getInstance();
        Signature sign = api.getSignatureObjToSign();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("h_1.txt"));
            byte[] data = new byte[8192];
            InputStream in = new ByteArrayInputStream(content);
            int n;
            while ((n = in.read(data, 0, data.length)) != -1) {
                out.write(data, 0, n);
                // The whole array is passed, not just the n bytes read. For the 10000-byte content
                // the reads are 8192 and then 1808 bytes, so the second update also covers the
                // 6384 bytes left over from the first read. Verification must hash the content the
                // same way.
                api.updateDataIntoSignature(sign, data);
            }
            out.putNextEntry(new ZipEntry("archivedesc.properties"));
            out.write(("UNCOMPRESSED_SIZE=" + content.length + "\n").getBytes(StandardCharsets.UTF_8));
            // When a signature is passed in, it is written unchanged over whatever content this
            // call stored, which is how the tampered archive is built.
            String signed = signature != null ? signature : api.getSignedString(sign);
            out.putNextEntry(new ZipEntry("h_1.sgn"));
            out.write(signed.getBytes(StandardCharsets.UTF_8));
            return signed;
        }
    }

    private static int verify(File zip) throws Exception {
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The assertions below expect 0 for an archive whose entry matches its signature and 1
            // for a mismatch.
            return TimeStampingAPI.getInstance().verify(zipFile, "h_1.sgn");
        }
    }

    @Test
    public void signedArchiveVerifiesAndChangedOneFails() throws Exception {
        byte[] content = new byte[10000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) ('a' + i % 26);
        }
        File zip = folder.newFile("h_1.zip");
        String signature = writeZip(zip, content, null);
        assertEquals(0, verify(zip));

        byte[] changed = Arrays.copyOf(content, content.length);
        // Byte 9000 is read in the second buffer, at offset 808, so the change falls inside the
        // signed data.
        changed[9000] = '#';
        File tampered = folder.newFile("h_2.zip");
        writeZip(tampered, changed, signature);
        assertEquals(1, verify(tampered));
    }
}
