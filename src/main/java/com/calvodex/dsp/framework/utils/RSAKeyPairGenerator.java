/*
 * Holds one RSA key pair per JVM, created lazily, so that clients can encrypt with the published
 * public key and the server can decrypt with the private key. The pair lives only in memory, so a
 * restart produces a new pair, and text encrypted with the old public key can no longer be
 * decrypted.
 */
package com.calvodex.dsp.framework.utils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class RSAKeyPairGenerator {
    private PrivateKey privateKey;
    private PublicKey publicKey;
    /**
     * volatile lets the double-checked lazy creation in getInstance publish a fully built instance
     * to other threads.
     */
    private static volatile RSAKeyPairGenerator instance = null;
    private static final Logger LOGGER = Logger.getLogger(RSAKeyPairGenerator.class.getName());

    /**
     * If key generation fails, both keys stay null. The other methods then fall back: the public
     * key reads "null" and decrypt returns its input unchanged.
     */
    private RSAKeyPairGenerator(){
        try{
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(4096);
            KeyPair pair = keyGen.generateKeyPair();
            this.privateKey = pair.getPrivate();
            this.publicKey = pair.getPublic();
            LOGGER.log(Level.INFO, "RSA key pair generated successfully");
        } catch (Exception e) {
            this.privateKey = null;
            this.publicKey = null;
            LOGGER.log(Level.SEVERE, "RSAKeyPairGenerator init failed ", e);
        }
    }

    public static RSAKeyPairGenerator getInstance() {
        if (instance == null) {
            synchronized (RSAKeyPairGenerator.class) {
                if (instance == null) {
                    instance = new RSAKeyPairGenerator();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the Base64 of the encoded public key between PEM marker lines, with no line breaks
     * anywhere.
     */
    public String getEncodedPublicKey(){
        if(publicKey == null) return "null";
        return "-----BEGIN PUBLIC KEY-----"+Base64.encodeBase64String(this.publicKey.getEncoded()) + "-----END PUBLIC KEY-----";
    }

    /**
     * Expects Base64 text of a PKCS#1 v1.5 RSA ciphertext made with this instance's public key.
     * The decrypted bytes are turned into a String with the platform default charset.
     */
    public String decrypt(String encryptedTxt) throws Exception {
        if(publicKey == null || privateKey == null) return encryptedTxt;

        byte[] data = Base64.decodeBase64(encryptedTxt.getBytes());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
        return new String(cipher.doFinal(data));
    }
}
