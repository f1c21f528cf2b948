/* Stand-in for the platform's encryption facade: AES (1 = 128-bit, 2 = 256-bit, the default) under the crypt tag or a given key. */
package com.zoho.framework.utils.crypto;

/**
 * Values encrypted here decrypt only with the same algorithm and key. Null passes through as null;
 * a value that does not decrypt throws IllegalArgumentException.
 */
public class CryptoUtil {

    private static final int DEFAULT_ALGORITHM = 2;

    public static String encrypt(String plainText) {
        return encrypt(plainText, DEFAULT_ALGORITHM);
    }

    public static String encrypt(String plainText, int algorithm) {
        return getEnDecrypt(algorithm).encrypt(plainText, EnDecryptUtil.getCryptTag());
    }

    public static String encrypt(String plainText, String key) {
        return getEnDecrypt(DEFAULT_ALGORITHM).encrypt(plainText, key);
    }

    public static String decrypt(String cipherText) {
        return decrypt(cipherText, DEFAULT_ALGORITHM);
    }

    public static String decrypt(String cipherText, int algorithm) {
        return getEnDecrypt(algorithm).decrypt(cipherText, EnDecryptUtil.getCryptTag());
    }

    public static String decrypt(String cipherText, String key) {
        return getEnDecrypt(DEFAULT_ALGORITHM).decrypt(cipherText, key);
    }

    /** Decrypts with the old crypt tag and encrypts again with the new one. */
    public static String getReEncryptedValue(String cipherText, int algorithm, String oldCryptTag, String newCryptTag) {
        EnDecrypt enDecrypt = getEnDecrypt(algorithm);
        return enDecrypt.encrypt(enDecrypt.decrypt(cipherText, oldCryptTag), newCryptTag);
    }

    private static EnDecrypt getEnDecrypt(int algorithm) {
        switch (algorithm) {
            case 1:
                return new EnDecryptAES128Impl();
            case 2:
                return new EnDecryptAES256Impl();
            default:
                throw new IllegalArgumentException("Unknown encryption algorithm " + algorithm);
        }
    }
}
