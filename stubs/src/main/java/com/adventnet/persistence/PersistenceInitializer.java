/* Stand-in for the platform's persistence start-up: database settings, configuration values and the start of database access. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database settings are read from ${server.home}/conf/database_params.conf. Configuration
 * values come from ${server.home}/conf/Persistence/persistence-configurations.xml and, overriding
 * them, from the extended file ${server.home}/conf/Persistence/persistence-configurations-ext.xml;
 * DBName defaults to the database type of the connection URL and StartDBServer to false, since
 * the database server runs outside the program.
 */
public final class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

    private static final Map<String, String> CONFIGURATION = new ConcurrentHashMap<String, String>();
    private static final Map<String, Properties> CONFIGURATION_PROPS = new ConcurrentHashMap<String, Properties>();
    private static volatile boolean loaded;
    private static volatile String confDirectory;

    private PersistenceInitializer() {
    }

    private static String confDir() {
        if (confDirectory != null) {
            return confDirectory;
        }
        return System.getProperty("server.home", ".") + File.separator + "conf";
    }

    public static String getDBParamsFilePath() {
        return confDir() + File.separator + "database_params.conf";
    }

    static String getExtendedConfFilePath() {
        return confDir() + File.separator + "Persistence" + File.separator + "persistence-configurations-ext.xml";
    }

    private static String getConfFilePath() {
        return confDir() + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
    }

    public static Properties getDBProps(String filePath) {
        Properties props = new Properties();
        File file = new File(filePath);
        if (!file.exists()) {
            LOGGER.log(Level.WARNING, "Database settings file {0} not found", filePath);
            return props;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to read " + filePath, e);
        }
        return props;
    }

    public static Properties getDefaultDBProps() {
        return getDBProps(getDBParamsFilePath());
    }

    /** Reads the configuration files again. */
    public static synchronized void loadPersistenceConfigurations() throws Exception {
        CONFIGURATION.clear();
        CONFIGURATION_PROPS.clear();
        String url = getDefaultDBProps().getProperty("url", "");
        String type = url.startsWith("jdbc:postgresql") ? "postgres" : url.startsWith("jdbc:mysql") ? "mysql"
                : url.startsWith("jdbc:sqlserver") ? "mssql" : "";
        CONFIGURATION.put("DBName", type);
        CONFIGURATION.put("StartDBServer", "false");
        for (String path : new String[] {getConfFilePath(), getExtendedConfFilePath()}) {
            ConfigurationParser parser = new ConfigurationParser(path);
            CONFIGURATION.putAll(parser.getConfigurationValues());
            CONFIGURATION_PROPS.putAll(parser.getConfigurationProperties());
        }
        loaded = true;
    }

    public static String getConfigurationValue(String name) {
        if (!loaded) {
            try {
                loadPersistenceConfigurations();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to read the persistence configuration", e);
            }
        }
        return CONFIGURATION.get(name);
    }

    /** The properties nested in the configuration of that name, null when it has none. */
    public static Properties getConfigurationProps(String name) {
        getConfigurationValue(name);
        return CONFIGURATION_PROPS.get(name);
    }

    /** True when this start created the database tables, i.e. the database was empty. */
    public static boolean isColdStart() {
        return RelationalAPI.getInstance().isColdStart();
    }

    /** Uses the settings in the given conf directory and starts database access. */
    public static void initializeDB(String confDir) throws Exception {
        confDirectory = confDir.endsWith(File.separator) || confDir.endsWith("/") ? confDir.substring(0, confDir.length() - 1) : confDir;
        loadPersistenceConfigurations();
        RelationalAPI.getInstance();
    }

    /** Starts the persistence layer: the schema is applied and the connection pool opened. */
    public static void initializeMickey(boolean startedStandAlone) throws Exception {
        RelationalAPI.getInstance();
        LOGGER.log(Level.INFO, "Persistence started{0}", startedStandAlone ? " stand-alone" : "");
    }

    /** Closes the pooled database connections; the external database server keeps running. */
    public static void stopDB() throws Exception {
        RelationalAPI.shutdown();
    }
}
