/*
 * Each string overload turns its text and key into UTF-8 bytes and ends in encrypt(byte[], byte[])
 * or decrypt(byte[], byte[]). The certificate, stream and password methods read their input fully,
 * then use either the given key or the product key. getProductKey loads the product key lazily
 * through generateCryptographicKey and caches it in ela32BitKey, which setEla32BitKey can replace.
 * Passwords are Base64 text over the same byte layout.
 */
package com.calvodex.ela.server.common.security;

import com.calvodex.ela.server.security.encryption.ELAEncryptDecrypt;
import com.calvodex.ela.server.security.encryption.ELAEncryptionAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The built-in encryption of the product: AES-256 in GCM mode, the AES key being the SHA-256 hash
 * of the given key. Cipher text is the 12-byte IV followed by the encrypted data and tag. The
 * product key (ENCRYPTIONKEY) lives in the key file named by conf/manage_key.conf and is created
 * there on first use.
 */
public class ELAEncryptDecryptImpl implements ELAEncryptDecrypt {

    private static final Logger LOGGER = Logger.getLogger(ELAEncryptDecryptImpl.class.getName());
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt relies on this same length to split the IV off the front of the cipher text.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte tag, so 5 bytes of clear text become 12 + 5 + 16 = 33 bytes.
     */
    private static final int TAG_BITS = 128;
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null until generateCryptographicKey runs or setEla32BitKey is called.
     */
    private String ela32BitKey = null;

    @Override
    public void setEla32BitKey(final String ela32BitKey) {
        this.ela32BitKey = ela32BitKey;
    }

    @Override
    public String getEla32BitKey() {
        return ela32BitKey;
    }

    /**
     * Reads the product key from the key file; when the file holds none, a random 32-character key
     * is made and stored in it.
     */
    @Override
    public String generateCryptographicKey() throws Exception {
        File keyFile = new File(ELAEncryptionAPI.getConfKeyPath());
        Properties props = new Properties();
        if (keyFile.exists()) {
            try (InputStream in = new FileInputStream(keyFile)) {
                props.load(in);
            }
        }
        String key = props.getProperty("ENCRYPTIONKEY");
        // The text "null" counts as no key, like a missing or blank value, and is replaced by a
        // new key.
        if (key == null || key.trim().isEmpty() || "null".equals(key)) {
            StringBuilder builder = new StringBuilder(32);
            // Each of the 32 characters is drawn from the 62 letters and digits.
            for (int i = 0; i < 32; i++) {
                builder.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
            }
            key = builder.toString();
            props.setProperty("ENCRYPTIONKEY", key);
            File parent = keyFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // Creates the missing folders so that the first write succeeds where the key
                // file's folder does not yet exist.
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(keyFile)) {
                // store writes back every property loaded from the file along with the new key.
                props.store(out, null);
            }
            LOGGER.log(Level.INFO, "Encryption key created in {0}", keyFile);
        }
        this.ela32BitKey = key;
        return key;
    }

    @Override
    public String getMSSQLMasterKey() {
        return ELAEncryptionAPI.readMSSQLMasterKey();
    }

    @Override
    public byte[] encrypt(String clearText, String key) throws Exception {
        return encrypt(clearText.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] encrypt(String clearText, byte[] key) throws Exception {
        return encrypt(clearText.getBytes(StandardCharsets.UTF_8), key);
    }

    @Override
    public byte[] encrypt(byte[] clearText, String key) throws Exception {
        return encrypt(clearText, key.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] encrypt(byte[] clearText, byte[] keyBytes) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each call makes the output differ for the same text and key. GCM needs
        // this, since it must not reuse an IV under one key.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, toAESKey(keyBytes), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(clearText);
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }

    @Override
    public byte[] decrypt(byte[] encryptValue, String key) throws Exception {
        return decrypt(encryptValue, key.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] decrypt(byte[] cipherText, byte[] key) throws Exception {
        // An input of 12 bytes or fewer holds no data after the IV. A longer input whose tag does
        // not check out, from a wrong key or changed bytes, fails in doFinal instead.
        if (cipherText.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first 12 bytes; the rest is decrypted and its tag is checked.
        cipher.init(Cipher.DECRYPT_MODE, toAESKey(key), new GCMParameterSpec(TAG_BITS, cipherText, 0, IV_LENGTH));
        return cipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
    }

    @Override
    public ByteArrayInputStream encryptCert(InputStream stream) throws Exception {
        return new ByteArrayInputStream(encrypt(readAll(stream), getProductKey()));
    }

    @Override
    public byte[] decryptCertStream(InputStream inputStream) throws Exception {
        return decrypt(readAll(inputStream), getProductKey());
    }

    @Override
    public byte[] decryptCertStream(InputStream inputStream, String key) throws Exception {
        return decrypt(readAll(inputStream), key);
    }

    @Override
    public ByteArrayInputStream decryptInputStream(InputStream inputStream) throws Exception {
        return new ByteArrayInputStream(decryptCertStream(inputStream));
    }

    @Override
    public ByteArrayInputStream decryptInputStream(InputStream inputStream, String key) throws Exception {
        return new ByteArrayInputStream(decryptCertStream(inputStream, key));
    }

    /**
     * Base64 text of the encrypted password.
     */
    @Override
    public String encryptPassword(String pass, String key) throws Exception {
        return Base64.getEncoder().encodeToString(encrypt(pass, key));
    }

    @Override
    public String encryptPassword(String pass) throws Exception {
        return encryptPassword(pass, getProductKey());
    }

    @Override
    public String decryptPassword(String encryptedPass) throws Exception {
        return decryptPassword(encryptedPass, getProductKey());
    }

    @Override
    public String decryptPassword(String encryptedPass, String key) throws Exception {
        // Reverses encryptPassword: Base64 decoding, then decryption, then UTF-8 decoding.
        return new String(decrypt(Base64.getDecoder().decode(encryptedPass), key), StandardCharsets.UTF_8);
    }

    private String getProductKey() throws Exception {
        // The first use of the product key reads or creates the key file; later calls use the
        // cached key.
        if (ela32BitKey == null) {
            generateCryptographicKey();
        }
        return ela32BitKey;
    }

    private static SecretKeySpec toAESKey(byte[] key) throws Exception {
        // SHA-256 always gives 32 bytes, so any key length, even an empty key, yields an AES-256
        // key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // The whole stream is read into memory, 8192 bytes at a time, until read returns -1.
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
