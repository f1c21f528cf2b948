package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.ibm;

/**
 * Failure of a password-sync operation on IBM AS/400. The message is the resource key (or formatted
 * error) that the connector also records as its eSTATUS.
 */
public class IBMAS400Exception extends Exception {

	public IBMAS400Exception(String message) {
		super(message);
	}
}
