package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.dir389;

/**
 * Failure of a password-sync operation on 389 Directory Server. The message is the resource key (or formatted
 * error) that the connector also records as its eSTATUS.
 */
public class Dir389Exception extends Exception {

	public Dir389Exception(String message) {
		super(message);
	}
}
