package com.calvodex.ads.startup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Start-up helpers of the framework: settings files, whether the server runs as a service, and
 * the product configuration (conf/productconfig.json).
 */
public class StartupUtil {

    private static final Logger LOGGER = Logger.getLogger(StartupUtil.class.getName());

    /** The file's properties; empty when it cannot be read. */
    public static Properties getProperties(String confFile) {
        Properties props = new Properties();
        File file = new File(confFile);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Could not read " + confFile, ex);
            }
        }
        return props;
    }

    /**
     * True when the server was started by the service wrapper, which passes its settings to the
     * JVM as wrapper.* system properties.
     */
    public static boolean isRunningAsService(String home) {
        return System.getProperty("wrapper.key") != null || System.getProperty("wrapper.pid") != null
                || System.getProperty("wrapper.service") != null;
    }

    /** Removes the product's entry from the product configuration. */
    public static void removeParentProduct(String productTag) {
        File configFile = new File(System.getProperty("server.home"), "conf" + File.separator + "productconfig.json");
        if (productTag == null || !configFile.isFile()) {
            return;
        }
        try {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
            if (config.remove(productTag) != null) {
                Files.write(configFile.toPath(), config.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not remove " + productTag + " from " + configFile, ex);
        }
    }
}
