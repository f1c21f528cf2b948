package com.calvodex.dsp.framework.constants;

/**
 * ADMIN_PROFILE_NAME and PASSWORD_PROFILE_NAME hold the same value, "Lock_Out_Profile", so both
 * name one profile. HISTORY_COUNT ("historyCount") and PASSWORD_HISTORY_COUNT ("passHistoryCount")
 * are distinct keys. MESSAGE here is "message", unlike NotificationConstants.MESSAGE ("MESSAGE").
 * BEGIN_WITH_LETTER mixes styles as "beginwith_letter".
 */
public class PasswordPolicyConstants {
	/**
	 * attribute of PasswordPolicyWrapper = "minPassLength"
	 */
	public static final String MIN_PASSWORD_LENGTH = "minPassLength";
	/**
	 * attribute of PasswordPolicyWrapper = "maxPassLength"
	 */
	public static final String MAX_PASSWORD_LENGTH = "maxPassLength";
	/**
	 * attribute of PasswordPolicyWrapper = "reqdMixedCase"
	 */
	public static final String REQ_MIXED_CASE = "reqdMixedCase";
	/**
	 * attribute of PasswordPolicyWrapper = "numSplChar"
	 */
	public static final String NUM_OF_SPECIAL_CHAR = "numSplChar";
	/**
	 * attribute of PasswordPolicyWrapper = "beginwith_letter"
	 */
	public static final String BEGIN_WITH_LETTER = "beginwith_letter";
	/**
	 * attribute of NormalPolicy = "isPasswordPolicy"
	 */
	public static final String IS_PASSWORD_POLICY = "isPasswordPolicy";
	/**
	 * attribute of PasswordPolicyWrapper = "historyCount"
	 */
	public static final String HISTORY_COUNT = "historyCount";
	/**
	 * attribute of PasswordPolicyWrapper = "lockoutDuration"
	 */
	public static final String LOCKOUT_DURATION = "lockoutDuration";
	/**
	 * attribute of PasswordPolicyWrapper = "loginAttemptCount"
	 */
	public static final String LOGIN_ATTEMPT_COUNT = "loginAttemptCount";
	/**
	 * attribute of PasswordPolicyWrapper = "complexity"
	 */
	public static final String COMPLEXITY = "complexity";
	/**
	 * attribute of PasswordPolicyWrapper = "passHistoryCount"
	 */
	public static final String PASSWORD_HISTORY_COUNT = "passHistoryCount";
	/**
	 * attribute of PasswordPolicyWrapper = "lockout"
	 */
	public static final String LOCKOUT = "lockout";
	/**
	 * attribute of NormalPolicy = "Normal"
	 */
	public static final String PASSWORD_RULE_NAME = "Normal";
	/**
	 * attribute of LockOutPolicy = "Lock_Out_Profile"
	 */
	public static final String ADMIN_PROFILE_NAME = "Lock_Out_Profile";
	/**
	 * attribute of LockOutPolicy = "Lock_Out_Profile"
	 */
	public static final String PASSWORD_PROFILE_NAME = "Lock_Out_Profile";
	/**
	 * attribute of PasswordResponse = "passwordPolicy"
	 */
	public static final String PASSWORD_POLICY = "passwordPolicy";
	/**
	 * attribute of PasswordResponse = "messageType"
	 */
	public static final String MESSAGE_TYPE = "messageType";
	/**
	 * attribute of PasswordResponse = "message"
	 */
	public static final String MESSAGE = "message";

	/**
	 * attribute of PasswordResponse = "complex"
	 */
	public static final String COMPLEX = "complex";

	/**
	 * attribute of PasswordResponse = "simple"
	 */
	public static final String SIMPLE = "simple";
}
