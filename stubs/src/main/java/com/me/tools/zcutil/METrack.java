/* Stand-in for the usage-telemetry client; this build sends no telemetry, it only keeps the enabled setting. */
package com.me.tools.zcutil;

import java.util.Properties;
import java.util.logging.Logger;

public class METrack implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(METrack.class.getName());

    private static volatile String confDir;
    private static volatile boolean enabled = true;

    public METrack(String confDir, String homeDir, String dbName, String dataSourceName) {
        METrack.confDir = confDir;
    }

    /**
     * The licence folder, enable flag and, in the longer constructors, the proxy and product name
     * are dropped; the enabled setting starts on and changes only through enable() and disable().
     */
    public METrack(String confDir, String homeDir, String dbName, String dataSourceName, String licenseDir, Boolean enable) {
        this(confDir, homeDir, dbName, dataSourceName);
    }

    public METrack(String confDir, String homeDir, String dbName, String dataSourceName, String licenseDir, boolean enable, Properties proxy) {
        this(confDir, homeDir, dbName, dataSourceName);
    }

    public METrack(String confDir, String homeDir, String dbName, String dataSourceName, String licenseDir, boolean enable, Properties proxy,
            String productName) {
        this(confDir, homeDir, dbName, dataSourceName);
    }

    @Override
    public void run() {
        LOGGER.info("Usage telemetry is not sent by this build");
    }

    public static void enable() {
        enabled = true;
    }

    public static void enable(Properties proxy) {
        enable();
    }

    public static void disable() {
        enabled = false;
    }

    public static void disable(Properties proxy) {
        disable();
    }

    public static boolean isEnable() {
        return enabled;
    }

    public static void shutdown() {
    }

    public static void shutdown(Properties proxy) {
    }

    public static void ZCScheduler(Properties proxy) {
    }

    public static String getConfDir() {
        return confDir;
    }

    /** Null: no telemetry customer is registered. */
    public static String getCustomerID() {
        return null;
    }

    public static ZCUtil getZCUtil() {
        return new ZCUtil();
    }

    /** Sends nothing; null stands for no server response. */
    public static String updateMultiFormdData(ApplicationData data, Properties proxy) {
        return null;
    }

    /** Sends nothing; null stands for no server response. */
    public static String updateRecord(Properties record, String formName, Properties proxy) {
        return null;
    }
}
