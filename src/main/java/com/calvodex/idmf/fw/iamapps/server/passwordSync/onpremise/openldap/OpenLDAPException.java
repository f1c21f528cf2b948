package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.openldap;

/**
 * Failure of a password-sync operation on OpenLDAP. The message is the resource key (or formatted
 * error) that the connector also records as its eSTATUS.
 */
public class OpenLDAPException extends Exception {

	public OpenLDAPException(String message) {
		super(message);
	}
}
