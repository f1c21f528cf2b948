/*
 * Archives a live index by registering a filesystem snapshot repository for it, snapshotting the
 * index into that repository, zipping the repository into the archive folder and deleting the
 * index. Unarchiving reverses this: the zip is unzipped into a fresh repository folder and the
 * snapshot is restored. deleteOldIndices is the retention pass; for each index it chooses between
 * deleting it, archiving it and leaving it alone, and it also removes zips past retention.
 * Restores go through the synchronized restore method, one batch at a time, whether the caller
 * runs it or the single UNARCHIVER thread does, and they report progress through
 * PreArchiveHandler. Each temporary repository is deregistered and its folder deleted whether the
 * step succeeds or fails.
 */
package com.zoho.za.dae.schedule;

import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ArchiveUtils;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.snapshots.SnapshotState;

/**
 * Moves indices out of the node into the archive folder and back. An archived index is the
 * zipped snapshot of that index alone, &lt;archive folder&gt;/&lt;index&gt;.zip; unarchiving
 * restores it as a live index and keeps the zip.
 */
public class ArchiveManager {

    private static final Logger LOGGER = Logger.getLogger(ArchiveManager.class.getName());

    /**
     * Each repository is named after its index and holds a single snapshot under this fixed name.
     */
    private static final String SNAPSHOT = "snapshot";
    private static final String ZIP = ".zip";
    /**
     * A single daemon thread, so background restores run in submission order and do not keep the
     * JVM alive.
     */
    private static final ExecutorService UNARCHIVER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IndexUnarchiver");
        t.setDaemon(true);
        return t;
    });

    public static File getArchiveFolder() {
        // The property is read on every call; a relative archive.path, like the default
        // archive/index, is resolved under the product folder.
        String path = Node.getDaeProperties().getProperty("archive.path", "archive" + File.separator + "index");
        File folder = new File(path).isAbsolute() ? new File(path) : new File(DAEUtils.PRODUCT_FOLDER_PATH, path);
        // A folder that cannot be created is only logged, and is returned anyway.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            LOGGER.log(Level.WARNING, "Archive folder {0} could not be created", folder);
        }
        return folder;
    }

    /**
     * Working folder of the snapshot repositories, the node's path.repo.
     */
    public static File getRepositoryFolder() {
        return new File(getArchiveFolder(), "repo");
    }

    /**
     * Names of the archived indices of the prefix, live again or not.
     */
    public static Set<String> getArchivedIndicesSet(String prefix) {
        Set<String> indices = new HashSet<>();
        // Only finished zips are listed: a .zip.part file ends in .part and is skipped, and
        // "abc.zip" gives "abc". list returns null when the folder cannot be read, which yields an
        // empty set.
        String[] names = getArchiveFolder().list((dir, name) -> name.startsWith(prefix) && name.endsWith(ZIP));
        if (names != null) {
            for (String name : names) {
                indices.add(name.substring(0, name.length() - ZIP.length()));
            }
        }
        return indices;
    }

    /**
     * Archived indices of the prefix that meet the range and are not live.
     */
    static Set<String> getArchivedIndicesInRange(long startTime, long endTime, String prefix) {
        Set<String> archived = getArchivedIndicesSet(prefix);
        // Indices that are already live are removed, so a restore never targets an index that is
        // open in the node.
        archived.removeAll(ElasticUtils.getIndicesSet(Node.getClient(), prefix));
        archived.removeIf(index -> !DAEUtils.isIndexInRange(index, startTime, endTime));
        return archived;
    }

    public static boolean isFreeSpaceAvailable(long startTime, long endTime, String prefix) {
        Set<String> toRestore = getArchivedIndicesInRange(startTime, endTime, prefix);
        return isFreeSpaceAvailable(toRestore.toArray(new String[toRestore.size()]));
    }

    /**
     * Whether the data folder can take the given archived indices: twice the size of their zips
     * (the unzipped snapshot and the restored index) must be free.
     */
    public static boolean isFreeSpaceAvailable(String[] indices) {
        long needed = 0;
        for (String index : indices) {
            // Each zip counts twice: zips of 300 and 200 bytes need 1000 bytes, and a name that
            // has no zip adds 0.
            needed += 2 * new File(getArchiveFolder(), index + ZIP).length();
        }
        // Only the first data path is checked.
        long free = new File(DAEUtils.getESdataPaths().get(0)).getUsableSpace();
        // Free space equal to the need counts as not enough.
        if (needed >= free) {
            LOGGER.log(Level.WARNING, "Unarchive of {0} needs {1} bytes, {2} free", new Object[]{Arrays.toString(indices), needed, free});
            return false;
        }
        return true;
    }

    /**
     * Restores the archived indices of the prefix that meet the range (seconds) and are not live,
     * waiting for them or in the background. Returns how many are restored, or
     * DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE when the disk cannot take them.
     */
    public static int unArchiveIndices(Client client, long startTime, long endTime, boolean waitForUnarchive, String prefix) {
        Set<String> toRestore = getArchivedIndicesInRange(startTime, endTime, prefix);
        if (toRestore.isEmpty()) {
            return 0;
        }
        String[] indices = toRestore.toArray(new String[toRestore.size()]);
        if (!isFreeSpaceAvailable(indices)) {
            return DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE;
        }
        if (waitForUnarchive) {
            // When waiting, the result is the number actually restored; the background path
            // returns the number submitted, before any of them is restored.
            return restore(client, prefix, indices);
        }
        UNARCHIVER.submit(() -> restore(client, prefix, indices));
        return indices.length;
    }

    public static int unArchiveIndices(String[] indices) {
        Set<String> toRestore = new HashSet<>(Arrays.asList(indices));
        Client client = Node.getClient();
        // Names without a zip are dropped first, then names that are already live.
        toRestore.removeIf(index -> !new File(getArchiveFolder(), index + ZIP).isFile());
        if (toRestore.isEmpty()) {
            return 0;
        }
        // The prefix comes from the first name passed in, even when that name was dropped. It is
        // used to find live indices and for the progress report.
        String prefix = DAEUtils.getIndexType(indices[0]).defaultPrefix();
        toRestore.removeAll(ElasticUtils.getIndicesSet(client, prefix));
        return restore(client, prefix, toRestore.toArray(new String[toRestore.size()]));
    }

    /**
     * Synchronized, so only one batch runs at a time and PreArchiveHandler's counters describe
     * that batch. A failed index is logged and still counted as completed, so the completed count
     * reaches the total; the return value counts successes only.
     */
    private static synchronized int restore(Client client, String prefix, String[] indices) {
        int restored = 0;
        PreArchiveHandler.unarchiveStarted(prefix, indices.length);
        try {
            for (String index : indices) {
                try {
                    restoreIndex(client, index);
                    restored++;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unarchive of " + index + " failed", e);
                }
                PreArchiveHandler.fileCompleted();
            }
        } finally {
            PreArchiveHandler.unarchiveEnded();
        }
        return restored;
    }

    private static void restoreIndex(Client client, String index) throws IOException {
        File repo = new File(getRepositoryFolder(), index);
        // Clears leftovers of an earlier attempt, so the repository holds only this zip's
        // contents.
        FileUtils.deleteDirectory(repo);
        unzip(new File(getArchiveFolder(), index + ZIP), repo);
        try {
            registerRepository(client, index, repo);
            // waitForCompletion makes the restore finish before the finally block removes the
            // repository.
            client.admin().cluster().prepareRestoreSnapshot(index, SNAPSHOT).setIndices(index).setWaitForCompletion(true).get();
            LOGGER.log(Level.INFO, "Index {0} unarchived", index);
        } finally {
            // Runs on success and on failure: the repository is deregistered and its folder
            // deleted, while the zip stays in the archive folder.
            client.admin().cluster().prepareDeleteRepository(index).get();
            FileUtils.deleteDirectory(repo);
        }
    }

    /**
     * Snapshots the live index into its zip in the archive folder and removes it from the node.
     * An index that was unarchived before already has its zip and is only removed.
     */
    static void archiveIndex(Client client, String index) throws IOException {
        File zip = new File(getArchiveFolder(), index + ZIP);
        // An index restored earlier still has its zip, so the snapshot and zip steps are skipped.
        if (!zip.isFile()) {
            File repo = new File(getRepositoryFolder(), index);
            FileUtils.deleteDirectory(repo);
            try {
                registerRepository(client, index, repo);
                CreateSnapshotResponse response = client.admin().cluster().prepareCreateSnapshot(index, SNAPSHOT)
                        .setIndices(index).setWaitForCompletion(true).get();
                // A snapshot that does not end in SUCCESS throws before zipping, so the index is
                // not deleted.
                if (response.getSnapshotInfo().state() != SnapshotState.SUCCESS) {
                    throw new IOException("Snapshot of " + index + " ended " + response.getSnapshotInfo().state());
                }
                // The zip is written under a .part name and moved afterwards, so the .zip name
                // appears only once the file is complete.
                File part = new File(getArchiveFolder(), index + ZIP + ".part");
                zip(repo, part);
                Files.move(part.toPath(), zip.toPath());
            } finally {
                client.admin().cluster().prepareDeleteRepository(index).get();
                FileUtils.deleteDirectory(repo);
            }
        }
        // The live index is deleted only after its zip exists.
        client.admin().indices().prepareDelete(index).get();
        LOGGER.log(Level.INFO, "Index {0} archived", index);
    }

    private static void registerRepository(Client client, String name, File location) {
        // An fs repository at the given folder, with compression turned on.
        client.admin().cluster().preparePutRepository(name).setType("fs")
                .setSettings(Settings.builder().put("location", location.getAbsolutePath()).put("compress", true)).get();
    }

    /**
     * Retention of the log indices; see deleteOldIndices(int, String).
     */
    public static void deleteOldIndices(int days) {
        deleteOldIndices(days, DAEUtils.IndexType.LOGINDEX.defaultPrefix());
    }

    /**
     * Archives the live indices of the prefix that are older than the archive days, and deletes
     * live and archived indices wholly older than the given days.
     */
    public static void deleteOldIndices(int days, String prefix) {
        Client client = Node.getClient();
        long now = System.currentTimeMillis();
        // days of 0 or less makes the value Long.MIN_VALUE, which isOlderThan treats as never
        // older, so retention is off. The archive age follows the same rule when the setting is
        // null or not positive.
        long retentionStart = days > 0 ? now - TimeUnit.DAYS.toMillis(days) : Long.MIN_VALUE;
        Long archiveDays = ArchiveUtils.getIndexArchiveDays();
        long archiveStart = archiveDays != null && archiveDays > 0 ? now - TimeUnit.DAYS.toMillis(archiveDays) : Long.MIN_VALUE;
        for (String index : ElasticUtils.getIndicesSet(client, prefix)) {
            try {
                // Retention is checked first, so an index past both ages is deleted rather than
                // archived. A failure on one index is logged and the loop goes on.
                if (isOlderThan(index, retentionStart)) {
                    client.admin().indices().prepareDelete(index).get();
                    LOGGER.log(Level.INFO, "Index {0} deleted by retention of {1} days", new Object[]{index, days});
                } else if (isOlderThan(index, archiveStart)) {
                    archiveIndex(client, index);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Retention of index " + index + " failed", e);
            }
        }
        // Zips past retention are deleted as well, including zips of indices that were restored
        // and are live again.
        for (String index : getArchivedIndicesSet(prefix)) {
            if (isOlderThan(index, retentionStart) && !new File(getArchiveFolder(), index + ZIP).delete()) {
                LOGGER.log(Level.WARNING, "Archived index {0} could not be deleted", index);
            }
        }
    }

    public static void deleteCorrIndices(int days) {
        deleteOldIndices(days, DAEUtils.IndexType.CORRINDEX.defaultPrefix());
    }

    /**
     * Deletes every live index whose name starts with the prefix.
     */
    public static void deleteByIndexPrefix(String prefix) {
        // A null or empty prefix does nothing.
        if (prefix == null || prefix.isEmpty()) {
            return;
        }
        Client client = Node.getClient();
        for (String index : ElasticUtils.getIndicesSet(client, prefix)) {
            client.admin().indices().prepareDelete(index).get();
        }
    }

    private static boolean isOlderThan(String index, long time) {
        // time is epoch milliseconds and is divided by 1000 before it is passed to isIndexInRange.
        // An index counts as older when it is not in range from that point to the end of time.
        return time != Long.MIN_VALUE && !DAEUtils.isIndexInRange(index, time / 1000, Long.MAX_VALUE / 1000);
    }

    private static void zip(File folder, File zipFile) throws IOException {
        Path root = folder.toPath();
        // Only regular files are stored, with paths relative to the folder and '/' as the
        // separator, as zip entry names use; empty folders are not kept.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile)); Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    private static void unzip(File zipFile, File folder) throws IOException {
        Path root = folder.toPath().toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Each entry name is resolved and normalised under the target folder; a name that
                // leads outside it, such as one with "../", stops the unzip with an IOException.
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Entry outside the archive: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                // Reads the zip stream only to the end of the current entry, and replaces any file
                // that already exists.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
