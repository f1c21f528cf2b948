package com.adventnet.me.itom.framework.usermgmnt.tfa;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * A user's time-based one-time password (RFC 6238): the Base32 secret shared with the
 * authenticator app, and whether the app has been set up (a first code was accepted). Codes have
 * six digits and change every 30 seconds; the code of the step before and after is accepted too.
 */
public class TOTPInfo {

    static final long TIME_STEP = 30000L;
    private static final int DIGITS = 1000000;

    private final String secret;
    private volatile boolean appConfigured;

    public TOTPInfo(String secret) {
        this(secret, false);
    }

    public TOTPInfo(String secret, boolean appConfigured) {
        this.secret = secret;
        this.appConfigured = appConfigured;
    }

    public String getSecret() {
        return secret;
    }

    public boolean isAppConfigured() {
        return appConfigured;
    }

    public void setAppConfigured(boolean appConfigured) {
        this.appConfigured = appConfigured;
    }

    public boolean checkCode(Long code) {
        return checkCode(code, System.currentTimeMillis());
    }

    boolean checkCode(Long code, long time) {
        if (code == null || code < 0) {
            return false;
        }
        long step = time / TIME_STEP;
        for (long s = step - 1; s <= step + 1; s++) {
            if (getCode(s) == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * The code of the time step (HMAC-SHA1 with dynamic truncation).
     */
    long getCode(long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0x0F;
            int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16) | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
            return binary % DIGITS;
        } catch (Exception e) {
            throw new IllegalStateException("TOTP code could not be computed", e);
        }
    }
}
