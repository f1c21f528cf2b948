/*
 * Holds the settings for one MapDB store directory: compaction thresholds read from the shared
 * threat store properties when the class loads, and the name of the current store file.
 * Construction picks the existing "mapDb_" file with the greatest name, or else generates a fresh
 * name and raises shouldReloadContent. After that, callers such as MapDBCorruptionHandler can
 * switch to a new name with generateNewMapDBFileName, and getStorePath returns the resulting path.
 * The Properties object is static, so every instance reads and updates the same settings, and
 * updateProperty also writes changes back to the file.
 */
package com.calvodex.ela.server.common.mapdb;

import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * POJO Class for mapDb handler
 */
public class MapDBConfig {

    private static final Logger LOGGER = Logger.getLogger(MapDBConfig.class.getName());
    /**
     * These thresholds are static and read once when the class loads, so later changes made
     * through updateProperty do not alter them.
     */
    private static long default_mapdb_compact_min_updated_entries;
    private static long default_mapdb_compact_timeperiod;
    public static long default_mapdb_max_corrupted_files;
    private static Properties mapDbProperties = PropertiesHandler.getProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH);
    private AtomicBoolean isMapDBFileConfigInitialized = new AtomicBoolean(false);
    private String store_path;
    private String module_name;
    private String mapdb_file_name;
    private String path_for_storage_directory;
    /**
     * Raised when no existing store file could be used, telling the owner that the new, empty
     * store must be refilled.
     */
    public final AtomicBoolean shouldReloadContent = new AtomicBoolean(false);

    static {
        
        // Both thresholds fall back to defaults when the key is missing or not a valid long; a
        // value such as "abc" makes Long.valueOf throw and leaves 14400000.
        String mapDBCompactTimeLimit = mapDbProperties.getProperty("threat.mapdb.compact.timeperiod");
        if (mapDBCompactTimeLimit != null) {
            try {
                default_mapdb_compact_timeperiod = Long.valueOf((mapDBCompactTimeLimit).toString());
            } catch (Exception exp) {
                default_mapdb_compact_timeperiod = 14400000;
            }
        } else {
            default_mapdb_compact_timeperiod = 14400000;
        }
        String mapDBCompactMinUpdatedEntries = mapDbProperties.getProperty("threat.mapdb.compact.entries.min");
        if (mapDBCompactMinUpdatedEntries != null) {
            try {
                default_mapdb_compact_min_updated_entries = Long.valueOf(mapDBCompactMinUpdatedEntries.toString());
            } catch (Exception exp) {
                default_mapdb_compact_min_updated_entries = 1000;
            }
        } else {
            default_mapdb_compact_min_updated_entries = 1000;
        }
        // Unlike the two thresholds above, a non-numeric value here is not caught, so its
        // NumberFormatException escapes class initialization; only a missing key gets "10".
        default_mapdb_max_corrupted_files = Long.parseLong(
                mapDbProperties.getProperty("threat.mapdb.max.corrupted.files.count", "10"));
    }

    MapDBConfig(String path) {
        path_for_storage_directory = path;
        try {
            Path logStorePath = Paths.get(path_for_storage_directory);
            // Names are compared as strings, so the newest file wins only while the millisecond
            // suffixes have the same number of digits; "mapDb_900" would sort above "mapDb_1000".
            // Files.list throws if the directory does not exist, which leads to the catch branch.
            Optional<Path> latestMapDB = Files.list(logStorePath)
                    .filter(file -> file.getFileName().toString().startsWith("mapDb_"))
                    .max(Comparator.comparing(mapDB -> mapDB.getFileName().toString()));
            if (latestMapDB.isPresent()) {
                updateMapdbFileName(latestMapDB.get().getFileName().toString());
            } else {
                LOGGER.log(Level.WARNING, "Missing MapDB file");
                generateNewMapDBFileName();
                shouldReloadContent.set(true);
            }
        } catch (Exception e) {
            // Any failure, such as a missing directory, is treated like finding no file: a new
            // name is generated and a reload is requested.
            LOGGER.log(Level.SEVERE,
                    "Exception when getting latest MapDB File.{0}",
                    new Object[]{e.getMessage()});
            generateNewMapDBFileName();
            shouldReloadContent.set(true);
        } finally {
          // Set in finally, so whichever branch ran, getStorePath will not generate a second name
          // after construction.
          isMapDBFileConfigInitialized.set(true);
        }
    }
    
    /**
     * Return the folder path of store
     */
    public String getPath_for_storage_directory() {
        return path_for_storage_directory;
    }

    /**
     * Getter for all Properties
     */
    public static Properties getMapDbProperties() {
        return mapDbProperties;
    }

    /**
     * update property and persists the property for future consumption
     */
    public static void updateProperty(String key, String value) {
        // Changes both the shared in-memory copy, which every instance sees at once, and the
        // persisted file.
        mapDbProperties.setProperty(key, value);
        PropertiesHandler.updateProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, key, value);
    }

    /**
     * Return the minimum number of updated entries needed before the store is compacted
     * (1000 by default).
     */
    public static long getDefaultMapdbCompactMinUpdatedEntries() {
        return default_mapdb_compact_min_updated_entries;
    }

    /**
     * Return default_mapdb_compact_timeperiod to check the set of data inserted
     * and updated in the last 4 hours (default).
     */
    public static long getDefaultMapdbCompactTimeperiod() {
        return default_mapdb_compact_timeperiod;
    }

    /**
     * Return absolute path of the <Directory + MapDB FileName>
     *
     * @return - Path of MapDB store file
     */
    public String getStorePath() {
        // The flag is already true once the constructor ends, so this branch adds a name only if
        // getStorePath runs before that.
        if(!isMapDBFileConfigInitialized.get()){
            generateNewMapDBFileName();
            isMapDBFileConfigInitialized.set(true);
        }
        // Creates the directory and any missing parents on every call, so the caller can create
        // the store file at the returned path even when the constructor found no directory.
        new File(path_for_storage_directory).mkdirs();
        return store_path;
    }

    /**
     * Assigns new mapdb file name.
     * assigns store path = path for directory + mapdb file name.
     */
    public void updateMapdbFileName(String mapdbFileName) {
        mapdb_file_name = mapdbFileName;
        // A directory "/data/store" and the name "mapDb_42" give "/data/store/mapDb_42".
        store_path = path_for_storage_directory + File.separator + mapdb_file_name;
    }

    /**
     * Generates a new mapdb file name and assigns fileName = "mapDb_" + curMillis.
     * assigns store path = path for directory + mapdb file name.
     */
    public void generateNewMapDBFileName(){
        // The suffix is the current time in milliseconds, so names generated later sort higher
        // while digit counts match, and two calls in the same millisecond produce the same name.
        updateMapdbFileName("mapDb_" + System.currentTimeMillis());
        LOGGER.log(Level.INFO, "Updated current MapDB to {0}", new Object[]{mapdb_file_name});
    }
    
    public String getModule_name() {
        return module_name;
    }

    /**
     * Must be set before MapDBCorruptionHandler runs init, because init builds the property key
     * "<module>.reinitStore" from this value.
     */
    public void setModule_name(String module_name) {
        this.module_name = module_name;
    }
}
