/*
 * Mutable holder that gathers what is known about one configured collection: device identity,
 * related IDs, an enabled flag, a host credential, the raw config row and node info. Setters store
 * exactly what they are given, with no checks. Getters hand back the same references.
 */
package com.calvodex.ela.server.logcollection.logcollector.jdk;

import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;

public class JDKCollectorConfigInfo {
	
	/**
	 * Device ID and name are set separately; nothing keeps them consistent with each other or with
	 * nodeInfo.
	 */
	private Long deviceID = null;
	private String deviceName = null;
	private Long storeID = null;
	/**
	 * False until set, so a freshly built instance reads as disabled.
	 */
	private boolean isEnabled = false;
	private Long collectorID = null;
	private Long formatID = null;
	/**
	 * Holds the caller's credential object itself, so changes made through either reference are
	 * shared.
	 */
	private HostCredential credential = null;
	private Row configRow = null;
	private NetworkNodeInfo nodeInfo = null;
	
	public Long getStoreID() {
		return storeID;
	}
	public void setStoreID(Long storeID) {
		this.storeID = storeID;
	}
	public boolean isEnabled() {
		return isEnabled;
	}
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	public Long getDeviceID() {
		return deviceID;
	}
	public void setDeviceID(Long deviceID) {
		this.deviceID = deviceID;
	}
	public Long getCollectorID() {
		return collectorID;
	}
	public void setCollectorID(Long collectorID) {
		this.collectorID = collectorID;
	}
	public Long getFormatID() {
		return formatID;
	}
	public void setFormatID(Long formatID) {
		this.formatID = formatID;
	}
	public HostCredential getCredential() {
		return credential;
	}
	public void setCredential(HostCredential credential) {
		this.credential = credential;
	}
	public Row getConfigRow() {
		return configRow;
	}
	public void setConfigRow(Row configRow) {
		this.configRow = configRow;
	}
	public NetworkNodeInfo getNodeInfo() {
		return nodeInfo;
	}
	public void setNodeInfo(NetworkNodeInfo nodeInfo) {
		this.nodeInfo = nodeInfo;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	
	
}
