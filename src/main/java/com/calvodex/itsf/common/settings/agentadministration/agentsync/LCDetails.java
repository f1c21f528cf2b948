package com.calvodex.itsf.common.settings.agentadministration.agentsync;

import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCConfigurationType;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;

/**
 * Holds one Log Collector's details. Setters store their argument as given, with no checks.
 * Defaults are version "3.6", log level 2, error code 0, status RUNNING and one-way communication.
 * The other object fields start as null.
 */
public class LCDetails {
	/**
	 * The uuid of Log Collector
	 */
	private String uuid = null;
	/**
	 * The version of Log Collector
	 */
	private String collectorVersion = "3.6";
	/**
	 * The installed path of Log Collector
	 */
	private String installedLocation = null;
	/**
	 * The ID of Log Collector
	 */
	private Long collector_id = null;
	/**
	 * The log level
	 */
	private Long loglevel = 2L;
	/**
	 * The Log Collector type
	 */
	private Long collectorType = LCCommonDataProvider.getNativeCollectorTypeID();
	/**
	 * The Host credential ID
	 */
	private Long credentialID = null;
	/**
	 * The error code
	 */
	private Long errorCode = 0L;
	/**
	 * The registration time
	 */
	private Long registeredTime = null;

	/**
	 * The installation time
	 */
	private Long installedTime = null;
	
	/**
	 * The status 
	 */
	private LCStatus collectorStatus = LCStatus.RUNNING;
	/**
	 * The type of installation
	 */
	private LCConfigurationType intallType = null;
	/**
	 * The communication info
	 */
	private boolean is2wayCommunication  = false;
	/**
	 * last sync time
	 */
	private Long lastSyncTime = null;
	/**
	 * The node info
	 */
	private NetworkNodeInfo deviceIdentityInfo = null;
	
	/**
	 * The host credential
	 */
	private HostCredential credential = null;

	/**
	 * The field and its accessors keep the spelling "descritpion". Renaming them changes the
	 * property name callers use.
	 */
	private String descritpion = null;
	
	private Long syncInterval = null;
	
	private String zipPassword = null;
	
	/**
	 * The accessors for this field are getPlatForm and setPlatForm, so the property name is
	 * "platForm", not "platform".
	 */
	private String platform = null;
	/**
	 * \desc To get the LC ID
	 */
	public Long getCollector_id() {
		// This is null until set. LCStatusHandler builds its COLLECTOR_ID criteria from this
		// value.
		return collector_id;
	}
	/**
	 * \desc To set the LC ID
	 */
	public void setCollector_id(Long collector_id) {
		this.collector_id = collector_id;
	}
	/**
	 * \desc To get the LC Installed Type
	 */
	public LCConfigurationType getIntallType() {
		// This stays null until set. It does not fall back the way LCConfigurationType.get falls
		// back to MANUALINSTALL.
		return intallType;
	}
	/**
	 * \desc To set the LC Installed Type
	 */
	public void setIntallType(LCConfigurationType intallType) {
		this.intallType = intallType;
	}
	/**
	 * \desc To get the LC Log Level
	 */
	public Long getLoglevel() {
		return loglevel;
	}
	/**
	 * \desc To set the LC Log Level
	 */
	public void setLoglevel(Long loglevel) {
		this.loglevel = loglevel;
	}
	/**
	 * \desc To get the LC Collector Type
	 */
	public Long getCollectorType() {
		return collectorType;
	}
	/**
	 * \desc To set the LC Collector Type
	 */
	public void setCollectorType(Long collectorType) {
		this.collectorType = collectorType;
	}
	/**
	 * \desc To get the LC Version
	 */
	public String getCollectorVersion() {
		return collectorVersion;
	}
	/**
	 * \desc To set the LC Version
	 */
	public void setCollectorVersion(String collectorVersion) {
		this.collectorVersion = collectorVersion;
	}
	/**
	 * \desc To get the LC Device Info
	 */
	public NetworkNodeInfo getDeviceInfo() {
		// The property is named deviceInfo while the field is deviceIdentityInfo, so the getter
		// and setter names differ from the field.
		return this.deviceIdentityInfo;
	}
	/**
	 * \desc To set the LC Device Info
	 */
	public void setDeviceInfo(NetworkNodeInfo deviceinfo) {
		this.deviceIdentityInfo = deviceinfo;
	}
	/**
	 * \desc To get the LC Credential ID
	 */
	public Long getCredentialID() {
		return credentialID;
	}
	/**
	 * \desc To set the LC Credential ID
	 */
	public void setCredentialID(Long credentialID) {
		this.credentialID = credentialID;
	}
	/**
	 * \desc To get the LC Host Credential Details
	 */
	public HostCredential getCredential() {
		return credential;
	}
	/**
	 * \desc To set the LC Host Credential Details
	 */
	public void setCredential(HostCredential credential) {
		this.credential = credential;
	}
	/**
	 * \desc To get the LC Error Code
	 */
	public Long getErrorCode() {
		return errorCode;
	}
	/**
	 * \desc To set the LC Error Code
	 */
	public void setErrorCode(Long errorCode) {
		this.errorCode = errorCode;
	}
	/**
	 * \desc To get the LC status
	 */
	public LCStatus getCollectorStatus() {
		return collectorStatus;
	}
	/**
	 * \desc To set the LC status
	 */
	public void setCollectorStatus(LCStatus collectorStatus) {
		this.collectorStatus = collectorStatus;
	}
	/**
	 * \desc To get the LC uuid
	 */
	public String getUuid() {
		return uuid;
	}
	/**
	 * \desc To set the LC uuid
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	/**
	 * \desc To get the LC installed location
	 */
	public String getInstalledLocation() {
		return installedLocation;
	}
	/**
	 * \desc To set the LC installed location
	 */
	public void setInstalledLocation(String installedLocation) {
		this.installedLocation = installedLocation;
	}
	/**
	 * \desc To get the LC registration time
	 */
	public Long getRegisteredTime() {
		return registeredTime;
	}
	/**
	 * \desc To set the LC registration time
	 */
	public void setRegisteredTime(Long registered) {
		this.registeredTime = registered;
	}
	/**
	 * \desc To get the LC description
	 */
	public String getDescritpion() {
		return descritpion;
	}
	/**
	 * \desc To set the LC description
	 */
	public void setDescritpion(String descritpion) {
		this.descritpion = descritpion;
	}
	/**
	 * \desc To get the LC sync interval
	 */
	public Long getSyncInterval() {
		return syncInterval;
	}
	/**
	 * \desc To set the LC sync interval
	 */
	public void setSyncInterval(Long syncInterval) {
		this.syncInterval = syncInterval;
	}
	/**
	 * \desc To get the LC communication type
	 */
	public boolean isIs2wayCommunication() {
		// This is a primitive boolean, so it is never null and reads false until set. The bean
		// getter is isIs2wayCommunication.
		return is2wayCommunication;
	}
	/**
	 * \desc To set the LC communication type
	 */
	public void setIs2wayCommunication(boolean is2wayCommunication) {
		this.is2wayCommunication = is2wayCommunication;
	}
	/**
	 * \desc To get the LC zip password
	 */
	public String getZipPassword() {
		return zipPassword;
	}
	/**
	 * \desc To set the LC zip password
	 */
	public void setZipPassword(String zipPassword) {
		this.zipPassword = zipPassword;
	}
	/**
	 * \desc To get the LC last synched time
	 */
	public Long getLastSyncTime() {
		return lastSyncTime;
	}
	/**
	 * \desc To set the LC last synched time
	 */
	public void setLastSyncTime(Long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	/**
	 * \desc To get the LC installed time
	 */
	public Long getInstalledTime() {
		return installedTime;
	}
	/**
	 * \desc To set the LC installed time
	 */
	public void setInstalledTime(Long installedTime) {
		this.installedTime = installedTime;
	}
	public String getPlatForm() {
		return this.platform;
	}
	public void setPlatForm(String platForm) {
		this.platform = platForm;
	}

	
}
