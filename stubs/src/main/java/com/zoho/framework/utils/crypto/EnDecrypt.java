/* Stand-in for the platform's symmetric cipher contract: encrypts and decrypts text under a key (crypt tag). */
package com.zoho.framework.utils.crypto;

public interface EnDecrypt {

    String encrypt(String plainText, String key);

    String decrypt(String cipherText, String key);
}
