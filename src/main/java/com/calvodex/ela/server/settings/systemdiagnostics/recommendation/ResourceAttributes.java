/*
 * Lists the recommendable resources, each with a short label.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.recommendation;

public enum ResourceAttributes {
    CPU_CORES("CPU"),
    RAM("RAM"),
    DISK_SPACE("DISK"),
    INDEX("INDEX");

    private String value;

    ResourceAttributes(String value) {
        this.value=value;
    }

    /**
     * Returns the short label, which differs from name(), e.g. "CPU" for CPU_CORES.
     */
    public String getName() {
        return value;
    }
}
