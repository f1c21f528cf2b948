/*
 * Checks FileUtil.unZip on archives built on the fly. An ordinary nested entry must land under the
 * target folder. An entry whose name climbs out with .. must raise an IOException and leave
 * nothing outside the folder.
 */
package com.calvodex.ads.fw.onpremise.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Extracting downloaded archives. */
public class FileUtilTest {

    /**
     * Writes archive.zip into the folder, giving each entry content equal to its own name, so a
     * read-back can be compared with the path.
     */
    private static File zip(File folder, String... entries) throws Exception {
        File zip = new File(folder, "archive.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void anArchiveIsExtractedIntoItsFolderAndAnEntryLeavingItIsRefused() throws Exception {
        File folder = Files.createTempDirectory("zip").toFile();
        File target = new File(folder, "out");
        FileUtil.unZip(zip(folder, "greeter/index.html").getPath(), target.getPath());
        // The entry's folder greeter is created under the target, and the file holds the entry
        // name as its text.
        assertEquals("greeter/index.html", new String(Files.readAllBytes(new File(target, "greeter/index.html").toPath()), "UTF-8"));

        File evil = new File(folder, "evil");
        evil.mkdirs();
        try {
            // The archive sits in evil and the target out2 is under folder, so the entry
            // ../escaped.txt would resolve to folder/escaped.txt, which is checked below.
            FileUtil.unZip(zip(evil, "../escaped.txt").getPath(), new File(folder, "out2").getPath());
            fail("an entry outside the folder was extracted");
        } catch (IOException expected) {
            // refused
        }
        // Checked after the exception as well, so a refusal that came only after writing the file
        // would still fail the test.
        assertFalse(new File(folder, "escaped.txt").exists());
    }
}
