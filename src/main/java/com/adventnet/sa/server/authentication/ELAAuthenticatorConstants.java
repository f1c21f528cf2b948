/*
 * Integer codes that identify the authentication source: Active Directory, local accounts or a
 * RADIUS server.
 */
package com.adventnet.sa.server.authentication;

public class ELAAuthenticatorConstants {
	public static final int ACTIVE_DIRECTORY_AUTH = 1;
	public static final int LOCAL_AUTH = 2;
	public static final int RADIUS_SERVER_AUTH = 3;
}
