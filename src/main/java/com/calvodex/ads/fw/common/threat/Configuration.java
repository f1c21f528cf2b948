/*
 * Loads the names of the log fields used by threat analysis into four read-only lists when the
 * class is first used. Static fields initialize in declaration order, so PROPERTIES must stay
 * declared above the key lists that read it. A file under server.home is used in preference to the
 * copy on the classpath. If neither can be read, every list is empty.
 */
package com.calvodex.ads.fw.common.threat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log fields that hold IP addresses, URLs, domains and protocols, which threat analysis
 * checks. Read once from ${server.home}/conf/threatfields.properties, else from the bundled
 * conf/threatfields.properties (dae.log.parsing.ip.keys, ...url.keys, ...domain.keys,
 * ...protocol.keys, comma separated).
 */
public class Configuration {

    private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());
    /**
     * Resolved against server.home with the platform separator; the classpath fallback below uses
     * a fixed forward-slash path instead.
     */
    private static final String FILE = "conf" + File.separator + "threatfields.properties";
    private static final Properties PROPERTIES = load();

    public static final List<String> IP_KEYS = getKeys("dae.log.parsing.ip.keys");
    public static final List<String> URL_KEYS = getKeys("dae.log.parsing.url.keys");
    public static final List<String> DOMAIN_KEYS = getKeys("dae.log.parsing.domain.keys");
    public static final List<String> PROTOCOL_KEYS = getKeys("dae.log.parsing.protocol.keys");

    private Configuration() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        // Without the server.home system property, the current working directory is searched.
        File file = new File(System.getProperty("server.home", "."), FILE);
        try (InputStream in = file.isFile() ? new FileInputStream(file) : Configuration.class.getClassLoader().getResourceAsStream("conf/threatfields.properties")) {
            // getResourceAsStream returns null when the bundled file is absent; try-with-resources
            // accepts a null resource and simply skips closing it.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A read failure is only logged, and whatever was loaded is still used, so class
            // initialization does not fail.
            LOGGER.log(Level.WARNING, "Threat field names not readable", e);
        }
        return properties;
    }

    private static List<String> getKeys(String property) {
        List<String> keys = new ArrayList<String>();
        // Example: " ip, , src_ip " gives [ip, src_ip]; a missing property gives an empty list,
        // because splitting "" yields one empty entry, which is skipped.
        for (String key : PROPERTIES.getProperty(property, "").split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        return Collections.unmodifiableList(keys);
    }
}
