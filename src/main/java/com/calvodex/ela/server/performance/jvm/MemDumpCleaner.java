/*
 * Keeps a bounded set of JVM crash dumps in ../logs/memDumps. clean first prunes that directory on
 * the calling thread: it drops temporary archives, dumps without a matching hs_err_pid log and
 * orphan logs, and trims the tracked set. It then hands a ZipTask to an executor, which moves new
 * dumps and logs from the working directory and gzips the newest raw dumps until a timeout cancels
 * it. The dumpFiles set is the shared state, and every insert goes through addDumpFile or
 * addDumpGzFile, which call checkMaxCount to evict the oldest entry.
 */
package com.calvodex.ela.server.performance.jvm;

import com.calvodex.ela.server.common.gzip.GZipHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;

public class MemDumpCleaner {

    private static final Logger LOGGER = Logger.getLogger(MemDumpCleaner.class.getName());

    private final String memDumpDirectory = ".." + File.separator + "logs" + File.separator + "memDumps" + File.separator;
    /**
     * Read from the maxMemDumpCount system property; a missing or non-numeric value gives 1, so by
     * default only the newest dump is kept.
     */
    private final int maxFileCount = NumberUtils.toInt(System.getProperty("maxMemDumpCount"), 1);
    public final String mDumpPrefix = "hs_err_pid";
    public final String mDumpRegex = mDumpPrefix + "(\\d*)\\.mdmp$";
    public final String mDumpGzRegex = mDumpPrefix + "(\\d*)\\.mdmp.gz$";
    public final String mDumpLogRegex = mDumpPrefix + "(\\d*)\\.log$";
    public final String mDumpTempZipRegex = mDumpPrefix + "(\\d*)\\.mdmp_tmp.gz$";
    /**
     * Ordered and compared by lastModified alone, newest first, so last() is the oldest, and
     * contains or remove match any File with the same timestamp rather than the same path; a
     * file's time must be final before it is inserted.
     */
    private final TreeSet<File> dumpFiles = new TreeSet<>(Comparator.comparingLong(File::lastModified).reversed());

    public void clean() {
        try {
            File directory = new File(memDumpDirectory);
            if (!directory.exists()) {
                Files.createDirectory(directory.toPath());
            }

            // Pruning finishes before the zip task is submitted, so one call never touches
            // dumpFiles from both threads; clean returns without waiting for the task.
            deleteOldMemDumps();
            moveAndZipMemDumps();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void moveMemDumps() throws IOException {
        File directory = new File(".");
        File []files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // The timeout cancels with interruption; once interrupted, the loop skips every
                // remaining file instead of moving it.
                if (!Thread.currentThread().isInterrupted()) {
                    String fileName = file.getName().toLowerCase();
                    if (fileName.matches(mDumpRegex) || fileName.matches(mDumpLogRegex)) {
                        File fileToZip = new File(memDumpDirectory + file.getName());
                        long lastModified = file.lastModified();
                        // No replace option is given, so an existing target throws, and the
                        // IOException ends the whole task.
                        Files.move(file.toPath(), fileToZip.toPath());
                        // The time is restored before insertion because the set orders by it; only
                        // .mdmp files are tracked, while logs are just moved beside them.
                        fileToZip.setLastModified(lastModified);
                        if (fileName.matches(mDumpRegex)) {
                            addDumpFile(fileToZip);
                        }
                    }
                }
            }
        }
    }

    /**
     * An archive supersedes the raw dump of its pid, e.g. hs_err_pid1234.mdmp.gz deletes and
     * replaces hs_err_pid1234.mdmp in the set.
     */
    private void addDumpGzFile(File dumpGzFile) {
        String dumpFileName = dumpGzFile.getName();
        File dumpFile = getDmpFile(getPID(dumpFileName));
        if (dumpFiles.contains(dumpFile)) {
            dumpFile.delete();
            dumpFiles.remove(dumpFile);
        }
        dumpFiles.add(dumpGzFile);
        checkMaxCount();
    }

    private void addDumpFile(File dumpFile) {
        String dumpFileName = dumpFile.getName();
        File dumpGzFile = getDmpGzFile(getPID(dumpFileName));
        // The archive carries the raw dump's timestamp, so whichever file deleteOldMemDumps lists
        // first, the raw copy is deleted once its .gz is tracked.
        if (dumpFiles.contains(dumpGzFile)) {
            dumpFile.delete();
            return;
        }
        if (!dumpFiles.contains(dumpFile)) {
            dumpFiles.add(dumpFile);
        }
        checkMaxCount();
    }

    /**
     * Evicts at most one entry, the oldest, which suffices because each add inserts at most one;
     * its log and its raw or gz counterpart go too. With maxFileCount 1, adding a newer dump
     * deletes the older.
     */
    private void checkMaxCount()  {
        if (dumpFiles.size() > maxFileCount) {
            File lastDumpFile = dumpFiles.last();
            String lastDumpFileName = lastDumpFile.getName();
            String pid = getPID(lastDumpFileName);
            lastDumpFile.delete();
            getLogFile(pid).delete();
            if (lastDumpFileName.matches(mDumpRegex)) {
                getDmpGzFile(pid).delete();
            } else if (lastDumpFileName.matches(mDumpGzRegex)) {
                getDmpFile(pid).delete();
            }
            dumpFiles.remove(lastDumpFile);
        }
    }

    private long zipMemDumps() throws IOException {
        int count = 0;
        long totalSize = 0L;
        for (File file: dumpFiles) {
            // Walks newest first and compresses at most maxFileCount raw dumps; count advances
            // even when zipping returns null. The raw file stays until the next clean removes it
            // through addDumpGzFile.
            if (count < maxFileCount && file.getName().toLowerCase().matches(mDumpRegex)) {
                long lastModified = file.lastModified();
                long size = file.length();
                File zip = GZipHelper.zipSingleFile(memDumpDirectory, file.getName() + "_tmp", file);
                if (zip != null) {
                    zip.setLastModified(lastModified);
                    // The final .mdmp.gz name appears only after the archive is written; the
                    // timestamp is copied first so the archive sorts with its raw dump.
                    zip.renameTo(new File(memDumpDirectory + file.getName() + ".gz"));
                    totalSize += size;
                }
                count++;
            }
        }
        return totalSize;
    }

    private void deleteOldMemDumps() {
        try {
            HashMap<String, Boolean> dumpLogPIds = new HashMap<>();

            File directory = new File(memDumpDirectory);
            for (File file : Objects.requireNonNull(directory.listFiles())) {
                String fileName = file.getName().toLowerCase();
                if (fileName.matches(mDumpTempZipRegex)) {
                    file.delete();
                } else if (fileName.matches(mDumpRegex)) {
                    String pid = getPID(fileName);
                    // A dump whose log is gone is deleted; otherwise it is tracked and its pid is
                    // marked as having a dump.
                    if (!getLogFile(getPID(fileName)).exists()) {
                        file.delete();
                    } else {
                        addDumpFile(file);
                        handleLogFile(dumpLogPIds, pid, true);
                    }
                } else if (fileName.matches(mDumpLogRegex)) {
                    handleLogFile(dumpLogPIds, getPID(fileName), false);
                } else if (fileName.matches(mDumpGzRegex)) {
                    if (!getLogFile(getPID(fileName)).exists()) {
                        file.delete();
                    } else {
                        addDumpGzFile(file);
                        handleLogFile(dumpLogPIds, getPID(fileName), true);
                    }
                }
            }

            if (dumpFiles.size() > maxFileCount) {
                // Walks from the oldest entry and deletes each entry after the first maxFileCount
                // visited, with its log.
                Iterator<File> it = dumpFiles.descendingIterator();
                int count = 0;
                while(it.hasNext()) {
                    File dumpFile = it.next();
                    count++;
                    if (count > maxFileCount) {
                        dumpFile.delete();
                        File logFile = getLogFile(getPID(dumpFile.getName()));
                        if (logFile.exists()) {
                            logFile.delete();
                        }
                        dumpFiles.remove(dumpFile);
                    }
                }
            }

            dumpLogPIds.forEach((pid, dumpPresent) -> {
                // Deletes logs whose pid has no dump here and none waiting in the working
                // directory for moveMemDumps.
                if (!dumpPresent && !new File(mDumpPrefix + pid + ".mdmp").exists()) {
                    getLogFile(pid).delete();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text between the 10-character prefix and the extension, e.g.
     * hs_err_pid1234.mdmp.gz gives 1234; a name with neither extension gives null.
     */
    private String getPID(String fileName) {
        if (fileName.contains(".mdmp")) {
            return fileName.substring(mDumpPrefix.length(), fileName.indexOf(".mdmp"));
        } else if (fileName.endsWith(".log")) {
            return fileName.substring(mDumpPrefix.length(), fileName.indexOf(".log"));
        }
        return null;
    }

    private File getLogFile(String pid) {
        return new File(memDumpDirectory + File.separator + mDumpPrefix + pid + ".log");
    }

    private File getDmpGzFile(String pid) {
        return new File(memDumpDirectory + File.separator + mDumpPrefix + pid + ".mdmp.gz");
    }

    private File getDmpFile(String pid) {
        return new File(memDumpDirectory + File.separator + mDumpPrefix + pid + ".mdmp");
    }

    /**
     * A true value is never overwritten, so a pid counts as having a dump if any of its files did,
     * whatever the listing order.
     */
    private void handleLogFile(HashMap<String, Boolean> dumpLogPIdsMap, String logFile, Boolean mdmpPresent) {
        Boolean alreadyFound = dumpLogPIdsMap.get(logFile);
        if (alreadyFound == null) {
            dumpLogPIdsMap.put(logFile, mdmpPresent);
        } else if (!alreadyFound) {
            dumpLogPIdsMap.put(logFile, mdmpPresent);
        }
    }

    public class ZipTask implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            try {
                LOGGER.log(Level.INFO, "Dmp ZipTask thread Started");
                long startTime = System.currentTimeMillis();
                moveMemDumps();
                if (dumpFiles.size() > 0) {
                    long size = zipMemDumps();
                    LOGGER.log(Level.INFO, "Zip Task Finished. {0} GB dmp in {1} seconds", new Object[]{size / (double) 1024 / 1024 / 1024, (System.currentTimeMillis()-startTime)/1000});
                } else {
                    LOGGER.log(Level.INFO, "Nothing to zip. Moved memory dump in {0} seconds", new Object[]{(System.currentTimeMillis()-startTime)/1000});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    private void moveAndZipMemDumps() {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        Future<Integer> handler = executor.submit(new ZipTask());
        // Cancels with interruption after maxMemDumpTimeOut minutes, or 5 if it is missing or
        // non-numeric; the second pool thread lets the cancel run while the task holds the first.
        executor.schedule(() -> handler.cancel(true), NumberUtils.toInt(System.getProperty("maxMemDumpTimeOut"), 5), TimeUnit.MINUTES);
    }
}
