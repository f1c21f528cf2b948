package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.salesforce;

/**
 * Failure of a password-sync operation on Salesforce. The message is the resource key (or formatted
 * error) that the connector also records as its eSTATUS.
 */
public class SalesForceException extends Exception {

	public SalesForceException(String message) {
		super(message);
	}
}
