/*
 * String keys and values for the enrollment feature, gathered in one interface so that any class
 * implementing it can use them without qualification. Most constants hold their own name as their
 * value. The exceptions are the enrollment-type keys from DUO_ENROLLMENT to TOTP_ENROLLMENT, whose
 * values are shorter or different identifiers, and ACTIVE_DIRECTORY, whose value contains a space.
 * A value can therefore not be rebuilt from a constant's name, and changing a value changes every
 * key that code built with it.
 */
package com.calvodex.adssp.server.selfservice.enrollment;

/**
 * Fields in an interface are implicitly public, static and final, so the explicit modifiers below
 * add nothing. Each field is a compile-time constant that gets inlined into classes that reference
 * it.
 */
public interface EnrollmentConstants 
{
	public static final String POLICY_ID = "POLICY_ID";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String LOGIN_NAME = "LOGIN_NAME";
	public static final String OBJECT_GUID = "OBJECT_GUID";
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String STATUS = "STATUS";
	public static final String FORWARD = "FORWARD";
	public static final String FORCE_SEC_MAIL = "FORCE_SEC_MAIL";
	public static final String FORCE_SEC_MOBILE = "FORCE_SEC_MOBILE";
	public static final String ENABLE_SEC_MAIL =  "ENABLE_SEC_MAIL";
	public static final String ENABLE_SEC_MOBILE = "ENABLE_SEC_MOBILE";
	public static final String ENROLLMENT_PROPERTIES = "ENROLLMENT_PROPERTIES";
	public static final String FORCE_ENROLL = "FORCE_ENROLL";
	public static final String ALLOW_TO_UPDATE = "ALLOW_TO_UPDATE";
	public static final String IS_ENROLLED = "IS_ENROLLED";
	public static final String IS_MAIL_ENABLED = "IS_MAIL_ENABLED";
	public static final String IS_MOBILE_ENABLED = "IS_MOBILE_ENABLED";
	public static final String PREDEFINED_QUESTION_LIST = "PREDEFINED_QUESTION_LIST";
	public static final String PRIMARY_MAIL = "PRIMARY_MAIL";
	public static final String PRIMARY_MOBILE = "PRIMARY_MOBILE";
	public static final String PRIMARY_MAIL_LIST = "PRIMARY_MAIL_LIST";
	public static final String PRIMARY_MOBILE_LIST = "PRIMARY_MOBILE_LIST";
	public static final String SECONDARY_MAIL = "SECONDARY_MAIL";
	public static final String SECONDARY_MOBILE = "SECONDARY_MOBILE";
	public static final String ALLOW_TO_REGISTER = "ALLOW_TO_REGISTER";
	public static final String SQA_ENABLED = "SQA_ENABLED";
	public static final String VC_ENABLED = "VC_ENABLED";
	/**
	 * The value is "DUO_WEB", not the constant's name. Any lookup or comparison by this key sees
	 * "DUO_WEB".
	 */
	public static final String DUO_ENROLLMENT = "DUO_WEB";
	public static final String RSA_ENROLLMENT = "RSA";
	public static final String RADIUS_ENROLLMENT = "RADIUS";
	/**
	 * Push, fingerprint, QR code and TOTP values all carry an "_AUTH" suffix that their constant
	 * names lack.
	 */
	public static final String PUSH_ENROLLMENT = "PUSH_NOTIFICATION_AUTH";
	public static final String FINGER_PRINT_ENROLLMENT = "FINGER_PRINT_AUTH";
	public static final String QR_CODE_ENROLLMENT = "QR_CODE_AUTH";
	public static final String TOTP_ENROLLMENT = "TOTP_AUTH";
	public static final String OTHER_EMAIL = "OTHER_EMAIL";
	public static final String OTHER_MOBILE = "OTHER_MOBILE";
	public static final String SEVERITY_HIGH = "SEVERITY_HIGH";
	public static final String SEVERITY_MEDIUM = "SEVERITY_MEDIUM";
	public static final String SEVERITY_LOW = "SEVERITY_LOW";
	public static final String SEVERITY="SEVERITY";
	/**
	 * Unlike the other values, this one contains a space instead of an underscore.
	 */
	public static final String ACTIVE_DIRECTORY="ACTIVE DIRECTORY";
	public static final String RESPONSE="RESPONSE";
	public static final String SUCCESS="SUCCESS";
	public static final String ERROR="ERROR";
	public static final String FORWARD_ENROLLMENT="FORWARD_ENROLLMENT"; 
	/**
	 * Name and value are spelled identically, so both must change together or matching by value
	 * breaks.
	 */
	public static final String PERMITED_FIELDS="PERMITED_FIELDS";
	
	public static final String LOCALE="LOCALE";
	public static final String DISPLAY_MESSAGE="DISPLAY_MESSAGE";
	public static final String QUESTION_TEXT="QUESTION_TEXT";
	public static final String ENABLE_MOBILE_AUTH="ENABLE_MOBILE_AUTH";
	public static final String SECRET_KEY="SECRET_KEY";
	public static final String FORCE_ALL_IDENTITY="FORCE_ALL_IDENTITY";
}
