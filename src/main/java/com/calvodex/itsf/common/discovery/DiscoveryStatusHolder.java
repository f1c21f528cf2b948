/*
 * Carries the state of one discovery run: the domain, workgroup or device it concerns, its type
 * and category, a status code and message, and whether it is still running. Callers fill the
 * fields through the setters, then push the current snapshot with commitStatus while the run goes
 * on, or with finalizeStatus when it ends. Both calls hand this same object to
 * DomainHandler.updateDiscoveryStatus, so the values seen there are whatever the setters last
 * stored.
 */
package com.calvodex.itsf.common.discovery;

import com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler;

public class DiscoveryStatusHolder {
	/**
	 * Every field starts null, or false for inProgress, so an update sent before any setter runs
	 * carries no ids.
	 */
	private Long domainID = null;
	private Long workgroupID = null;
	private Long deviceID = null;
	private Integer discoveryType = null;
	private Integer discoveryCategory = null;
	private Long statusCode = null;
	private boolean inProgress = false;
	private String statusMessage = null;

	public Integer getDiscoveryType() {
		return discoveryType;
	}

	public void setDiscoveryType(Integer discoveryType) {
		this.discoveryType = discoveryType;
	}

	public Integer getDiscoveryCategory() {
		return discoveryCategory;
	}

	public void setDiscoveryCategory(Integer discoveryCategory) {
		this.discoveryCategory = discoveryCategory;
	}

	public Long getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Long statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	/**
	 * Sends the fields exactly as they are now, inProgress included, so set inProgress before
	 * calling it if the stored status should show a running discovery.
	 */
	public void commitStatus() {
		DomainHandler.updateDiscoveryStatus(this);
	}

	/**
	 * Clears inProgress before the update so the final snapshot always reports the run as no
	 * longer in progress, whatever the caller set earlier.
	 */
	public void finalizeStatus() {
		this.inProgress = false;
		DomainHandler.updateDiscoveryStatus(this);
	}

	public Long getDomainID() {
		return domainID;
	}

	public void setDomainID(Long domainID) {
		this.domainID = domainID;
	}

	public Long getWorkgroupID() {
		return workgroupID;
	}

	public void setWorkgroupID(Long workgroupID) {
		this.workgroupID = workgroupID;
	}

	public Long getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(Long deviceID) {
		this.deviceID = deviceID;
	}

}
