/* Stand-in for the platform's startup helpers: reading and writing conf properties files. */
package com.adventnet.start;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartupUtil {

    private static final Logger LOGGER = Logger.getLogger(StartupUtil.class.getName());

    /** Properties of a file; empty when the file is missing or unreadable. */
    public static Properties getProperties(String file) {
        Properties properties = new Properties();
        if (file == null || !new File(file).isFile()) {
            return properties;
        }
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to read " + file, e);
        }
        return properties;
    }

    /** Writes the properties into the file; keys of the file that are not given stay. A failure is logged. */
    public static void storeProperties(Properties properties, String file) {
        Properties merged = getProperties(file);
        merged.putAll(properties);
        File target = new File(file);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(target)) {
            merged.store(out, null);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to write " + file, e);
        }
    }

    /** True when the server runs under the service wrapper, which starts the JVM with the wrapper.key property. */
    public static boolean isRunningAsService(String home) {
        return System.getProperty("wrapper.key") != null;
    }

    /** No parent product is configured at startup in this build, so there is nothing to remove. */
    public static void removeParentProduct(String productTag) {
        LOGGER.log(Level.INFO, "No parent product {0} is configured at startup", productTag);
    }
}
