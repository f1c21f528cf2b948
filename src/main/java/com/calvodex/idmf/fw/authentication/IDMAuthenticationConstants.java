/*
 * String keys and default paths for the IDM authentication layer. The two endpoint paths are the
 * fallback values used when the SAML login and logout endpoint properties are read. They are
 * appended directly to the service URL, which is why they start with a slash.
 */
package com.calvodex.idmf.fw.authentication;

public class IDMAuthenticationConstants {
	public static final String IS_PASSWORDGRANT = "IS_PASSWORDGRANT";
	public static final String IDM_SAML_LOGIN_ENDPOINT = "IDM_SAML_LOGIN_ENDPOINT";
	public static final String IDM_SAML_LOGOUT_ENDPOINT = "IDM_SAML_LOGOUT_ENDPOINT";
	public static final String IDM_LOGIN_ENDPOINT = "/idm-login";//default login endpoint
	public static final String IDM_LOGOUT_ENDPOINT = "/idm-logout";
	
	public static final String CLIENT_ID = "CLIENT_ID";
	public static final String CLIENT_SECRET = "CLIENT_SECRET";
	public static final String REDIRECT_URI = "REDIRECT_URI";
	public static final String IS_AUTHENTICATED = "IS_AUTHENTICATED";
	public static final String VALID_USER = "VALID_USER";
}
