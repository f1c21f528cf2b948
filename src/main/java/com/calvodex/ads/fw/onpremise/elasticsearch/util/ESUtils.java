/*
 * Locates the bundled Elasticsearch home and its elasticsearch.yml from the server.home system
 * property. It reads single settings from that file with a line scanner rather than a YAML parser.
 * getMasterNodeName and getHttpPort each call readSetting on getConfigFile and use a default when
 * the setting is absent or unusable. Nothing is cached, so each call reads the file again.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facts about the framework's own Elasticsearch under ${server.home}/elasticsearch.
 */
public class ESUtils {

    private static final Logger LOGGER = Logger.getLogger(ESUtils.class.getName());

    public static File getESHome() {
        // With server.home unset, the home is ./elasticsearch, relative to the working directory.
        return new File(System.getProperty("server.home", "."), "elasticsearch");
    }

    public static File getConfigFile() {
        return new File(getESHome(), "config" + File.separator + "elasticsearch.yml");
    }

    /**
     * The node.name of config/elasticsearch.yml; like Elasticsearch itself, the host name when it is
     * not set.
     */
    public static String getMasterNodeName() {
        String name = readSetting(getConfigFile(), "node.name");
        // A value beginning with ${ is an unresolved placeholder, so it is treated like no value
        // and the host name is used instead; a failing host lookup gives localhost.
        if (name != null && !name.isEmpty() && !name.startsWith("${")) {
            return name;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * The value of a flat "key: value" line of a YAML file, without quotes; null when absent.
     */
    static String readSetting(File file, String key) {
        if (!file.isFile()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Only the first matching line counts. A line must start with the key and then,
                // after optional spaces, a colon, so "node.name2: x" is skipped because the rest
                // begins with 2. Nested YAML keys are never found.
                if (trimmed.startsWith("#") || !trimmed.startsWith(key)) {
                    continue;
                }
                String rest = trimmed.substring(key.length()).trim();
                if (!rest.startsWith(":")) {
                    continue;
                }
                String value = rest.substring(1).trim();
                // An inline comment needs a space before the hash: "port: 9200 # http" gives 9200,
                // but "a#b" stays whole.
                int comment = value.indexOf(" #");
                if (comment >= 0) {
                    value = value.substring(0, comment).trim();
                }
                // Matching quotes on both ends are dropped, so 'node-1' gives node-1; a single
                // quote character alone has length 1 and is kept.
                if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        } catch (Exception e) {
            // A read failure is logged and gives null, the same result as a missing file or key.
            LOGGER.log(Level.WARNING, "Elasticsearch configuration could not be read", e);
        }
        return null;
    }

    /**
     * The http.port of the configuration, 9200 when not set.
     */
    public static int getHttpPort() {
        String port = readSetting(getConfigFile(), "http.port");
        try {
            // A port range such as 9200-9300 yields its first port, 9200; text that is not a
            // number also gives 9200.
            return port == null ? 9200 : Integer.parseInt(port.split("-")[0].trim());
        } catch (NumberFormatException e) {
            return 9200;
        }
    }
}
