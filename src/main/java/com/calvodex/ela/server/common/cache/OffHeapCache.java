/*
 * Keeps MapDB-backed maps in files on disk and shares them across the whole process through two
 * static registries: LOADED_MAPS, keyed by cache identity, and ACTIVE_STORES, keyed by the store
 * file's absolute path. A caller takes an instance, may set a custom directory and store name,
 * then calls get. That opens or reuses the store file, testing its header and repairing or
 * replacing it first, and creates or opens a named hash or tree map inside it. A background thread
 * commits and compacts oversized stores, and a shutdown hook passes every open store to MapDBUtil.
 */
package com.calvodex.ela.server.common.cache;

import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.ela.server.threat.data.MapDBUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

public class OffHeapCache<E,T> {

    private static final Logger LOGGER = Logger.getLogger(OffHeapCache.class.getName());
    /**
     * Static, so a cache identity loaded through one instance is returned by every instance,
     * whatever that instance's custom store settings are.
     */
    private static final Map<String,Map> LOADED_MAPS=new ConcurrentHashMap<>();
    private static final Map<String, DB> ACTIVE_STORES = new ConcurrentHashMap<>();
    private static final String STORE_NAME_FORMAT = "%s_%d";
    private String customStore = null;
    private String customDirectory = null;

    static {
        // Runs once on class load. It creates the default directory, starts compaction with no
        // initial delay, then registers the shutdown hook.
        File defaultDirectory = new File(CacheConstants.DEFAULT_OFF_HEAP_CACHE_DIRECTORY);
        if(!defaultDirectory.exists()) {
            defaultDirectory.mkdirs();
        }
        ScheduledThreadPoolExecutor storeOptimizer = new ScheduledThreadPoolExecutor(1);
        storeOptimizer.scheduleWithFixedDelay(OffHeapCache::compactStores, 0, CacheConstants.MAPDB_CACHE_COMPACTION_DELAY, TimeUnit.MILLISECONDS);
        Runtime.getRuntime().addShutdownHook(new Thread(OffHeapCache::onShutDown));
    }

    private static void onShutDown() {
        for(Map.Entry<String,DB> store : ACTIVE_STORES.entrySet()) {
            MapDBUtil.commitAndCompactMapDBStore(store.getValue(),store.getKey());
        }
    }

    public enum MapType {
        BTREE(0),              //BTreeMap
        HTREE(1);              //HashMap

        public int value;

        MapType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Only stores whose file is larger than the size limit are compacted. The commit comes first
     * so that pending writes are part of the compacted data.
     */
    private static void compactStores() {
        for(Map.Entry<String,DB> entry : ACTIVE_STORES.entrySet()) {
            File storeFile = new File(entry.getKey());
            if(storeFile.exists() && storeFile.length() > CacheConstants.MAPDB_CACHE_COMPACTION_SIZE_LIMIT) {
                DB store = entry.getValue();
                store.commit();
                store.getStore().compact();
            }
        }
    }

    public static OffHeapCache getInstance()
    {
        return new OffHeapCache<>();
    }

    public OffHeapCache<E,T> setCustomStore(String fileName) {
        return setCustomStore(null, fileName);
    }

    /**
     * A null directory falls back to the default one. getFreshStore appends the file name directly
     * to this string, so a directory given without a trailing separator yields a file beside it,
     * not inside it.
     */
    public OffHeapCache<E,T> setCustomStore(String fileDirectory, String fileName) {
        this.customDirectory = fileDirectory;
        this.customStore = fileName;
        return this;
    }

    public Map<E,T> get(String cacheIdentity)
    {
        return get(cacheIdentity, MapType.HTREE, false);
    }


    /**
     * The first call for an identity decides its map. Later calls return the registered map even
     * if type or useCustomStore differ.
     */
    public Map<E,T> get(String cacheIdentity, MapType type, boolean useCustomStore)
    {
        Map<E,T> map=LOADED_MAPS.get(cacheIdentity);

        if(map == null){
            map=loadMap(cacheIdentity, type, useCustomStore);
            LOADED_MAPS.put(cacheIdentity, map);
        }
        return map;

    }

    /**
     * Drops only the registry entry; the underlying store stays open in ACTIVE_STORES.
     */
    public Map<E,T> remove(String cacheIdentity){
        return LOADED_MAPS.remove(cacheIdentity);
    }

    /**
     * The store file is resolved anew on each call. If its header check fails, a new timestamped
     * file is used in its place.
     */
    public DB getMapDBStore() {
        DB mapDB = ACTIVE_STORES.get(getStoreFile().getAbsolutePath());
        if(mapDB == null) {
            File store = getStoreFile();
            if(!checkMapDBConsistency(store)) {
                store = getFreshStore();
            }
            mapDB = DBMaker.fileDB(store).make();
            ACTIVE_STORES.put(store.getAbsolutePath(), mapDB);
        }
        return mapDB;
    }

    private Map<E,T> loadMap(String cacheIdentity, MapType type, boolean useCustomStore) {
        // The map's name inside the store depends on the flag, but the registry key is always
        // cacheIdentity.
        String fileName = useCustomStore ? customStore : cacheIdentity;
        DB mapDB = getMapDBStore();
        Map map=null;
        // A null type builds no map, and the put below then throws NullPointerException because
        // ConcurrentHashMap rejects null values.
        if(type == MapType.HTREE) {
            map = mapDB
                    .hashMap(fileName, Serializer.ELSA, Serializer.ELSA)
                    .counterEnable()
                    .createOrOpen();
        }
        else if(type == MapType.BTREE) {
            map=mapDB
                    .treeMap(fileName, Serializer.ELSA,Serializer.ELSA)
                    .createOrOpen();
        }


        LOADED_MAPS.put(cacheIdentity,map);
        return map;

    }

    /**
     * Matches files named with the store name plus an underscore, such as "cache_" followed by
     * millis. If there is no match or the directory can't be listed, a new path is returned that
     * doesn't exist yet.
     */
    private File getStoreFile() {
        File baseDir = new File(customDirectory != null ? customDirectory : CacheConstants.DEFAULT_OFF_HEAP_CACHE_DIRECTORY);
        String storeName = customStore != null ? customStore : "cache";
        String expectedFileName = storeName+"_";
        File[] files = baseDir.listFiles((File file, String fileName) -> fileName.startsWith(expectedFileName));
        if(files == null || files.length == 0) {
            return getFreshStore();
        }
        else if (files.length == 1){
            return files[0];
        }
        else {
            return FileUtils.getValidFileFromList(files);
        }
    }

    /**
     * Looks in customDirectory followed by "backup" for files starting with customStore. It only
     * helps if called before getMapDBStore opens the store.
     */
    public void tryAndRestoreFromBackup() {
        File backupFile = new File(customDirectory+"backup"+File.separator);
        if(backupFile.exists()) {
            File[] files = backupFile.listFiles((File file, String fileName) -> fileName.startsWith(customStore));
            if(files != null && files.length > 0) {
                restoreFromBackup(FileUtils.getValidFileFromList(files));
            }
        }
    }

    /**
     * Deletes every file in customDirectory that starts with customStore, then copies the backup
     * under a new timestamped name. If the copy fails, the exception is only logged and the
     * deleted files stay gone.
     */
    private void restoreFromBackup(File validFileFromList) {
        try {
            File[] existingFiles = new File(customDirectory).listFiles((File file, String fileName) -> fileName.startsWith(customStore));
            if(existingFiles != null && existingFiles.length>0) {
                for(File temp : existingFiles) {
                    temp.delete();
                }
            }
            Files.copy(validFileFromList.toPath(), getFreshStore().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e) {
            LOGGER.info("Failed to restore mapDB from backup " + e.toString());
        }
    }

    /**
     * The store must already be open under the same settings; otherwise the lookup returns null
     * and commit throws NullPointerException. Closing removes only this identity's map, so other
     * maps from the same store stay registered.
     */
    public void commitAndCompact(String cacheIdentity, boolean closeStore) {
        DB store = ACTIVE_STORES.get(getStoreFile().getAbsolutePath());
        store.commit();
        store.getStore().compact();
        if(closeStore) {
            store.close();
            ACTIVE_STORES.remove(getStoreFile().getAbsolutePath());
            LOADED_MAPS.remove(cacheIdentity);
        }
    }



    /**
     * Opens the file without a lock and closes it at once, purely to test the header. Corruption
     * leads to a repair attempt, and any other error returns false.
     */
    private boolean checkMapDBConsistency(File store) {
        try{
            DBMaker.fileDB(store).fileLockDisable().make().close();
            return true;
        }
        catch (DBException.DataCorruption exception) {
            LOGGER.log(Level.WARNING, "MapDB header checksum broken. Wasn't closed properly.");
            return recoverFromCorruption(store);
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error occurred during MapDB init", exception);
        }
        return false;
    }

    /**
     * For example, with store "users" and directory "/tmp/c/", this gives "/tmp/c/users_" followed
     * by the current millis.
     */
    private File getFreshStore() {
        String storeName = customStore != null ? customStore : "cache";
        return new File((customDirectory != null ? customDirectory : CacheConstants.DEFAULT_OFF_HEAP_CACHE_DIRECTORY)+String.format(STORE_NAME_FORMAT, storeName, System.currentTimeMillis()));
    }

    /**
     * Reopens the file skipping the header checksum, then commits. Any failure returns false, so
     * the caller switches to a fresh file.
     */
    private boolean recoverFromCorruption(File store) {
        try {
            DB mapDB = DBMaker.fileDB(store).fileLockDisable().checksumHeaderBypass().make();
            mapDB.commit();
            mapDB.close();
        }
        catch (Exception exp) {
            return false;
        }
        return true;
    }
}
