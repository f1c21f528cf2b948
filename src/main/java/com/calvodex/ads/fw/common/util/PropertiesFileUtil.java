/*
 * Reads a properties file into a Properties object and writes one back whole. updateProperties
 * chains the two, so a single key changes while the file's other keys are kept.
 */
package com.calvodex.ads.fw.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes properties files.
 */
public class PropertiesFileUtil {

    /**
     * The properties of the file, empty when it does not exist.
     */
    public static Properties getPropertiesFromFile(String fileName) throws IOException {
        Properties properties = new Properties();
        File file = new File(fileName);
        // isFile is false for a missing path and for a directory, so both give an empty result
        // instead of an exception.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    public static String getPropertyValue(String fileName, String key) throws IOException {
        return getPropertiesFromFile(fileName).getProperty(key);
    }

    public static void updatePropertiesFile(Properties properties, String fileName) throws IOException {
        try (OutputStream out = new FileOutputStream(fileName)) {
            properties.store(out, null);
        }
    }

    public static void updateProperties(String fileName, String key, String value) throws IOException {
        Properties properties = getPropertiesFromFile(fileName);
        properties.setProperty(key, value);
        // The whole file is rewritten from the loaded keys; comment lines of the old file are not
        // kept, since load drops them.
        updatePropertiesFile(properties, fileName);
    }
}
