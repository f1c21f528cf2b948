/*
 * Carries the device and security identifiers of one remote add-on device sync record, on top of
 * the base holder's fields, for the add-on device sync handler.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.remoteaddondevice;

import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncDataHolder;

public class LCRemoteAddonDeviceSyncDataHolder extends LCBaseSyncDataHolder {
	
	private Long deviceId = null;
	private Long securityId = null; 
	
	public Long getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
	
	public Long getSecurityId() {
		return securityId;
	}
	
	public void setSecurityId(Long securityId) {
		this.securityId = securityId;
	}

}
