/*
 * Exposes two static counts through getters; both start at 1, and nothing in this class changes
 * them.
 */
package com.calvodex.itsf.common.executors.processor;

public final class ITSMaxProcessorInfo {

    private static int dbdump_dynamic = 1;
    private static int windows_discovery_fileio_dynamic = 1;

    public static int getDbdump_dynamic() {
        return dbdump_dynamic;
    }

    public static int getWindows_discovery_fileio_dynamic() {
        return windows_discovery_fileio_dynamic;
    }

}
