/*
 * Encrypts and decrypts the gateway's tokens and keys by handing them, with the server's pass key,
 * to the shared AesBase64Wrapper singleton. Both methods look the pass key up again on each call.
 */
package com.calvodex.dsp.framework.component.admin.connection.secureServer;

import com.calvodex.dsp.framework.agent.authentication.AesBase64Wrapper;
import com.calvodex.dsp.framework.utils.FAPPersUtil;

/**
 * Encrypts the secure gateway's tokens and keys for storage, with the server's pass key
 * (DspSystemParams passKey), as {@link AesBase64Wrapper} does.
 */
public final class AESEncryptionUtil {

    private static final AESEncryptionUtil INSTANCE = new AESEncryptionUtil();

    private AESEncryptionUtil() {
    }

    public static AESEncryptionUtil getInstance() {
        return INSTANCE;
    }

    private static String passKey() {
        String passKey = FAPPersUtil.getSyMParameter("passKey");
        // This fails before any cipher work when the parameter is unset, so no text is encrypted
        // under a missing key.
        if (passKey == null) {
            throw new IllegalStateException("The server has no pass key");
        }
        return passKey;
    }

    public String encryptAndEncode(String plainText) throws Exception {
        return AesBase64Wrapper.getInstance().encryptAndEncode(plainText, passKey());
    }

    public String decodeAndDecrypt(String encoded) throws Exception {
        return AesBase64Wrapper.getInstance().decodeAndDecrypt(encoded, passKey());
    }
}
