/*
 * Keeps one process-wide 2048-bit RSA key pair, created when the class loads: the public half as
 * Base64 X.509 text and the private half as a key object for CryptoManager.decrypt.
 */
package com.calvodex.ela.server.security.cryptography;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RSAKeyPairGenerator {

    private static PrivateKey privateKey = null;
    private static String publicKey = null;

    private static final Logger LOGGER = Logger.getLogger(RSAKeyPairGenerator.class.getName());

    static{
        try
        {
            // A failure here is only logged, and both getters then return null.
            init();
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Couldn't initialize RSA keypair. ", exp);
        }
    }

    /**
     * Each call replaces both halves with a new pair, so text encrypted with an earlier public key
     * cannot be decrypted with getPrivateKey afterwards.
     */
    public static void init() throws Exception
    {
        final KeyPair keyPair = CryptoManager.generateAsymmetricKeyPair(CryptoManager.KeyAlgorithm.RSA,
                CryptoManager.KeyLength.KEY_LENGTH_2048, null);
        publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        privateKey = keyPair.getPrivate();
    }

    public static PrivateKey getPrivateKey() {
        return privateKey;
    }

    public static String getEncodedPublicKey() {
        return publicKey;
    }
}
