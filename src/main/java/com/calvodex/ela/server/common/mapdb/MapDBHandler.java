package com.calvodex.ela.server.common.mapdb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;

/**
 * Holds one DB per storage directory, guarded by dbLock. dbLock is reentrant, so methods here can
 * nest acquireLock calls.
 */
public class MapDBHandler {

    private static final Logger LOGGER = Logger.getLogger(MapDBHandler.class.getName());
    private volatile DB mapDB;
    private final ReentrantLock dbLock = new ReentrantLock();
    private File dbFile;
    private MapDBConfig mapDBConfig;
    public MapDBCorruptionHandler mapDBCorruptionHandler;
    public final AtomicInteger updatedEntries = new AtomicInteger(0);
    public final AtomicBoolean isTreeRemoved = new AtomicBoolean(false);
    public final ReentrantLock commitLock = new ReentrantLock();
    public final AtomicBoolean commitLockTryOptimisation = new AtomicBoolean(false);
    public final AtomicBoolean isCommitted= new AtomicBoolean();

    public MapDBConfig getMapDBConfig() {
        return mapDBConfig;
    }

    private static Map<String, MapDBHandler> mapDBHandlers = new HashMap<>();

    /**
     * @return MapDBHandler value in key-value pair of "path" is key,and mapDBHandler is value.
     */
    public static MapDBHandler getInstance(String path, String module) {
        // Handlers are keyed by path only. A later call with the same path returns the existing
        // handler and keeps its original module name.
        if (mapDBHandlers.containsKey(path)) {
            return mapDBHandlers.get(path);
        }
        MapDBHandler handler = new MapDBHandler(path, module);
        mapDBHandlers.put(path, handler);
        return handler;
    }

    /**
     * Creates the mapDBConfig for the given path, cleans up old mapDB files through
     * MapDBCorruptionHandler and points dbFile at the current store file.
     */
    private MapDBHandler(String path, String module) {
        mapDBConfig = new MapDBConfig(path);
        // This must come before the corruption handler is created, because its init builds the
        // reinitStore key from the module name.
        this.mapDBConfig.setModule_name(module);
        mapDBCorruptionHandler = new MapDBCorruptionHandler(mapDBConfig);
        dbFile = new File(mapDBConfig.getStorePath());
    }

    /**
     * @return DB instance
     * Opens the mapDB file if it is consistent, otherwise handles the corruption.
     */
    public DB getDBInstance() {
        // Double-checked open on the volatile field, serialized across all handlers by the
        // MapDBUtil class monitor. After corruption handling, or while another handling is in
        // progress, this can return null or a closed DB.
        if (mapDB == null || mapDB.isClosed()) {
            synchronized (MapDBUtil.class) {
                if (mapDB == null || mapDB.isClosed()) {
                    acquireLock();
                    try {
                        if (MapDBUtil.checkMapDBConsistency(dbFile)) {
                            mapDB = MapDBUtil.openMapDBFile(dbFile);
                        } else if (!mapDBCorruptionHandler.isCorruptionBeingHandled()) {
                            handleMapDBCorruption(true);
                        }
                    } finally {
                        releaseLock();
                    }
                }
            }
        }
        return mapDB;
    }

    /**
     * To acquire Lock
     */
    public void acquireLock() {
        dbLock.lock();
    }

    /**
     * To release Lock
     */
    public void releaseLock() {
        dbLock.unlock();
    }

    /**
     * Whenever checkMapDBConsistency is called , it'll acquire lock and check it any mapDB file corruption is there or not.
     * An open DB is closed before the check.
     */
    public boolean checkMapDBConsistency() {
        acquireLock();
        try {
            if (null != mapDB && !mapDB.isClosed()) {
                // Closing here means the next getDBInstance call reopens the file.
                mapDB.close();
            }
            return MapDBUtil.checkMapDBConsistency(dbFile);
        } finally {
            releaseLock();
        }
    }

    /**
     * Acquire the lock of mapDB values and it'll check mapDB file are stable.
     * When any corruption is there , it'll call handleMapDBCorruption method.
     */
    public void checkAndHandleMapDBCorruption(boolean isReloadRequired){
        acquireLock();
        try{
            // Calls checkMapDBConsistency while already holding dbLock. This works only because
            // the lock is reentrant.
            if (!checkMapDBConsistency()){
                handleMapDBCorruption(isReloadRequired);
            }
        }finally {
            releaseLock();
        }
    }

    /**
     * Acquires the lock of mapDB values and this will handle corruption into mapDB.
     * Here, mapDBCorruptionHandler set the corruptionBeingHandled values, and new file generates to insert the data.
     */
    public void handleMapDBCorruption(boolean isReloadRequired) {
        // The corrupted file is not deleted here. Only a new name is assigned, and
        // MapDBCorruptionHandler.init removes older files when a handler is next constructed.
        try {
            LOGGER.log(Level.INFO, "MapDB Corruption is being handled.");
            acquireLock();
            mapDBCorruptionHandler.isCorruptionBeingHandled.set(true);
            if (mapDB != null) {
                mapDB.close();
                mapDB = null;
            }
            File corruptedDBFile = new File(mapDBConfig.getStorePath());
            LOGGER.log(Level.INFO, "Corrupted MapDB file name: {0} file size: {1}",
                    new Object[]{corruptedDBFile.getName(), MapDBUtil.prettyPrintFileSize(corruptedDBFile.length())});
            mapDBConfig.generateNewMapDBFileName();
            this.dbFile = new File(mapDBConfig.getStorePath());
            if(isReloadRequired){
                // The reload thread starts while dbLock is still held, so it can take that lock
                // only after this method returns.
                mapDBCorruptionHandler.reloadStoreData();
            }
        } finally {
            mapDBCorruptionHandler.isCorruptionBeingHandled.set(false);
            releaseLock();
            LOGGER.log(Level.INFO, "MapDB Corruption handling completed.");
        }
    }
    /**
     * Commits the mapDb, then compacts the store when a tree was removed or
     * more entries than the configured minimum were updated.
     */
    public void commitDBChanges() {
        //Commit changes
        if(mapDB != null ) {          
            commitLock.lock();
            acquireLock();
            try {
                mapDB.commit();
                isCommitted.set(true);
            } finally {
                releaseLock();
                commitLock.unlock();
            }
        }else {
            LOGGER.log(Level.INFO, "Trying to commit null mapdb");
        }
        // Thread.interrupted also clears the interrupt flag. An interrupted caller skips
        // compaction, and updatedEntries is not reset.
        if (Thread.interrupted()) {
            return;
        }
        boolean shouldCompact;
        if (!dbFile.exists()) {
            LOGGER.log(Level.INFO, "MapDB Compact process skipped, File not found");
            shouldCompact =  false;
        } else if (isTreeRemoved.getAndSet(false)) {
            LOGGER.log(Level.INFO, "MapDB Compact process request approved, tree removed");
            shouldCompact = true;
        } else if (MapDBConfig.getDefaultMapdbCompactMinUpdatedEntries() < updatedEntries.get()) {
            LOGGER.log(Level.INFO, "Compact request approved, file length {0}, updated entries {1}",
                    new Object[]{dbFile.length(), updatedEntries.get()});
            shouldCompact =  true;
        }else{
            shouldCompact = false;
            LOGGER.log(Level.INFO,"Compact process Skipped - No valid condition found");
        }
        if (!shouldCompact){
            return;
        }
        long startTime = System.nanoTime();
        if (mapDB != null) {
            acquireLock();
            commitLock.lock();
            try {
                LOGGER.log(Level.INFO, "Initial mapdb file size: {0}", MapDBUtil.prettyPrintFileSize(dbFile.length()));
                MapDBUtil.commitAndCompactMapDBStore(mapDB, this.getMapDBConfig().getStorePath());
            } finally {
                releaseLock();
                commitLock.unlock();
            }

        } else {
            LOGGER.log(Level.INFO, "Trying to close null mapdb");
        }
        // This check closes the DB, so the next getDBInstance call reopens the compacted file.
        if (checkMapDBConsistency()) {
            LOGGER.log(Level.INFO, "MapDB Compact process successful, timeTaken: {0}", 
                    MapDBUtil.prettyPrintTime(System.nanoTime() - startTime));
        }else {
            LOGGER.log(Level.INFO, "MapDB Compact process failed, timeTaken: {0}", 
                    MapDBUtil.prettyPrintTime(System.nanoTime() - startTime));
        }
        LOGGER.log(Level.INFO, "Final mapdb file size: {0}", MapDBUtil.prettyPrintFileSize(dbFile.length()));
        updatedEntries.set(0);
    }

}
