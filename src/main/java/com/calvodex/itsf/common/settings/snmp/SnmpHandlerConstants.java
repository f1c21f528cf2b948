/*
 * Holds the credential limit and the message keys used by SnmpHandler.
 */
package com.calvodex.itsf.common.settings.snmp;

public class SnmpHandlerConstants {

	/**
	 * addCredential rejects a new credential once this many named SNMP credentials exist, and the
	 * number is also inserted into the limit message.
	 */
	public static final int MAX_TRAP_CREDENTIALS = 20;
	
	public static final String SNMP_ADD_SUCCESS = "itsf.credential.add.success";
	public static final String SNMP_EDIT_SUCCESS = "itsf.credential.update.success";
	public static final String SNMP_DELETE_SUCCESS = "itsf.credDeletedSuccessfully";
	public static final String SNMP_MAX_DELETE_LIMIT = "itsf.cannot.delete.all.credential";
	public static final String SNMP_NAME_DUPLICATE = "itsf.credential.add.failure.duplicate";
	/**
	 * These three are label keys inserted into the SNMP_NAME_DUPLICATE message to name the field
	 * that clashed.
	 */
	public static final String NAME = "itsf.table.ADSSNMPAUTHCREDENTIALS.name";
	public static final String USERNAME = "itsf.snmp.duplicate.username.engineid";
	public static final String COMMUNITYSTRING = "itsf.snmp.duplicate.communitystring";
}
