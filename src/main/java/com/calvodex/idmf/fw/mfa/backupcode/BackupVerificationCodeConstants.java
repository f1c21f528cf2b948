/*
 * Fixed settings for backup verification codes: expiry-age unit labels, the message key for
 * allowed characters with its default alphabet, and limits on code count and length.
 */
package com.calvodex.idmf.fw.mfa.backupcode;

public class BackupVerificationCodeConstants {

    public static final String MFA_BACKUPCODE_EXPIRY_AGE_TIME_UNIT_MINS = "Minutes";
    public static final String MFA_BACKUPCODE_EXPIRY_AGE_TIME_UNIT_HOURS = "Hours";
    public static final String MFA_BACKUPCODE_EXPIRY_AGE_TIME_UNIT_DAYS = "Days";

    public static final String MFA_BVC_CHARS_I18N_KEY = "idm.mfa.backup.verification_code.allowed_chars";
    /**
     * 26 lowercase letters plus 10 digits, 36 characters in all.
     */
    public static final String MFA_BVC_DEFAULT_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    public static final int MFA_BVC_MAX_CODES = 5;
    public static final int MFA_BVC_MAX_LENGTH = 12;
}
