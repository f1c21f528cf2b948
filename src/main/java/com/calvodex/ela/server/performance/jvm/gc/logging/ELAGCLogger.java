/*
 * Once per JVM, and only when the gc_logging system property is true, registers one listener on
 * every garbage collector MXBean so that long or full collections are written to the ELAGCLogger
 * logger. Each line gives start and end times, collector name and cause, and young and old usage
 * before and after with the committed size, in MB. initialized is set only after registration, so
 * a disabled or failed call lets a later call try again.
 */
package com.calvodex.ela.server.performance.jvm.gc.logging;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public class ELAGCLogger {

    private static final Logger GC_LOGGER = Logger.getLogger("ELAGCLogger");
    private static boolean initialized = false;

    public static void initializeGCLogger() {
        try {
            if (!initialized) {
                String gc_logging = System.getProperty("gc_logging");
                // The threshold is in milliseconds, 500 by default; a non-numeric value throws,
                // the catch swallows it and no listener is added.
                long maxDuration = Long.parseLong(System.getProperty("max_gc_duration", "500"));
                if (Boolean.parseBoolean(gc_logging)) {
                    ArrayList<String> excluded = new ArrayList<>(
                            Arrays.asList("Metaspace", "Code Cache", "Compressed Class Space"));
                    NotificationListener notificationListener = (notification, handback) -> {
                        CompositeData cd = (CompositeData) notification.getUserData();
                        GarbageCollectionNotificationInfo gcNotificationInfo = GarbageCollectionNotificationInfo.from(cd);
                        GcInfo gcInfo = gcNotificationInfo.getGcInfo();

                        // A collection is logged when its duration exceeds the threshold or its
                        // collector name contains full, e.g. a 600 ms collection at the default.
                        if (gcInfo.getDuration() > maxDuration || gcNotificationInfo.getGcName().toLowerCase().contains("full")) {
                            // Add to custom log
                            long youngBefore = 0, youngAfter = 0, youngCommit = 0;
                            long oldBefore = 0, oldAfter = 0, oldCommit = 0;
                            StringBuilder log = new StringBuilder();
                            log.append(gcInfo.getStartTime()).append("-").append(gcInfo.getEndTime()).append(" ");
                            log.append(gcNotificationInfo.getGcName()).append("(").append(gcNotificationInfo.getGcCause()).append(") ");
                            Map<String, MemoryUsage> memBefore = gcInfo.getMemoryUsageBeforeGc();
                            Map<String, MemoryUsage> memAfter = gcInfo.getMemoryUsageAfterGc();
                            for (Map.Entry<String, MemoryUsage> stringMemoryUsageEntry : memAfter.entrySet()) {
                                String name = stringMemoryUsageEntry.getKey();
                                if (excluded.contains(name)) {
                                    continue;
                                }
                                MemoryUsage before = memBefore.get(name);
                                MemoryUsage after = stringMemoryUsageEntry.getValue();
                                // Only these three pool names are summed, so with other collectors
                                // the young and old figures stay 0. Shifting by 20 turns bytes
                                // into whole MB, e.g. 3,145,728 bytes gives 3.
                                if (name.equals("Par Eden Space") || name.equals("Par Survivor Space")) {
                                    youngBefore += before.getUsed() >> 20;
                                    youngAfter += after.getUsed() >> 20;
                                    youngCommit += after.getCommitted() >> 20;
                                } else if (name.equals("CMS Old Gen")) {
                                    oldBefore += before.getUsed() >> 20;
                                    oldAfter += after.getUsed() >> 20;
                                    oldCommit += after.getCommitted() >> 20;
                                }
                            }
                            log.append("Young:").append(youngBefore).append("->").append(youngAfter).append("(").append(youngCommit).append(") ");
                            log.append("Old:").append(oldBefore).append("->").append(oldAfter).append("(").append(oldCommit).append(") ");
                            GC_LOGGER.info(log.toString());
                        }
                    };

                    // Add the listener
                    for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
                        NotificationEmitter emitter = (NotificationEmitter) gcBean;
                        // The filter passes only GC notifications, which is what lets the listener
                        // cast their user data to CompositeData.
                        emitter.addNotificationListener(notificationListener,
                                n -> {
                                    return "com.sun.management.gc.notification".equals(n.getType());
                                }, null);
                    }
                    initialized = true;
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}
