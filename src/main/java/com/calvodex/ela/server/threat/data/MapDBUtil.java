/*
 * Helpers that open, create, compact and check MapDB store files. On 64-bit machines stores are
 * opened memory-mapped. checkMapDBConsistency test-opens a file with locking disabled, retries
 * once with the system class loader when the thread has none, and rewrites a broken header through
 * recoverFromCorruption. checkAndResolveCorptn uses that check to move an unusable store aside.
 */
package com.calvodex.ela.server.threat.data;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;

public class MapDBUtil {


    private static final Logger LOGGER = Logger.getLogger(MapDBUtil.class.getName());


    /**
     * Checks whether this machine is 64 bit. If the system property is not set, this
     * machine is considered as 32-bit
     *
     * @return true if 64-bit. false for all other cases
     */
    private static boolean is64BitMachine() {
        String arch = System.getProperty("os.arch");
        return (arch != null && arch.contains("64"));
    }

    /**
     * Does nothing if the store is already closed. On 64-bit machines the store is committed and
     * closed, then reopened as a plain file DB just to compact it. Otherwise it is compacted in
     * place before closing.
     */
    public static void commitAndCompactMapDBStore(DB store, String file) {
        if (is64BitMachine()) {
            if (!store.isClosed()) {
                store.commit();
                store.close();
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
     * Returns true when the file is consistent. Otherwise it tries to rename the file to the
     * backup name, and only when no backup already exists. It returns true only if nothing is left
     * at the current path. A failed rename schedules the file for deletion at JVM exit and returns
     * false.
     */
    public static boolean checkAndResolveCorptn(File currentFile, File crrpFIleBack) {
        if (!checkMapDBConsistency(currentFile)) {
            if (currentFile.exists() && !crrpFIleBack.exists()) {
                if (!currentFile.renameTo(crrpFIleBack)) {//if renameFailed make file to delete on exit
                    LOGGER.log(Level.INFO, "Cant move corrupted MapDB Store {0} to {1}", new Object[]{currentFile, crrpFIleBack});
                    currentFile.deleteOnExit();
                }
            }
            return !currentFile.exists();
        }
        return true;
    }
    /**
     * Static and only ever set to true here, so after the first file-lock error, later ones return
     * false without logging.
     */
    private static boolean isProcessLockExceptionThrottled = false;

    /**
     * Opening and closing the file is the test. A DataCorruption error leads to a repair attempt,
     * whose result is returned. Every other failure returns false.
     */
    protected static boolean checkMapDBConsistency(File store) {
        LOGGER.log(Level.INFO, "Checking {0} for consistency", new Object[]{store.getName()});
        try {
            LOGGER.log(Level.INFO, "Thread Context Class Loader : {0}", Thread.currentThread().getContextClassLoader());
            try {
                DBMaker.fileDB(store).fileLockDisable().make().close();
            } catch (IllegalStateException e) {
                // MapDB needs a context class loader. When the thread has none, the system loader
                // is set on the thread and the open is tried once more.
                if (e.getMessage().contains("Thread.currentThread().contextClassLoader must not be null")) {
                    if (ClassLoader.getSystemClassLoader() != null) {
                        LOGGER.log(Level.INFO, "Thread Context Class Loader is null. Reassigning from SystemClassLoader.");
                        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
                        LOGGER.log(Level.INFO, "Thread Context Class Loader : {0}", new Object[]{Thread.currentThread().getContextClassLoader()});
                        DBMaker.fileDB(store).fileLockDisable().make().close();
                        LOGGER.log(Level.INFO, "{0} is consistent", store.getName());
                        return true;
                    } else {
                        LOGGER.log(Level.SEVERE, "Thread Context Class Loader is null. Failed to reassign from SystemClassLoader as it returns null.", e);
                        return false;
                    }
                } else {
                    throw e;
                }
            }
            LOGGER.log(Level.INFO, store.getName() + " is consistent");
            return true;
        } catch (DBException.DataCorruption exception) {
            LOGGER.log(Level.WARNING, "MapDB header checksum broken. Wasn't closed properly.");
            return recoverFromCorruption(store);
        } catch (DBException.VolumeIOError exception) {
            if (exception.getCause() instanceof IOException && "The process cannot access the file because another process has locked a portion of the file".equals(exception.getCause().getMessage())) {//No I18N
                if (isProcessLockExceptionThrottled) {
                    return false;
                } else {
                    isProcessLockExceptionThrottled = true;
                }
            }
            LOGGER.log(Level.SEVERE, "VError occurred during MapDB init", exception);
            return false;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error occurred during MapDB init", exception);
            return false;
        }
    }

    /**
     * Opens the file with the header checksum check bypassed. The commit and close then write the
     * file back, and success is reported as consistent.
     */
    private static boolean recoverFromCorruption(File store) {
        try {
            DB mapDB = DBMaker
                    .fileDB(store)
                    .fileLockDisable()
                    .checksumHeaderBypass()
                    .closeOnJvmShutdown()
                    .make();
            mapDB.commit();
            mapDB.close();
            LOGGER.log(Level.INFO, "MapDB closed successfully.");
            return true;
        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * Returns null when the file does not exist, so this never creates a store.
     */
    public static DB openMapDBFile(File requestedFile) {
        if (!requestedFile.exists()) {
            return null;
        }
        return createOrOpenMapDBFile(requestedFile);
    }

    private static DB createOrOpenMapDBFile(File file) {
        if (is64BitMachine())
        // memory-mapped files are used only on 64-bit machines
            return DBMaker.fileDB(file).fileMmapEnable().cleanerHackEnable().closeOnJvmShutdown().make();
        else return DBMaker.fileDB(file).closeOnJvmShutdown().make();
    }

    /**
     * Returns null when the file already exists, so an existing store is never opened through this
     * path.
     */
    public static DB createMapDB(File requestedFile) {
        if (requestedFile.exists())
            return null;
        return createOrOpenMapDBFile(requestedFile);
    }
}
