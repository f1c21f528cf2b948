/*
 * Default names for the password rule, profile and policy, kept as shared string constants.
 */
package com.calvodex.ela.server.settings.constants;

public class PasswordPolicyImplConstants {
    public static final String DEFAULT_PASSWORD_RULE = "Normal";
    public static final String DEFAULT_PASSWORD_PROFILE = "Profile 2";
    public static final String DEFAULT_PASSWORD_POLICY = "ELA_PASSWORD_POLICY";
}
