package com.adventnet.sym.adsm.common.server.sms;

import com.calvodex.adssp.server.sms.SMSHandler;

/**
 * Sends text messages through the configured SMS provider.
 */
public class SMSAction {

    /** Sends the message; returns the provider's result (a status key or its error text). */
    public static String sendSMS(String mobileNo, String message, Boolean isOTP) {
        return SMSHandler.sendSMS(mobileNo, message);
    }
}
