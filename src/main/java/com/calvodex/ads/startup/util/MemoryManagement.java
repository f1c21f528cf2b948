package com.calvodex.ads.startup.util;

import java.lang.management.ManagementFactory;

/**
 * Memory figures of the machine.
 */
public class MemoryManagement {

    /** Physical memory of the machine in MB; 0 when the JVM does not tell. */
    public static long getSystemRamSizeinMB() {
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            return ((com.sun.management.OperatingSystemMXBean) os).getTotalPhysicalMemorySize() / (1024L * 1024L);
        }
        return 0L;
    }
}
