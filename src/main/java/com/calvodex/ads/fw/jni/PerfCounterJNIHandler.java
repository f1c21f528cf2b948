package com.calvodex.ads.fw.jni;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.HashMap;

/**
 * System memory figures for the resource calculators. Read through the JVM's operating-system bean,
 * so it works on every platform without a native library.
 */
public class PerfCounterJNIHandler {

    /**
     * @return map with "TotalRAMAvailable": the physical memory of the machine in MB, as a Double
     *         (0.0 if the JVM cannot tell)
     */
    public HashMap<String, Object> GetSystemRAMUsage() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        double totalMB = 0.0;
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            totalMB = ((com.sun.management.OperatingSystemMXBean) os).getTotalPhysicalMemorySize() / (1024.0 * 1024.0);
        }
        result.put("TotalRAMAvailable", totalMB);
        return result;
    }
}
