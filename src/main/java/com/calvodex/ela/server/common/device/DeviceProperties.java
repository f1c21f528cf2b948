/*
 * Holds the settings of one monitored device as a mutable bean: names and addresses, syslog port
 * and protocol, credential, category, status and several ids. The one-argument and two-argument
 * constructors chain down to the three-argument one. Field initializers give every instance its
 * defaults before any constructor body runs, and two of them read shared state at that moment: the
 * current product sequence number and the log collector id from ServerDetailsBean. Apart from the
 * workgroup-name setter, setters store values exactly as given with no checks or links between
 * fields.
 */
package com.calvodex.ela.server.common.device;

import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;

public class DeviceProperties {

	private String deviceName = null;
	
	private String deviceAddress = null;
	
	private String deviceDns_name = null;
	
	private String deviceFQDN = null;
	
	private String deviceDisplayName = null;
	
	private String syslogDeviceType = null;
	
	private String syslogDeviceVendorName = null;
	
	private String parenProductUUID = null;
	
	private String deviceType = null;
	
	/**
	 * Evaluated once per construction, so each instance keeps the sequence number current when it
	 * was built; later changes to the sequence do not reach existing instances unless
	 * setSourceProduct is called.
	 */
	private String sourceProduct = ProductUniqueSeqGenerator.getCurrentSeqNumber();
	
	/**
	 * Leaves name, address and DNS name null; every other default comes from the field
	 * initializers.
	 */
	public DeviceProperties() {
	}
	
	public String getSourceProduct() {
		return sourceProduct;
	}

	public void setSourceProduct(String sourceProduct) {
		this.sourceProduct = sourceProduct;
	}

	private HostCredential deviceCredential= null;
	
	/**
	 * Defaults give a WINDOWS device with collection ENABLED, userID 1 and deviceGroup 1; callers
	 * describing other devices must overwrite them.
	 */
	private DeviceCategory deviceCategory = DeviceCategory.WINDOWS;
	
	private LogCollectionStatus deviceStatus= LogCollectionStatus.ENABLED;
	
	private Long userID=Long.valueOf(1);
	
	/**
	 * These boxed ids stay null until set, so callers that unbox them must check for null first.
	 */
	private Long deviceID = null;
	
	private Long deviceDomainID = null;
	
	private Long deviceWorkgroupID = null;
	
	public Long getDeviceWorkgroupID() {
		return deviceWorkgroupID;
	}

	public void setDeviceWorkgroupID(Long deviceWorkgroupID) {
		this.deviceWorkgroupID = deviceWorkgroupID;
	}
	/**
	 * Resolves the name to an id through WorkgroupHandler and lets its exceptions propagate; the
	 * assignment only happens if the lookup returns, so the old id survives a failure. A bare null
	 * argument is ambiguous between this overload and the Long one and will not compile without a
	 * cast.
	 */
	public void setDeviceWorkgroupID(String deviceWorkgroupName) throws Exception {
		this.deviceWorkgroupID = WorkgroupHandler.getWorkgroupID(deviceWorkgroupName);
	}	
	
	public String getDevice_sysLogPort() {
		return device_sysLogPort;
	}

	public String getDevice_sysLogProtocol() {
		return device_sysLogProtocol;
	}

	public Long getLastMsgTime() {
		return lastMsgTime;
	}

	public void setDevice_sysLogPort(String device_sysLogPort) {
		this.device_sysLogPort = device_sysLogPort;
	}

	public void setDevice_sysLogProtocol(String device_sysLogProtocol) {
		this.device_sysLogProtocol = device_sysLogProtocol;
	}

	public void setLastMsgTime(Long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}

	/**
	 * Starts null, so getLastMsgTime returns null until a time is set, and unboxing it unchecked
	 * throws NullPointerException.
	 */
	private Long lastMsgTime = null ;
	
	private String device_sysLogPort=null;
	private String device_sysLogProtocol=null;
	
	/**
	 * Read from the ServerDetailsBean singleton during every construction, including the
	 * no-argument one, so building a DeviceProperties depends on that singleton being available.
	 */
	private long logCollectorID = ServerDetailsBean.getInstance().getSysEvtColID();
	
	private long monitorInterval = 10L;
	
	/**
	 * Chains through the two-argument constructor to the three-argument one, passing null for the
	 * missing address and DNS name.
	 */
	public DeviceProperties(String name)
	{
		this(name, null);
	}
	
	public DeviceProperties(String name, String address)
	{
		this(name, address, null);
	}

	public DeviceProperties(String name, String address, String dns_Name)
	{
		deviceName = name;
		deviceAddress = address;
		deviceDns_name = dns_Name;
	}

	public String getDeviceName () {
		return this.deviceName;
	}
	
	public void setDeviceName (String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceAddress () {
		return this.deviceAddress;
	}

	public void setDeviceAddress (String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getDeviceDns_name () {
		return this.deviceDns_name;
	}

	public void setDeviceDns_name (String deviceDns_name) {
		this.deviceDns_name = deviceDns_name;
	}

	public String getParenProductUUID() {
		return parenProductUUID;
	}

	public void setParenProductUUID(String parenProductUUID) {
		this.parenProductUUID = parenProductUUID;
	}

	public void setSyslogDeviceType (String val) {
		this.syslogDeviceType = val;
	}

	public void setSyslogDeviceVendorName (String val) {
		this.syslogDeviceVendorName = val;
	}

	public String getSyslogDeviceType () {
		return this.syslogDeviceType;
	}

	public String getSyslogDeviceVendorName () {
		return this.syslogDeviceVendorName;
	}
	private long deviceGroup = 1l;
	
	public long getDeviceGroup() {
		return deviceGroup;
	}

	public void setDeviceGroup(long deviceGroup) {
		this.deviceGroup = deviceGroup;
	}
	private boolean isSyncedDevice= false;
	
	public boolean isSyncedDevice() {
		return isSyncedDevice;
	}

	public void setSyncedDevice(boolean isSyncedDevice) {
		this.isSyncedDevice = isSyncedDevice;
	}
	public Long getDeviceDomainID() {
		return deviceDomainID;
	}

	public void setDeviceDomainID(Long domainID) {
		this.deviceDomainID = domainID;
	}
	public long getLogCollectorID() {
		return logCollectorID;
	}

	public void setLogCollectorID(long logCollectorID) {
		this.logCollectorID = logCollectorID;
	}
	public long getMonitorInterval() {
		return monitorInterval;
	}

	public void setMonitorInterval(long monitorInterval) {
		this.monitorInterval = monitorInterval;
	}
	
	public Long getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(Long deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public DeviceCategory getDeviceCategory() {
		return deviceCategory;
	}

	public void setDeviceCategory(DeviceCategory deviceCategory) {
		this.deviceCategory = deviceCategory;
	}
	public String getDeviceFQDN() {
		return deviceFQDN;
	}

	public void setDeviceFQDN(String deviceFQDN) {
		this.deviceFQDN = deviceFQDN;
	}

	public String getDeviceDisplayName() {
		return deviceDisplayName;
	}

	public void setDeviceDisplayName(String deviceDisplayName) {
		this.deviceDisplayName = deviceDisplayName;
	}

	public LogCollectionStatus getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(LogCollectionStatus deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	private boolean isSSLEnabled=false;
	
	public boolean isSSLEnabled() {
		return isSSLEnabled;
	}

	public void setSSLEnabled(boolean isSSLEnabled) {
		this.isSSLEnabled = isSSLEnabled;
	}

	private int deviceSourceId = 6;
	
	public int getDeviceSourceId() {
		return deviceSourceId;
	}

	public void setDeviceSourceId(int deviceSourceId) {
		this.deviceSourceId = deviceSourceId;
	}

	public HostCredential getDeviceCredential() {
		return deviceCredential;
	}

	public void setDeviceCredential(HostCredential deviceCredential) {
		this.deviceCredential = deviceCredential;
	}
	
	/**
	 * Starts 600000 ms, ten minutes, before creation: an instance built at time T holds T minus
	 * 600000, so the time elapsed since lastScanTime is already ten minutes at creation.
	 */
	private long lastScanTime = System.currentTimeMillis()-600000L;
	
	public long getLastScanTime() {
		return lastScanTime;
	}

	public void setLastScanTime(long lastScanTime) {
		this.lastScanTime = lastScanTime;
	}
	private boolean autoAddDevice = false;
	
	public void setAutoAddDevice(boolean autoAddDevice) {
		this.autoAddDevice = autoAddDevice;
	}

	public boolean isAutoAddDevice() {
		return autoAddDevice;
	}
}
