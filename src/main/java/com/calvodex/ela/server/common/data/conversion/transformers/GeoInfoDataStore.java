/*
 * Keeps one process-wide off-heap map, opened from a file in a given directory, plus a backup copy
 * of it in a backup subfolder. makeStore must run first: it records the directory, name and map
 * type in static fields and opens the map, which getStore then hands out and
 * commitCompactAndBackup later persists and copies. On opening, other files sharing the name
 * prefix are removed, and an empty map triggers a restore from backup followed by a reopen.
 */
package com.calvodex.ela.server.common.data.conversion.transformers;

import com.calvodex.ela.server.common.cache.OffHeapCache;
import com.calvodex.ela.server.common.io.file.FileUtils;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

public class GeoInfoDataStore {

    private static final Logger LOGGER = Logger.getLogger(GeoInfoDataStore.class.getName());

    /**
     * Shared by every method here; it stays null until makeStore runs, and commitCompactAndBackup
     * does nothing while it is null.
     */
    private static OffHeapCache dataStore;
    private static Map map = null;
    private static String fileName;
    private static String directory;
    private static OffHeapCache.MapType mapType;

    public static void makeStore(String fileDirectory, String name, OffHeapCache.MapType type) {
        fileName = name;
        directory = fileDirectory;
        mapType = type;
        dataStore = new OffHeapCache<>();
        dataStore.setCustomStore(directory, fileName);
        try{
            // Pruning happens before opening, so the only plain file left with this prefix is the
            // one FileUtils.getValidFileFromList picked.
            deleteOlderStores(directory, fileName);
            map = dataStore.get(fileName, mapType, true);
            // An empty map is treated as a lost store: it is committed and compacted, the backup
            // is restored, and a fresh cache object is built so that the reopened map reads the
            // restored file.
            if(map.size() < 1) {
                dataStore.commitAndCompact(fileName, true);
                dataStore.tryAndRestoreFromBackup();
                dataStore = new OffHeapCache<>();
                dataStore.setCustomStore(directory, fileName);
                map = dataStore.get(fileName, mapType, true);
            }
        } catch (Error e) {
            LOGGER.info("Failed to open GeoInfo Data Store. " + e.toString());
        }
    }

    private static void deleteOlderStores(String directory, String name) {
        // Matching is by name prefix, so every file whose name starts with the store name counts.
        File[] files = new File(directory).listFiles((file, fileName) -> fileName.startsWith(name));
        // With zero or one match, nothing is deleted.
        if (files.length > 1) {
            File validFile = FileUtils.getValidFileFromList(files);
            for(File temp: files) {
                if(!temp.isDirectory() && !temp.getAbsolutePath().equals(validFile.getAbsolutePath())) {
                    temp.delete();
                }
            }
        }
    }

    public static Map getStore() {
        return map;
    }

    public static void commitCompactAndBackup(){
        if(dataStore != null) {
            dataStore.commitAndCompact(fileName, false);

            OffHeapCache tempDataStore = new OffHeapCache<>();
            String backupDirectory = directory + File.separator + "backup" +File.separator;
            File backupPath = new File(backupDirectory);
            if(!backupPath.exists()) {
                backupPath.mkdirs();
            }
            // Only the first entry in the listing is treated as the previous backup.
            File backup = (backupPath.listFiles() != null && backupPath.listFiles().length > 0) ? backupPath.listFiles()[0] : null;
            File temp_backup = new File(backupDirectory + "temp");
            if(backup != null && backup.exists()){
                // The old backup is moved aside to temp before the new copy is written, so it can
                // be put back if writing fails; temp is deleted at the end either way.
                backup.renameTo(temp_backup);
            }
            tempDataStore.setCustomStore(backupDirectory, fileName);
            try {
                Map tempMap = tempDataStore.get(fileName + "_backup", mapType, true);
                tempMap.putAll(map);
                tempDataStore.commitAndCompact(fileName+"_backup", true);
            } catch(Exception | Error e) {
                // restore the previous backup (if any) and drop the partially written files
                if(backup != null)
                    temp_backup.renameTo(backup);
                // Every file except the restored backup is deleted; when there was no previous
                // backup, the folder is emptied.
                for(File file: backupPath.listFiles()) {
                    if(backup == null || !backup.exists() || !file.getAbsolutePath().equalsIgnoreCase(backup.getAbsolutePath()))
                        file.delete();
                }
            }
            temp_backup.delete();
        }
    }
}
