package com.calvodex.log360.server.security.cryptography;

import com.calvodex.log360.server.security.constants.SecurityConstants;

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

public class CryptoManager
{
    private static final Logger LOGGER = Logger.getLogger(CryptoManager.class.getName());

    /**
     * Only ASYMMETRIC is acted on; encrypt and decrypt return null for SYMMETRIC.
     */
    public enum Cryptography
    {
        SYMMETRIC, ASYMMETRIC
    }

    /**
     * List of algorithms available for {@link #asymmetricEncrypt} and
     * {@link #asymmetricDecrypt}
     */
    public enum AsymmetricEncryptDecryptAlgorithm
    {
        /**
         * With a 2048-bit key, PKCS1 padding takes at most 245 plaintext bytes (256 - 11). OAEP
         * with SHA-1 takes 214 (256 - 2*20 - 2) and OAEP with SHA-256 takes 190 (256 - 2*32 - 2).
         */
        RSA_ECB_PKCS1PADDING("RSA/ECB/PKCS1Padding"),
        RSA_ECB_OAEPWithSHA1AndMGF1Padding("RSA/ECB/OAEPWithSHA-1AndMGF1Padding"),
        RSA_ECB_OAEPWithSHA256AndMGF1Padding("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");

        private final String algorithmName;

        private AsymmetricEncryptDecryptAlgorithm(String algorithmName)
        {
            this.algorithmName = algorithmName;
        }
    }

    /**
     * List of algorithm/s available for Key Generation
     */
    public enum KeyAlgorithm
    {
        RSA("RSA");

        private final String algorithmName;

        private KeyAlgorithm(String algorithmName)
        {
            this.algorithmName = algorithmName;
        }

    }

    public enum KeyLength
    {
        /**
         * The only size offered. Every 2048-bit ciphertext is 256 bytes, which is 344 Base64
         * characters.
         */
        KEY_LENGTH_2048(2048);

        private final int length;

        private KeyLength(int length)
        {
            this.length = length;
        }

    }

    /**
     * Methods for Asymmetric Encrypt and Decrypt Start
     */
    public static String asymmetricEncrypt(AsymmetricEncryptDecryptAlgorithm encryptionAlgorithm, PublicKey publicKey, String plainText) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
    {
        // The same enum constant must be used in asymmetricDecrypt, or padding checks fail with
        // BadPaddingException.
        Cipher cipher = Cipher.getInstance(encryptionAlgorithm.algorithmName);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // The text is turned into bytes with the platform default charset, and asymmetricDecrypt
        // rebuilds it the same way. Both sides need matching defaults for non-ASCII text to
        // survive.
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes()));
    }

    public static String asymmetricDecrypt(AsymmetricEncryptDecryptAlgorithm decryptionAlgorithm, PrivateKey privateKey, String encodedCipherText) throws NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException
    {
        Cipher cipher = Cipher.getInstance(decryptionAlgorithm.algorithmName);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        // Input must be standard Base64, not URL-safe; otherwise decode throws
        // IllegalArgumentException.
        return new String(cipher.doFinal(Base64.getDecoder().decode(encodedCipherText)));
    }

    /**
     * Methods for Asymmetric Encrypt and Decrypt End
     */

    /**
     * Methods for Asymmetric Key Operations Start
     */
    public static PublicKey getPublicKeyFromString(KeyAlgorithm keyAlgorithm, String encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        // Expects Base64 of the X.509 SubjectPublicKeyInfo encoding, the form PublicKey.getEncoded
        // returns.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey));
        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm.algorithmName);
        return keyFactory.generatePublic(keySpec);
    }

    public static PrivateKey getPrivateKeyFromString(KeyAlgorithm keyAlgorithm, String encodedPrivateKey) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        // Expects Base64 of the PKCS#8 encoding, the form PrivateKey.getEncoded returns.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encodedPrivateKey));
        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm.algorithmName);
        return keyFactory.generatePrivate(keySpec);
    }

    public static KeyPair generateAsymmetricKeyPair(KeyAlgorithm keyAlgorithm, KeyLength keyLength, String prngAlgorithm) throws NoSuchAlgorithmException
    {

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyAlgorithm.algorithmName);

        // With null, the generator uses the provider's default randomness. An unknown PRNG name
        // throws NoSuchAlgorithmException before any key is made.
        if (prngAlgorithm != null)
        {
            SecureRandom secureRandom = SecureRandom.getInstance(prngAlgorithm);
            keyPairGenerator.initialize(keyLength.length, secureRandom);
        }
        else
        {
            keyPairGenerator.initialize(keyLength.length);
        }

        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Methods for Asymmetric Key Operations End
     */

    /**
     * Defines the generic way for encrypting the plain text.
     *
     * @param encryptionAlgorithm The {@link AsymmetricEncryptDecryptAlgorithm} to be used.
     * @param plainText           The text needs to be encrypted.
     * @param keyDetails          The JSONObject containing the {@code KEY_ALGORITHM} and
     *                            {@code Key} or the generated key to be used for encryption.
     * @param cryptoUsed          What type of encryption is used; only ASYMMETRIC is handled.
     * @return String containing the encoded Base64 cipher text, or null.
     */
    public static String encrypt(AsymmetricEncryptDecryptAlgorithm encryptionAlgorithm, String plainText, JSONObject keyDetails, Cryptography cryptoUsed)
    {
        // Any failure, including a null cryptoUsed or keyDetails, is logged and yields null rather
        // than an exception.
        String encodedCipherText = null;

        try
        {
            if (cryptoUsed.equals(Cryptography.ASYMMETRIC))
            {
                PublicKey publicKey = null;

                // The KEY_ALGORITHM value must be the KeyAlgorithm enum object itself, not its
                // name. A string there throws ClassCastException, which ends in null.
                if (keyDetails.has(SecurityConstants.KEY_ALGORITHM) && keyDetails.has(SecurityConstants.PUBLIC_KEY))
                {
                    publicKey = getPublicKeyFromString((KeyAlgorithm) keyDetails.get(SecurityConstants.KEY_ALGORITHM), keyDetails.optString(SecurityConstants.PUBLIC_KEY));
                }
                else if (keyDetails.has(SecurityConstants.PUBLIC_KEY))
                {
                    // Without KEY_ALGORITHM, PUBLIC_KEY must hold a PublicKey object. If neither
                    // key is present, publicKey stays null, cipher init fails and null is
                    // returned.
                    publicKey = (PublicKey) keyDetails.get(SecurityConstants.PUBLIC_KEY);
                }

                encodedCipherText = asymmetricEncrypt(encryptionAlgorithm, publicKey, plainText);
            }
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Exception while Encryption", exp);
        }

        return encodedCipherText;
    }

    /**
     * Defines the generic way for decrypting the cipher text.
     *
     * @param decryptionAlgorithm The {@link AsymmetricEncryptDecryptAlgorithm} to be used.
     * @param encodedCipherText   The cipher text needs to be decrypted.
     * @param keyDetails          The JSONObject containing the {@code KEY_ALGORITHM} and
     *                            {@code Key} or the generated key to be used for decryption.
     * @param cryptoUsed          What type of decryption is used; only ASYMMETRIC is handled.
     * @return String containing the plain text, or null.
     */
    public static String decrypt(AsymmetricEncryptDecryptAlgorithm decryptionAlgorithm, String encodedCipherText, JSONObject keyDetails, Cryptography cryptoUsed)
    {
        String plainText = null;
        
        try
        {
            if (cryptoUsed.equals(Cryptography.ASYMMETRIC))
            {
                PrivateKey privateKey = null;

                if (keyDetails.has(SecurityConstants.KEY_ALGORITHM) && keyDetails.has(SecurityConstants.PRIVATE_KEY))
                {
                    // As in encrypt, KEY_ALGORITHM must be the enum object and PRIVATE_KEY the
                    // Base64 PKCS#8 string.
                    privateKey = getPrivateKeyFromString((KeyAlgorithm) keyDetails.get(SecurityConstants.KEY_ALGORITHM), keyDetails.optString(SecurityConstants.PRIVATE_KEY));
                }
                else if (keyDetails.has(SecurityConstants.PRIVATE_KEY))
                {
                    // Without KEY_ALGORITHM, PRIVATE_KEY must hold a PrivateKey object; a missing
                    // key ends in null.
                    privateKey = (PrivateKey) keyDetails.get(SecurityConstants.PRIVATE_KEY);
                }

                plainText = asymmetricDecrypt(decryptionAlgorithm, privateKey, encodedCipherText);
            }
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Exception while Decryption", exp);
        }
     
        return plainText;
    }
}
