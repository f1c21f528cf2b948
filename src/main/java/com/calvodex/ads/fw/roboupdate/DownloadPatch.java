/*
 * Runs one patch download on its own thread. A patch already on disk with a matching checksum
 * counts as done at once. Otherwise the file is streamed into a .part file beside the target,
 * hashed with SHA-256, and moved to the target only on a match. Every failure is logged and leaves
 * downloadStatus false, so the caller learns the outcome only from getDownloadStatus after join.
 * CheckPatchVersion uses isDownloaded to decide whether a newer patch still needs fetching.
 */
package com.calvodex.ads.fw.roboupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Downloads one patch into ${server.home}/Patch on its own thread. Only an https DOWNLOAD_URL is
 * fetched, and the file is kept only when its SHA-256 equals the patch's CHECKSUM; a patch without
 * a checksum is never downloaded.
 */
public class DownloadPatch extends Thread {

    private static final Logger LOGGER = Logger.getLogger(DownloadPatch.class.getName());

    private final Properties patch;
    private JSONObject proxySettings;
    /**
     * Volatile, so the value written on the download thread is visible to the thread that reads
     * it.
     */
    private volatile boolean downloadStatus = false;

    public DownloadPatch(Properties patch) {
        // The thread is named after the build, so a patch without BUILD_NO gives
        // "DownloadPatch-null".
        super("DownloadPatch-" + patch.getProperty("BUILD_NO"));
        this.patch = patch;
    }

    public void setProxy(JSONObject proxySettings) {
        this.proxySettings = proxySettings;
    }

    /**
     * Whether the patch was downloaded and verified; read after join.
     */
    public boolean getDownloadStatus() {
        return downloadStatus;
    }

    @Override
    public void run() {
        try {
            // A verified file from an earlier run skips the network entirely.
            if (isDownloaded(patch)) {
                downloadStatus = true;
                return;
            }
            String url = patch.getProperty("DOWNLOAD_URL");
            String checksum = patch.getProperty("CHECKSUM");
            if (url == null || !url.toLowerCase(Locale.ENGLISH).startsWith("https://")) {
                throw new IllegalArgumentException("Patch " + patch.getProperty("BUILD_NO") + " has no https download URL");
            }
            if (checksum == null || checksum.trim().isEmpty()) {
                throw new IllegalArgumentException("Patch " + patch.getProperty("BUILD_NO") + " has no checksum");
            }
            File target = CheckPatchVersion.getPatchFile(patch);
            target.getParentFile().mkdirs();
            // Writing to a .part file keeps a half-written or unverified download away from the
            // target name, which isDownloaded checks.
            File partial = new File(target.getParentFile(), target.getName() + ".part");
            HttpURLConnection connection = RoboUpdateUtil.openConnection(url, proxySettings);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("Download of " + url + " answered " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    // read returns -1 only at end of stream, so a zero-length read just loops
                    // again.
                    while ((read = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The expected checksum is trimmed and compared without regard to case, because sha256
            // returns lowercase hex.
            if (!checksum.trim().equalsIgnoreCase(sha256(partial))) {
                partial.delete();
                throw new SecurityException("Checksum of patch " + patch.getProperty("BUILD_NO") + " does not match");
            }
            // The old file is deleted first, because renameTo can fail when the destination
            // already exists.
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException("Old " + target + " could not be replaced");
            }
            if (!partial.renameTo(target)) {
                throw new IllegalStateException("Patch could not be moved to " + target);
            }
            downloadStatus = true;
            LOGGER.log(Level.INFO, "Patch {0} downloaded", target);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Patch download failed", e);
            downloadStatus = false;
        }
    }

    /**
     * Whether the patch file is present with the patch's checksum.
     */
    static boolean isDownloaded(Properties patch) {
        try {
            File file = CheckPatchVersion.getPatchFile(patch);
            String checksum = patch.getProperty("CHECKSUM");
            // A missing file, a null checksum or any read error counts as not downloaded.
            return file.isFile() && checksum != null && checksum.trim().equalsIgnoreCase(sha256(file));
        } catch (Exception e) {
            return false;
        }
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
