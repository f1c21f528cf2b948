/*
 * Cleans up a MapDB store directory and recovers from a corrupted store. Construction runs init at
 * once: every "mapDb_" file except the one with the greatest name is deleted, and if that
 * remaining file fails MapDBUtil's consistency check, the config switches to a new file name and
 * persists a reinitStore flag for the module. isCorruptionBeingHandled is raised while this work
 * runs, and MapDBHandler also sets it directly and skips corruption handling while it is true.
 * reloadStoreData runs a caller-supplied reloader on a new thread.
 */
package com.calvodex.ela.server.common.mapdb;

import com.zoho.za.commons.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapDBCorruptionHandler {
    private static final Logger LOGGER = Logger.getLogger(MapDBCorruptionHandler.class.getName());
    /**
     * Package-private so that MapDBHandler, in the same package, can set it directly around its
     * own corruption handling.
     */
    AtomicBoolean isCorruptionBeingHandled = new AtomicBoolean(false);
    /**
     * Null until setStoreDataReloader is called; reloadStoreData does nothing while it is null.
     */
    private Runnable storeDataReloader;

    MapDBCorruptionHandler(MapDBConfig config) {
        // Because init runs here, creating the handler already deletes older store files.
        // MapDBHandler sets the module name on the config before this point, so the reinitStore
        // key is built from the right name.
        init(config);
    }
    
    public void setStoreDataReloader(Runnable reloader){
        storeDataReloader = reloader;
    }

    /**
     * Deletes every mapDB file in the storage directory except the latest one.
     * If the latest mapDB file is corrupted too, switches to a new mapDB file name and
     * sets the module's reinitStore property so that the data is reloaded.
     */
    public void init(MapDBConfig mapDBConfig) {
        isCorruptionBeingHandled.set(true);
        Path mapDBFilesDir = Paths.get(mapDBConfig.getPath_for_storage_directory());
        try {
            // Depth 1 limits the walk to the directory itself and its direct entries, and the name
            // and isRegularFile filter drops the directory. Sorting names in descending order and
            // skipping one keeps the greatest name, the same file MapDBConfig chose with max; of
            // mapDb_5, mapDb_7 and mapDb_6, only mapDb_7 is kept.
            Files.walk(mapDBFilesDir, 1)
                    .filter(mapDBFilePath -> (mapDBFilePath.getFileName().toString().startsWith("mapDb_") && Files.isRegularFile(mapDBFilePath)))
                    .map(Path::toFile)
                    .sorted((mapDB1, mapDB2) -> mapDB2.getName().compareTo(mapDB1.getName()))
                    .skip(1)
                    .peek(corruptedMapDB -> LOGGER.log(Level.INFO, "Deleting corrupted MapDB file : {0} of size : {1}",
                            new Object[]{corruptedMapDB.getName(), prettyPrintFileSize(corruptedMapDB.length())}))
                    .forEach(FileUtils::deleteFile);
            File latestMapDBFile = new File(mapDBConfig.getStorePath());
            LOGGER.log(Level.INFO, "Checking latest MapDB for corruption");
            if (!MapDBUtil.checkMapDBConsistency(latestMapDBFile)) {
                LOGGER.log(Level.INFO, "Latest MapDB file is also corrupted {0}. Updating flag to reload data and switching to new MapDB file.",
                        new Object[]{latestMapDBFile.getName()});
                mapDBConfig.generateNewMapDBFileName();
                // With module name "abc", the persisted key is "abc.reinitStore". If the module
                // name is still null, string concatenation gives "null.reinitStore".
                MapDBConfig.updateProperty(mapDBConfig.getModule_name() + ".reinitStore", "true");
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,
                    "Exception when deleting corrupted MapDB File. {0}",
                    e.getMessage());
        }
        finally {
            isCorruptionBeingHandled.set(false);
        }
    }

    /**
     * Here storeDataReloader runnable is used , if it's not equal to null ,then we will start new thread of runnable.
     */
    public void reloadStoreData() {
        try {
            if (null != storeDataReloader) {
                // Each call starts another thread, so repeated calls can run the reloader
                // concurrently.
                new Thread(storeDataReloader).start();
                LOGGER.log(Level.INFO, "MapDB Store Data Reload is called.");
            }
        } catch (Throwable e) {
            // Errors from starting the thread are logged rather than passed to the caller.
            LOGGER.log(Level.SEVERE, "Something went wrong while reloading store data", e);
        }
    }

    public boolean isCorruptionBeingHandled() {
        return isCorruptionBeingHandled.get();
    }

    /**
     * Returns the file size in human readable format
     */
    public static String prettyPrintFileSize(long sizeInBytes) {
        // 1536 bytes gives 1536 / 1024 = "1.50 KB", and 3145728 bytes gives "3.00 MB". Anything
        // below 1 MB, including 0, is shown in KB, and sizes of 1 TB or more match no branch and
        // return null.
        String size = null;
        DecimalFormat df = new DecimalFormat("0.00");
        float sizeKB = (float) 1024;
        float sizeMB = sizeKB * sizeKB;
        float sizeGB = sizeMB * sizeKB;
        float sizeTB = sizeGB * sizeKB;

        if (sizeInBytes < sizeMB) {
            size = df.format(sizeInBytes / sizeKB) + " KB";
        } else if (sizeInBytes < sizeGB) {
            size = df.format(sizeInBytes / sizeMB) + " MB";
        } else if (sizeInBytes < sizeTB) {
            size = df.format(sizeInBytes / sizeGB) + " GB";
        }
        return size;
    }
}
