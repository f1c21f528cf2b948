/*
 * Keeps a process-wide registry of MapDBDataContainer instances keyed by rule ID and creates them
 * from files in the live directory. Creation picks the newest matching live file, checks it for
 * corruption and moves a broken file to the backup directory, or otherwise creates a fresh
 * timestamped file. Each new container is registered for compaction and then in the registry.
 * commitAndCloseAll acts on all entries and deleteRuleCache on one rule.
 */
package com.calvodex.ela.server.correlation.core.data.mapdb;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.mapdb.DB;

public class MapDBHandler {

    private static final Logger LOGGER = Logger.getLogger(MapDBHandler.class.getName());
    private static final Map<Long, MapDBDataContainer> MAPDB_DATASTORE;

    static {
        // Class loading also creates the live and backup directories when they are missing, so
        // later file listing and creation can find them.
        MAPDB_DATASTORE = new ConcurrentHashMap<>();
        File directory = new File(CorrConfigInfo.LIVE_FILE_PATH);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        directory = new File(CorrConfigInfo.BACKUP_FILE_PATH);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public static MapDBDataContainer createNewMapDBStore(Long ruleID, Lock processingControl) {

        String fileName;
        DB mapDB;
        File directory = new File(CorrConfigInfo.LIVE_FILE_PATH); //Get list of files in live DIR

        // The filter accepts names that begin with the rule ID and an underscore, so rule 4 does
        // not pick up files of rule 42, and it skips the rule's JH dump file.
        String expctdFileName = ruleID + "_";
        String checkJHFile = ruleID + "_JH.dmp";

        File[] files = directory.listFiles((dir, name) -> {
            if (name.equals(checkJHFile)) {
                return false;
            }
            if (name.startsWith(expctdFileName)) {
                return true;
            }
            return false;
        });
        // With no candidate file, a new store is created under a name built from the rule ID and
        // the current milliseconds.
        if (files != null && files.length == 0) {
            fileName = CorrConfigInfo.LIVE_FILE_PATH + MapDBUtil.getFormattedFileName(ruleID);
            mapDB = MapDBUtil.createMapDB(new File(fileName));
        } else {
            String temp_File = getValidFileFromList(files);
            File existingFile = new File(temp_File);
            File corrBackUPFIle = new File(CorrConfigInfo.BACKUP_FILE_PATH + existingFile.getName());

            LOGGER.log(Level.FINER, "Loading mapdb store from existing file");
            // A true result leads to opening the chosen file. False means the broken file could
            // not be moved, so a new timestamped file is created alongside it.
            if (MapDBUtil.checkAndResolveCorptn(existingFile, corrBackUPFIle)) {
                fileName = temp_File;
                mapDB = MapDBUtil.openMapDBFile(existingFile);
            } else {
                LOGGER.log(Level.INFO, "Unable to load mapDBFile, file may be corrupted - creating new file");
                fileName = CorrConfigInfo.LIVE_FILE_PATH + MapDBUtil.getFormattedFileName(ruleID);
                mapDB = MapDBUtil.createMapDB(new File(fileName));
            }
        }

        MapDBDataContainer mapDBStore = new MapDBDataContainer(ruleID, mapDB, fileName, processingControl);
        // The container is registered for compaction before it becomes visible in the registry.
        MapDBCompactHandler.registerForCompact(ruleID, mapDBStore);
        MAPDB_DATASTORE.put(ruleID, mapDBStore);
        return mapDBStore;
    }

    /**
     * Requires a non-empty array, and a single file is returned as is. Otherwise, for names that
     * split on underscores into exactly three parts, the middle part is parsed as a timestamp and
     * the largest wins; for example, 42_1000_MDB.dmp and 42_2000_MDB.dmp select the second. Names
     * that do not parse are skipped, and if none parse the first file stays selected.
     */
    public static String getValidFileFromList(File [] files){
        File selcFile = files[0];
        if(files.length == 1){
            return selcFile.getAbsolutePath();
        }
        long timeFromName = 0L;
        for (File file: files) {
            String [] array = FilenameUtils.getName(file.getName()).split("_");
            if(array.length == 3){
                try {
                    long temp_time = Long.valueOf(FilenameUtils.removeExtension(array[1]));
                    if(temp_time>timeFromName){
                        timeFromName = temp_time;
                        selcFile = file ;
                    }
                }catch (Exception exp){/*unwanted file*/}
            }
        }
        // Every file except the selected one is deleted, including names skipped as unparsable, or
        // scheduled for deletion on exit if deletion fails.
        File [] corruptedfilelist = files.clone();
        corruptedfilelist = ArrayUtils.removeElement(corruptedfilelist,selcFile);
        for (File file: corruptedfilelist) {
            if(!file.delete()) {
                file.deleteOnExit();
            }
        }
        return selcFile.getAbsolutePath();
    }

    public static MapDBDataContainer getMapDBStore(Long ruleID) {
        return MAPDB_DATASTORE.get(ruleID);
    }

    public static void commitAndCloseAll() {
        // Commits run in parallel on a pool sized by configuration; execute submits the task, and
        // this method returns without waiting for it.
        ForkJoinPool customThreadPool = new ForkJoinPool(CorrConfigInfo.getDefault_mapdb_final_commit_threads());
        Collection<MapDBDataContainer> offHeapStores = MAPDB_DATASTORE.values();
        customThreadPool.execute(() -> offHeapStores.parallelStream().forEach(offHeapStore -> MapDBUtil.commitAndCloseMapDBStore(offHeapStore.getDatastore())));
    }

    public static void deleteRuleCache(Long ruleID) {
        // Removes the rule from the registry, deregisters it from compaction, then closes and
        // deletes its file.
        MapDBDataContainer toBeRemoved = MAPDB_DATASTORE.remove(ruleID);
        MapDBCompactHandler.deRegisterForCompact(ruleID, toBeRemoved);
        MapDBUtil.deleteMapDBStore(toBeRemoved.getDatastore(), new File(toBeRemoved.getFilePath()));
    }

}
