package com.calvodex.ela.server.security.encryption;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Encrypt overloads take text or bytes and a key as a String or bytes; decrypt results are bytes,
 * so callers pick the charset when rebuilding text.
 */
public interface ELAEncryptDecrypt {


    /**
     * Sets ELA's 32-bit key.
     */
    void setEla32BitKey(final String ela32BitKey);

    String getEla32BitKey();

    /**
     * Generates cryptographic key to be used in encryption/decryption.
     */
    String generateCryptographicKey() throws Exception;

    String getMSSQLMasterKey();

    /**
     * Encrypts given clear text using given variable key.
     * @param clearText Data to be encrypted
     */
    byte[] encrypt(String clearText, String key) throws Exception;

    byte[] encrypt(String clearText, byte[] key) throws Exception;

    byte[] encrypt(byte[] clearText, String key) throws Exception;

    byte[] encrypt(byte[] clearText, byte[] keyBytes) throws Exception;

    /**
     * Decrypts the given cipher text using the given key.
     * @return Returns byte array of the decrypted data.
     */
    byte[] decrypt(byte[] encryptValue, String key) throws Exception;

    byte[] decrypt(byte[] cipherText, byte[] key) throws Exception;

    /**
     * Encrypts Cert InputStream
     */
    ByteArrayInputStream encryptCert(InputStream stream) throws Exception;

    /**
     * Decrypts the Cert InputStream using ELA's key.
     * @return Returns byte array of the decrypted data.
     */
    byte[] decryptCertStream(InputStream inputStream) throws Exception;

    /**
     * Decrypts the Cert InputStream using variable key.
     * @return Returns byte array of the decrypted data.
     */
    byte[] decryptCertStream(InputStream inputStream, String key) throws Exception;

    /**
     * Unlike decryptCertStream, these return a stream over the decrypted bytes rather than the
     * array.
     */
    ByteArrayInputStream decryptInputStream(InputStream inputStream) throws Exception;

    ByteArrayInputStream decryptInputStream(InputStream inputStream, String key) throws Exception;

    /**
     * The password forms return and accept a String, unlike the byte-array encrypt and decrypt.
     */
    String encryptPassword(String pass, String key) throws Exception;

    String encryptPassword(String pass) throws Exception;

    String decryptPassword(String encryptedPass) throws Exception;

    String decryptPassword(String encryptedPass, String key) throws Exception;
}
