/*
 * Carries a device id on top of the base sync record so device-scoped sync rows can target one
 * device; starts null.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.device;

import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncDataHolder;

public class LCDeviceSyncDataHolder extends LCBaseSyncDataHolder {

    private Long deviceId = null;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }
}
