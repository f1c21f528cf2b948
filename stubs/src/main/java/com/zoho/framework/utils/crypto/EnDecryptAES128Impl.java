/* Stand-in for the platform's AES-128 cipher: JDK AES-GCM with a 128-bit key derived from the crypt tag. */
package com.zoho.framework.utils.crypto;

public class EnDecryptAES128Impl implements EnDecrypt {

    @Override
    public String encrypt(String plainText, String key) {
        return EnDecryptUtil.encrypt(plainText, key, 16);
    }

    @Override
    public String decrypt(String cipherText, String key) {
        return EnDecryptUtil.decrypt(cipherText, key, 16);
    }
}
