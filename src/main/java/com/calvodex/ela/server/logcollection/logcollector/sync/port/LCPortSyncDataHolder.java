package com.calvodex.ela.server.logcollection.logcollector.sync.port;

import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncDataHolder;

/**
 *
 * This SyncDataHolder is used to maintain Port Sync Data
 *
 */
public class LCPortSyncDataHolder extends LCBaseSyncDataHolder {
    /**
     * Boxed Long, so a port ID that was never set stays null rather than zero.
     */
    private Long portId = null;

    public Long getPortId() {
        return portId;
    }

    public void setPortId(Long portId) {
        this.portId = portId;
    }
}
