/*
 * Checks the gates DownloadPatch applies to a service pack described by a Properties object. A
 * plain http URL or a missing checksum must end the download thread with a false status.
 * isDownloaded must accept a file in the patch directory only when its checksum matches. Each test
 * sets server.home to a fresh temporary folder and restores the earlier value afterwards.
 */
package com.calvodex.ads.fw.roboupdate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Service packs are taken only from https and only with their checksum. */
public class DownloadPatchTest {

    /**
     * Holds the value seen before the test, possibly null, so tearDown can clear or restore the
     * property.
     */
    private String serverHome;

    @Before
    public void setUp() throws Exception {
        serverHome = System.getProperty("server.home");
        System.setProperty("server.home", Files.createTempDirectory("home").toFile().getAbsolutePath());
    }

    @After
    public void tearDown() {
        if (serverHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", serverHome);
        }
    }

    /**
     * Describes one pack; CHECKSUM is left out completely when it is null, rather than set to an
     * empty value.
     */
    private static Properties patch(String url, String checksum) {
        Properties patch = new Properties();
        patch.setProperty("BUILD_NO", "6100");
        patch.setProperty("FILE_NAME", "ServicePack_6100.ppm");
        patch.setProperty("DOWNLOAD_URL", url);
        if (checksum != null) {
            patch.setProperty("CHECKSUM", checksum);
        }
        return patch;
    }

    @Test
    public void aPatchWithoutHttpsOrChecksumIsNotDownloaded() throws Exception {
        // The .invalid domain is reserved and never resolves, so neither case can reach a real
        // host.
        DownloadPatch plain = new DownloadPatch(patch("http://updates.invalid/ServicePack_6100.ppm", "00"));
        plain.start();
        // join waits for the thread's run to finish before the status is read.
        plain.join();
        assertFalse(plain.getDownloadStatus());

        DownloadPatch unsigned = new DownloadPatch(patch("https://updates.invalid/ServicePack_6100.ppm", null));
        unsigned.start();
        unsigned.join();
        assertFalse(unsigned.getDownloadStatus());
    }

    @Test
    public void aPatchFileCountsAsDownloadedOnlyWithItsChecksum() throws Exception {
        File directory = RoboUpdateUtil.getPatchDirectory();
        directory.mkdirs();
        File file = new File(directory, "ServicePack_6100.ppm");
        Files.write(file.toPath(), "pack".getBytes("UTF-8"));
        // The checksum comes from the same helper the check uses, so it matches by construction.
        String checksum = DownloadPatch.sha256(file);

        assertTrue(DownloadPatch.isDownloaded(patch("https://updates.invalid/x", checksum)));
        // Every occurrence of the first character is swapped for a different letter, a or b, so
        // the checksum surely differs.
        assertFalse(DownloadPatch.isDownloaded(patch("https://updates.invalid/x", checksum.replace(checksum.charAt(0), checksum.charAt(0) == 'a' ? 'b' : 'a'))));
    }
}
