/*
 * Keeps the server's archive configurations in priority order, maps each host to the configuration
 * that archives it, and holds one buffer manager per configuration, all in static state. On a
 * non-admin server the static block loads every row of the ArchiveConfigurations table and then
 * maps every host in the Hosts table; an admin server builds only a centralized configuration.
 * Lookups fill gaps on demand: an unknown config ID reloads the table, and an unmapped host is
 * matched by walking the configs in priority order. Handlers remove host mappings with
 * resetHostIDConfig so that the next lookup maps those hosts again, and each reload or re-sort
 * recomputes the set of devices with archiving disabled.
 */
package com.calvodex.ela.server.archive.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.archive.store.buffer.ArchiveBufferManager;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.logsource.device.group.DeviceGroupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Container {

    private static final Logger LOGGER = Logger.getLogger(Container.class.getName());

    // Maps hosts to their configurations and configurations to their buffers.
    private static ArrayList<ArchiveConfiguration> configsSorted;
    /**
     * A missing entry means the host is not mapped yet; getConfigForHost and
     * getConfigIDForHost(id, true) compute it again.
     */
    private static Map<Long, Long> hostIDToConfigID;
    private static Long defaultConfigID;
    private static ArchiveConfiguration defaultConfig;
    /**
     * Its key set also records which configs are loaded, since a containsKey miss is what triggers
     * a reload of the table.
     */
    private static Map<Long, ArchiveBufferManager> configIDToBuffer;
    private static CentralizedArchiveConfiguration centralizedConfig;

    /**
     * Starts empty and changes only through updateWhitelistedPaths and
     * removeOldLocationFromWhitelistedPaths.
     */
    private static final ArrayList<String> WHITELISTED_PATHS = new ArrayList<>();
    private static final ArrayList<String> BLACKLISTED_PATHS = new ArrayList<>();

    /**
     * Filled by setArchivingDisabledDevices, where the highest-priority config holding a device
     * decides whether that device is in the set.
     */
    private static Set<Long> archivingDisabledDevices;

    private static AtomicBoolean stopArchiveRebuild = new AtomicBoolean(false);
    // Private constructor.
    private Container() {
    }

    // Static initialization of class.
    static {
        configsSorted = new ArrayList<>();
        hostIDToConfigID = new ConcurrentHashMap<>();
        configIDToBuffer = new ConcurrentHashMap<>();
        archivingDisabledDevices = new HashSet<>();
        BLACKLISTED_PATHS.add(System.getProperty("server.dir") + File.separator + "webapps");
        BLACKLISTED_PATHS.add(System.getProperty("server.dir") + File.separator + "jre");
        BLACKLISTED_PATHS.add(System.getProperty("server.dir") + File.separator + "pgsql");
        BLACKLISTED_PATHS.add(System.getProperty("server.dir") + File.separator + "ES");
        BLACKLISTED_PATHS.add(System.getProperty("server.dir") + File.separator + "lib");
        BLACKLISTED_PATHS.add(System.getProperty("server.dir") + File.separator + "bin");
        BLACKLISTED_PATHS.add(System.getProperty("server.dir") + File.separator + "help");
        BLACKLISTED_PATHS.add(System.getProperty("server.dir") + File.separator + "conf");

        // Buffers must be loaded first, because mapping hosts walks configsSorted, which
        // initConfigIDToBuffer fills.
        if (!ServerDetailsBean.getInstance().isAdminServer()) {
            initConfigIDToBuffer();
            initHostIDToConfig();
        } else {
            initCentralizedConfig();
        }
    }

    // Method to get config from config ID.
    public static ArchiveConfiguration getConfigFromID(final Long configID) {
        // A hit returns the config held by that ID's buffer manager without reading the database.
        if (configIDToBuffer.containsKey(configID)) {
            return configIDToBuffer.get(configID).getConfig();
        }

        // A miss reloads the table so that a config created since startup is added before the
        // second lookup.
        initConfigIDToBuffer();
        return configIDToBuffer.get(configID).getConfig();
    }

    // Method to initialize containers.
    private static synchronized void initConfigIDToBuffer() {
        try {
            // Lets the method skip sorting when no new config joined the list.
            boolean configsAdded = false;
            DataObject configDO = ArchiveUtil.getDOForTable("ArchiveConfigurations");
            for (Iterator configIterator = configDO.getRows("ArchiveConfigurations"); configIterator.hasNext(); ) {
                final Row row = (Row) configIterator.next();
                final Long configID = (Long) row.get("ID");

                // Add all configs if not present
                if (!configIDToBuffer.containsKey(configID)) {
                    // Rows whose ID is already loaded are skipped, so this pass adds new configs
                    // but does not re-read existing ones.
                    final ArchiveConfiguration config = new ArchiveConfiguration(configID);
                    if (!configsSorted.contains(config)) {
                        configsSorted.add(config);
                        configsAdded = true;
                    }
                    ArchiveConfigurationManager.setConfig(row, config);       // Set config for the given archive configuration.
                    // The last row read that reports itself as default becomes the default config
                    // and ID.
                    if (config.isDefault()) {
                        defaultConfigID = configID;
                        defaultConfig = config;
                    }
                    // The config's host IDs are filled before its buffer manager is built around
                    // it.
                    config.populateHostIDs();
                    final ArchiveBufferManager bufferManager = new ArchiveBufferManager(config);              // Create a new bufferManager.
                    configIDToBuffer.put(configID, bufferManager);  // Map the new bufferManager to the configID.
                }
            }
            // Runs on every call, even when no config was added.
            setArchivingDisabledDevices();
            if(configsAdded) {
                // sortConfigs also recomputes the disabled-device set.
                sortConfigs();
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so configs read before the exception stay loaded.
            LOGGER.log(Level.WARNING, "Exception while initConfigIDToHostsAndConfigMap - {0} ", e.toString());
        }
    }

    // Method to initialize host to config map.
    private static synchronized void initHostIDToConfig() {
        try {
            DataObject hostDO = ArchiveUtil.getDOForTable("Hosts");    // Get data object for Hosts table.
            for (Iterator hostIterator = hostDO.getRows("Hosts"); hostIterator.hasNext(); ) {
                final Row hostRow = (Row) hostIterator.next();
                final Long hostID = (Long) hostRow.get("HOST_ID");
                // Populate only if the host is not mapped yet
                getConfigIDForHost(hostID, true);
            }
            // Logs the whole map after every host has been checked.
            LOGGER.log(Level.INFO, "HostToConfigId map updated {0} ", new Object[]{hostIDToConfigID});
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while initHostIDToConfig - {0} ", e);
        }
    }

    // Method to get config for host.
    public static ArchiveConfiguration getConfigForHost(final Long hostID) {
        if (!hostIDToConfigID.containsKey(hostID)) {
            addHostToMap(hostID);
        }
        return getConfigFromID(hostIDToConfigID.get(hostID));
    }

    // Method to get config id for host.
    public static Long getConfigIDForHost(final Long hostID, boolean createIfNotPresent) {
        // With false this is a plain lookup that returns null for an unmapped host; the change
        // handlers use it to read the current config without creating a mapping.
        if(createIfNotPresent) {
            if (!hostIDToConfigID.containsKey(hostID)) {
                addHostToMap(hostID);
            }
        }
        return hostIDToConfigID.get(hostID);
    }

    // Maps the host to the first config in priority order that selects it.
    private static void addHostToMap(final Long hostID) {
        // The group-to-host map is rebuilt on each call, so group membership is current before
        // configs are checked.
        DeviceGroupUtil.initGroupToHostMap();
        // Get the groupID for this hostID
        final Long groupId = DeviceGroupUtil.getGroupIdFromHostId(hostID);
        Boolean returnConfig = false;
        // Loop through all configs
        for (ArchiveConfiguration config : configsSorted) {
            // Refreshes host IDs only for configs that cover this host's group and for the default
            // config, so isSelected sees current membership.
            if (config.groupIDsConfigured().contains(groupId) || config.isDefault()) {
                config.populateHostIDs();
            }
            // The flag keeps the first match in priority order, but the loop goes on so later
            // configs still refresh their hosts; for example, a host in group A with configs
            // [A-config, default] maps to A-config and the default still refreshes. If no config
            // selects the host, no entry is added.
            if (config.isSelected(hostID) && !returnConfig) {
                hostIDToConfigID.put(hostID, config.getConfigID());
                returnConfig = true;
            }
        }
        setArchivingDisabledDevices();
    }

    // Method to get Buffer manager from config ID.
    public static ArchiveBufferManager getBufferManager(final Long configID) {
        if (configIDToBuffer.containsKey(configID)) {
            return configIDToBuffer.get(configID);
        }
        initConfigIDToBuffer();
        return configIDToBuffer.get(configID);
    }

    // Method to remove configs that have been deleted
    protected static synchronized void deletedConfigRemoval(Set<Long> configIDsToStop, ArrayList<ArchiveConfiguration> configsToRemove) {
        // Only drops the entries; ContainerHelper.stopConfigSchedulers stops archiving on these
        // buffers before calling this.
        configIDToBuffer.keySet().removeAll(configIDsToStop);
        configsSorted.removeAll(configsToRemove);
    }

    // Method to have the new priority value
    public static synchronized Long getNewPriority() {
        // One past the current count, so three loaded configs give 4.
        return ((long) configsSorted.size() + 1);
    }

    public static ArchiveConfiguration getDefaultConfig() {
        return defaultConfig;
    }

    public static boolean ifDefaultConfig(Long configIDToCheck) {
        // Returns false while no default has been loaded, because Long.equals(null) is false.
        return configIDToCheck.equals(getDefaultConfigID());
    }

    public static Long getDefaultConfigID() {
        return defaultConfigID;
    }

    // Return the buffer of the default configuration.
    public static ArchiveBufferManager getDefaultBufferManager() {
        final Long configID = getDefaultConfigID();
        return getBufferManager(configID);
    }

    public static synchronized void resetHostIDConfig(Set<Long> hostIDsToRemove) {
        // Removed hosts are mapped again on their next lookup with creation enabled.
        hostIDToConfigID.keySet().removeAll(hostIDsToRemove);
    }

    public static void sortConfigs() {
        Collections.sort(configsSorted);
        setArchivingDisabledDevices();
        for (ArchiveConfiguration config : configsSorted) {
            LOGGER.log(Level.INFO,"Priority order : configId = {0} , Zip file location = {1} , Temp file location = {2}" , new Object[]{config.getConfigID(), config.getArchiveZipFilesLocation(), config.getArchiveFlatFilesLocation()});
        }
    }

    // Method to reset buffers and tasks configured for this configId.
    public static void resetBuffersAndSchedulers(Long configID) {
        // Reloads first so that a new configID has a buffer manager before its tasks are started.
        initConfigIDToBuffer();
        getBufferManager(configID).startTasks();
    }


    /**
     * Returns the live map, so ContainerHelper iterates the same buffers this class keeps.
     */
    protected static Map<Long, ArchiveBufferManager> getConfigIDToBuffer() {
        return configIDToBuffer;
    }

    protected static Map<Long, Long> getHostIDToConfigID() {
        return hostIDToConfigID;
    }

    private static void initCentralizedConfig() {
        centralizedConfig = new CentralizedArchiveConfiguration();
    }

    public static CentralizedArchiveConfiguration getCentralizedConfig() {
        return centralizedConfig;
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List<ArchiveConfiguration> getConfigsSorted() {
        return configsSorted;
    }

    /**
     * True as soon as one config's failure handling refuses archiving; false when no configs are
     * loaded.
     */
    public static boolean isAnyArchiveFailed() {
        // Loop through all configs
        for (ArchiveConfiguration eachConfig : configsSorted) {
            if (!eachConfig.getFailureHandling().canArchive()) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<String> getWhitelistedPaths(){
        return WHITELISTED_PATHS;
    }

    public static ArrayList<String> getBlacklistedPaths(){
        return BLACKLISTED_PATHS;
    }

    public static void updateWhitelistedPaths(String newLocation){
        WHITELISTED_PATHS.add(newLocation);
    }

    public static void removeOldLocationFromWhitelistedPaths(String oldLocation){
        // Removes only the first matching entry if the path was added more than once.
        WHITELISTED_PATHS.remove(oldLocation);
    }

    public static Boolean isArchiveRebuildStopped(){
        return stopArchiveRebuild.get();
    }

    /**
     * The message is logged whatever value is passed, and the previous value from getAndSet is not
     * used.
     */
    public static void stopArchiveRebuild(Boolean stopRebuild){
        LOGGER.log(Level.INFO, "Archive rebuilding stopped manually");
        stopArchiveRebuild.getAndSet(stopRebuild);
    }

    public static Set<Long> getArchivingDisabledDevices () {
        return archivingDisabledDevices;
    }

    public static void setArchivingDisabledDevices() {
        // Processing lowest priority first lets higher-priority configs overwrite the result: a
        // device in a later disabled config and an earlier enabled config is first added and then
        // removed. Devices that appear in no config keep whatever state they had before.
        List<ArchiveConfiguration> reverseSortedConfig = new LinkedList<>(getConfigsSorted());
        Collections.sort(reverseSortedConfig, Collections.reverseOrder());
        for(ArchiveConfiguration eachConfig : reverseSortedConfig) {
            if(!eachConfig.isArchivingEnabled()) {
                archivingDisabledDevices.addAll(eachConfig.getDeviceIDs());
            } else {
                archivingDisabledDevices.removeAll(eachConfig.getDeviceIDs());
            }
        }
    }

}
