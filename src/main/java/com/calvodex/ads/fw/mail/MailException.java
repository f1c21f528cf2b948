package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

/**
 * Turns the failures of sending mail into messages for the user.
 */
public class MailException {

    /**
     * The message of the send failure in the bundle's locale, followed by the reason the mail
     * server (or the connection to it) gave.
     */
    public static String handleMailExceptions(Exception exception, ADSResourceBundle bundle) {
        Throwable cause = exception;
        while (cause instanceof MessagingException && ((MessagingException) cause).getNextException() != null
                && !(cause instanceof AuthenticationFailedException)) {
            cause = ((MessagingException) cause).getNextException();
        }
        String reason = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
        return bundle.getString("ads.admin.server_settings.mail_settings.send_fail") + " " + reason;
    }
}
