package com.calvodex.ads.fw.util;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One-time passwords (RFC 4226/6238).
 */
public class OTPUtil {

    /**
     * The password of the counter (e.g. the time step) for the key, with the HMAC algorithm
     * (HmacSHA1, HmacSHA256...), of the given number of digits.
     */
    public static String generateOTP(byte[] counter, String algorithm, byte[] key, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, "RAW"));
        byte[] hash = mac.doFinal(counter);
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        StringBuilder otp = new StringBuilder(Long.toString(binary % (long) Math.pow(10, length)));
        while (otp.length() < length) {
            otp.insert(0, '0');
        }
        return otp.toString();
    }
}
