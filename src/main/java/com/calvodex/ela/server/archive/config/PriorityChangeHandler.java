/*
 * Works out which hosts move after the priority order of configs changes. getHostsToChange
 * re-sorts the config list in Container first, then walks the changed configs in the given order,
 * refreshing each one's host IDs. A host already mapped to a different config is recorded with
 * that old config ID when the config reaching it is enabled, and then the recorded hosts are
 * unmapped so the next lookup remaps them under the new order.
 */
package com.calvodex.ela.server.archive.config;

import com.calvodex.ela.server.archive.util.ArchiveUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PriorityChangeHandler extends ChangesReflector {

    /**
     * Insertion order decides which config handles a host that belongs to several of them.
     */
    private final LinkedHashSet<Long> configIDsWithChange;
    private final HashMap<Long, Set<Long>> hostsToChange = new HashMap<>();
    private final Set<Long> hostIDsToClear = new HashSet<>();

    protected PriorityChangeHandler(LinkedHashSet<Long> configIDsWithChange) {
        this.configIDsWithChange = configIDsWithChange;
    }

    private void calcBufferChanges() {
        Set<Long> hostIDsTracked = new HashSet<>();
        // Loop through all the configIDs whose priority changed.
        for (Long configID : configIDsWithChange) {
            ArchiveConfiguration config = Container.getConfigFromID(configID);
            // Host IDs are refreshed so that the device set read next is current.
            config.populateHostIDs();
            final Set<Long> deviceIDsConfigured = Container.getConfigFromID(configID).getDeviceIDs(); // Find all the hosts associated with "configID".
            for (final Long hostID : deviceIDsConfigured) {
                if(!hostIDsTracked.contains(hostID)) {
                    // Each host is handled only for the first config that contains it.
                    hostIDsTracked.add(hostID);
                    final Long oldConfigID = Container.getConfigIDForHost(hostID, false);
                    // A host is left alone when it is unmapped, already on this config, or when
                    // this config is disabled.
                    if (oldConfigID != null && !oldConfigID.equals(configID) && Container.getConfigFromID(configID).isEnabled()) {
                        hostIDsToClear.add(hostID);
                        ArchiveUtil.checkAndAddToMap(hostsToChange, hostID, oldConfigID);
                    }
                }

            }
        }
    }

    @Override
    public Map<Long, Set<Long>> getHostsToChange() {
        // Sorting first puts the new priorities in place before hosts are unmapped, so later
        // lookups use the new order.
        Container.sortConfigs();
        calcBufferChanges();
        Container.resetHostIDConfig(hostIDsToClear);
        return hostsToChange;
    }

    @Override
    public void stopSchedulers() {
        // Do nothing
    }
}
