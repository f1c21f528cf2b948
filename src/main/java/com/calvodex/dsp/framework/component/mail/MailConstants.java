/*
 * Holds string constants used as keys for mail server settings, message fields and request or
 * response entries, so that callers share one spelling of each key.
 */
package com.calvodex.dsp.framework.component.mail;

/**
 * Final and only static fields, so it is used by name and carries no state.
 */
public final class MailConstants {
	
	/**
	 * Uppercase values in this group read like column or settings keys for server, port, sender,
	 * authentication and connection security.
	 */
	public static final String MAIL_SERVER="MAIL_SERVER";
	public static final String SMTP_PORT="SMTP_PORT";
	public static final String PORT="PORT";
	public static final String FROM_ADDRESS ="FROM_ADDRESS";
	public static final String FROM_MAIL_ID="FROM_MAIL_ID";
	public static final String IS_AUTHENTICATION_ENABLED="IS_AUTHENTICATION_ENABLED";
	public static final String IS_AUTHENTICATION_REQUIRED="IS_AUTHENTICATION_REQUIRED";
	public static final String USER_NAME="USER_NAME";
	public static final String PASSWORD="PASSWORD";
	public static final String SERVER_FILE_NAME="SERVER_FILE_NAME";
	public static final String ATTACHMENT_TYPE="ATTACHMENT_TYPE";
	public static final String DIRECTORY_PATH="DIRECTORY_PATH";
	public static final String CONNECTION_SECURITY_ID="CONNECTION_SECURITY_ID";
	public static final String CONNECTION_SECURITY="CONNECTION_SECURITY";
	public static final String PLAIN_TEXT_MAIL="PLAIN_TEXT_MAIL";
	public static final String USE_SECURE_CONN="USE_SECURE_CONN";
	/**
	 * The camelCase values name parts of a single message: body, subject, recipients, attachment
	 * and priority.
	 */
	public static final String MESSAGE_LOWER="message";
	public static final String SUBJECT="subject";
	public static final String TO_ADDRESS="toAddress";
	public static final String CC_ADDRESS="ccAddress";
        public static final String ATTACHMENT="attachment";
	public static final String PRIORITY="priority";
	public static final String ENABLE_HTML_FORMAT = "ENABLE_HTML_FORMAT";
	public static final String ADMIN_MAIL_ID = "ADMIN_MAIL_ID";
	public static final String ERROR = "ERROR";
	public static final String MESSAGE = "MESSAGE";
	/**
	 * X-Priority is the literal name of the mail header that carries a message priority.
	 */
	public static final String X_PRIORITY="X-Priority";
	public static final String IS_SUMMARY="isSummary";
	public static final String CONNECTION_SECURITYID="connectionSecurityId";
	public static final String CONNECTION_SECURITY_OPTIONS="connectionSecurityOptions";
        
        /**
         * Keys for the server configuration, mail configuration, test and success entries.
         */
        public static final String MAIL_SERVER_CONFIG="mailServerConfig";
        public static final String MAIL_CONFIG="mailConfig";
        public static final String MAIL_TEST="test";
        public static final String MAIL_SUCCESS="success";
        
}
