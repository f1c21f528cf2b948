/* Stand-in for the platform's AES-256 cipher: JDK AES-GCM with a 256-bit key derived from the crypt tag. */
package com.zoho.framework.utils.crypto;

public class EnDecryptAES256Impl implements EnDecrypt {

    @Override
    public String encrypt(String plainText, String key) {
        return EnDecryptUtil.encrypt(plainText, key, 32);
    }

    @Override
    public String decrypt(String cipherText, String key) {
        return EnDecryptUtil.decrypt(cipherText, key, 32);
    }

    /** Decrypts with the installation's crypt tag. */
    public String decrypt(String cipherText) {
        return decrypt(cipherText, EnDecryptUtil.getCryptTag());
    }
}
