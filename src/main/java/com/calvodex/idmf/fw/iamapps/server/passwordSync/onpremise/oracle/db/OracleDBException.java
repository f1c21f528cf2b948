package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.db;

/**
 * Failure of a password-sync operation on an Oracle database. The message is the resource key (or formatted
 * error) that the connector also records as its eSTATUS.
 */
public class OracleDBException extends Exception {

	public OracleDBException(String message) {
		super(message);
	}
}
