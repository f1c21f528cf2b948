/*
 * Keeps one process-wide MapDB database file of named hash maps, each mapping String keys to
 * ELSA-serialized values. getLogStore lazily builds the single instance, whose constructor opens
 * or creates the file. Both map accessors reopen the database first if it is closed, so they still
 * work after deleteLogStore has closed it. A shutdown hook commits and closes the database when
 * the JVM exits.
 */
package com.calvodex.ela.server.threat.data.taxii;

import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.data.MapDBUtil;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.Serializer;

/**
 * MapDB store holding log field maps.
 */
public class MapDBLogStore {

    private DB mapDB;
    /**
     * volatile so the double-checked locking in getLogStore hands other threads a fully
     * constructed instance.
     */
    private static volatile MapDBLogStore logStore;
    private final Logger logger = Logger.getLogger(MapDBLogStore.class.getName());

    static {
        // The hook calls getLogStore at shutdown, so a store never used before is opened just to
        // be committed and closed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> getLogStore().commitAndCloseMapDBStore()));
    }

    /**
     * Returns the singleton logstore object.
     */
    public static MapDBLogStore getLogStore() {
        if (logStore == null) {
            synchronized (MapDBLogStore.class) {
                if (logStore == null) {
                    logStore = new MapDBLogStore();
                }
            }
        }
        return logStore;
    }

    private MapDBLogStore() {
        createOrOpenMapdb();
    }

    private boolean isMapDbClosed() {
        return mapDB == null || mapDB.isClosed();
    }

    /**
     * Creates or opens the MapDB store file.
     */
    private void createOrOpenMapdb() {
        File dbFile = new File(ThreatConfigInfo.getLogStorePath());
        File dbBackupFile = new File(ThreatConfigInfo.getLogStoreBackupFilePath());
        // When MapDBUtil.checkAndResolveCorptn returns true the existing file is opened; otherwise
        // a new store is created at the same path.
        if (MapDBUtil.checkAndResolveCorptn(dbFile, dbBackupFile)) {
            mapDB = MapDBUtil.openMapDBFile(dbFile);
        } else {
            mapDB = MapDBUtil.createMapDB(dbFile);
        }
    }

    /**
     * returns the log fields stored in the store
     */
    Map<String, Object> getLogFieldMap(String tree) {

        if (isMapDbClosed()) {
            createOrOpenMapdb();
        }

        /*
         * On IllegalAccessError the store is reopened and the map fetched again
         */
        try {
            return mapDB.hashMap(tree)
                    .keySerializer(Serializer.STRING)
                    .valueSerializer(Serializer.ELSA)
                    .createOrOpen();
        } catch (IllegalAccessError e) {
            // Reopens the file and retries once; a second IllegalAccessError goes up to the
            // caller.
            createOrOpenMapdb();
            return mapDB.hashMap(tree)
                    .keySerializer(Serializer.STRING)
                    .valueSerializer(Serializer.ELSA)
                    .createOrOpen();
        }
    }

    /**
     * returns the log fields stored in the store
     */
    Map<String, Object> pollLogFieldMap(String tree) {

        if (isMapDbClosed()) {
            createOrOpenMapdb();
        }

        /*
         * The map is only opened, not created; null is returned when it cannot be opened
         */
        try {
            // Unlike getLogFieldMap this never creates the tree, so a read does not add an empty
            // map; callers must handle the null return.
            return mapDB.hashMap(tree)
                    .keySerializer(Serializer.STRING)
                    .valueSerializer(Serializer.ELSA)
                    .open();
        } catch (DBException.WrongConfiguration ex) {
            return null;
        }
    }

    /**
     * Closes the mapDB object.
     */
    private void commitAndCloseMapDBStore() {
        logger.log(Level.INFO, "Commit and close logStore, shutdown started");
        if (mapDB != null) {
            // Commit before close so pending changes are written; the singleton stays closed until
            // an accessor reopens it.
            mapDB.commit();
            mapDB.close();
        } else {
            logger.log(Level.INFO, "Trying to commit and close null mapdb");
        }
    }

    /**
     * Deletes the MapDB store file(from disk)
     */
    public void deleteLogStore() {
        try {
        	commitAndCloseMapDBStore();
        } finally {
            // In finally so the delete is tried even if commit or close throws; if it fails, the
            // file is marked for deletion when the JVM exits.
            File dbFile = new File(ThreatConfigInfo.getLogStorePath());
            if (!dbFile.delete()) {
                dbFile.deleteOnExit();
                logger.log(Level.SEVERE, "Failed to delete logStore. deleteOnExit hook added");
            } else {
            	logger.log(Level.INFO, "logStore deleted");
			}
        }
    }
}
