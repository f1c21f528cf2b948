/*
 * Plain mutable holder for a response text, an enabled flag and a status; it is either built empty
 * and filled through setters or built whole by the three-argument constructor.
 */
package com.calvodex.datasecurityplus.api.handler.scheduleReports.objects;

public class Message {

	private String responseMessage;
	private boolean isEnabled;
	/**
	 * Boxed, so it stays null until set.
	 */
	private Long status;

	public String getResponseMessage() {
		return responseMessage;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public Long getStatus() {
		return status;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public Message() {
	}

	public Message(String responseMessage, boolean isEnabled, Long status) {
		this.responseMessage = responseMessage;
		this.isEnabled = isEnabled;
		this.status = status;
	}

}
