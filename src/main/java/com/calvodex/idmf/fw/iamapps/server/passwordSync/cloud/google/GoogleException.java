package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.google;

/**
 * Failure of a password-sync operation on Google Workspace. The message is the resource key (or formatted
 * error) that the connector also records as its eSTATUS.
 */
public class GoogleException extends Exception {

	public GoogleException(String message) {
		super(message);
	}
}
