package com.calvodex.wsmfw.apf.integration.connection;

import org.json.JSONArray;

/**
 * Raised when an application refuses a connection's credentials. The message is the i18n key or
 * text shown to the user; the error codes are the application's own codes, when it sends any.
 */
public class APFAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorMessage = null;
	private JSONArray errorCodes = null;

	public APFAuthException() {
		super();
	}

	public APFAuthException(String errorMessage) {
		super(errorMessage);
		this.errorMessage = errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorCodes(JSONArray errorCodes) {
		this.errorCodes = errorCodes;
	}

	public JSONArray getErrorCodes() {
		return errorCodes;
	}

	@Override
	public String getMessage() {
		return errorMessage != null ? errorMessage : super.getMessage();
	}

	public void throwAuthException() throws APFAuthException {
		throw this;
	}
}
