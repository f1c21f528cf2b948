/*
 * Sends the archive files still waiting to be uploaded to an SSH server over SFTP, on its own
 * thread. The host comes from the enterprise settings file, and the user, password, port and
 * folder come from static fields that must be set before start. Each file is copied into the
 * folder under a name that the transfer object for its location type derives. Its CRC32 is kept
 * under its AFID in a shared map only when both the copy and the checksum succeed. Other threads
 * read that map as JSON through getCheckSumValues and empty it with resetVariable, which also
 * clears the completion flag.
 */
package com.adventnet.la.ssh;

import com.adventnet.la.filetransfer.ArchiveFileTransferFactory;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends the archive files of a managed server that are yet to be uploaded to the SSH server of
 * the central archive on the admin server (adminserver.hostname of enterprise.txt), into the
 * folder of this collector (scpDirectory). The admin server learns the CRC32 checksum of each
 * sent file (getCheckSumValues) with the next data sync and checks its copies against it.
 */
public class ScpFileUploader extends Thread {

    private static final Logger LOGGER = Logger.getLogger(ScpFileUploader.class.getName());

    public static volatile boolean isCentralArchiveEnabled = false;
    /**
     * Set only when the loop over the rows ends without an outer failure, even if some single
     * files could not be sent; only resetVariable clears it.
     */
    public static volatile boolean isScpfileTransferComplete = false;
    /**
     * True while run executes; the finally block clears it whether the transfer worked or failed.
     */
    public static volatile boolean isScpThreadAlive = false;
    public static String scpUserName = null;
    public static String scpPassword = null;
    public static int scpPort = 22;
    public static String scpDirectory = null;

    /**
     * Written by the upload thread and read or cleared by other threads, so every access locks on
     * this map. A run adds to what earlier runs left until resetVariable empties it.
     */
    private static final Map<String, Long> CHECKSUMS = new LinkedHashMap<String, Long>();

    public ScpFileUploader() {
        super("ScpFileUploader");
    }

    @Override
    public void run() {
        isScpThreadAlive = true;
        Session session = null;
        try {
            // The rows are read before connecting. When they cannot be read, SSHUtils gives an
            // empty data object, so the loop below sends nothing.
            DataObject archives = SSHUtils.getArchivedFileDO();
            String host = PropertiesFileUtil.getPropertiesFromFile(DistributedSystemConstants.Files.Enterprise.PATH)
                    .getProperty(DistributedSystemConstants.Files.Enterprise.ADMIN_SERVER_HOSTNAME);
            session = new JSch().getSession(scpUserName, host, scpPort);
            session.setPassword(scpPassword);
            session.setConfig("StrictHostKeyChecking", "no");
            // Waits at most 30000 ms for the SSH connection before connect throws and the whole
            // run ends in the outer catch.
            session.connect(30000);
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
            try {
                // mkdir throws when the folder already exists, and also on any other refusal. The
                // failure is only logged, and sending goes on; each put then fails on its own if
                // the folder is really missing.
                sftp.mkdir(scpDirectory);
            } catch (SftpException e) {
                LOGGER.log(Level.FINE, "Folder {0} exists", scpDirectory);
            }
            Iterator<?> rows = archives.getRows("SysArchivedFiles");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String fileName = (String) row.get("FILE_NAME");
                // The remote name is derived from the stored FILE_NAME by the location type's
                // transfer object. The local file is opened from FILE_NAME as it stands.
                String target = scpDirectory + "/" + ArchiveFileTransferFactory.getFileTransferObject((Long) row.get("LOCATION_TYPE")).getFileName(fileName);
                // Each file has its own try, so a file that cannot be opened, sent or checksummed
                // is logged and the next row is still tried.
                try (InputStream in = new FileInputStream(fileName)) {
                    sftp.put(in, target);
                    synchronized (CHECKSUMS) {
                        // The checksum is computed from the local file after the put. The key is
                        // the AFID as text, and a repeated AFID overwrites the earlier value.
                        CHECKSUMS.put(String.valueOf(row.get("AFID")), checksum(fileName));
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Archive " + fileName + " could not be sent", e);
                }
            }
            sftp.disconnect();
            isScpfileTransferComplete = true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Archives could not be sent to the central archive", e);
        } finally {
            if (session != null) {
                // Runs even when connect failed after the session was created, so no session is
                // left open.
                session.disconnect();
            }
            isScpThreadAlive = false;
        }
    }

    /**
     * The checksums of the files sent, as one line of JSON: AFID to CRC32.
     */
    public static String getCheckSumValues() {
        synchronized (CHECKSUMS) {
            // Serialized under the lock so the upload thread cannot change the map mid-way. The
            // trailing newline ends the value as one line.
            return new JSONObject(CHECKSUMS).toString() + "\n";
        }
    }

    /**
     * Forgets the files sent, once the admin server has their checksums.
     */
    public static void resetVariable() {
        synchronized (CHECKSUMS) {
            CHECKSUMS.clear();
        }
        // Cleared after the map, so a thread that sees the flag still true may still find the
        // checksums gone.
        isScpfileTransferComplete = false;
    }

    /**
     * Reads the file in 8192-byte chunks and feeds each chunk to the CRC; an empty file gives 0.
     * Open and read failures reach the caller.
     */
    static long checksum(String fileName) throws Exception {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
            }
        }
        return crc.getValue();
    }
}
