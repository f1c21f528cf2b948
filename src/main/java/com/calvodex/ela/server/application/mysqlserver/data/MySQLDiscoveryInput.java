/*
 * Carries the credentials and target device chosen for one MySQL discovery run. The constructor
 * fixes the username, password and default-auth flag, which have no setters. Device type and name
 * may be replaced later, and the domain and workgroup ids stay null until their setters run.
 */
package com.calvodex.ela.server.application.mysqlserver.data;

import com.calvodex.ela.server.application.mysqlserver.constants.MySQLDeviceType;

/**
 * Class to get the Credentials and inputs to discover MySQL
 */
public class MySQLDiscoveryInput {

	/**
	 * Username and password are stored exactly as given, with no check for null or empty values.
	 */
	private String username;
	private String password;

	private MySQLDeviceType deviceType = null;
	private String deviceName = null;
	private Long domainId = null;
	private Long workgroupId = null;

	private boolean isDefaultAuth;

	public MySQLDiscoveryInput(MySQLDeviceType deviceType, String deviceName, String username,
			String password, boolean isDefaultAuth) {

		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.isDefaultAuth = isDefaultAuth;
		this.username = username;
		this.password = password;
	}

	public void setDeviceType(MySQLDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public void setWorkgroupId(Long workgroupId) {
		this.workgroupId = workgroupId;
	}

	public MySQLDeviceType getDeviceType() {
		return deviceType;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public Long getDomainId() {
		return domainId;
	}

	public Long getWorkgroupId() {
		return workgroupId;
	}

	public boolean isDefaultAuth() { return isDefaultAuth; }

}
