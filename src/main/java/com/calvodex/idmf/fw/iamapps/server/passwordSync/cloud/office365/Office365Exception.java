package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365;

/**
 * Failure of a password-sync operation on Microsoft 365. The message is the resource key (or formatted
 * error) that the connector also records as its eSTATUS.
 */
public class Office365Exception extends Exception {

	public Office365Exception(String message) {
		super(message);
	}
}
