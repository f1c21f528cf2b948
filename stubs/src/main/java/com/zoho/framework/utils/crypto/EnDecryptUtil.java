/* Stand-in for the platform's crypt tag holder and AES helper: the tag is read from conf/customer-config.xml, the cipher is the JDK's AES-GCM. */
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Cipher text is the hex form of a 12-byte random IV followed by the AES-GCM output. The AES key
 * is the SHA-256 digest of the crypt tag, cut to 16 bytes for AES-128.
 */
public class EnDecryptUtil {

    private static final Logger LOGGER = Logger.getLogger(EnDecryptUtil.class.getName());

    /** Used when customer-config.xml holds no CryptTag. */
    private static final String DEFAULT_CRYPT_TAG = "default-crypt-tag";

    private static final int IV_LENGTH = 12;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String cryptTag;

    /**
     * The CryptTag of ${server.home}/conf/customer-config.xml: the value attribute of the element
     * whose name attribute is "CryptTag". Read once.
     */
    public static synchronized String getCryptTag() {
        if (cryptTag == null) {
            cryptTag = DEFAULT_CRYPT_TAG;
            File config = new File(System.getProperty("server.home", "."), "conf" + File.separator + "customer-config.xml");
            if (config.isFile()) {
                try {
                    NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config).getElementsByTagName("*");
                    for (int i = 0; i < elements.getLength(); i++) {
                        Element element = (Element) elements.item(i);
                        if ("CryptTag".equals(element.getAttribute("name")) && !element.getAttribute("value").isEmpty()) {
                            cryptTag = element.getAttribute("value");
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to read the CryptTag from " + config, e);
                }
            }
        }
        return cryptTag;
    }

    static String encrypt(String plainText, String key, int keyLength) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key, keyLength), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return toHex(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    static String decrypt(String cipherText, String key, int keyLength) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] in = fromHex(cipherText);
            if (in.length <= IV_LENGTH) {
                throw new IllegalArgumentException("Not an encrypted value");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key, keyLength), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Decryption failed: wrong key or damaged value", e);
        }
    }

    private static SecretKeySpec secretKey(String key, int keyLength) throws GeneralSecurityException {
        if (key == null) {
            throw new IllegalArgumentException("No crypt key given");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, keyLength), "AES");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Not an encrypted value");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not an encrypted value");
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
