/*
 * Works out which hosts lose their config when a set of configs is disabled or deleted, and stops
 * those configs' buffers. getHostsToChange records every host currently mapped to one of the
 * configs with that config's ID, then removes those host mappings from Container so they are
 * mapped again later. stopSchedulers stops archiving on each config and, for a deletion, removes
 * the configs from Container. The flags passed in only choose the status message key returned by
 * getResponseQueueMsg.
 */
package com.calvodex.ela.server.archive.config;

import com.calvodex.ela.server.archive.util.ArchiveUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DisableOrDeleteHandler extends ChangesReflector {

    private final HashMap<Long, Set<Long>> hostsToChange = new HashMap<>();
    private final Set<Long> hostIDsToClear = new HashSet<>();
    private final Set<Long> configIDsToProcess;
    private final boolean deleteConfigs;
    /**
     * Read only by getResponseQueueMsg.
     */
    private final boolean disabledAlready;
    /**
     * Read only by getResponseQueueMsg.
     */
    private final boolean hasDefaultConfig;

    protected DisableOrDeleteHandler(Set<Long> configIDsToProcess, boolean deleteConfigs, boolean disabledAlready, boolean hasDefaultConfig) {
        this.configIDsToProcess = configIDsToProcess;
        this.deleteConfigs = deleteConfigs;
        this.disabledAlready = disabledAlready;
        this.hasDefaultConfig = hasDefaultConfig;

    }

    public boolean isDisabledAlready() {
        return disabledAlready;
    }

    public boolean hasDefaultConfig() {
        return hasDefaultConfig;
    }

    private void calcBufferChanges() {
        // Loop through all the configIDs to be disabled.
        for (Long configIDToDisable : configIDsToProcess) {
            // Each ID must be loadable by Container, since its config's device IDs are read
            // directly.
            final Set<Long> deviceIDsConfigured = Container.getConfigFromID(configIDToDisable).getDeviceIDs(); // Find all the hosts associated with "configIDToDisable".
            for (final Long hostID : deviceIDsConfigured) {        // Loop through each host.
                final Long oldConfigID = Container.getConfigIDForHost(hostID, false);     // Get the config ID of the host.
                // Only hosts currently mapped to this config are affected.
                if (oldConfigID != null && oldConfigID.equals(configIDToDisable)) {
                    // Hosts mapped to a higher-priority config also list this config's devices,
                    // but they keep their mapping.
                    hostIDsToClear.add(hostID);
                    ArchiveUtil.checkAndAddToMap(hostsToChange, hostID, configIDToDisable);
                }
            }
        }
    }

    @Override
    public Map<Long, Set<Long>> getHostsToChange() {
        calcBufferChanges();
        // Runs after calcBufferChanges, which needs the current mappings to find the affected
        // hosts.
        Container.resetHostIDConfig(hostIDsToClear);
        return hostsToChange;
    }

    @Override
    public void stopSchedulers() {
        // With deleteConfigs set, the configs are also removed from Container after their buffers
        // stop.
        containerHelper.stopConfigSchedulers(configIDsToProcess, deleteConfigs);
    }

    public String getResponseQueueMsg() {
        // With the default config in the request, a delete always gets the cannot-be-deleted key,
        // and a disable gets a key that also mentions already-disabled configs only when
        // disabledAlready is set. Without the default config the already-disabled key is returned.
        if(hasDefaultConfig() && isDisabledAlready()) {
            if(deleteConfigs) {
                return "ela.statuscode.displaytext.archive.default.config.cant.be.deleted";
            }else {
                return "ela.statuscode.displaytext.archive.default.config.cant.be.disabled.and.some.configs.are.already.disabled";
            }
        } else if (hasDefaultConfig()){
            if(deleteConfigs) {
                return "ela.statuscode.displaytext.archive.default.config.cant.be.deleted";
            }else {
                return "ela.statuscode.displaytext.archive.default.config.cant.be.disabled";
            }
        }else {
            return "ela.statuscode.displaytext.archive.some.configs.are.already.disabled";
        }

    }
}
