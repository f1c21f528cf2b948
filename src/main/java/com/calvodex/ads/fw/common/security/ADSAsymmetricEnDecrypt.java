/*
 * Decrypts Base64 RSA cipher texts that use PKCS#1 v1.5 padding. The key is either a
 * caller-supplied PKCS#8 private key or a key pair made in memory on first use. Both public
 * methods lead into one private decrypt that decodes the text, decrypts it and reads the plain
 * text as UTF-8.
 */
package com.calvodex.ads.fw.common.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA decryption of Base64 cipher texts. Keys are Base64 PKCS#8 texts; without a key the server's
 * own key pair, made once per start, is used.
 */
public class ADSAsymmetricEnDecrypt {

    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * Created lazily under the class lock and kept for the life of the class, so every decrypt
     * without a key uses the same private key.
     */
    private static KeyPair serverKeyPair = null;

    public String decrypt(String privateKey, String cipherText) throws GeneralSecurityException {
        // The key text is Base64-decoded and parsed as PKCS#8. Invalid Base64 here throws
        // IllegalArgumentException, not GeneralSecurityException.
        PrivateKey key = KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        return decrypt(key, cipherText);
    }

    public String decrypt(String cipherText) throws GeneralSecurityException {
        return decrypt(getServerKeyPair().getPrivate(), cipherText);
    }

    private static String decrypt(PrivateKey key, String cipherText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The cipher is set up before the text is decoded, so a bad key fails before a malformed
        // text is reported.
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data;
        try {
            data = Base64.getDecoder().decode(cipherText);
        } catch (IllegalArgumentException e) {
            // Wrapping keeps the declared exception type, so callers handle malformed text like
            // any other decryption failure.
            throw new GeneralSecurityException("Not a Base64 cipher text", e);
        }
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two different pairs. The 2048-bit
     * pair exists only in memory.
     */
    private static synchronized KeyPair getServerKeyPair() throws GeneralSecurityException {
        if (serverKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(2048);
            serverKeyPair = generator.generateKeyPair();
        }
        return serverKeyPair;
    }
}
