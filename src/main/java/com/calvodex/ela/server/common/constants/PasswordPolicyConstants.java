/*
 * Fixed English messages for password policy checks and account lockout: length limits, reuse of
 * the login name, the first character, character classes and reuse of old passwords.
 */
package com.calvodex.ela.server.common.constants;

public class PasswordPolicyConstants {

    public static final String LENGTH_OF_NEW_PASS_IS_SMALLER = "Length of the new password is smaller";
    public static final String LENGTH_OF_NEW_PASS_IS_GREATER = "Length of the new password is greater";
    public static final String PASSWORD_NOT_SAME_AS_LOGIN_NAME = "password cannot be the same as loginname";
    public static final String PASSWORD_BEGIN_ALPHABET = "password should begin with an alphabet";
    /**
     * Unlike the entries around it, this text is a bare fragment rather than a full sentence.
     */
    public static final String PASSWORD_SHOULD_HAVE_SPL_CHAR = "special characters";
    public static final String PASSWORD_SHOULD_HAVE_UPPER_LOWER = "password should have both upper and lower case letters";
    public static final String ACCOUNT_LOCKED_MESSAGE = "Account has been locked due to BADLOGINS. Contact the administrator.";
    public static final String PASSWORD_MATCHES_OLD_PASSWORD = "new password matches one of old password";
    
}
