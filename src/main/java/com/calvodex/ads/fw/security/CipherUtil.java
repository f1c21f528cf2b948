/*
 * Computes SHA-256 checksums of files and streams, and encrypts and decrypts string secrets with
 * AES-GCM under one server-wide key. The key is read from, or generated into, a key file relative
 * to the server.home system property, or the working directory when it is unset. It is then cached
 * in a static field that encrypt and decrypt share through the synchronized getKey. regenerateKey
 * deletes the file and clears the cache, so the next call makes a new key. Text encrypted under
 * the old key then fails to decrypt.
 */
package com.calvodex.ads.fw.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes of files and the encryption of secrets the product stores. Secrets are encrypted with
 * AES-GCM under the server's key, kept in ${server.home}/conf/ads_cipher.key (made on first use).
 */
public class CipherUtil {

    /**
     * The key file path is relative and is resolved against server.home each time it is used.
     */
    private static final String KEY_FILE = "conf" + File.separator + "ads_cipher.key";
    /**
     * A 12-byte GCM nonce; decrypt takes the first 12 bytes of its input as this nonce.
     */
    private static final int IV_LENGTH = 12;
    private static SecretKey key = null;

    /**
     * The SHA-256 of the file's content as lower-case hex.
     */
    public static String getSHA2Sum(File file) throws IOException {
        // Try-with-resources closes the stream this method opens; the overload below leaves
        // closing to its caller.
        try (InputStream in = new FileInputStream(file)) {
            return getSHA2Sum(in);
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks and does not close it.
     */
    public static String getSHA2Sum(InputStream in) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // A Byte argument is formatted as unsigned, so byte -1 gives "ff"; the 32-byte digest
            // becomes 64 hex characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String encrypt(String plainText) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // Each call draws a fresh random nonce, so encrypting the same text twice gives different
        // results.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The result is Base64 of nonce + ciphertext + 16-byte tag. For example, "hello" gives 12
        // + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
    }

    public static String decrypt(String encrypted) throws IOException, GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // Decryption covers the bytes after the nonce; a wrong key or altered data fails the tag
        // check and throws.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * Drops the server's key; a new one is made on next use.
     */
    public static synchronized void regenerateKey() throws IOException {
        Files.deleteIfExists(new File(System.getProperty("server.home", "."), KEY_FILE).toPath());
        // Clearing the cache forces getKey to generate and write a new key on its next call.
        key = null;
    }

    private static synchronized SecretKey getKey() throws IOException, GeneralSecurityException {
        if (key == null) {
            File keyFile = new File(System.getProperty("server.home", "."), KEY_FILE);
            if (keyFile.isFile()) {
                // The file holds the Base64 of the raw key; trim tolerates a trailing newline.
                key = new SecretKeySpec(Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim()), "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
                // This creates the conf folder so the first write succeeds on a fresh
                // installation.
                keyFile.getParentFile().mkdirs();
                Files.write(keyFile.toPath(), Base64.getEncoder().encode(key.getEncoded()));
            }
        }
        return key;
    }
}
