/*
 * Loads a properties file into a fresh Properties object and writes changes back by read, merge
 * and rewrite. Both public paths lock the class, so a read inside this JVM never sees an update
 * half written. A missing file or a read error yields whatever was loaded, which is empty for a
 * missing file. A write error is only logged.
 */
package com.zoho.za.commons.utils.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and updates properties files; a missing file reads as empty and is created on update.
 */
public class PropertiesHandler {

    private static final Logger LOGGER = Logger.getLogger(PropertiesHandler.class.getName());

    /**
     * The class lock is shared with updateProperties, which calls this method again while holding
     * it; the lock is reentrant, so this works.
     */
    public static synchronized Properties getProperties(String path) {
        Properties props = new Properties();
        File file = new File(path);
        // A directory, or a path that does not exist, gives empty properties without an error.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                // On a read error the properties loaded so far are returned.
                LOGGER.log(Level.WARNING, "Properties of " + path + " not read", e);
            }
        }
        return props;
    }

    public static String getPropertyValue(String path, String key) {
        return getProperties(path).getProperty(key);
    }

    public static void updateProperties(String path, String key, String value) {
        Properties props = new Properties();
        props.setProperty(key, value);
        // A single key is wrapped so that it takes the same merge path as a batch update.
        updateProperties(Paths.get(path), props);
    }

    /**
     * Sets the given properties in the file, keeping its other properties.
     */
    public static synchronized void updateProperties(Path path, Properties values) {
        // Reading, merging and writing under one lock keeps two concurrent updates in this JVM
        // from losing each other's keys.
        Properties props = getProperties(path.toString());
        props.putAll(values);
        File file = path.toFile();
        // A bare file name has no parent, so no folder is made for it.
        if (file.getParentFile() != null && !file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            LOGGER.log(Level.WARNING, "Folder of {0} could not be created", path);
        }
        // FileOutputStream creates the file when it is missing.
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Properties of " + path + " not written", e);
        }
    }
}
