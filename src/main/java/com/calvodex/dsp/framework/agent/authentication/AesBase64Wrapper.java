package com.calvodex.dsp.framework.agent.authentication;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the texts the server and its agents exchange with a shared pass key: AES-128 in CBC
 * mode with PKCS#5 padding, the key being the first 16 bytes of the pass key's SHA-256 digest.
 * The result is Base64 of a random 16-byte IV followed by the cipher text.
 */
public final class AesBase64Wrapper {

    private static final AesBase64Wrapper INSTANCE = new AesBase64Wrapper();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecureRandom random = new SecureRandom();

    private AesBase64Wrapper() {
    }

    public static AesBase64Wrapper getInstance() {
        return INSTANCE;
    }

    private static SecretKeySpec key(String passKey) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(passKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public String encryptAndEncode(String plainText, String passKey) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(passKey), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** The plain text; an IllegalArgumentException when the text was not encrypted with the pass key. */
    public String decodeAndDecrypt(String encoded, String passKey) {
        byte[] in = Base64.getDecoder().decode(encoded.trim());
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Not an encrypted text");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(passKey), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Not an encrypted text", ex);
        }
    }
}
