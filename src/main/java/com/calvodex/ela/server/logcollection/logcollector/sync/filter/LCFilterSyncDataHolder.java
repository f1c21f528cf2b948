/*
 * Adds a filter id to the device sync record, so filter changes can be queued per collector and
 * device; starts null.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.filter;

import com.calvodex.ela.server.logcollection.logcollector.sync.device.LCDeviceSyncDataHolder;

public class LCFilterSyncDataHolder extends LCDeviceSyncDataHolder {

    private Long filterId;

    public Long getFilterId() {
        return filterId;
    }

    public void setFilterId(Long filterId) {
        this.filterId = filterId;
    }
}
