/*
 * Loads threat-store settings once from the threat properties file into static fields when the
 * class initializes, and falls back to built-in defaults for missing or unparsable numbers. The
 * static block also reads comma-separated log-parsing key lists and a JSON list of blocked-event
 * conditions. On a non-admin server whose threat data class is the off-heap store, it picks the
 * MapDB file to use. Other servers get a new MapDB file name on the first getThreatStorePath call.
 * Static getters then serve these values, and a few methods create storage directories, change the
 * MapDB name or persist the minimum reputation.
 */
package com.calvodex.ela.server.threat.config;

import com.adventnet.la.util.DepartmentUtil;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.creator.CreatorSyncType;
import com.calvodex.ela.server.threat.data.MapDB;
import com.calvodex.ela.server.threat.util.creator.CreatorRetryHandlerUtil;
import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatConfigInfo {

    /**
     * Fixed log-store path under the bundled-files directory; getLogStorePath returns it, and
     * getLogStoreBackupFilePath builds timestamped names from it.
     */
    private static final String LOGS_STORE_PATH = ThreatConstants.PATH_FOR_BUNDLED_FILES + File.separator + "mapDbLogs";
    private static final Logger LOGGER = Logger.getLogger(ThreatConfigInfo.class.getName());
    private static long default_mapdb_compact_timeperiod;
    private static long default_feeds_rediscovery_timeperiod;
    /**
     * Kept as is when the property is missing or not a number; the two limits of 10 below follow
     * the same rule.
     */
    private static long minimum_trustworthy_reputation = 80;
    private static int maximum_corrupted_mapdb_files = 10;
    private static long default_mapdb_compact_min_removed_entries;
    private static String threat_store_path;
    private static int mapdb_max_corruption_threshold = 10;
    private static String mapdb_file_name;
    /**
     * Loaded once while the class initializes, and declared above the static block so that the
     * block can read it.
     */
    private static Properties mapDbProperties = PropertiesHandler.getProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH);
    /**
     * Stays false unless the static block resolved a MapDB file; while false, the first
     * getThreatStorePath call creates a fresh name.
     */
    private static AtomicBoolean isMapDBFileConfigInitialized = new AtomicBoolean(false);
    private static final ArrayList<Integer> DEFAULT_NON_WORKING_HOURS = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 19, 20, 21, 22, 23));

    static {
        // Each timing value falls back to its built-in default when absent or unparsable; here 4 *
        // 60 * 60 * 1000 gives 14,400,000 ms, four hours.
        String mapDBCompactTimeLimit = mapDbProperties.getProperty("threat.mapdb.compact.timeperiod");
        if (mapDBCompactTimeLimit != null) {
            try {
                default_mapdb_compact_timeperiod = Long.valueOf(mapDBCompactTimeLimit);
            } catch (Exception exp) {
                default_mapdb_compact_timeperiod = 4 * 60 * 60 * 1000L;
            }
        } else {
            default_mapdb_compact_timeperiod = 4 * 60 * 60 * 1000L;
        }

        String mapDBCompactMinRemovedEntries = mapDbProperties.getProperty("threat.mapdb.compact.entries.min");
        if (mapDBCompactMinRemovedEntries != null) {
            try {
                default_mapdb_compact_min_removed_entries = Long.valueOf(mapDBCompactMinRemovedEntries);
            } catch (Exception exp) {
                default_mapdb_compact_min_removed_entries = 1000;
            }
        } else {
            default_mapdb_compact_min_removed_entries = 1000;
        }

        // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        String feedRediscoverTimeLimit = mapDbProperties.getProperty("threat.feeds.rediscovery.timeperiod");

        if (feedRediscoverTimeLimit != null) {
            try {
                default_feeds_rediscovery_timeperiod = Long.valueOf(feedRediscoverTimeLimit);
            } catch (Exception exp) {
                default_feeds_rediscovery_timeperiod = 24 * 60 * 60 * 1000L;
            }
        } else {
            default_feeds_rediscovery_timeperiod = 24 * 60 * 60 * 1000L;
        }

        String minTrustworthyReputation = mapDbProperties.getProperty("threat.minimum.trustworthy.reputation");
        if (minTrustworthyReputation != null) {
            try {
                // An unparsable value is ignored, so the initial 80 stays in place.
                minimum_trustworthy_reputation = Long.valueOf(minTrustworthyReputation);
            } catch (Exception exp) {
            }
        }

        String maxCorruptionThreshold = mapDbProperties.getProperty("threat.mapdb.corruption.threshold.max");
        if (maxCorruptionThreshold != null) {
            try {
                mapdb_max_corruption_threshold = Integer.parseInt(maxCorruptionThreshold);
            } catch (Exception exp) {
            }
        }

        // Only this server kind resolves its MapDB file at class load; every other server leaves
        // the name unset until getThreatStorePath is called.
        if (!ServerDetailsBean.getInstance().isAdminServer() && ObjectFactory.getImplClass("THREAT_DATA_CLASS").equals("com.calvodex.ela.server.threat.data.OffHeapDataStore")) {
            try {
                // Reuse the most recent MapDB file; names carry a creation timestamp
                Path logStorePath = Paths.get(ThreatConstants.PATH_FOR_BUNDLED_FILES);
                // Names are compared as text, so the highest timestamp wins only while the digits
                // after the prefix have equal length, e.g. mapDb_1500 over mapDb_1499.
                Optional<Path> latestMapDB = Files.list(logStorePath).filter(file -> file.getFileName().toString().startsWith("mapDb_")).max(Comparator.comparing(mapDB -> mapDB.getFileName().toString()));
                if (latestMapDB.isPresent()) {
                    updateMapdbFileName(latestMapDB.get().getFileName().toString());
                } else {
                    LOGGER.log(Level.WARNING, "Missing MapDB file");
                    // With no file to reuse, a fresh name is taken and MapDB's reload flag is
                    // raised; the exception path below does the same.
                    getNewMapDBFileName();
                    MapDB.shouldReloadThreatContent = true;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception when getting latest MapDB File. exception:", ex);
                getNewMapDBFileName();
                MapDB.shouldReloadThreatContent = true;
            } finally {
                // Set even when listing fails, so later getThreatStorePath calls keep the name
                // chosen here instead of minting another.
                isMapDBFileConfigInitialized.set(true);
            }
        }

        String maximumCorruptedMapDBFiles = mapDbProperties.getProperty("threat.max.corrupted.mapdbs");
        if (maximumCorruptedMapDBFiles != null) {
            try {
                maximum_corrupted_mapdb_files = Integer.parseInt(maximumCorruptedMapDBFiles);
            } catch (Exception exp) {
            }
        }
        // Each key list stays null when its property is absent; values are split on commas without
        // trimming, so "src, dst" yields "src" and " dst".
        String ipKeys = mapDbProperties.getProperty("dae.log.parsing.ip.keys");
        if (ipKeys != null) {
            ip_keys = Arrays.asList(ipKeys.split(","));
        }

        String urlKeys = mapDbProperties.getProperty("dae.log.parsing.url.keys");
        if (urlKeys != null) {
            url_keys = Arrays.asList(urlKeys.split(","));
        }

        String fullUrlKeys = mapDbProperties.getProperty("dae.log.parsing.full.url.keys");
        if (fullUrlKeys != null) {
            full_url_keys = Arrays.asList(fullUrlKeys.split(","));
        }

        String domainKeys = mapDbProperties.getProperty("dae.log.parsing.domain.keys");
        if (domainKeys != null) {
            domain_keys = Arrays.asList(domainKeys.split(","));
        }

        String protocolKeys = mapDbProperties.getProperty("dae.log.parsing.protocol.keys");
        if (protocolKeys != null) {
            protocol_keys = Arrays.asList(protocolKeys.split(","));
        }

        // Runs at class load, so malformed JSON or a missing field makes the JSON calls throw and
        // class initialization fails.
        setBlockedEventKeys();
    }

    /**
     * Returns the Properties object held in the field itself, so changes made by a caller are seen
     * by every later reader.
     */
    public static Properties getMapDbProperties() {
        return mapDbProperties;
    }
    private static List<String> ip_keys;
    private static List<String> url_keys;
    private static List<String> full_url_keys;
    private static List<String> domain_keys;
    private static List<String> protocol_keys;
    /**
     * Maps "CONDITIONS_<index>" to a map from field name to its accepted values;
     * setBlockedEventKeys fills it.
     */
    private static Map<String, Map<String, List<String>>> blockedEventsKeys;

    public static List<String> getIpKeys() {
        return ip_keys;
    }

    public static List<String> getUrlKeys() {
        return url_keys;
    }

    public static List<String> getFullUrlKeys() {
        return full_url_keys;
    }

    public static List<String> getProtocolKeys() {
        return protocol_keys;
    }

    public static List<String> getDomainKeys() {
        return domain_keys;
    }

    public static Map<String, Map<String, List<String>>> getBlockedEventKeys() {
        return blockedEventsKeys;
    }

    /**
     * Replaces the map on every call, then rebuilds it from the same loaded Properties; e.g.
     * [{"KEYS":"action,status","action":"deny,drop","status":"blocked"}] gives CONDITIONS_0 =
     * {action=[deny, drop], status=[blocked]}. With no property the map stays empty rather than
     * null.
     */
    public static void setBlockedEventKeys() {
        blockedEventsKeys = new HashMap<>();
        String blockedEventskeyList = mapDbProperties.getProperty("dae.log.parsing.threat.blocked.event.keys");
        if (blockedEventskeyList != null) {
            JSONArray jsonArray = new JSONArray(blockedEventskeyList);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // KEYS names this condition's fields; each name must also be present in the same
                // object as a comma-separated list of values.
                String[] keys = jsonObject.getString("KEYS").split(",");
                Map<String, List<String>> conditions = new HashMap<>();
                for (String key : keys) {
                    conditions.put(key, Arrays.asList(jsonObject.getString(key).split(",")));
                }
                blockedEventsKeys.put("CONDITIONS_" + i, conditions);
            }
        }
    }

    public static long getDefaultMapdbCompactMinRemovedEntries() {
        return default_mapdb_compact_min_removed_entries;
    }

    public static long getDefaultMapdbCompactTimeperiod() {
        return default_mapdb_compact_timeperiod;
    }

    public static long getDefaultReDiscoverTimePeriod() {
        return default_feeds_rediscovery_timeperiod;
    }

    public static long getMinTrustworthyReputation() {
        return minimum_trustworthy_reputation;
    }

    /**
     * Mints a new name lazily when the static block did not pick one, so the returned path is
     * never built from an unset name.
     */
    public static String getThreatStorePath() {
        if (!isMapDBFileConfigInitialized.get()) {
            getNewMapDBFileName();
            isMapDBFileConfigInitialized.set(true);
        }
        File storage_dir = new File(ThreatConstants.PATH_FOR_BUNDLED_FILES);
        // Creates the bundled-files directory on each call; the MapDB file itself is not created
        // here.
        storage_dir.mkdirs();

        return threat_store_path;
    }

    public static File getKryoStoragePathFile() {
        File kryoDir = new File(ThreatConstants.KRYO_BASE_DIR);
        // mkdir makes only the last directory level, and its result is not checked.
        if (!kryoDir.exists()) kryoDir.mkdir();
        return kryoDir;
    }

    public static String getLogStorePath() {

        File storage_dir = new File(ThreatConstants.PATH_FOR_BUNDLED_FILES);
        storage_dir.mkdirs();

        return LOGS_STORE_PATH;
    }

    /**
     * Appends the current time in milliseconds, e.g. mapDbLogs_backup_1234 for a clock reading of
     * 1234.
     */
    public static synchronized String getLogStoreBackupFilePath() {
        return LOGS_STORE_PATH + "_backup_" + System.currentTimeMillis();
    }

    /**
     * Creates temp_feeds under the bundled-files directory when needed and returns it.
     */
    public static File getL3CAnalyticsTemporaryDirectory() {
        File tempDirectory = new File(ThreatConstants.PATH_FOR_BUNDLED_FILES + File.separator + "temp_feeds");
        tempDirectory.mkdirs();
        return tempDirectory;
    }

    public static int getMapDBMaxCorruptionThreshold() {
        return mapdb_max_corruption_threshold;
    }

    public static int getCorruptedMapDBFilesLimit() {
        return maximum_corrupted_mapdb_files;
    }

    public static String getMapdbFileName() {
        return mapdb_file_name;
    }

    /**
     * Keeps the file name and full store path in step; every name change passes through here.
     */
    private static void updateMapdbFileName(String mapdbFileName) {
        mapdb_file_name = mapdbFileName;
        threat_store_path = ThreatConstants.PATH_FOR_BUNDLED_FILES + File.separator + mapdb_file_name;
    }

    /**
     * Only names the file from the current clock, and nothing is created on disk;
     * getThreatStorePath returns the new path afterwards.
     */
    public static String getNewMapDBFileName() {
        updateMapdbFileName("mapDb_" + System.currentTimeMillis());
        LOGGER.log(Level.INFO, "Updated current MapDB to {0}", mapdb_file_name);
        return mapdb_file_name;
    }

    /**
     * Re-runs schedule initialization for four creator sync types in this fixed order.
     */
    public static void reinitializeTheCreatorSchedule() {

        CreatorRetryHandlerUtil.initCreatorScheduleTime(CreatorSyncType.DEFAULT_THREAT);
        CreatorRetryHandlerUtil.initCreatorScheduleTime(CreatorSyncType.IP_GEO_INFO);
        CreatorRetryHandlerUtil.initCreatorScheduleTime(CreatorSyncType.LATEST_BUILD_UPDATER);
        CreatorRetryHandlerUtil.initCreatorScheduleTime(CreatorSyncType.PATCH_UPDATE_SCHEDULER);
    }

    /**
     * The department list is used when it is non-null and non-empty. Otherwise hours 0–8 and
     * 19–23, 14 of 24, come back as the shared constant list, so a caller that changes it changes
     * the default for all later calls.
     */
    public static ArrayList<Integer> getNonWorkingHours() {
        ArrayList<Integer> nonWorkingHours = DepartmentUtil.getNonWorkHourList();
        if (nonWorkingHours != null && nonWorkingHours.size() != 0) {
            return nonWorkingHours;
        } else {
            return DEFAULT_NON_WORKING_HOURS;
        }
    }

    /**
     * Writes the property file first, then the in-memory value, then commits a technician audit
     * entry labelled from the product resource bundle; if the file update throws, neither later
     * step runs.
     */
    public static void updateMinimumReputation(long reputation) {

        PropertiesHandler.updateProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, "threat.minimum.trustworthy.reputation", String.valueOf(reputation));
        minimum_trustworthy_reputation = reputation;
        ResourceBundle resourceBundle = ProductBundle.getInstance().getBundle();
        (new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.THREAT_MANAGEMENT_SETTINGS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_THREAT_MANAGEMENT_SETTINGS", resourceBundle.getString("audit_resource_minimum_reputation_score"), "ads.technician_audit.success.message")).commitEntry();
    }
}
