/*
 * Handles hosts whose device group changed: each host that already has a config is recorded with
 * that old config ID through ArchiveUtil.checkAndAddToMap, and then all the given hosts are
 * unmapped and every config's host list is refreshed, so the next lookup maps them under their new
 * groups.
 */
package com.calvodex.ela.server.archive.config;

import com.calvodex.ela.server.archive.util.ArchiveUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DeviceSwitchHandler extends ChangesReflector {

    private final Set<Long> devicesWithGroupChange;
    private final HashMap<Long, Set<Long>> hostsToChange = new HashMap<>();

    public DeviceSwitchHandler(Set<Long> devicesWithGroupChange) {
        this.devicesWithGroupChange = devicesWithGroupChange;
    }

    @Override
    public Map<Long, Set<Long>> getHostsToChange() {
        for (Long hostID : devicesWithGroupChange) {
            Long oldConfigID = Container.getConfigIDForHost(hostID, false);
            // Hosts with no mapping have no old config to leave, so they are skipped.
            if(oldConfigID != null) {
                ArchiveUtil.checkAndAddToMap(hostsToChange, hostID, oldConfigID);
            }
        }
        // Old IDs are read before this call, because it removes the mappings they come from.
        Container.resetHostIDConfig(devicesWithGroupChange);
        containerHelper.resetConfigDevices();
        return hostsToChange;
    }

    @Override
    public void stopSchedulers() {
        // Do nothing
    }
}
