/*
 * Carries the device and format identifiers of one remote application device sync record, added to
 * the base holder fields, for the application device sync handler.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.remoteappdevice;

import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncDataHolder;

public class LCRemoteAppDeviceSyncDataHolder extends LCBaseSyncDataHolder {

	private Long deviceId = null;
	private Long formatId = null; 
	
	public Long getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
	
	public Long getFormatId() {
		return formatId;
	}
	
	public void setFormatIdId(Long formatId) {
		this.formatId = formatId;
	}

}
