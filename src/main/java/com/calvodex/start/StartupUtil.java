package com.calvodex.start;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes the start-up settings files (key=value properties) of the server.
 */
public class StartupUtil {

    /** The file's properties; empty when the file does not exist. */
    public static Properties getProperties(String confFile) throws IOException {
        Properties props = new Properties();
        File file = new File(confFile);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    /** Sets the given properties in the file, keeping its other properties. */
    public static void storeProperties(Properties props, String confFile) throws IOException {
        Properties stored = getProperties(confFile);
        stored.putAll(props);
        File file = new File(confFile);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, null);
        }
    }
}
