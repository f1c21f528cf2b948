/*
 * Adds a format id to the device-level sync record, so that one application change names both its
 * device and its log format.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.app;

import com.calvodex.ela.server.logcollection.logcollector.sync.device.LCDeviceSyncDataHolder;

public class LCAppSyncDataHolder extends LCDeviceSyncDataHolder {

	private Long formatId = null;

	public Long getFormatId() {
		return formatId;
	}

	public void setFormatId(Long formatId) {
		this.formatId = formatId;
	}

}
