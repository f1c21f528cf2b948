/*
 * Works out which hosts move when configs are enabled: each device of an enabled config whose
 * current config ranks after it is recorded with its old config ID and unmapped, so the next
 * lookup can choose the enabled config. getHostsToChange starts the enabled configs' buffer tasks
 * before the host mappings are cleared. stopSchedulers does nothing, because enabling stops no
 * buffer.
 */
package com.calvodex.ela.server.archive.config;

import com.calvodex.ela.server.archive.util.ArchiveUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EnableHandler extends ChangesReflector {

    private final HashMap<Long, Set<Long>> hostsToChange = new HashMap<>();
    private final Set<Long> hostIDsToClear = new HashSet<>();
    private final Set<Long> configIDsToEnable;
    /**
     * Stored for callers through isEnabledAlready; not used in the buffer calculation.
     */
    private final boolean enabledAlready;

    protected EnableHandler(Set<Long> configIDsToEnable, boolean enabledAlready) {
        this.configIDsToEnable = configIDsToEnable;
        this.enabledAlready = enabledAlready;
    }

    private void calcBufferChanges() {
        // Loop through all the configIDs to be enabled.
        for (Long configIDToEnable : configIDsToEnable) {
            final Set<Long> deviceIDsConfigured = Container.getConfigFromID(configIDToEnable).getDeviceIDs(); // Find all the hosts associated with "configIDToEnable".
            for (final Long hostID : deviceIDsConfigured) {        // Loop through each host.
                final Long oldConfigID = Container.getConfigIDForHost(hostID, false);// Get the config ID of the host.
                // Hosts whose current config ranks after the enabled config are remapped.
                if (oldConfigID != null && priorityCheck(oldConfigID, configIDToEnable)) {
                    // Hosts already mapped to an equal or higher-ranked config keep their mapping.
                    hostIDsToClear.add(hostID);
                    ArchiveUtil.checkAndAddToMap(hostsToChange, hostID, oldConfigID);
                }
            }
        }
    }

    public boolean isEnabledAlready() {
        return enabledAlready;
    }

    private boolean priorityCheck(Long oldConfigID, Long configIDEnabled) {
        // A positive compareTo means the old config sorts after the enabled one; for example, a
        // host on a config in position 3 moves when the config in position 1 is enabled.
        return Container.getConfigFromID(oldConfigID).compareTo(Container.getConfigFromID(configIDEnabled)) > 0;
    }

    @Override
    public Map<Long, Set<Long>> getHostsToChange() {
        calcBufferChanges();
        // Buffers of the enabled configs run before their hosts are unmapped, so those hosts are
        // remapped to a running buffer.
        containerHelper.startConfigSchedulers(configIDsToEnable);
        Container.resetHostIDConfig(hostIDsToClear);
        return hostsToChange;
    }

    @Override
    public void stopSchedulers() {
        // Do nothing
    }
}
