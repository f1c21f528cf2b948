package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.sapnw;

/**
 * Failure of a password-sync operation on SAP NetWeaver. The message is the resource key (or formatted
 * error) that the connector also records as its eSTATUS.
 */
public class SAPNetweaverException extends Exception {

	public SAPNetweaverException(String message) {
		super(message);
	}
}
