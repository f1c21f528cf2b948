package com.calvodex.ela.server.common.mapdb;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;

/**
 * Static helpers to open, create, check, recover and compact MapDB file stores, plus size and
 * duration formatting used with them.
 */
public class MapDBUtil {

    private static final Logger LOGGER = Logger.getLogger(MapDBUtil.class.getName());

    /**
     * True only when the "os.arch" property contains "64". A missing property counts as not
     * 64-bit, which selects the non-memory-mapped paths.
     */
    private static boolean is64BitMachine() {

        String arch = System.getProperty("os.arch");
        return arch != null && arch.contains("64");
    }

    /**
     * Does nothing if the store is already closed; otherwise the caller's store is always closed
     * on return. On 64-bit the data is committed and closed first, and the file is then reopened
     * with a fresh handle for compaction. Elsewhere the open store is compacted before closing.
     */
    public static void commitAndCompactMapDBStore(DB store, String file) {

        if (is64BitMachine()) {
            if (!store.isClosed()) {
                store.commit();
                store.close();
                // Opened without fileMmapEnable, unlike the 64-bit handles from
                // createOrOpenMapDBFile.
                DB temp_forCompact = DBMaker.fileDB(file).closeOnJvmShutdown().make();
                temp_forCompact.getStore().compact();
                temp_forCompact.close();
            }
        } else {
            if (!store.isClosed()) {
                store.commit();
                store.getStore().compact();
                store.close();
            }
        }
    }

    /**
     * Checks for MapDB Corruption. Even if the corruption is not resolvable, it
     * moves the corrupted map db file to the specified location so that the system can start without issue.
     * @param currentFile To load/start the maple tree,mapdb corresponding to it.
     * @param crrpFIleBack To backup the corrupted mapdb.
     */
    public static boolean checkAndResolveCorptn(File currentFile, File crrpFIleBack) {

        // Returns true when the file is consistent, was recovered, or no longer sits at its path.
        // An existing backup is never overwritten: the corrupted file stays in place and false is
        // returned.
        if (!checkMapDBConsistency(currentFile)) {
            if (currentFile.exists() && !crrpFIleBack.exists()) {
                //rename
                if (!currentFile.renameTo(crrpFIleBack)) {
                    LOGGER.log(Level.INFO, "Cant move corrupted MapDB Store {0} to {1}", new Object[]{currentFile, crrpFIleBack});    //NO I18N
                    // The file still exists until JVM exit, so the check below returns false.
                    currentFile.deleteOnExit();
                }
            }
            //checking again, if exists, exit
            if (currentFile.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * After the Windows lock-conflict error has been logged once, later occurrences return false
     * silently. Nothing in this class resets it.
     */
    private static boolean isProcessLockExceptionThrottled = false;

    /**
     * Opening and closing the file is the check. A broken header checksum leads to recovery, and
     * every other failure returns false.
     */
    protected static boolean checkMapDBConsistency(File store) {

        LOGGER.log(Level.INFO, "Checking {0} for consistency", store.getName());    //NO I18N
        try {
            LOGGER.log(Level.INFO, "Thread Context Class Loader : {0}", Thread.currentThread().getContextClassLoader());    //NO I18N

            /**
             * Requirement for DBMaker.fileDB : - the file should not be opened
             * once again in the same JVM. Otherwise, it will throw
             * OverlappingFileLockException. - Another instance of the same JVM
             * should not be running ( Otherwise, it will throw
             * OverlappingFileLockException. ) - On Windows, the same file
             * should not be opened by any other process instance in the same
             * machine, except that it has same permission as the current
             * process ( means, by d same user - LocalSystem account, Hence not
             * a problem ).
             */
            try {
                DBMaker.fileDB(store).fileLockDisable().make().close();
            } catch (IllegalStateException e) {
                // The root cause is BinaryDataAccess#deserializeFromBaos, ClassLoader.getResourceAsStream doesnt accept null value.
                if (e.getMessage().contains("Thread.currentThread().contextClassLoader must not be null")) {    //NO I18N
                    if (ClassLoader.getSystemClassLoader() != null) {
                        LOGGER.log(Level.INFO, "Thread Context Class Loader is null. Reassigning from SystemClassLoader.");    //NO I18N
                        // The thread keeps this context class loader after the method returns.
                        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
                        LOGGER.log(Level.INFO, "Thread Context Class Loader : {0}", Thread.currentThread().getContextClassLoader());    //NO I18N
                        // If this retry fails, the outer catch blocks handle it.
                        DBMaker.fileDB(store).fileLockDisable().make().close();
                        LOGGER.log(Level.INFO, "{0} is consistent", store.getName());    //NO I18N
                        return true;
                    } else {
                        LOGGER.log(Level.SEVERE, "Thread Context Class Loader is null. Failed to reassign from SystemClassLoader as it returns null.", e);    //NO I18N
                    }
                    return false;
                }
                // Other IllegalStateExceptions fall through to the generic catch and give false.
                throw e;
            }
            LOGGER.log(Level.INFO, store.getName() + " is consistent");
            return true;
        } catch (DBException.DataCorruption exception) {
            LOGGER.log(Level.WARNING, "MapDB header checksum broken. Wasn't closed properly.");    //No 18N
            return recoverFromCorruption(store);
        } catch (DBException.VolumeIOError exception) {
            if (exception.getCause() instanceof IOException) {
                // Only this exact cause message is throttled. Other volume errors are logged every
                // time.
                if ("The process cannot access the file because another process has locked a portion of the file".equals(exception.getCause().getMessage())) {    //NO I18N
                    if (isProcessLockExceptionThrottled) {
                        return false;
                    }
                    isProcessLockExceptionThrottled = true;
                }
            }
            LOGGER.log(Level.SEVERE, "VError occurred during MapDB init", exception);    //NO I18N
            return false;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error occurred during MapDB init", exception);    //NO I18N
            return false;
        }
    }

    /**
     * Reopens with the header checksum bypassed, then commits and closes. Returns true only if all
     * three steps succeed; any failure is swallowed as false.
     */
    private static boolean recoverFromCorruption(File store) {
        try {
            DB mapDB = DBMaker.fileDB(store).fileLockDisable().checksumHeaderBypass().closeOnJvmShutdown().make();
            mapDB.commit();
            mapDB.close();
            LOGGER.log(Level.INFO, "MapDB closed successfully.");    //NO I18N
            return true;
        } catch (Exception exp) {
            //NO-OP
            return false;
        }
    }

    /**
     *
     * @return If the file exists, returns its mapdb obj else, returns null as
     * it doesn't exist
     */
    public static DB openMapDBFile(File requestedFile) {

        if (requestedFile.exists()) {
            return createOrOpenMapDBFile(requestedFile);
        } else {
            return null;
        }
    }

    /**
     * Both branches close on JVM shutdown. On 64-bit the file is memory-mapped, and the cleaner
     * hack releases the mapped buffers on close.
     */
    private static DB createOrOpenMapDBFile(File file) {
        if (is64BitMachine()) {
            return DBMaker
                .fileDB(file)
                .fileMmapEnable()
                .cleanerHackEnable()
                .closeOnJvmShutdown()
                .make();
        } else {
            return DBMaker
                .fileDB(file)
                .closeOnJvmShutdown()
                .make();
        }

    }

    /**
     * @return If the file does not exist, then it creates a new mapdb file for the specified
     * filename and returns its db instance. Otherwise, returns null.
     */
    public static DB createMapDB(File requestedFile) {
        return requestedFile.exists() ? null : createOrOpenMapDBFile(requestedFile);
    }

    /**
     *
     * @param sizeInBytes
     * @return returns a pretty print value for specified size in various units
     * eg, 2638 => 2.58 KB
     */
    public static String prettyPrintFileSize(long sizeInBytes) {

        String size = null;
        DecimalFormat df = new DecimalFormat("0.00");    //NO18N

        float sizeKB = 1024.0f;
        float sizeMB = sizeKB * sizeKB;
        float sizeGB = sizeMB * sizeKB;
        float sizeTB = sizeGB * sizeKB;

        // Divisors are powers of 1024, and anything under 1 MiB prints in KB: 512 gives "0.50 KB",
        // 5242880 gives "5.00 MB". Sizes of 1 TiB or more return null.
        if (sizeInBytes < sizeMB) {
            size = df.format(sizeInBytes / sizeKB) + " KB";    //NO I18N
        } else if (sizeInBytes < sizeGB) {
            size = df.format(sizeInBytes / sizeMB) + " MB";    //NO I18N
        } else if (sizeInBytes < sizeTB) {
            size = df.format(sizeInBytes / sizeGB) + " GB";    //NO I18N
        }

        return size;
    }

    /**
     *
     * @param nanos eg, 0 nanosecond
     * @return 0d 0h 0m 0s
     */
    public static String prettyPrintTime(Long nanos) {

        // nanos must not be null. Sub-second parts are truncated: 90061000000000 ns is 90061 s,
        // printed as "0d 1h 1m 1s" plus one day, i.e. "1d 1h 1m 1s".
        long tempSec = nanos / (1000 * 1000 * 1000);
        long sec = tempSec % 60;
        long min = (tempSec / 60) % 60;
        long hour = (tempSec / (60 * 60)) % 24;
        long day = (tempSec / (24 * 60 * 60)) % 24;

        return String.format("%dd %dh %dm %ds", day, hour, min, sec);    //NO I18N
    }

}
