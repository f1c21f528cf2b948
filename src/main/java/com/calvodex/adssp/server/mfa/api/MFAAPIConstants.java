/*
 * Holds the string constants used in MFA API exchanges: lowercase keys such as user_name and
 * mfa_code, the allow, deny, bypass and enroll decision words, and the error, success and failure
 * outcomes. Nothing in this class reads them, so each value matters only where other code compares
 * or sends it.
 */
package com.calvodex.adssp.server.mfa.api;

/*
 * Constants related to MFA
 */

public class MFAAPIConstants {
	
	public static final String USER_NAME = "user_name";
	public static final String DOMAIN_NAME = "domain_name";
	/**
	 * This value is upper case, unlike the snake-case keys around it, so it has to be matched
	 * exactly as written.
	 */
	public static final String MACHINE_DOMAIN_NAME = "MACHINE_DOMAIN_NAME";
	public static final String MFA_CODE = "mfa_code";
	public static final String RESULT = "result";
	public static final String STATUS = "status";
	public static final String STATUS_MSG = "status_msg";
	public static final String STATUS_CODE = "status_code";
	public static final String MFA_TRANSACTION_ID = "mfa_transaction_id";
	public static final String ONEWAY_MFA_REQID = "oneway_mfa_req_id";
	public static final String MAX_IDLE_TIME = "max_idle_time";
	
	
	/**
	 * ENROLL here is lowercase, while MFAAuditConstants.ENROLL is "Enroll", so the two are not
	 * equal under a case-sensitive comparison.
	 */
	public static final String ALLOW = "allow";
	public static final String DENY = "deny";
	public static final String BYPASS = "bypass";
	public static final String ENROLL = "enroll";
	
	public static final String ERROR = "error";
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	
	public static final String CHECK_AUTHSTATUS="check_auth_status";
	/**
	 * Like MACHINE_DOMAIN_NAME, this value repeats its constant name in upper case rather than
	 * following the lowercase style.
	 */
	public static final String IS_SECURE_LINK_MODE_ENABLED="IS_SECURE_LINK_MODE_ENABLED";
	public static final String VPN_SECURE_LINK_STATUS="vpn_status";
	
	public static final String PROMPT_MFA="prompt_mfa";
	
	public static final String API_AUTH_FAILED="api_auth_failed";
	
	public static final String IS_MFA_LICENSED="is_mfa_licensed";
	
	public static final String OFFLINE_ENROLLED_USERS_LIST="offline_enrolled_users_list";
	public static final String DOMAIN_NOT_AVAILABLE="domain_not_available";

}
