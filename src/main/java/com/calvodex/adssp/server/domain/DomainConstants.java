package com.calvodex.adssp.server.domain;

/**
 * Names of a domain's password policy and default secondary attributes. The policy lists are
 * parallel: the directory attribute, its column in ADSMDomainPolicies and its column in
 * ADSMDomainPSObjects share an index.
 */
public interface DomainConstants
{
	/** The policy attributes of the domain object, in the order the policy texts use them. */
	public static final String[] PWD_POLICY_ATTRIB_LIST = {"minPwdAge", "maxPwdAge", "minPwdLength", "pwdHistoryLength", "pwdProperties", "lockoutThreshold", "lockoutDuration", "lockOutObservationWindow"};

	public static final String[] PWD_POLICY_COLUMN_NAMES = {"MIN_PWD_AGE", "MAX_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_COMPLEXITY", "LOCKOUT_THRESHOLD", "LOCKOUT_DURATION", "LOCKOUT_OBSERVATION_WINDOW"};

	/** The same settings of a fine-grained password policy (msDS-PasswordSettings). */
	public static final String[] PSO_ATTRIB_LIST = {"msDS-MinimumPasswordAge", "msDS-MaximumPasswordAge", "msDS-MinimumPasswordLength", "msDS-PasswordHistoryLength", "msDS-PasswordComplexityEnabled", "msDS-LockoutThreshold", "msDS-LockoutDuration", "msDS-LockoutObservationWindow"};

	public static final String[] PSO_COLUMN_NAMES = PWD_POLICY_COLUMN_NAMES;

	/** Where notices to a user go besides the user's own address: the mail and the mobile numbers. */
	public static final String[] DEF_SECONDARY_ATTRIBUTES = {"mail", "mobile", "telephoneNumber"};
}
