/*
 * Singleton that applies start and stop operations across the buffer managers held by Container
 * and refreshes the host lists of its configs. The change handlers reach it through their
 * containerHelper field to stop, start or drop the schedulers of the configs they touch.
 */
package com.calvodex.ela.server.archive.config;

import com.calvodex.ela.server.archive.store.buffer.ArchiveBufferManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ContainerHelper {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ContainerHelper instance = null;

    public static ContainerHelper getInstance() {
        if (instance == null) {
            instance = new ContainerHelper();
        }
        return instance;
    }

    // Method to start the tasks of all the buffers in the container.
    public void startSchedulers() {
        // Iterates the live buffer map from Container.
        for (ArchiveBufferManager eachBufManager : Container.getConfigIDToBuffer().values()) {
            eachBufManager.startTasks();
        }
    }

    // Method to shut down all the buffers in the container.
    public void stopSchedulers() {
        for (ArchiveBufferManager eachBufManager : Container.getConfigIDToBuffer().values()) {
            // Uses shutdown here, whereas stopConfigSchedulers calls stopArchiving on single
            // buffers.
            eachBufManager.shutdown();
        }
    }

    // Method to stop the given buffers.
    public void stopConfigSchedulers(Set<Long> configIDsToStop, boolean deletedConfig) {
        ArrayList<ArchiveConfiguration> configsToRemove = new ArrayList<>();
        for (final Long configID : configIDsToStop) {
            Container.getBufferManager(configID).stopArchiving();
            // Configs are collected before removal, because after deletedConfigRemoval a lookup of
            // a removed ID would reload the table.
            configsToRemove.add(Container.getConfigFromID(configID));
        }
        // Only deletion drops the configs from Container; a disable leaves them loaded with
        // archiving stopped.
        if(deletedConfig) {
            Container.deletedConfigRemoval(configIDsToStop, configsToRemove);
        }
    }

    // Method to start the buffers for all configIDs.
    public void startConfigSchedulers(Set<Long> configIDsToStart) {
        for (final Long configID : configIDsToStart) {
            Container.getBufferManager(configID).startTasks();      // Run task.
        }
    }

    public void resetConfigDevices() {
        for (ArchiveConfiguration config : Container.getConfigsSorted()) {
            config.populateHostIDs();
        }
    }

    public Set<Long> nonDefaultConfigDevices() {
        Set<Long> devices = new HashSet<>();
        for (ArchiveConfiguration config : Container.getConfigsSorted()) {
            // Hosts of the default config are left out and only applied device IDs are collected.
            if (!config.isDefault()) {
                devices.addAll(config.getAppliedDeviceIDs());
            }
        }
        return devices;
    }
}
