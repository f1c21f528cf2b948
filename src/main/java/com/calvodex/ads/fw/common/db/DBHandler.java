package com.calvodex.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives the persistence beans and the relational API of the platform.
 */
public class DBHandler {

    private static final Logger LOGGER = Logger.getLogger(DBHandler.class.getName());
    private static final DBHandler INSTANCE = new DBHandler();

    public static final String PERSISTENCE = "Persistence";
    public static final String PERSISTENCE_LITE = "PersistenceLite";
    public static final String DBSYNC_PERSISTENCE = "DBSyncPersistence";
    public static final String CACHED_PERSISTENCE = "CachedPersistence";

    public static DBHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The persistence bean; with the first flag true, the one whose changes are synced to the
     * integrated products.
     */
    public static Persistence getPersistenceObject(boolean... dbSync) {
        return lookup(dbSync != null && dbSync.length > 0 && dbSync[0] ? DBSYNC_PERSISTENCE : PERSISTENCE);
    }

    /**
     * The persistence bean of the given name, by default the persistence bean.
     */
    public static Persistence getPersistence(String... beanName) {
        return lookup(beanName != null && beanName.length > 0 && beanName[0] != null ? beanName[0] : PERSISTENCE);
    }

    /**
     * The persistence bean that does not keep the read data in its cache.
     */
    public static Persistence getPersistenceLiteObject() {
        return lookup(PERSISTENCE_LITE);
    }

    /**
     * The persistence bean that reads from the cache only.
     */
    public static ReadOnlyPersistence getCachedReadPersistence() {
        try {
            return (ReadOnlyPersistence) BeanUtil.lookup(CACHED_PERSISTENCE);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Persistence bean " + CACHED_PERSISTENCE + " could not be looked up", e);
            return null;
        }
    }

    public static RelationalAPI getRelationalAPI() {
        return RelationalAPI.getInstance();
    }

    /**
     * The persistence bean that writes through the cache.
     */
    public Persistence getCachedWritePersistence() {
        return getPersistenceObject();
    }

    private static Persistence lookup(String beanName) {
        try {
            return (Persistence) BeanUtil.lookup(beanName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Persistence bean " + beanName + " could not be looked up", e);
            return null;
        }
    }
}
