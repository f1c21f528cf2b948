/*
 * Runs the download loop behind the threat store. poll asks request for the metadata of the next
 * file, download joins its parts and checks them, unzip extracts the entries into the temp
 * directory, and apply with load writes them into the MapDB store that ThreatManagementAPI reads.
 * The version kept by ThreatUtils drives each request and is saved after each applied file, so a
 * later failure keeps the earlier progress. Store swaps and in-place updates hold the
 * ThreatManagementAPI class lock, the same monitor its lookups and closeStore use, so a lookup
 * never reads a file while it is replaced or updated.
 */
package com.me.dsp.casb.op.component.threat.data;

import com.calvodex.dsp.casb.constants.threat.MapDBMapName;
import com.calvodex.dsp.casb.constants.threat.ThreatConstants;
import com.calvodex.dsp.casb.constants.threat.ThreatFeedType;
import com.calvodex.dsp.casb.constants.threat.ThreatFileType;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;
import com.me.dsp.casb.op.component.threat.ThreatManagementAPI;
import com.me.dsp.casb.op.component.threat.utils.ThreatUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * Polls the threat feed host (property threat.host.url) for the URL feed. The host answers a
 * request (form fields API_KEY and PARAMETERS = {"Version", "FeedType"}) with the next file after
 * the version held here: {"Version", "FileType" (FULL or UPDATE), "FileName", "PartsCount",
 * "MD5"}, or without a FileName when the store is up to date. Each part is fetched with
 * "PartNumber" added; the joined parts form a zip of intermediate files, one line per URL hash:
 * hash, reputation and comma separated category ids, tab separated (an update line with the hash
 * alone removes it). A FULL file builds a new store that replaces the old one; an UPDATE file is
 * applied to the store in place.
 */
public class ThreatFeedPoll {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Set by compareAndSet at the start of poll and cleared in its finally block, so an early
     * return or an exception still lets the next poll run.
     */
    private static final AtomicBoolean POLL_RUNNING = new AtomicBoolean(false);
    /**
     * Caps the files fetched in one poll, such as a full file followed by many updates, so the
     * loop ends even while the host keeps offering newer versions.
     */
    private static final int MAX_FILES_PER_POLL = 100;

    public static boolean isPollRunning() {
        return POLL_RUNNING.get();
    }

    /** Runs one poll unless one is running already. Failures are logged. */
    public static void poll() {
        if (!POLL_RUNNING.compareAndSet(false, true)) {
            LOGGER.info("Casb - threat feed poll already running");
            return;
        }
        File tempDirectory = null;
        try {
            String key = ThreatUtils.getThreatAuthToken();
            if (key == null || key.trim().isEmpty()) {
                LOGGER.info("Casb - threat feed poll skipped, no access key saved");
                return;
            }
            tempDirectory = ThreatConstants.getThreatFeedsTempDirectory();
            // Without a store file the version starts at 0 whatever was saved before, so the
            // request asks for the feed from the beginning.
            long version = new File(ThreatConstants.getThreatStorePath()).isFile() ? ThreatUtils.getFeedVersionNumber() : 0L;
            for (int fileCount = 0; fileCount < MAX_FILES_PER_POLL; fileCount++) {
                JSONObject meta = new JSONObject(new String(request(key, new JSONObject().put("Version", version).put("FeedType", ThreatFeedType.URL.name())), StandardCharsets.UTF_8));
                // The loop ends when the host offers no file or a version that is not newer than
                // the one held; with 41 held, an answer of Version 41 stops the loop and Version
                // 42 is fetched.
                if (!meta.has("FileName") || meta.getLong("Version") <= version) {
                    break;
                }
                File zipFile = download(key, meta, tempDirectory);
                ThreatFileType fileType = ThreatFileType.valueOf(meta.getString("FileType"));
                // FileType must name a ThreatFileType constant, or valueOf throws and the poll
                // stops before anything of this file is applied.
                apply(unzip(zipFile, tempDirectory), fileType, tempDirectory);
                version = meta.getLong("Version");
                // Saved right after each file is applied, so when a later file fails the next poll
                // resumes after the last good version; the poll time is saved with it.
                ThreatUtils.setFeedVersion(version, System.currentTimeMillis());
                // Emptied per file, so that the parts, entries and any new store of one version
                // are not read together with the next one.
                FileUtils.cleanDirectory(tempDirectory);
                LOGGER.log(Level.INFO, "Casb - threat feed {0} file of version {1} loaded", new Object[]{fileType, version});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        } finally {
            if (tempDirectory != null) {
                // The whole temp directory is removed on every exit, including a failure in the
                // middle of a download.
                FileUtils.deleteQuietly(tempDirectory);
            }
            POLL_RUNNING.set(false);
        }
    }

    /** Throws when the host refuses the key or cannot be reached. */
    public static void testKey(String key) throws Exception {
        // Only the success of the request matters: a refused key shows as a status other than 200
        // or a connection error and propagates as IOException; the answer body is discarded.
        request(key, new JSONObject().put("Version", Long.MAX_VALUE).put("FeedType", ThreatFeedType.URL.name()));
    }

    private static byte[] request(String key, JSONObject parameters) throws IOException {
        // The host URL is read on each request, so a changed property applies to the next call.
        String hostUrl = ServerUtils.getProperty(ThreatConstants.PROP_THREAT_FEEDS_HOST_URL);
        if (hostUrl == null || hostUrl.trim().isEmpty()) {
            throw new IOException("Threat feed host not configured (" + ThreatConstants.PROP_THREAT_FEEDS_HOST_URL + ")");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(hostUrl.trim()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(300000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Both form fields are URL-encoded as UTF-8; PARAMETERS carries the JSON text, for
            // example {"Version":41,"FeedType":"URL"}.
            String body = "API_KEY=" + URLEncoder.encode(key, "UTF-8") + "&PARAMETERS=" + URLEncoder.encode(parameters.toString(), "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status other than 200 counts as a failure, and the body of such an answer is not
            // read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Threat feed host answered with status " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toByteArray(in);
            }
        } finally {
            // Disconnected in finally, so the connection is released even when writing or reading
            // throws.
            connection.disconnect();
        }
    }

    private static File download(String key, JSONObject meta, File tempDirectory) throws Exception {
        // The file name given by the host goes through resolve, so a name that points outside the
        // temp directory throws before anything is written.
        File zipFile = resolve(tempDirectory, meta.getString("FileName"));
        try (OutputStream out = new FileOutputStream(zipFile)) {
            // Parts are requested in order from 0 to PartsCount minus 1 and appended to one file;
            // with a PartsCount of 0 the file stays empty.
            for (int part = 0; part < meta.getInt("PartsCount"); part++) {
                out.write(request(key, new JSONObject().put("Version", meta.getLong("Version")).put("FeedType", ThreatFeedType.URL.name()).put("PartNumber", part)));
            }
        }
        try (InputStream in = new FileInputStream(zipFile)) {
            // The checksum is optional: it is compared, ignoring case, only when the metadata
            // carries MD5, and it covers the joined parts.
            if (meta.has("MD5") && !meta.getString("MD5").equalsIgnoreCase(DigestUtils.md5Hex(in))) {
                throw new IOException("Checksum mismatch for threat feed file " + zipFile.getName());
            }
        }
        return zipFile;
    }

    private static List<File> unzip(File zipFile, File tempDirectory) throws IOException {
        List<File> files = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Each entry is reduced to the last segment of its name plus .txt and kept inside
                // the temp directory; an entry a/b/part1 becomes part1.txt.
                File file = resolve(tempDirectory, new File(entry.getName()).getName() + ".txt");
                try (OutputStream out = new FileOutputStream(file)) {
                    IOUtils.copy(zip, out);
                }
                files.add(file);
            }
        }
        return files;
    }

    private static void apply(List<File> files, ThreatFileType fileType, File tempDirectory) throws IOException {
        File storeFile = new File(ThreatConstants.getThreatStorePath());
        if (fileType == ThreatFileType.FULL) {
            // A FULL file is built into a separate store in the temp directory and closed before
            // the swap, so lookups keep using the old store while it loads.
            File newStore = resolve(tempDirectory, "store.new");
            DB db = DBMaker.fileDB(newStore).make();
            try {
                load(db, files);
            } finally {
                db.close();
            }
            // Under the lookup lock the open reader is closed, the old file is moved to the backup
            // path and the new one is moved in; the backup is deleted only after that move
            // succeeds.
            synchronized (ThreatManagementAPI.class) {
                ThreatManagementAPI.closeStore();
                File backup = new File(ThreatConstants.getThreatStoreBackupFilePath());
                if (storeFile.exists()) {
                    FileUtils.moveFile(storeFile, backup);
                }
                FileUtils.moveFile(newStore, storeFile);
                FileUtils.deleteQuietly(backup);
            }
        } else {
            // An UPDATE can only be applied to an existing store; without one the poll stops and
            // the version is not advanced.
            if (!storeFile.isFile()) {
                throw new IOException("Threat feed update without a full store");
            }
            synchronized (ThreatManagementAPI.class) {
                // Lookups open the store read-only, so it is closed first and reopened writable
                // here; lookups wait on the lock until the update is closed, then open the store
                // again on their next call.
                ThreatManagementAPI.closeStore();
                DB db = DBMaker.fileDB(storeFile).make();
                try {
                    load(db, files);
                } finally {
                    db.close();
                }
            }
        }
    }

    private static void load(DB db, List<File> files) throws IOException {
        Map<String, Integer> reputations = db.hashMap(MapDBMapName.URLHASH_REPUTATION.name(), Serializer.STRING, Serializer.INTEGER).createOrOpen();
        Map<String, String> categories = db.hashMap(MapDBMapName.URLHASH_CATEGORY_IDS.name(), Serializer.STRING, Serializer.STRING).createOrOpen();
        for (File file : files) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), ThreatConstants.INTERMEDIATE_CHARSET))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The -1 limit keeps trailing empty fields, so a hash followed by two empty
                    // fields yields three fields and counts as a removal.
                    String[] fields = line.split(ThreatConstants.INTERMEDIATE_FIELDS_DELIMITER, -1);
                    String hash = fields[0].trim();
                    if (hash.isEmpty()) {
                        continue;
                    }
                    // A line with neither a reputation nor categories removes the hash from both
                    // maps; "h" alone or "h" followed by two empty fields are both removals.
                    if (fields.length < 2 || (fields[1].trim().isEmpty() && (fields.length < 3 || fields[2].trim().isEmpty()))) {
                        reputations.remove(hash);
                        categories.remove(hash);
                        continue;
                    }
                    // An empty field leaves the stored value alone: "h", 5 sets reputation 5 and
                    // keeps the categories, while "h", empty, "3,7" sets categories 3,7 and keeps
                    // the reputation. A non-numeric reputation throws and stops the poll.
                    if (!fields[1].trim().isEmpty()) {
                        reputations.put(hash, Integer.valueOf(fields[1].trim()));
                    }
                    if (fields.length > 2 && !fields[2].trim().isEmpty()) {
                        categories.put(hash, fields[2].trim());
                    }
                }
            }
        }
    }

    private static File resolve(File directory, String name) throws IOException {
        File file = new File(directory, name);
        // The canonical path must lie strictly under the directory; with directory /tmp/feeds, the
        // name ../x resolves to /tmp/x and is refused, and a name that resolves to the directory
        // itself is refused too.
        if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }
}
