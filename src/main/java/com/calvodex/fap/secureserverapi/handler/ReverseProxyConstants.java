/*
 * Collects the string keys, messages and flag values that other code refers to by name: an HTTP
 * header name, JSON field names for actions, server details, authentication and user data, status
 * words and permission levels. Every member is a public static final field and the class has no
 * methods, so callers only read these values.
 */
package com.calvodex.fap.secureserverapi.handler;

public class ReverseProxyConstants {
	/**
	 * The standard HTTP request header that carries credentials.
	 */
	public static final String AUTH_HEADER_NAME ="Authorization";
	public static final String UNAUTHENTICATED_REQUEST ="UNAUTHENTICATED REQUEST";
	public static final String NO_AUTH_TOKEN="AUTH TOKEN NOT EXIST";
	public static final String ACTION="action";
	public static final String SGS_KEY="sgskey";
	public static final String GETSERVERDETAILS="getServerDetails";
	/**
	 * FWDSTATUS and FWSSTATUS have similar names but hold different keys ("fwdstatus" and
	 * "fws_status"), so choose by the value.
	 */
	public static final String FWDSTATUS="fwdstatus";
	public static final String FWSSTATUS="fws_status";
	public static final String BUILD_NUMBER="buildnumber";
	/**
	 * The value is "installedHostName", which does not match the field name; match on the value
	 * when reading or writing this key.
	 */
	public static final String INSTALLATION_HOME="installedHostName";
	public static final String ERROR="error";
	public static final String INVALIDAUTHTOKEN = "InvalidAuthToken";
	public static final String MESSAGERESPONSE = "message_response";
	public static final String MESSAGETYPE = "message_type";
	public static final String STATUS = "status";
	public static final String ISVALID = "isValid";
	public static final String LICENSE = "license";
	public static final String CERTIFICATE = "certificate";
	public static final String SYNCDATA = "syncdata";
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String READ ="read";
	public static final String ADMIN ="admin";
	/**
	 * These are boxed Boolean constants, not primitives, so they can go straight into Object-typed
	 * maps.
	 */
	public static final Boolean TRUE= true;
	public static final Boolean FALSE=false;
	/**
	 * AUTH_TOKEN ("AuthtokenFS") and AUTHTOKEN ("auth_token") are separate keys, as are
	 * LOCAL_AUTHENTICATION (a snake_case key) and LOCALAUTHENTICATION (a display label).
	 */
	public static final String AUTH_TOKEN = "AuthtokenFS";
	public static final String FAP_AUTHENTICATION = "DataSecurityPlus Authentication";
	public static final String DOMAINNAME="domainName";
	public static final String AUTH_TYPE="auth_type";
	public static final String LOCAL_AUTHENTICATION="local_authentication";
	public static final String ADAUTHENTICATION="AD Authentication";
	public static final String LOCALAUTHENTICATION="Local Authentication";
	/**
	 * USERNAME ("username"), USER_NAME ("USER_NAME") and USER__NAME ("user_name") differ only in
	 * case and underscores, and so do PASSWORD and PASS; a wrong pick gives a key that no reader
	 * will find.
	 */
	public static final String USERNAME="username";
	public static final String USERDATA="user_data";
	public static final String AUTHENTICATION="authentication";
	public static final String USERSTATUS="user_status";
	public static final String ERRORDESCRIPTION="error_description";
	public static final String PASSWORD="password";
	public static final String AUTHDATA="auth_data";
	public static final String USERPERMISSIONS="user_permissions";
	public static final String DOMAINCONTROLLERLIST="DOMAIN_CONTROLLER_LIST";
	public static final String DOMAINFLATNAME="DOMAIN_FLAT_NAME";
	public static final String ISAUTHREQ="IS_AUTHENTICATION_REQUIRED";
	public static final String USERDISNAME="USER_DISTINGUISHED_NAME";
	public static final String USER_NAME="USER_NAME";
	public static final String PASS="PASSWORD";
	public static final String USER_ID="user_id";
	public static final String USER__NAME="user_name";
	public static final String EMAIL="email";
	public static final String PHONENUM="phone_number";
	public static final String AUTHTOKEN="auth_token";
}
