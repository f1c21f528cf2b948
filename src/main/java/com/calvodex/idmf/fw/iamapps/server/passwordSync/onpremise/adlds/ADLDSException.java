package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.adlds;

/**
 * Failure of a password-sync operation on AD LDS. The message is the resource key (or formatted
 * error) that the connector also records as its eSTATUS.
 */
public class ADLDSException extends Exception {

	public ADLDSException(String message) {
		super(message);
	}
}
