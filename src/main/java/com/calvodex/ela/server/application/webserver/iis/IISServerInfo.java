/*
 * Holds one IIS site's log settings as a plain mutable bean; setters store values unchecked and
 * getters return them unchanged. Strings start as null, isUtf8 starts as true, and the other flags
 * start as false.
 */
package com.calvodex.ela.server.application.webserver.iis;

public class IISServerInfo 
{
	private String siteName = null;
	private String deviceName = null;
	private String logFileDirectory = null;
    /**
     * Kept as the raw text from configuration; nothing in this class parses it.
     */
    private String logCollectionPeriod = null;
    private  boolean useLocalTime = false;
    /**
     * Also stored as text, so any size arithmetic happens in the code that reads it.
     */
    private String truncateSize = null;
    private String siteId = null;
    /**
     * Exposed through setHttp and getHttp rather than an is-prefixed getter.
     */
    private boolean isHttp = false;
    /**
     * The only flag that defaults to true, so a site that never calls setIsUtf8 is treated as
     * UTF-8.
     */
    private boolean isUtf8 = true;
    private String logTargetW3c =  null;
    
    public String getLogTargetW3c() {
		return logTargetW3c;
	}
	public void setLogTargetW3c(String logTargetW3c) {
		this.logTargetW3c = logTargetW3c;
	}

	/**
	 * Declared between the accessors; it is read through isHttpCustomFields and starts as false.
	 */
	private boolean isHttpCustomFields = false;
	
	
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Declared after its own accessors and null until setFormat is called.
	 */
	private String format = null;
	
    
	public String getSiteId() {
		return siteId;
	}
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getSiteName() {
		return siteName;
	}
	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}
	
	public String getLogFileDirectory() {
		return logFileDirectory;
	}
	public void setLogFileDirectory(String logFileDirectory) {
		this.logFileDirectory = logFileDirectory;
	}

	public String getLogCollectionPeriod() {
		return logCollectionPeriod;
	}
	public void setLogCollectionPeriod(String logCollectionPeriod) {
		this.logCollectionPeriod = logCollectionPeriod;
	}
	public boolean getUseLocalTime() {
		return useLocalTime;
	}
	public void setUseLocalTime(boolean useLocalTime) {
		this.useLocalTime = useLocalTime;
	}
	
	public String getTruncateSize() {
		return truncateSize;
	}
	public void setTruncateSize(String truncateSize) {
		this.truncateSize = truncateSize;
	}
	public void setHttp(boolean http) {
		isHttp = http;
	}
	public boolean getHttp() {
		return isHttp;
	}
	public void setIsUtf8(boolean isUtf8) 
	{
		this.isUtf8 = isUtf8;		
	}
	public boolean getIsUtf8() {
		return isUtf8;
	}
	
	public boolean isHttpCustomFields() {
		return isHttpCustomFields;
	}
	public void setHttpCustomFields(boolean httpCustomFields) {
		isHttpCustomFields = httpCustomFields;
	}
}
