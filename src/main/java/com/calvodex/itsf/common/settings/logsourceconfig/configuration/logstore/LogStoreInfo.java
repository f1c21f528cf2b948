/*
 * Mutable carrier passed through LogStore operations. It holds the request and device JSON, the
 * store's format config and collector IDs, the DataObject that handlers fill with configuration
 * rows, and optional extended, schedule and log source data. Handlers read and replace fields as a
 * store moves through its steps; the extended syslog handler, for example, reads extLogStoreInfo
 * to find a parent store and sets configDO before adding rows to it. No field is validated or
 * copied: getters return the stored references, so changes to a returned DataObject or JSONObject
 * are seen by every holder.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import org.json.JSONObject;

public class LogStoreInfo {
	
	private JSONObject requestInfo = null;
	/**
	 * Read by handlers for per-device flags such as ENABLE_SYSLOG without a null check, so it must
	 * be set before those handlers run.
	 */
	private JSONObject deviceInfo = null;
	private Long formatConfigID = null;
	private Long logCollectorID = null;
	private Long monitorinterval = null;
    /**
     * Starts null; a handler must set it, as includeParentConfig does, before rows are added to
     * it.
     */
    private DataObject configDO = null;
    private boolean isDefault = false;
    /**
     * Defaults to 0 rather than null, so getPriority returns 0 unless set; it is copied into the
     * PRIORITY column of new syslog config rows.
     */
    private Long priority = 0L;
    private LogFormats logFormat = null;
    /**
     * Null for ordinary stores; a non-null value with a parent store ID makes the extended syslog
     * handler reuse that parent.
     */
    private ExtendedLogStoreInfo extLogStoreInfo;
    private Row configRow;
    private WritableDataObject scheduleDataObject;
    private LogSourceInfo logSourceInfo;
    
	public Long getFormatConfigID() {
		return formatConfigID;
	}
	public void setFormatConfigID(Long formatConfigID) {
		this.formatConfigID = formatConfigID;
	}
	public JSONObject getRequestInfo() {
		return requestInfo;
	}
	public void setRequestInfo(JSONObject requestInfo) {
		this.requestInfo = requestInfo;
	}
	public Long getLogCollectorID() {
		return logCollectorID;
	}
	public void setLogCollectorID(Long logCollectorID) {
		this.logCollectorID = logCollectorID;
	}
	public DataObject getConfigDO() {
		return configDO;
	}
	public void setConfigDO(DataObject configDO) {
		this.configDO = configDO;
	}
	public boolean isDefault() {
		return isDefault;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	public Long getPriority() {
		return priority;
	}
	public void setPriority(Long priority) {
		this.priority = priority;
	}
	public LogFormats getLogFormat() {
		return logFormat;
	}
	public void setLogFormat(LogFormats logFormat) {
		this.logFormat = logFormat;
	}
	public Long getMonitorinterval() {
		return monitorinterval;
	}
	public void setMonitorinterval(Long monitorinterval) {
		this.monitorinterval = monitorinterval;
	}
	public JSONObject getDeviceInfo() {
		return deviceInfo;
	}
	public void setDeviceInfo(JSONObject deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	public ExtendedLogStoreInfo getExtLogStoreInfo() {
		return extLogStoreInfo;
	}
	public void setExtLogStoreInfo(ExtendedLogStoreInfo extLogStoreInfo) {
		this.extLogStoreInfo = extLogStoreInfo;
	}
	public void setConfigRow(Row configRow) {
		this.configRow = configRow;
	}
	public Row getConfigRow() {
		return configRow;
	}
	/**
	 * The setter name differs from the getter getScheduleDataObject, but both use the same field.
	 */
	public void setScheduleObj(WritableDataObject scheduledDataObject) {
		this.scheduleDataObject = scheduledDataObject;		
	}
	public WritableDataObject getScheduleDataObject() {
		return scheduleDataObject;
	}
	public LogSourceInfo getLogSourceInfo() {
		return logSourceInfo;
	}
	public void setLogSourceInfo(LogSourceInfo logSourceInfo) {
		this.logSourceInfo = logSourceInfo;
	}
}
