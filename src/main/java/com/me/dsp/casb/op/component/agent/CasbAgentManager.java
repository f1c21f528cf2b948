/*
 * Downloads the gateway package and reports the progress of the latest attempt through a shared
 * status value. downloadAgent reads the address, streams the file into a temporary ".part" file,
 * checks its SHA-256 and then moves it to its final name. downloadStatus reports where the most
 * recent attempt stands.
 */
package com.me.dsp.casb.op.component.agent;

import com.calvodex.dsp.casb.component.common.CasbGatewayVersion;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The web gateway package offered for download: fetched from the address of the property
 * com.me.dsp.casb.gateway.download_url into webapps/fap/agent, and kept only when its SHA-256
 * matches com.me.dsp.casb.gateway.checksum (when that is set).
 */
public class CasbAgentManager {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    public static final String DOWNLOAD_URL_PROPERTY = "com.me.dsp.casb.gateway.download_url";

    public static final int NOT_STARTED = 0;
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOADED = 2;
    public static final int FAILED = 3;

    /**
     * Volatile so that downloadStatus, which does not lock, sees the value that the running
     * download last wrote.
     */
    private static volatile int status = NOT_STARTED;

    /** Fetches the package unless a download is running; returns when it is done. */
    public static synchronized void downloadAgent() {
        // A missing or blank address sets FAILED at once, without touching any file.
        String address = ServerUtils.getProperty(DOWNLOAD_URL_PROPERTY);
        if (address == null || address.trim().isEmpty()) {
            LOGGER.info("Casb_Op - gateway package address not configured");
            status = FAILED;
            return;
        }
        status = DOWNLOADING;
        File temp = null;
        try {
            URL url = new URL(address.trim());
            // The file name is the last segment of the URL path, so a path of /pkg/gateway.zip
            // saves as gateway.zip in the agent folder, and any query string is ignored.
            File target = new File(CasbPath.agentDownloadFolder, new File(url.getPath()).getName());
            // The download goes to a side file so that an unfinished or rejected download never
            // replaces a package already stored under the target name.
            temp = new File(target.getPath() + ".part");
            try (InputStream in = url.openStream()) {
                Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            String checksum = CasbGatewayVersion.getCheckSum();
            try (InputStream file = new FileInputStream(temp)) {
                // A null or empty checksum skips the check, and hex digits are compared ignoring
                // case.
                if (checksum != null && !checksum.isEmpty() && !checksum.equalsIgnoreCase(DigestUtils.sha256Hex(file))) {
                    throw new Exception("Checksum mismatch for " + address);
                }
            }
            // The move happens only after the check passes, so the target name holds only a
            // verified package, or any package when no checksum is set.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            status = DOWNLOADED;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb_Op - gateway package not downloaded", ex);
            // The partial file is removed on any failure, including a checksum mismatch.
            if (temp != null) {
                temp.delete();
            }
            status = FAILED;
        }
    }

    /** NOT_STARTED, DOWNLOADING, DOWNLOADED or FAILED. */
    public static int downloadStatus() {
        return status;
    }
}
