/*
 * Performs RSA encryption and decryption with Base64 text on the outside, and rebuilds keys from
 * Base64 strings. The encrypt and decrypt entry points take the key from a JSON object, either as
 * an encoded string with a KeyAlgorithm or as a key object, then pass it to asymmetricEncrypt or
 * asymmetricDecrypt, which build a new Cipher on each call. The enums hold the JCA names passed to
 * Cipher, KeyFactory and KeyPairGenerator.
 */
package com.calvodex.ela.server.security.cryptography;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

import com.calvodex.ela.server.security.constants.SecurityConstants;

public class CryptoManager {


    private static final Logger LOGGER = Logger.getLogger(CryptoManager.class.getName());

    /**
     * encrypt and decrypt act only on ASYMMETRIC; SYMMETRIC makes both return null without reading
     * their input.
     */
    public enum Cryptography {
        SYMMETRIC, ASYMMETRIC;
    }

    public enum AsymmetricEncryptDecryptAlgorithm {
        /**
         * Each constant wraps a JCA transformation string. With a 2048-bit key the ciphertext is
         * 256 bytes, and the longest plaintext is 245 bytes for PKCS1 padding, 214 for OAEP with
         * SHA-1 and 190 for OAEP with SHA-256; longer input fails in doFinal.
         */
        RSA_ECB_PKCS1PADDING("RSA/ECB/PKCS1Padding"), RSA_ECB_OAEPWithSHA1AndMGF1Padding("RSA/ECB/OAEPWithSHA-1AndMGF1Padding"),
        RSA_ECB_OAEPWithSHA256AndMGF1Padding("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");

        private final String algorithmName;

        AsymmetricEncryptDecryptAlgorithm(String algorithmName) {
            this.algorithmName = algorithmName;
        }
    }

    public enum KeyAlgorithm {
        RSA("RSA");

        private final String algorithmName;

        KeyAlgorithm(String algorithmName) {
            this.algorithmName = algorithmName;
        }
    }

    public enum KeyLength {
        KEY_LENGTH_2048(2048);

        private final int length;

        KeyLength(int length) {
            this.length = length;
        }
    }

    /**
     * Encrypts the bytes of plainText in the platform default charset and returns Base64, so one
     * 256-byte RSA block becomes 344 characters.
     */
    public static String asymmetricEncrypt(AsymmetricEncryptDecryptAlgorithm encryptionAlgorithm, PublicKey publicKey,
                                           String plainText) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final Cipher cipher = Cipher.getInstance(encryptionAlgorithm.algorithmName);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes()));
    }

    /**
     * Reverses asymmetricEncrypt: Base64-decodes, decrypts, and turns the bytes back into text
     * with the platform default charset, so both sides must share that charset and the same
     * padding constant.
     */
    public static String asymmetricDecrypt(AsymmetricEncryptDecryptAlgorithm decryptionAlgorithm, PrivateKey privateKey,
                                           String encodedCipherText) throws NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        final Cipher cipher = Cipher.getInstance(decryptionAlgorithm.algorithmName);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.getDecoder().decode(encodedCipherText)));
    }

    /**
     * Expects Base64 of an X.509 encoding, which is the form PublicKey.getEncoded returns for RSA
     * and the form RSAKeyPairGenerator produces.
     */
    public static PublicKey getPublicKeyFromString(KeyAlgorithm keyAlgorithm, String encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey));
        final KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm.algorithmName);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Expects Base64 of a PKCS#8 encoding; malformed Base64 makes the decoder throw
     * IllegalArgumentException before the key spec is built.
     */
    public static PrivateKey getPrivateKeyFromString(KeyAlgorithm keyAlgorithm, String encodedPrivateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encodedPrivateKey));
        final KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm.algorithmName);
        return keyFactory.generatePrivate(keySpec);
    }

    public static KeyPair generateAsymmetricKeyPair(KeyAlgorithm keyAlgorithm, KeyLength keyLength,
                                                    String prngAlgorithm) throws NoSuchAlgorithmException
    {
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyAlgorithm.algorithmName);
        // A null prngAlgorithm lets the generator use its default randomness source; a named
        // algorithm must be available, or getInstance throws NoSuchAlgorithmException.
        if(prngAlgorithm != null) {
            final SecureRandom secureRandom = SecureRandom.getInstance(prngAlgorithm);
            keyPairGenerator.initialize(keyLength.length, secureRandom);
        }
        else {
            keyPairGenerator.initialize(keyLength.length);
        }
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Never throws: any exception from parsing the key or encrypting is logged and null is
     * returned, so callers must treat null as failure.
     */
    public static String encrypt(AsymmetricEncryptDecryptAlgorithm encryptionAlgorithm, String plainText, JSONObject keyDetails,
                                 Cryptography cryptoUsed) {
        String encodedCipherText = null;
        try
        {
            if(cryptoUsed.equals(Cryptography.ASYMMETRIC))
            {
                PublicKey publicKey = null;
                // When both entries exist, the KEY_ALGORITHM value must be a KeyAlgorithm enum
                // object stored in the JSON, not its name; otherwise the cast throws
                // ClassCastException, which the catch below handles.
                if(keyDetails.has(SecurityConstants.KEY_ALGORITHM) && keyDetails.has(SecurityConstants.PUBLIC_KEY))
                {
                    publicKey = CryptoManager.getPublicKeyFromString((KeyAlgorithm) keyDetails.get(SecurityConstants.KEY_ALGORITHM),
                            keyDetails.optString(SecurityConstants.PUBLIC_KEY));
                }
                else if(keyDetails.has(SecurityConstants.PUBLIC_KEY))
                {
                    // Without KEY_ALGORITHM, the PUBLIC_KEY entry must already be a PublicKey
                    // object rather than an encoded string.
                    publicKey = (PublicKey)keyDetails.get(SecurityConstants.PUBLIC_KEY);
                }
                encodedCipherText = CryptoManager.asymmetricEncrypt(encryptionAlgorithm, publicKey, plainText);
            }
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Exception while Encryption", exp);
        }
        return encodedCipherText;
    }

    /**
     * Same contract as encrypt: failures, such as a wrong key or a padding mismatch that raises
     * BadPaddingException, are logged and yield null.
     */
    public static String decrypt(AsymmetricEncryptDecryptAlgorithm decryptionAlgorithm, String encodedCipherText, JSONObject keyDetails,
                                 Cryptography cryptoUsed) {
        String plainText = null;
        try
        {
            if(cryptoUsed.equals(Cryptography.ASYMMETRIC))
            {
                PrivateKey privateKey = null;
                // Mirrors encrypt: an encoded PRIVATE_KEY is parsed as PKCS#8 with the given
                // KeyAlgorithm; otherwise the entry must be a PrivateKey object, such as the one
                // RSAKeyPairGenerator.getPrivateKey returns.
                if(keyDetails.has(SecurityConstants.KEY_ALGORITHM) && keyDetails.has(SecurityConstants.PRIVATE_KEY))
                {
                    privateKey = CryptoManager.getPrivateKeyFromString((KeyAlgorithm) keyDetails.get(SecurityConstants.KEY_ALGORITHM),
                            keyDetails.optString(SecurityConstants.PRIVATE_KEY));
                }
                else if(keyDetails.has(SecurityConstants.PRIVATE_KEY))
                {
                    privateKey = (PrivateKey)keyDetails.get(SecurityConstants.PRIVATE_KEY);
                }
                plainText = CryptoManager.asymmetricDecrypt(decryptionAlgorithm, privateKey, encodedCipherText);
            }
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Exception while Decryption", exp);
        }
        return plainText;
    }
}
