package com.zoho.log360.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's settings and access keys. Settings come from log360agent.properties on the class
 * path, then from &lt;server.home&gt;/conf/log360agent.properties, then from JVM system properties;
 * a later source wins and a blank value counts as unset.
 */
public class AgentUtils {

    private static final Logger LOGGER = Logger.getLogger(AgentUtils.class.getName());

    public static final String PROPERTIES_FILE = "log360agent.properties";

    private static volatile Properties properties;

    private static Properties loadProperties() {
        Properties props = new Properties();
        try (InputStream in = AgentUtils.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read " + PROPERTIES_FILE + " from the class path", e);
        }
        String home = System.getProperty("server.home");
        if (home != null) {
            File file = new File(home, "conf" + File.separator + PROPERTIES_FILE);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to read " + file, e);
                }
            }
        }
        return props;
    }

    /**
     * Reads the files again on the next lookup.
     */
    public static void reloadProperties() {
        properties = null;
    }

    /**
     * The setting, null when it is not set.
     */
    public static String getProperty(String key) {
        if (key == null) {
            return null;
        }
        String value = System.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            Properties props = properties;
            if (props == null) {
                props = loadProperties();
                properties = props;
            }
            value = props.getProperty(key);
        }
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    public static int getIntProperty(String key, int defaultValue) {
        String value = getProperty(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The access key of the threat analytics service, null when none is stored.
     */
    public static String getThreatAuthToken() {
        return DBUtils.getThreatAuthToken();
    }

    /**
     * The access key the agent uploads with, null when the agent is not configured.
     */
    public static String getAuthToken() {
        return DBUtils.getAuthToken();
    }

    /**
     * The data-centre tag of an access key: the part before the first dot when it is not a
     * number ("eu.1234" gives "eu"), otherwise null (the default data centre).
     */
    public static String getDataCentre(String accessKey) {
        if (accessKey == null) {
            return null;
        }
        int dot = accessKey.indexOf('.');
        String prefix = dot < 0 ? accessKey : accessKey.substring(0, dot);
        if (prefix.isEmpty() || prefix.chars().allMatch(Character::isDigit)) {
            return null;
        }
        return prefix.toLowerCase();
    }

    /**
     * The upload host of the key's data centre: log360.agent.host_&lt;dc&gt;.url, or
     * log360.agent.host.url for keys of the default data centre. Null when not configured.
     */
    public static String getAgentHostURI(String accessKey) {
        String dc = getDataCentre(accessKey);
        String host = dc == null ? getProperty("log360.agent.host.url") : getProperty("log360.agent.host_" + dc + ".url");
        if (host != null && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * An instance of the class named by the setting: its static getInstance() when it has one,
     * otherwise a new instance. Null when the setting is absent or the class cannot be loaded.
     */
    public static <T> T getInstance(String propertyKey, Class<T> type) {
        String className = getProperty(propertyKey);
        if (className == null) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className);
            Object instance;
            Method getInstance = null;
            try {
                getInstance = clazz.getMethod("getInstance");
            } catch (NoSuchMethodException ignored) {
            }
            if (getInstance != null && java.lang.reflect.Modifier.isStatic(getInstance.getModifiers())) {
                instance = getInstance.invoke(null);
            } else {
                instance = clazz.newInstance();
            }
            return type.cast(instance);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Unable to create " + className + " named by " + propertyKey, e);
            return null;
        }
    }
}
