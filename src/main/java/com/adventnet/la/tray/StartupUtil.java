/*
 * Loads a properties file into a new Properties and writes one back, replacing the whole file;
 * open, read and write failures reach the caller.
 */
package com.adventnet.la.tray;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes the start-up settings files (e.g. conf/client_params.conf).
 */
public class StartupUtil {

    public static Properties getProperties(String fileName) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
        return props;
    }

    public static void storeProperties(Properties props, String fileName) throws Exception {
        try (OutputStream out = new FileOutputStream(fileName)) {
            // The null comment means store writes only its timestamp line; any comments the file
            // had before are lost.
            props.store(out, null);
        }
    }
}
