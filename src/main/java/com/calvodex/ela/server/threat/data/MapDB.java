package com.calvodex.ela.server.threat.data;

import com.calvodex.ela.server.threat.config.ThreatConfigInfo;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;

/**
 * The one MapDB file the off-heap threat stores share (ThreatConfigInfo.getThreatStorePath()).
 * <p>
 * Every use of the database goes between {@link #acquireLock()} and {@link #releaseLock()}.
 * {@link #getInstance()} opens the file on first use, again after it was closed (compaction closes
 * it) and when the store path changed (a corrupted file is replaced by a new one). A file that
 * was not closed properly and cannot be repaired is moved aside and a new, empty one is created;
 * {@link #shouldReloadThreatContent} then asks the next threat sync to fill it again.
 */
public final class MapDB {

    private static final Logger LOGGER = Logger.getLogger(MapDB.class.getName());

    /** Set when the threat data has to be fetched again because the store lost its content. */
    public static volatile boolean shouldReloadThreatContent = false;

    private static final ReentrantLock LOCK = new ReentrantLock();

    private static DB db;
    private static String openedPath;

    private MapDB() {
    }

    public static void acquireLock() {
        LOCK.lock();
    }

    /** Releases the lock if the current thread holds it. */
    public static void releaseLock() {
        if (LOCK.isHeldByCurrentThread()) {
            LOCK.unlock();
        }
    }

    /**
     * The open database of the current threat store path; null only when it cannot be opened
     * (the failure is logged).
     */
    public static DB getInstance() {
        acquireLock();
        try {
            String path = ThreatConfigInfo.getThreatStorePath();
            if (db != null && !db.isClosed() && path.equals(openedPath)) {
                return db;
            }
            if (db != null && !db.isClosed()) {
                closeQuietly(db);
            }
            db = open(path);
            openedPath = db == null ? null : path;
            return db;
        } finally {
            releaseLock();
        }
    }

    private static DB open(String path) {
        File file = new File(path);
        try {
            if (file.exists()) {
                File backup = new File(path + "_corrupted_" + System.currentTimeMillis());
                if (MapDBUtil.checkAndResolveCorptn(file, backup)) {
                    DB opened = MapDBUtil.openMapDBFile(file);
                    if (opened != null) {
                        return opened;
                    }
                } else {
                    LOGGER.log(Level.WARNING, "Threat store {0} is corrupted and could not be moved aside", path);
                    return null;
                }
                LOGGER.log(Level.WARNING, "Threat store {0} was corrupted; a new store is created", path);
                shouldReloadThreatContent = true;
            }
            DB created = MapDBUtil.createMapDB(file);
            if (created == null) {
                created = MapDBUtil.openMapDBFile(file);
            }
            return created;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to open threat store " + path, e);
            return null;
        }
    }

    /**
     * True when the current store file opens cleanly (or does not exist yet). The open database is
     * committed and closed first, so the check sees the file as it is on disk; the next
     * {@link #getInstance()} opens it again.
     */
    public static boolean checkMapDBConsistency() {
        acquireLock();
        try {
            if (db != null && !db.isClosed()) {
                try {
                    db.commit();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Commit before consistency check failed", e);
                }
                closeQuietly(db);
            }
            db = null;
            File file = new File(ThreatConfigInfo.getThreatStorePath());
            return !file.exists() || MapDBUtil.checkMapDBConsistency(file);
        } finally {
            releaseLock();
        }
    }

    /**
     * Drops the corrupted store: closes it, switches to a new store file and re-initialises the
     * threat store so that its content is synced again.
     */
    public static void handleMapDBCorruption() {
        acquireLock();
        try {
            if (db != null && !db.isClosed()) {
                closeQuietly(db);
            }
            db = null;
            openedPath = null;
            shouldReloadThreatContent = true;
        } finally {
            releaseLock();
        }
        MapDBCorruptionHandler.handleMapDBCorruption();
    }

    private static void closeQuietly(DB database) {
        try {
            database.close();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to close threat store", e);
        }
    }
}
