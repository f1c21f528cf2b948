/*
 * Adds a FIM id to the device sync record used to queue FIM changes per collector and device;
 * starts null.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.fim;

import com.calvodex.ela.server.logcollection.logcollector.sync.device.LCDeviceSyncDataHolder;

public class LCFIMSyncDataHolder extends LCDeviceSyncDataHolder {

    private Long fimId = null;

    public Long getFimId() {
        return fimId;
    }

    public void setFimId(Long fimId) {
        this.fimId = fimId;
    }
}
