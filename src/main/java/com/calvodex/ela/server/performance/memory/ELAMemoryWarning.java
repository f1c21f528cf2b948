/*
 * Watches the first heap memory pool that supports usage thresholds and sets its threshold to a
 * percentage of the pool's maximum, taken from the ELAThreshold system property. The constructor
 * registers a JMX listener on the memory MXBean. On each threshold-exceeded notification, that
 * listener raises the threshold by five points and passes the pool's used and maximum bytes to
 * every registered ELAMemoryListener. The pool is resolved once during static initialisation and
 * shared by all instances.
 */
package com.calvodex.ela.server.performance.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;

public class ELAMemoryWarning {
    private static final Logger LOGGER = Logger.getLogger(ELAMemoryWarning.class.getName());
    /**
     * If no pool qualifies, findTenuredGenPool throws AssertionError during static initialisation,
     * so the class fails to load.
     */
    private static final MemoryPoolMXBean TEPOOL = findTenuredGenPool();
    /**
     * The value is a whole percentage: "85" becomes 0.85 in the constructor.
     */
    private static final String THRESHOLD = System.getProperty("ELAThreshold", "80");
    /**
     * Keep a collection of listeners (observers)
     */
    private final Collection<ELAMemoryListener> listeners = new ArrayList<ELAMemoryListener>();
    /**
     * Stays 0.8 if parsing fails, and is raised in place by the notification listener.
     */
    double thresholdmemory = 0.8;

    public ELAMemoryWarning() {
        try {
            // A non-numeric property throws NumberFormatException, and a value such as "0" or
            // "150" is rejected by setPercentageUsageThreshold. The catch below handles both, so
            // no listener is registered and no warnings will arrive.
            thresholdmemory = Double.parseDouble(THRESHOLD) / 100;
            MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
            setPercentageUsageThreshold(thresholdmemory);
            NotificationEmitter emitter = (NotificationEmitter) mbean;
            emitter.addNotificationListener((Notification n, Object handback) -> {
                if (n.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
                    // Reads the pool's current usage when the notification is handled, not the
                    // usage figures carried in the notification.
                    long maxMemory = TEPOOL.getUsage().getMax();
                    long usedMemory = TEPOOL.getUsage().getUsed();

                    // Raise the threshold by 5% while it is at most 90%
                    if (thresholdmemory <= 0.9) {
                        thresholdmemory += 0.05;
                        setPercentageUsageThreshold(thresholdmemory);
                    }
                    for (ELAMemoryListener listener : listeners) {
                        listener.memoryUsageLow(usedMemory, maxMemory);
                    }
                }
            }, null, null);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Accepts fractions in (0, 1]. With a 1024 MB maximum and 0.8, the threshold is 819.2 MB,
     * truncated to whole bytes by the long cast.
     */
    public static void setPercentageUsageThreshold(double percentage) {
        if (percentage <= 0.0 || percentage > 1.0) {
            throw new IllegalArgumentException("Percentage not in range");
        }
        // Maximum Memory
        long maxMemory = TEPOOL.getUsage().getMax();
        // Warning Threshold memory according to the percentage
        long warningThreshold = (long) (maxMemory * percentage);

        LOGGER.log(Level.INFO, "UsageThreshold --> Maximum memory= " + maxMemory / 1048576 + "MB warningThreshold Memory= " + warningThreshold / 1048576 + "MB Threshold Percentage=" + (percentage * 100) + "%");
        TEPOOL.setUsageThreshold(warningThreshold);
    }

    /**
     * Takes the first match in the order ManagementFactory lists the pools.
     */
    private static MemoryPoolMXBean findTenuredGenPool() {
        // Picks the first heap pool that supports usage thresholds
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
                return pool;
            }
        }
        throw new AssertionError("Could not find tenured space");
    }

    /**
     * ArrayList accepts duplicates, so a listener added twice is notified twice; removeListener
     * drops one occurrence per call.
     */
    public boolean addListener(ELAMemoryListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(ELAMemoryListener listener) {
        return listeners.remove(listener);
    }
}
