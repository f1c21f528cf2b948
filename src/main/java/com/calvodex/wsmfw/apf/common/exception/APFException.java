package com.calvodex.wsmfw.apf.common.exception;

/**
 * Checked failure of the application framework, for example an unknown code or a stored object
 * that cannot be read.
 */
public class APFException extends Exception {

	private static final long serialVersionUID = 1L;

	public APFException(String message) {
		super(message);
	}

	public APFException(String message, Throwable cause) {
		super(message, cause);
	}
}
