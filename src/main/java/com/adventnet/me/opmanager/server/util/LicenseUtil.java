package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

/**
 * The licensed limits of the modules of the network monitoring part. No module licence is
 * applied to this server, so every module is licensed for nothing (NumberOfEndpoint 0).
 */
public class LicenseUtil {

    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance() {
        return INSTANCE;
    }

    public Properties getModuleProperties(String moduleName) {
        Properties props = new Properties();
        props.setProperty("NumberOfEndpoint", "0");
        return props;
    }
}
