/*
 * Adds a security id to the device sync record, which the addon handler uses to match stored addon
 * changes and report them.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.addon;

import com.calvodex.ela.server.logcollection.logcollector.sync.device.LCDeviceSyncDataHolder;

public class  LCAddonSyncDataHolder extends LCDeviceSyncDataHolder{
	

	private Long securityId = null;

	public void setSecurityId(Long securityId) {
		this.securityId = securityId;
	}

	public Long getSecurityId() {
		return this.securityId;
	}
	
	
}
