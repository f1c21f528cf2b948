package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.calvodex.ads.fw.security.CipherUtil;

/**
 * Decryption of values the product stored encrypted, with the framework's cipher.
 */
public class EncryptDecrypt {

    public static String decrypt(String encrypted) throws Exception {
        return CipherUtil.decrypt(encrypted);
    }
}
