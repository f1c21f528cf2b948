package com.adventnet.la.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Looks up the platform beans the log part reads and writes through: the persistence beans, the
 * task scheduler and the table view manager. A bean that cannot be looked up gives null.
 */
public class PersistenceDBUtil {

    private static final Logger LOGGER = Logger.getLogger(PersistenceDBUtil.class.getName());

    /**
     * The persistence bean; with the first flag true, the one whose changes are synced to the
     * integrated products.
     */
    public static Persistence getPersistence(boolean... dbSync) {
        return (Persistence) lookup(dbSync != null && dbSync.length > 0 && dbSync[0] ? "DBSyncPersistence" : "Persistence");
    }

    /**
     * The persistence bean that keeps no read data in its cache.
     */
    public static Persistence getPersistenceLite() {
        return (Persistence) lookup("PersistenceLite");
    }

    /**
     * The persistence bean for writes that need no transaction of the caller.
     */
    public static Persistence getPersistenceNT() {
        return (Persistence) lookup("PersistenceLite");
    }

    public static Scheduler getScheduler() {
        return (Scheduler) lookup("Scheduler");
    }

    public static CustomViewManager getCustomViewManager() {
        return (CustomViewManager) lookup("TableViewManager");
    }

    private static Object lookup(String beanName) {
        try {
            return BeanUtil.lookup(beanName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Bean " + beanName + " could not be looked up", e);
            return null;
        }
    }
}
